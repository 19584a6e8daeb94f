/*
 * Builds the app's modal dialog card and a text field styled to sit inside it. PaopaoDialog wraps
 * Compose's Dialog in a white, bordered Surface and stacks a title, the caller's body and an
 * optional cancel/confirm row in one Column. Back press and outside taps (when their flags allow),
 * plus the cancel button, all route to onDismiss, while confirm only calls onConfirm and leaves
 * closing to the caller. In both functions the compact flag shrinks padding, font sizes and
 * control heights. PaopaoDialogField draws its own BasicTextField when compact and uses a Material
 * OutlinedTextField otherwise.
 */
package cn.drarozo.paopao.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.CardBorder
import cn.drarozo.paopao.ui.theme.DangerRed
import cn.drarozo.paopao.ui.theme.PaopaoShapes
import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.theme.TextPrimary

/**
 * 统一的泡泡弹窗卡片（App 风格）。
 *
 * - [wide] 时宽为屏宽 92%，封顶 420dp；PaopaoShapes.medium 圆角，1dp card 细边，阴影 8。
 * - 标题可被 [titleComposable] 替换（如下载器放图标+标题+数量徽标）。
 * - body 留空（[content]），不同布局由调用方塞入。
 * - 底部按钮行可选：传入 [confirmText] + [onConfirm] 即自动渲染 [GhostButton] + [PrimaryButton]。
 *   不传则不渲染按钮行（适配单按钮 / 自定义按钮组合）。
 * - [confirmDanger] = true 切渐变蓝为危险红（用于破坏性确认）。
 * - [confirmLoading] = true 由 [PrimaryButton] 内置 spinner，自动 disable。
 * - [onDismiss] 同时绑定 Dialog 关闭 + GhostButton 取消。
 *
 * 调用方行为：
 * - 取消 / 点击弹窗外 / 返回键 → onDismiss
 * - 确认 → onConfirm（自行决定是否关闭弹窗，由调用方控制）
 */
@Composable
fun PaopaoDialog(
    title: String = "",
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    dismissOnBackPress: Boolean = true,
    dismissOnClickOutside: Boolean = true,
    confirmText: String? = null,
    onConfirm: (() -> Unit)? = null,
    confirmEnabled: Boolean = true,
    confirmLoading: Boolean = false,
    confirmDanger: Boolean = false,
    dismissText: String = "取消",
    showDismiss: Boolean = true,
    compact: Boolean = false,
    confirmLoadingText: String = "处理中…",
    titleComposable: (@Composable () -> Unit)? = null,
    wide: Boolean = false,
    contentMaxHeight: Dp? = null,
    /** true → body 可滚动（不传 [contentMaxHeight] 时占按钮行以外的剩余高度）。 */
    scrollable: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Used only by the danger button; the Surface itself takes PaopaoShapes.medium, so the two
    // corners may differ.
    val cornerShape = RoundedCornerShape(12.dp)
    // Inner padding of the card on every edge: 20dp normally, 16dp when compact.
    val contentPadding = if (compact) 16.dp else 20.dp
    // Gap that spacedBy puts between the title, body and button row: 16dp normally, 10dp when
    // compact.
    val verticalSpacing = if (compact) 10.dp else 16.dp
    // onDismissRequest fires on back press or outside tap only when the matching DialogProperties
    // flag is true. With both flags false, the cancel button is the only path in this function
    // that calls onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = dismissOnBackPress,
            dismissOnClickOutside = dismissOnClickOutside,
            // wide 模式手动加 widthIn(max = 420.dp) 限宽；非 wide 沿用平台 default
            // 用 !wide 替代平台 default，让两者互斥（wide=true 关闭 platformWide）
            usePlatformDefaultWidth = !wide,
        ),
    ) {
        // 弹窗 Surface 白底固定，阴影 8dp
        Surface(
            modifier = modifier
                .then(if (wide) Modifier.fillMaxWidth(0.92f).widthIn(max = 420.dp) else Modifier)
                .fillMaxWidth(),
            shape = PaopaoShapes.medium,
            color = Color.White,
            shadowElevation = 8.dp,
            border = BorderStroke(1.dp, CardBorder),
        ) {
            // The scrollable body relies on ColumnScope.weight, so it must be a direct child of
            // this Column for the title and buttons to keep their space.
            Column(
                modifier = Modifier.padding(contentPadding),
                verticalArrangement = Arrangement.spacedBy(verticalSpacing),
            ) {
                // 标题区：调用方可注入自定义 composable（图标+标题+徽标），
                // 否则用普通文字标题
                if (titleComposable != null) {
                    // A custom title replaces the Text entirely, so title and the compact font
                    // sizes have no effect on this path.
                    titleComposable()
                } else {
                    // Compact uses 16sp text on a 22sp line; the normal size is 17sp on 24sp.
                    Text(
                        text = title,
                        color = TextPrimary,
                        fontSize = if (compact) 16.sp else 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = if (compact) 22.sp else 24.sp,
                    )
                }

                // body：调用方自定义布局（如 TextField 串列 / 信息卡片 / 操作列表）
                // contentMaxHeight 非 null 或 scrollable → body 在限定高度内可滚动；按钮行保持固定。
                if (contentMaxHeight != null || scrollable) {
                    // When only scrollable is set, heightIn gets Dp.Unspecified and adds no cap.
                    // weight(1f, fill = false) then lets the body shrink to the height left after
                    // the title and buttons, but it never stretches past its content. With
                    // contentMaxHeight = 300dp and 500dp of content, the body is 300dp tall and
                    // scrolls the other 200dp.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = contentMaxHeight ?: Dp.Unspecified)
                            .weight(1f, fill = false)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 10.dp),
                    ) {
                        // Here content runs inside the inner Column, so its children are spaced
                        // 8dp or 10dp apart rather than by the outer verticalSpacing.
                        content()
                    }
                } else {
                    // Without scrolling, content goes straight into the outer Column. Its children
                    // get verticalSpacing gaps, and any weight they use splits the card's own
                    // height.
                    content()
                }

                // 按钮行：调用方仅传 confirmText + onConfirm 才渲染
                if (confirmText != null && onConfirm != null) {
                    // The row is drawn only when both confirmText and onConfirm are non-null.
                    // Passing only one of them hides the cancel button as well.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        // Top 对齐，取消按钮不被中心对齐拉偏
                        verticalAlignment = Alignment.Top,
                    ) {
                        // With showDismiss false, the confirm button's weight(1f) takes the whole
                        // row width.
                        if (showDismiss) {
                            // Cancel is disabled while confirmLoading is true. Back press and
                            // outside taps still depend only on the DialogProperties flags.
                            GhostButton(
                                text = dismissText,
                                onClick = onDismiss,
                                modifier = Modifier.weight(1f),
                                enabled = !confirmLoading,
                                fullWidth = true,
                                height = if (compact) 40.dp else 44.dp,
                            )
                        }
                        // The danger path uses a plain Material Button, not PrimaryButton. Loading
                        // only disables it and swaps its label, and it gets no compact height.
                        if (confirmDanger) {
                            // Both flags feed enabled. For example, confirmEnabled = true with
                            // confirmLoading = true gives a disabled button drawn in DangerRed at
                            // 35% alpha.
                            Button(
                                onClick = onConfirm,
                                enabled = confirmEnabled && !confirmLoading,
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxWidth()
                                    .testTag("dialog_confirm"),
                                shape = cornerShape,
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = DangerRed,
                                    contentColor = Color.White,
                                    disabledContainerColor = DangerRed.copy(alpha = 0.35f),
                                ),
                            ) {
                                // The label stays at a fixed 16sp whatever compact is.
                                Text(
                                    text = if (confirmLoading) confirmLoadingText else confirmText,
                                    fontSize = 16.sp,
                                )
                            }
                        } else {
                            // The loading label is chosen here, as in the danger path. enabled is
                            // passed without the loading check, so the loading state reaches
                            // PrimaryButton only through its loading parameter.
                            PrimaryButton(
                                text = if (confirmLoading) confirmLoadingText else confirmText,
                                onClick = onConfirm,
                                enabled = confirmEnabled,
                                loading = confirmLoading,
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("dialog_confirm"),
                                fullWidth = true,
                                height = if (compact) 40.dp else 44.dp,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * 弹窗内的可编辑文本框。带 placeholder + 圆角，跟主按钮配套。
 */
@Composable
fun PaopaoDialogField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    compact: Boolean = false,
    /** 浮动标签；非 null 时替代 placeholder（compact 形态下作为 placeholder 显示）。 */
    label: String? = null,
    enabled: Boolean = true,
) {
    // Compact mode hand-draws the field: 14sp text on a light grey rounded fill, with no border or
    // floating label. The return at the end of this branch keeps the outlined field below from
    // being composed.
    if (compact) {
        // Uses the same 14sp/20sp metrics as the hint Text below, so the hint and typed text sit
        // on the same line.
        val textStyle = TextStyle(color = TextPrimary, fontSize = 14.sp, lineHeight = 20.sp)
        // singleLine overrides the caller's minLines and maxLines, so singleLine = true with
        // maxLines = 5 still gives one line. Minimum height is 38dp for a single line and 56dp for
        // multiline. The padding comes after background, so the grey fill also covers the padded
        // area.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier
                .fillMaxWidth()
                .heightIn(min = if (singleLine) 38.dp else 56.dp)
                .background(Color(0xFFF5F7FA), RoundedCornerShape(8.dp))
                .padding(horizontal = 10.dp, vertical = 8.dp),
            enabled = enabled,
            textStyle = textStyle,
            singleLine = singleLine,
            maxLines = if (singleLine) 1 else maxLines,
            minLines = if (singleLine) 1 else minLines,
            cursorBrush = SolidColor(BrandBlue),
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.TopStart) {
                    // The hint shows only while value is empty. label wins over placeholder here
                    // because compact mode has no floating label.
                    if (value.isEmpty()) {
                        Text(
                            text = label ?: placeholder,
                            color = TextMuted,
                            fontSize = 14.sp,
                            lineHeight = 20.sp,
                        )
                    }
                    // innerTextField is composed after the hint in the same Box, so the cursor and
                    // text draw on top of the hint at TopStart.
                    innerTextField()
                }
            },
        )
        return
    }

    // label and placeholder are mutually exclusive: when label is non-null, placeholder is
    // dropped. maxLines defaults to Int.MAX_VALUE for multiline fields. Because the unfocused
    // border is transparent, the field looks like a flat grey box until it gains focus.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        label = label?.let { { Text(it) } },
        placeholder = if (label == null) {
            { Text(text = placeholder, color = TextMuted) }
        } else null,
        singleLine = singleLine,
        maxLines = maxLines,
        minLines = minLines,
        shape = RoundedCornerShape(10.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = Color(0xFFF5F7FA),
            unfocusedContainerColor = Color(0xFFF5F7FA),
            disabledContainerColor = Color(0xFFF5F7FA),
            cursorColor = BrandBlue,
            focusedBorderColor = BrandBlue.copy(alpha = 0.35f),
            unfocusedBorderColor = Color.Transparent,
        ),
    )
}
