/*
 * Renders a verification-code row: a numeric, single-line outlined text field that fills the
 * remaining width, next to a send button. The button's text, enabled state and spinner are all
 * derived from the countdown, sending and disable flags. The field's value is hoisted: the row
 * only displays value and reports edits through onValueChange, while clicks go straight to
 * onSendCode. An optional focus request can focus the field on entry, and primary picks
 * PrimaryButton or GhostButton, both drawn at CodeFieldHeight with the same modifier.
 */
package cn.drarozo.paopao.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.CardBorder
import cn.drarozo.paopao.ui.theme.TextMuted

/** 发送按钮与验证码框统一的高度 */
val CodeFieldHeight = 56.dp

/** 发送按钮最小宽度，避免在窄屏上被验证码输入框挤得过小 */
private val SendButtonMinWidth = 128.dp

/** 发送按钮加载态的无障碍朗读文案（不能只靠转圈传达"正在发送"） */
private const val SendButtonSendingLabel = "发送中"

/**
 * 验证码输入 + 「发送」组合行：靠左的验证码输入框 + 靠右的发送按钮。
 *
 * 两种按钮形态的高度均为 [CodeFieldHeight]；[primary] 只决定按钮的
 * **配色层级**（主按钮 vs 幽灵按钮），不影响高度。
 *
 * 输入框用 `Modifier.weight(1f)` 占据剩余空间，按钮至少 [SendButtonMinWidth] 宽；
 * 组件本身填满父级宽度。
 */
@Composable
fun CodeInputRow(
    value: String,
    onValueChange: (String) -> Unit,
    onSendCode: () -> Unit,
    modifier: Modifier = Modifier,
    /**
     * 输入框标签：null = placeholder 模式；
     * 非 null = OutlinedTextField 的浮动标签模式
     */
    label: String? = null,
    placeholder: String = "验证码",
    /** 倒数秒数，>0 时按钮禁用并显示秒数 */
    countdownSeconds: Int = 0,
    /** 按钮正常态文案 */
    sendLabel: String = "获取验证码",
    /** 发起请求中，与 [countdownSeconds] 共同决定可点击性 */
    sending: Boolean = false,
    /** 禁用发送按钮 */
    disabled: Boolean = false,
    /** 额外的点击许可条件 */
    sendEnabled: Boolean = true,
    /** true = 主按钮，false = 幽灵按钮 */
    primary: Boolean = true,
    /** 输入法完成动作回调；null = 键盘显示「下一步」 */
    onDone: (() -> Unit)? = null,
    /** 输入框 Modifier.testTag（null = 不打点） */
    fieldTestTag: String? = null,
    /** 发送按钮 Modifier.testTag（null = 不打点） */
    sendTestTag: String? = null,
    /** 是否显示发送按钮的加载态，默认跟随 [sending] */
    sendLoading: Boolean = sending,
    /** 进入时自动聚焦验证码输入框 */
    autoFocus: Boolean = false,
) {
    // The requester is remembered so the instance attached to the field's modifier survives
    // recomposition; a fresh one on each pass would not be attached to the field.
    val focusRequester = remember { FocusRequester() }
    // Keyed on autoFocus, the effect reruns only when that flag changes. Focus is therefore
    // requested on the first composition with true, and again after a false-to-true switch, but
    // not on every recomposition.
    LaunchedEffect(autoFocus) { if (autoFocus) focusRequester.requestFocus() }
    // Children align on their bottom edges, so the button stays level with the field's lower edge
    // even when the two heights differ.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // The IME action is Done only when onDone is supplied, and pressing Done calls onDone if
        // it is present; otherwise the keyboard shows Next. The field is weighted to take all
        // width the button leaves, and fieldTestTag adds a test tag only when non-null.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            label = label?.let { { Text(it) } },
            placeholder = if (label == null) {
                { Text(placeholder, color = TextMuted) }
            } else {
                // A non-null label becomes the floating label and the placeholder parameter is
                // ignored; with a null label the placeholder text is shown in TextMuted instead.
                null
            },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = if (onDone != null) ImeAction.Done else ImeAction.Next,
            ),
            keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                focusedBorderColor = BrandBlue,
                unfocusedBorderColor = CardBorder,
            ),
            modifier = Modifier
                .weight(1f)
                .focusRequester(focusRequester)
                .then(if (fieldTestTag != null) Modifier.testTag(fieldTestTag) else Modifier),
        )
        // A positive countdown replaces the label with the seconds left, for example countdownSeconds = 42
        // shows "42s". At 0 or below, sendLabel is shown again.
        val buttonText = if (countdownSeconds > 0) "${countdownSeconds}s" else sendLabel
        // All four conditions must hold. For example, sending = true or countdownSeconds = 42
        // disables the button, and a negative countdown also disables it even though the text then
        // falls back to sendLabel.
        val enabled = !disabled && !sending && countdownSeconds == 0 && sendEnabled
        // 转圈由 sendLoading 驱动，倒计时期间不显示
        val showLoading = sendLoading && countdownSeconds == 0
        // widthIn(minWidth) 而非固定宽度：按钮在窄屏上不会被压扁；
        // 宽屏上仍按内容撑开，输入框占据剩余空间
        val buttonModifier = Modifier
            .widthIn(min = SendButtonMinWidth)
            .then(if (sendTestTag != null) Modifier.testTag(sendTestTag) else Modifier)
        // Only the visual style differs between the branches; both receive identical text, click
        // handler, enabled flag, loading state, spoken loading label, height and modifier.
        if (primary) {
            // 主按钮形态
            PrimaryButton(
                text = buttonText,
                onClick = onSendCode,
                enabled = enabled,
                loading = showLoading,
                loadingText = SendButtonSendingLabel,
                height = CodeFieldHeight,
                modifier = buttonModifier,
            )
        } else {
            // 幽灵按钮形态
            GhostButton(
                text = buttonText,
                onClick = onSendCode,
                enabled = enabled,
                loading = showLoading,
                loadingText = SendButtonSendingLabel,
                height = CodeFieldHeight,
                modifier = buttonModifier,
            )
        }
    }
}
