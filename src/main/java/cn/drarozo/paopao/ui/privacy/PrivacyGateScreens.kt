/*
 * Shows a full-screen consent gate for the service agreement and privacy policy, with agree and
 * decline buttons that hand control back through the caller's callbacks. One remembered openDoc
 * value switches the screen between the gate and LegalScreen for "privacy" or "terms", and
 * LegalScreen's back callback clears it so the gate comes back. Declining finishes the hosting
 * activity's task before calling onDecline.
 */
package cn.drarozo.paopao.ui.privacy

import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.drarozo.paopao.R
import cn.drarozo.paopao.ui.components.GhostButton
import cn.drarozo.paopao.ui.components.PaopaoCard
import cn.drarozo.paopao.ui.components.PrimaryButton
import cn.drarozo.paopao.ui.mine.LegalScreen
import cn.drarozo.paopao.ui.theme.PageBg
import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.theme.TextPrimary

/** 隐私授权门。 */
@Composable
fun PrivacyGateScreen(onAgree: () -> Unit, onDecline: () -> Unit) {
    // The context is read here during composition, because LocalContext.current cannot be read
    // inside the decline button's click lambda.
    val context = LocalContext.current
    // null = 显示授权门本身，非 null = 展示对应法律文本页，点返回退回。
    var openDoc by remember { mutableStateOf<String?>(null) }
    // Copying the delegated state into a local val lets Kotlin smart-cast it to a non-null String,
    // which a delegated var does not allow.
    val doc = openDoc
    if (doc != null) {
        LegalScreen(doc, onBack = { openDoc = null })
        // Returning early means the gate is not composed at all while a document is shown. The
        // remembered openDoc survives because this composable itself stays in composition.
        return
    }
    Surface(
        modifier = Modifier.fillMaxSize().testTag("privacy_gate"),
        color = PageBg,
    ) {
        // Modifier order matters here: the status and navigation bar paddings come after
        // verticalScroll, so the inset space is part of the scrolled content and scrolls away with
        // it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.weight(1f))
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(
                    painter = painterResource(R.drawable.brand_logo),
                    contentDescription = "泡泡题库",
                    modifier = Modifier.size(72.dp).clip(RoundedCornerShape(16.dp)),
                )
                Text("泡泡题库", color = TextPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Text("职业资格考试 · 智能题库", color = TextMuted, fontSize = 14.sp)
            }
            Spacer(Modifier.height(28.dp))
            PaopaoCard {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("服务协议与隐私政策", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        "在我们提供服务前，请阅读并同意以下服务协议与隐私政策：\n点击「同意并继续」，即表示你已阅读并同意全部条款；我们会按照协议约定处理必要的信息，你也可以随时在「我的」中再次查阅。",
                        color = TextMuted, fontSize = 13.sp, lineHeight = 21.sp,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The strings "privacy" and "terms" are the document keys passed straight
                        // to LegalScreen, so they must match the keys it handles. The test tags
                        // let UI tests find each button.
                        TextButton(
                            onClick = { openDoc = "privacy" },
                            modifier = Modifier.testTag("privacy_open_privacy"),
                        ) { Text("《隐私政策》", fontSize = 12.sp) }
                        TextButton(
                            onClick = { openDoc = "terms" },
                            modifier = Modifier.testTag("privacy_open_terms"),
                        ) { Text("《服务协议》", fontSize = 12.sp) }
                    }
                }
            }
            Spacer(Modifier.weight(1f))
            // onAgree is passed through unchanged. The screen stores no consent flag of its own,
            // so the caller decides what agreeing records and where the app goes next.
            PrimaryButton(
                "同意并继续",
                onClick = onAgree,
                modifier = Modifier.testTag("privacy_agree"),
                fullWidth = true,
                height = 48.dp,
            )
            Spacer(Modifier.height(10.dp))
            // The safe cast gives null when the context is not an Activity itself, for example a
            // ContextWrapper. In that case nothing is finished, but onDecline still runs. When it
            // is an Activity, finishAffinity is called first, so onDecline runs after the task has
            // been asked to close.
            GhostButton(
                "不同意并退出",
                onClick = {
                    (context as? Activity)?.finishAffinity()
                    onDecline()
                },
                modifier = Modifier.testTag("privacy_decline"),
                fullWidth = true,
                height = 48.dp,
            )
            Spacer(Modifier.height(32.dp))
        }
    }
}
