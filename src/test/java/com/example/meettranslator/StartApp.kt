/*
 * Drives one running session of the app under Robolectric. The optional -Dtext and -Dcode
 * properties trigger a translation and an activation through the same nodes the tests use. The run
 * then dumps the semantics tree, the update dialog's text and a PNG of the window. Native graphics
 * mode makes drawing the decor view produce real pixels.
 */
package com.example.meettranslator

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Not a test: README's start command. Starts the stand-in servers and MainActivity as the app runs,
 * types -Dtext (if given) and presses Translate, activates -Dcode (if given), then prints the screen and
 * writes target/screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        val (scenario, activity) = launchApp()
        System.getProperty("text")?.takeIf { it.isNotBlank() }?.let { text ->
            compose.onNode(hasSetTextAction()).performTextInput(text)
            compose.onAllNodesWithText("Перевести")[0].performClick()
        }
        System.getProperty("code")?.takeIf { it.isNotBlank() }?.let { code ->
            activity.viewModel.showLicenseDialog = true
            compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(code)
            compose.onNodeWithText("Активировать").performClick()
            await { activity.viewModel.licenseMessage.isNotEmpty() }
            println("Licence: " + activity.viewModel.licenseMessage)
        }
        // Waits for translation to finish and for the update dialog, so both appear in the output.
        // If the dialog never comes, await fails after 60 seconds.
        await { !activity.viewModel.isTranslating && ShadowAlertDialog.getLatestAlertDialog() != null }
        println(compose.onAllNodes(isRoot())[0].printToString())
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        println("Dialog: ${dialog.title}\n${dialog.message}")
        // The bitmap takes the decor view's laid-out size and is drawn on the activity's thread.
        scenario.onActivity {
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The target directory must already exist under the working directory, since opening
            // the stream does not create it.
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: target/screen.png")
    }
}
