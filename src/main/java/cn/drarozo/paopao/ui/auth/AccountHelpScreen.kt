/*
 * Renders the account help page: three cards list AccountHelp items from SUPPORT_ITEMS,
 * EXTRA_ITEMS and RESPECT_ITEMS, and a fourth card offers two contact actions. Copying puts the
 * support address on the clipboard and shows a toast. Writing mail launches an ACTION_SENDTO
 * intent built from AccountHelp.mailto(). If that launch fails, writeMail calls back into the copy
 * action, so the user still gets the address. ItemRow picks each item's icon through itemIcon and
 * shows a detail line only when it is non-blank.
 */
package cn.drarozo.paopao.ui.auth

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.drarozo.paopao.ui.components.PaopaoCard
import cn.drarozo.paopao.ui.components.PaopaoTopBar
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.CardBorder
import cn.drarozo.paopao.ui.theme.PageBg
import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.theme.TextPrimary

/**
 * 账号问题咨询页：列出可咨询的问题，并提供复制邮箱和打开邮件 App 写信两种联系方式。
 */
@Composable
fun AccountHelpScreen(onBack: () -> Unit) {
    // Read during composition and captured by copyEmail and the mail lambda, which use it later
    // from click handlers for the clipboard, activity launch and toasts.
    val ctx = LocalContext.current

    // Local function, so it can close over ctx and be passed by reference both as a click handler
    // and as the writeMail fallback.
    fun copyEmail() {
        val cb = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // "email" is only the clip's label; the pasted text is the second argument.
        cb.setPrimaryClip(ClipData.newPlainText("email", "support@mail.example"))
        Toast.makeText(ctx, "已复制 support@mail.example，粘贴到收件人即可", Toast.LENGTH_LONG).show()
    }

    // Scaffold's inner padding is applied before verticalScroll, so content scrolls below the top
    // bar. The trailing 16dp padding sits inside the scroll and moves with the content.
    Scaffold(
        containerColor = PageBg,
        topBar = { PaopaoTopBar("账号问题咨询", onBack) },
    ) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .testTag("account_help_screen")
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            PaopaoCard {
                SectionLabel("先发邮件说清楚：")
                // Items render in list order; an empty list leaves only the label in the card.
                AccountHelp.SUPPORT_ITEMS.forEach { item -> ItemRow(item) }
            }

            PaopaoCard {
                SectionLabel("我们也接住这些：")
                AccountHelp.EXTRA_ITEMS.forEach { item -> ItemRow(item) }
            }

            PaopaoCard {
                SectionLabel("请放心：")
                AccountHelp.RESPECT_ITEMS.forEach { item -> ItemRow(item) }
            }

            PaopaoCard {
                Column {
                    ActionRow("复制邮箱 support@mail.example", Icons.Filled.ContentCopy, ::copyEmail)
                    HorizontalDivider(color = CardBorder)
                    ActionRow("打开邮件 App 写信", Icons.Filled.Edit) {
                        // On failure, copyEmail shows its own toast and writeMail then queues a
                        // second one, so the user sees two messages.
                        writeMail(ctx, ::copyEmail)
                    }
                    HorizontalDivider(color = CardBorder)
                    Text(
                        "我们会在 14 个工作日内回复到你的邮箱。",
                        Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                        color = TextMuted,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                }
            }
        }
    }
}

/** 通过 mailto 打开系统写信界面；没有可用的邮件 App 时执行兜底并提示。 */
private fun writeMail(ctx: Context, onFallback: () -> Unit) {
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(AccountHelp.mailto()))
    // runCatching turns any exception from startActivity into a failure, such as
    // ActivityNotFoundException when no app handles mailto. A successful launch does nothing
    // further here.
    if (runCatching { ctx.startActivity(intent) }.isFailure) {
        onFallback()
        Toast.makeText(ctx, "没有可用的邮件 App，已复制邮箱", Toast.LENGTH_LONG).show()
    }
}

@Composable
private fun SectionLabel(text: String) {
    Text(text, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun ItemRow(item: AccountHelp.Item) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(36.dp)
                .background(BrandBlue, RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                itemIcon(item),
                contentDescription = null,
                Modifier.size(20.dp),
                tint = Color.White,
            )
        }
        // weight(1f) gives the text column all width left after the 36dp icon box and the 12dp
        // gap, so long titles wrap instead of widening the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(item.title, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            // Copied to a local so the isNullOrBlank check smart-casts it to String; a null, empty
            // or whitespace-only detail shows no second line.
            val detail = item.detail
            if (!detail.isNullOrBlank()) {
                Text(detail, color = TextMuted, fontSize = 12.sp, lineHeight = 18.sp)
            }
        }
    }
}

/**
 * This when expression has no else branch, so each new AccountHelp.Item case needs an icon here or
 * the code will not compile.
 */
private fun itemIcon(item: AccountHelp.Item): ImageVector = when (item) {
    AccountHelp.Item.Order -> Icons.Filled.CreditCard
    AccountHelp.Item.Phone -> Icons.Filled.Phone
    AccountHelp.Item.Device -> Icons.Filled.Smartphone
}

@Composable
private fun ActionRow(label: String, icon: ImageVector, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClickLabel = label, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(icon, contentDescription = null, Modifier.size(20.dp), tint = BrandBlue)
        Text(label, Modifier.weight(1f), color = TextPrimary, fontSize = 15.sp)
        Text("›", color = TextMuted, fontSize = 18.sp)
    }
}
