package cn.drarozo.paopao.ui

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.drarozo.paopao.HeartbeatScheduler
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.PrivacyConsent
import cn.drarozo.paopao.ui.layout.LocalAppMetrics
import cn.drarozo.paopao.ui.layout.rememberAppMetrics
import cn.drarozo.paopao.ui.privacy.PrivacyGateScreen
import cn.drarozo.paopao.ui.theme.TikuAndroidTheme

// Root composable: gates the app behind privacy consent, then shows the
// session content once the user has agreed.
@Composable
fun PaopaoRoot() {
    val context = LocalContext.current
    // Throws if the application is not a PaopaoApp.
    val app = context.applicationContext as PaopaoApp
    // Seeded from stored consent; setting it true recomposes into the session content.
    var agreed by remember { mutableStateOf(PrivacyConsent.isAgreed(app)) }

    if (!agreed) {
        TikuAndroidTheme {
            // Declining closes the task only when the context is an Activity; otherwise nothing
            // happens.
            PrivacyGateScreen(
                onAgree = {
                    PrivacyConsent.setAgreed(app)
                    HeartbeatScheduler.start(app)
                    agreed = true
                },
                onDecline = {
                    (context as? Activity)?.finishAffinity()
                },
            )
        }
        // Returning here keeps the heartbeat and the view model from starting until consent is
        // stored.
        return
    }

    // Keyed on Unit, so it runs once each time the content enters composition.
    LaunchedEffect(Unit) {
        HeartbeatScheduler.start(app)
    }

    val model: SessionViewModel = viewModel()
    PaopaoRootContent(model)
}

@Composable
private fun PaopaoRootContent(model: SessionViewModel) {
    val metrics = rememberAppMetrics()
    
    TikuAndroidTheme {
        CompositionLocalProvider(LocalAppMetrics provides metrics) {
            paopaoRootContentLambda221Lambda220(model)
        }
    }
}
