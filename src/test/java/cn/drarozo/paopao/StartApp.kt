package cn.drarozo.paopao

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import cn.drarozo.paopao.testing.TestBackend
import cn.drarozo.paopao.testing.saveScreenshot
import cn.drarozo.paopao.testing.screenTexts
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: launches the real MainActivity (and so PaopaoApp) under Robolectric,
 * the host's replacement, prints what the screen shows and saves a screenshot to
 * target/start-screen.png. The app talks to the backend given by -Dpaopao.api.origin, or to a
 * stand-in started here when none is given. Not a test (surefire runs it only when named).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    init {
        if (System.getProperty("paopao.api.origin").isNullOrBlank()) TestBackend.start()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        Thread.sleep(1500)
        compose.waitForIdle()
        val texts = compose.screenTexts()
        println("=== The app against ${System.getProperty("paopao.api.origin")} shows:")
        texts.forEach { println("  $it") }
        val shot = File("target/start-screen.png")
        compose.activity.saveScreenshot(shot)
        println("=== Screenshot: ${shot.absolutePath}")
    }
}
