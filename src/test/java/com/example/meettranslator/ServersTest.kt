/*
 * Covers the paths that go over HTTP: a typed translation entering history, the update prompt, a
 * refused licence code, and the messages for bad or unreachable servers. Most tests use the server
 * that AppTest starts. serverFaultsAreReported first points the app's URL system properties at a
 * MockWebServer, then at a closed port.
 */
package com.example.meettranslator

import android.content.DialogInterface
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.meettranslator.TranslatorViewModel.TranslationRecord
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class ServersTest : AppTest() {
    @Test
    fun typedRussianIsTranslatedToChineseAndHeadsHistoryOfTwenty() {
        val viewModel = launchApp().second.viewModel
        // Twenty older records fill the history. After one translation the new record leads and
        // the oldest drops, so the count stays at twenty.
        val older = List(20) { TranslationRecord("друг", "朋友", "РУ → КИТ") }
        viewModel.history = older
        // Commas and quotes pass through to the translation unchanged.
        compose.onNode(hasSetTextAction()).performTextInput("Привет, \"мир\"")
        compose.onNodeWithText("Перевести").performClick()
        await { !viewModel.isTranslating }
        assertEquals("你好, \"世界\"", viewModel.translatedText)
        assertEquals(listOf(TranslationRecord("Привет, \"мир\"", "你好, \"世界\"", "РУ → КИТ")) + older.take(19), viewModel.history)
    }

    @Test
    fun newerVersionOpensUpdateDialog() {
        val activity = launchApp().second
        // The update dialog appears some time after launch, so the test waits for it. The version
        // and notes come from stubs/version.json.
        await { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Версия 1.1\n\nНовые слова в словаре", shadowOf(dialog).message.toString())
        assertEquals("Позже", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
        assertEquals("Обновить", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        // Update starts an ACTION_VIEW intent for the APK link taken from the version data.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://translator.example/download/meettranslator-1.1.apk", intent.action to intent.dataString)
    }

    @Test
    fun refusedActivationIsShownAndTrialStays() {
        val activity = launchApp().second
        // Tapping the trial label opens the licence dialog; its field is told apart from the main
        // input by having a dialog ancestor.
        compose.onNodeWithText("Пробный период: 14 дн.").performClick()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("ACME-2026-ABCDE")
        compose.onNodeWithText("Активировать").performClick()
        // The server's refusal text is shown as sent, and a refusal leaves activation off and the
        // 14 days untouched.
        await { activity.viewModel.licenseMessage.isNotEmpty() }
        assertEquals("Код ACME-2026-ABCDE недействителен", activity.viewModel.licenseMessage)
        compose.onNodeWithText("Код ACME-2026-ABCDE недействителен").assertExists()
        assertFalse(LicenseManager.isActivated(activity))
        assertEquals(14, LicenseManager.getRemainingDays(activity))
    }

    @Test
    fun serverFaultsAreReported() {
        // The view model is built without an activity. Its requests go to whatever URL property is
        // set when translate runs, so changing the property between calls redirects the next
        // request.
        val viewModel = TranslatorViewModel()
        fun translate(): String {
            viewModel.inputText = "привет"
            viewModel.translate()
            await { !viewModel.isTranslating }
            return viewModel.translatedText
        }
        val mock = MockWebServer()
        // Queued replies are served in order: an empty choices array first, then a body that is
        // not JSON.
        mock.enqueue(MockResponse().setBody("""{"choices":[]}"""))
        mock.enqueue(MockResponse().setBody("not json"))
        System.setProperty("meettranslator.api.url", mock.url("/v1/chat/completions").toString())
        // An empty answer gives a fixed message and adds nothing to history.
        assertEquals("Пустой ответ от API", translate())
        assertTrue(viewModel.history.isEmpty())
        assertTrue(translate().startsWith("Ошибка парсинга: "))
        // In the Russian direction this text keeps nothing after cleanup, so it is refused without
        // a request: requestCount stays at two and the message is set without awaiting.
        viewModel.translateImageText("abc 你 xyz")
        assertEquals("Не удалось распознать текст", viewModel.translatedText)
        assertEquals(2, mock.requestCount)
        mock.shutdown()

        // Binding port 0 and closing the socket yields a port with nothing listening, so
        // connections to it are refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("meettranslator.api.url", "http://127.0.0.1:$closedPort/v1/chat/completions")
        System.setProperty("meettranslator.license.url", "http://127.0.0.1:$closedPort/api/activate.php")
        // A refused translation connection gives a bare message, while the licence call appends
        // detail after a colon.
        assertEquals("Ошибка соединения", translate())
        val answer = runBlocking { LicenseManager.activateCodeOnline(ApplicationProvider.getApplicationContext(), "X") }
        assertTrue(answer.startsWith("Ошибка соединения: "))
    }
}
