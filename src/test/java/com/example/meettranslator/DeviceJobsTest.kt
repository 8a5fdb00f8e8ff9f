/*
 * Runs MainActivity under Robolectric through the device-facing paths: camera and gallery photos
 * through text recognition, speech input, a clipboard read at start-up, history that persists, and
 * photo-text cleanup. Each test taps the UI or calls the view model, then hands results back
 * through Robolectric shadows as the system would. It then polls with await until the view model
 * has finished translating against the HTTP server that AppTest starts. Tests that begin from
 * Chinese call swapDirection first, because a fresh start translates from Russian.
 */
package com.example.meettranslator

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.speech.RecognizerIntent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.meettranslator.TranslatorViewModel.TranslationRecord
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
class DeviceJobsTest : AppTest() {
    /**
     * Loads a resource by name from the classpath root; the !! fails the test at once if the file
     * is absent.
     */
    private fun sample(name: String) = javaClass.getResourceAsStream("/$name")!!

    @Test
    fun cameraAsksPermissionThenPhotoIsReadAndTranslated() {
        val activity = launchApp().second
        activity.viewModel.swapDirection()
        compose.onNodeWithContentDescription("Фото").performClick()
        compose.onNodeWithText("Камера").performClick()
        // No capture intent exists yet: the first thing the tap produces is the CAMERA permission
        // request.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // Robolectric does not answer the request itself, so the test grants the permission and
        // then delivers the result with the same request code.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
        // The app names the output Uri in the capture intent and reads the photo from there. The
        // test writes the sample into that Uri, because the RESULT_OK reply carries no data.
        val photo = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        activity.contentResolver.openOutputStream(photo)!!.use { sample("sample.png").copyTo(it) }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        // Recognition and translation finish on other threads, so await keeps running the main
        // looper. The recognised Chinese also lands in the input field.
        await { activity.viewModel.translatedText == "привет мир" && !activity.viewModel.isTranslating }
        assertEquals("你好 世界", activity.viewModel.inputText)
    }

    // Native graphics, as on a device: a file that is not an image decodes to no bitmap.
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun galleryPhotoIsReadAndTranslatedOrFoundEmpty() {
        val activity = launchApp().second
        activity.viewModel.swapDirection()
        // Three files go through one activity: a readable image, an image with no text, and a
        // non-image file that decodes to no bitmap. Each expects its own message.
        for ((name, shown) in listOf(
            "sample.png" to "привет мир", "blank.png" to "Текст не найден на фото",
            "notes.txt" to "Ошибка загрузки фото: не удалось прочитать изображение"
        )) {
            compose.onNodeWithContentDescription("Фото").performClick()
            compose.onNodeWithText("Галерея").performClick()
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            // The gallery pick goes through ACTION_GET_CONTENT and is limited to images.
            assertEquals(Intent.ACTION_GET_CONTENT to "image/*", request.action to request.type)
            val file = File(activity.cacheDir, name).apply { outputStream().use { sample(name).copyTo(it) } }
            // The picked file comes back as a file Uri in the result's data.
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            await { activity.viewModel.translatedText == shown && !activity.viewModel.isTranslating }
        }
    }

    @Test
    fun voiceAsksPermissionThenSpokenTextIsTranslated() {
        val activity = launchApp().second
        compose.onNodeWithContentDescription("Голосовой ввод").performClick()
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The first tap only asked for RECORD_AUDIO; after the grant, this second tap starts
        // recognition.
        compose.onNodeWithContentDescription("Голосовой ввод").performClick()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH to "ru-RU", request.action to request.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // Only the first alternative is used: the input becomes the single word, not the two-word
        // one.
        val heard = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("спасибо", "спасибо друг"))
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, heard)
        await { activity.viewModel.translatedText == "谢谢" && !activity.viewModel.isTranslating }
        assertEquals("спасибо", activity.viewModel.inputText)
    }

    @Test
    fun chineseOnClipboardFillsInputAndTurnsDirection() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The clip is set before launch, so the app reads it at start; Chinese text also switches
        // the direction to Chinese→Russian.
        context.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", "你好世界"))
        val viewModel = launchApp().second.viewModel
        assertEquals("你好世界" to false, viewModel.inputText to viewModel.isRussianToChinese)
        compose.onNodeWithText("КИТ → РУ").assertIsDisplayed()
        // With Chinese characters present, detection keeps Chinese→Russian even alongside
        // Cyrillic; plain Cyrillic switches it back.
        viewModel.inputText = "Привет 你好"
        viewModel.autoDetectLanguage()
        assertFalse(viewModel.isRussianToChinese)
        viewModel.inputText = "Привет"
        viewModel.autoDetectLanguage()
        assertTrue(viewModel.isRussianToChinese)
    }

    @Test
    fun historyComesBackAfterRestart() {
        val (scenario, activity) = launchApp()
        val record = TranslationRecord("привет", "你好", "РУ → КИТ")
        // Assigning history is enough to store it. Closing the scenario destroys the activity, and
        // the next launch reads the record back and shows it.
        activity.viewModel.history = listOf(record)
        scenario.close()
        assertEquals(listOf(record), launchApp().second.viewModel.history)
        compose.onNodeWithText("你好").assertIsDisplayed()
    }

    @Test
    fun photoTextIsCleanedTranslatedAndLabelled() {
        val viewModel = launchApp().second.viewModel
        viewModel.swapDirection()
        // Latin words and the trailing punctuation are removed before translation, so only the two
        // Chinese words reach the server and give привет мир.
        viewModel.translateImageText("Menu 你好 ABC 世界!")
        await { !viewModel.isTranslating }
        assertEquals("привет мир", viewModel.translatedText)
        // Photo results are stored with a fixed camera source label and a camera-marked direction
        // label.
        assertEquals(TranslationRecord("📷 Фото", "привет мир", "📷 → РУС"), viewModel.history.first())
        viewModel.swapDirection()
        viewModel.translateImageText("Привет мир 2026")
        await { !viewModel.isTranslating }
        // In the Russian direction digits survive the cleanup, so 2026 passes through the glossary
        // untouched.
        assertEquals(TranslationRecord("📷 Фото", "你好 世界 2026", "📷 → КИТ"), viewModel.history.first())
    }
}
