package com.example.meettranslator

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/**
 * Not a test: README's start command. Starts the stand-in servers and MainActivity as the app runs,
 * types -Dtext (if given) and presses Translate, then prints the screen and writes target/screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        stubs.StubServer.start()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        System.getProperty("text")?.takeIf { it.isNotBlank() }?.let { text ->
            compose.onNode(hasSetTextAction()).performTextInput(text)
            compose.onAllNodesWithText("Перевести")[0].performClick()
        }
        Thread.sleep(1500)
        ShadowLooper.idleMainLooper()
        compose.waitForIdle()
        println(compose.onRoot().printToString())
        ShadowAlertDialog.getLatestAlertDialog()?.let { println("Dialog: " + it.findViewById<android.widget.TextView>(android.R.id.message)?.text) }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: target/screen.png")
    }
}
