/*
 * Hosts the Compose UI root, locks phone-sized screens to portrait, and draws edge to edge. It
 * also passes activity results to QQAuth first and clears its listener when QQAuth handles them.
 */
package cn.drarozo.paopao

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import cn.drarozo.paopao.ui.PaopaoRoot
import cn.drarozo.paopao.ui.auth.QQAuth

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A smallest width under 600dp is treated as a phone; wider screens keep free rotation.
        if (resources.configuration.smallestScreenWidthDp < 600) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        enableEdgeToEdge()
        setContent {
            PaopaoRoot()
        }
    }

    // 接住 QQ 登录回跳，交给 QQAuth 解析回调
    @Deprecated("沿用 SDK 的 onActivityResult 回执")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A true return means QQAuth consumed this result; any other result falls through to the
        // default handling.
        if (QQAuth.onActivityResult(requestCode, resultCode, data)) {
            QQAuth.forgetListener()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
