/*
 * Checks the Compose screen's behaviour on a launched MainActivity: start-up state and copied
 * recognition data, clear and swap, copy, speech, the photo dialog, history cards and an expired
 * trial. Most tests find nodes by text or content description. They then assert on the view model
 * or on Robolectric shadows of the clipboard, text-to-speech and dialogs.
 */
package com.example.meettranslator

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.meettranslator.TranslatorViewModel.TranslationRecord
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AndroidJUnit4::class)
class ScreenTest : AppTest() {
    @Test
    fun launcherStartsTranslatorScreenWithTrialAndTessdata() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The activity is started from the package's launcher intent, so the manifest must route
        // it to MainActivity. This scenario is closed by use, not by AppTest.
        ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).use {
            compose.onNodeWithText("Перевести").assertIsDisplayed()
            compose.onNodeWithText("РУ → КИТ").assertIsDisplayed()
            // A first start shows the full 14-day trial.
            compose.onNodeWithText("Пробный период: 14 дн.").assertIsDisplayed()
            // Start-up must copy the traineddata asset into filesDir; the file lengths are
            // compared, with available() taken as the asset's whole size.
            assertEquals(context.assets.open("tessdata/chi_sim.traineddata").use { it.available().toLong() },
                File(context.filesDir, "tessdata/chi_sim.traineddata").length())
        }
    }

    @Test
    fun swapFlipsDirectionAndClearsTexts() {
        val viewModel = launchApp().second.viewModel
        // With no dialog open, the main screen has a single editable field, so hasSetTextAction
        // finds it.
        compose.onNode(hasSetTextAction()).performTextInput("привет")
        compose.onNodeWithContentDescription("Очистить").performClick()
        assertEquals("", viewModel.inputText)
        compose.onNode(hasSetTextAction()).performTextInput("привет")
        // The translation is set directly so the test can show that the swap clears it as well.
        viewModel.translatedText = "你好"
        compose.onNodeWithContentDescription("Поменять").performClick()
        compose.onNodeWithText("КИТ → РУ").assertIsDisplayed()
        assertEquals("" to "", viewModel.inputText to viewModel.translatedText)
    }

    @Test
    fun copyPutsTranslationOnClipboard() {
        val activity = launchApp().second
        activity.viewModel.translatedText = "你好"
        compose.onNodeWithContentDescription("Копировать").performClick()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals("你好", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun speakReadsTranslationInItsLanguage() {
        val viewModel = launchApp().second.viewModel
        viewModel.translatedText = "你好"
        compose.onNodeWithContentDescription("Озвучить").performClick()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // In the Russian→Chinese direction the text is spoken with Locale zh; after swapping, the
        // same button uses Locale ru.
        assertEquals("你好" to Locale("zh"), tts.lastSpokenText to tts.currentLanguage)
        viewModel.swapDirection()
        viewModel.translatedText = "привет"
        compose.onNodeWithContentDescription("Озвучить").performClick()
        assertEquals("привет" to Locale("ru"), tts.lastSpokenText to tts.currentLanguage)
    }

    @Test
    fun photoDialogClosesOnDismiss() {
        val viewModel = launchApp().second.viewModel
        compose.onNodeWithContentDescription("Фото").performClick()
        compose.onNodeWithText("Галерея").assertIsDisplayed()
        // Back on the dialog goes through onDismissRequest and clears showImageDialog; waitForIdle
        // lets the screen recompose before the checks.
        ShadowDialog.getLatestDialog().onBackPressed()
        compose.waitForIdle()
        assertFalse(viewModel.showImageDialog)
        compose.onNodeWithText("Галерея").assertDoesNotExist()
    }

    /**
     * The taller screen qualifier lets both long cards lay out on screen together.
     */
    @Test
    @Config(qualifiers = "h1200dp")
    fun historyCardsFollowUiLanguageAndExpand() {
        val record = TranslationRecord("привет", "你好".repeat(60), "РУ → КИТ")
        // copy() gives an equal but distinct object, which the identity keys need to tell the two
        // cards apart.
        launchApp().second.viewModel.history = listOf(record, record.copy())
        compose.onAllNodesWithText("Оригинал:").assertCountEquals(2)
        compose.onNodeWithText("RU").performClick()
        compose.onAllNodesWithText("原文:").assertCountEquals(2)
        // Expanding the first card leaves the second alone: one collapse label and one expand
        // label remain.
        compose.onAllNodesWithText("展开 ▼")[0].performClick()
        compose.onAllNodesWithText("收起 ▲").assertCountEquals(1)
        compose.onAllNodesWithText("展开 ▼").assertCountEquals(1)
    }

    @Test
    fun expiredTrialKeepsLicenceDialogOpen() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // A first-launch date 15 days back puts a 14-day trial past its end. commit writes it
        // synchronously, so it is in place before launch.
        val started = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(System.currentTimeMillis() - 15 * 86_400_000L))
        context.getSharedPreferences("license_prefs", Context.MODE_PRIVATE).edit().putString("first_launch_date", started).commit()
        launchApp()
        compose.onNodeWithText("Пробный период закончился").assertIsDisplayed()
        // Back on the expired dialog is ignored, and no Close button exists.
        ShadowDialog.getLatestDialog().onBackPressed()
        compose.onNodeWithText("Пробный период закончился").assertIsDisplayed()
        compose.onNodeWithText("Закрыть").assertDoesNotExist()
        assertTrue(LicenseManager.isTrialExpired(context))
    }
}
