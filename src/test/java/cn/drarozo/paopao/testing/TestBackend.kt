package cn.drarozo.paopao.testing

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.PrivacyConsent
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.runBlocking
import stubs.backend.StubBackend

/**
 * The backend stand-in for tests: started once per test JVM on a free port, with the app pointed
 * at it through the setting ApiConfig reads (`paopao.api.origin`). Every test makes its own
 * accounts (names and phones from [uniquePhone]), so tests sharing the stand-in do not meet.
 */
object TestBackend {
    private val server: StubBackend by lazy { StubBackend.start(port = 0) }

    /** The stand-in, with the app pointed at it (Robolectric restores system properties after each test). */
    val backend: StubBackend get() = server.also { System.setProperty("paopao.api.origin", it.baseUrl) }

    private val counter = AtomicInteger((System.nanoTime() % 100_000).toInt())

    /** The stand-in, and the app signed out with no subject: its session DataStore outlives a test in this JVM. */
    fun start(): StubBackend = backend.also {
        reviveComposeMainDispatcher()
        runBlocking { app.sessionStore.clear() }
    }

    /**
     * Compose's main-thread dispatcher is one per JVM, while Robolectric empties the main looper after
     * each test: a dispatch it had posted then is lost and it never posts again, so snapshot changes
     * stay unapplied and Compose never gets idle. Runs what it holds and lets it post again.
     */
    private fun reviveComposeMainDispatcher() {
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val type = AndroidUiDispatcher::class.java
        type.getDeclaredMethod("performTrampolineDispatch").apply { isAccessible = true }.invoke(main)
        type.getDeclaredField("scheduledFrameDispatch").apply { isAccessible = true }.setBoolean(main, false)
    }

    /** A phone number no other test of this JVM uses. */
    fun uniquePhone(): String = "139" + (10_000_000 + counter.incrementAndGet() * 7919 % 89_999_999).toString().padStart(8, '0')

    val app: PaopaoApp get() = ApplicationProvider.getApplicationContext()

    /** Privacy agreed and a fresh account registered and logged in through the app's own AuthRepository. */
    fun loggedInUser(password: String = "Passw0rd!"): String {
        start()
        PrivacyConsent.setAgreed(app)
        val username = "u" + uniquePhone()
        runBlocking { app.auth.passwordRegister(username, password, "测试") }
        return username
    }
}

/** The texts the screen shows now, in layout order. */
fun ComposeTestRule.screenTexts(): List<String> {
    val out = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) out += it.text }
        node.children.forEach(::walk)
    }
    walk(onRoot(useUnmergedTree = true).fetchSemanticsNode())
    return out
}

/** Whether a node matching [m] is on the screen now. */
fun ComposeTestRule.exists(m: SemanticsMatcher) = onAllNodes(m).fetchSemanticsNodes().isNotEmpty()

/** Waits for a node matching [m]; on a timeout prints the screen's texts. */
fun ComposeTestRule.waitFor(m: SemanticsMatcher) = try {
    waitUntil(20_000) { exists(m) }
} catch (e: ComposeTimeoutException) {
    println("screen: " + runCatching { screenTexts() }.getOrElse { it.toString() })
    throw e
}

/** Waits for [condition], letting the main looper run in between (work posted to the main thread). */
fun ComposeTestRule.waitIdleUntil(condition: () -> Boolean) = waitUntil(10_000) { waitForIdle(); condition() }

/** Draws the activity's window into a PNG (needs @GraphicsMode(NATIVE)). */
fun Activity.saveScreenshot(file: File) {
    val view = window.decorView
    val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
