/*
 * Draws the translator screen from TranslatorViewModel state. User actions go back either into
 * that view model (direction, input, translation, dialog flags, activation code) or out through
 * the callbacks the caller passes for voice, speech, photo and picking. Licence state is read from
 * LicenseManager afresh on each recomposition, so the trial label and the forced dialog follow
 * whatever it reports. The UI-language toggle is remembered local state, not view-model state, and
 * it changes only the history card labels. An activation runs in a coroutine tied to this
 * composition and writes its answer into the view model's licenseMessage, which redraws the
 * screen.
 */
package com.example.meettranslator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The translator's one screen: direction, input, translation, history and the licence state.
 * While the trial or licence has expired, the licence dialog covers it and cannot be closed.
 */
@Composable
fun TranslatorScreen(
    viewModel: TranslatorViewModel,
    onVoiceInput: (String) -> Unit,
    onSpeak: (String, Boolean) -> Unit,
    onPhotoClick: () -> Unit,
    onCameraClick: () -> Unit,
    onGalleryClick: () -> Unit
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // This scope belongs to the composition, so an activation request still running is cancelled
    // if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Plain remember, not rememberSaveable, so the toggle goes back to Russian whenever the
    // activity is recreated.
    val isRussianUi = remember { mutableStateOf(true) }
    // Read here so that an activation answer recomputes the remaining days below.
    val licenseMessage = viewModel.licenseMessage
    val remainingDays = LicenseManager.getRemainingDays(context)
    // When true, this forces the licence dialog below to show whatever showLicenseDialog says;
    // ScreenTest makes it true by storing a start date 15 days back.
    val expired = LicenseManager.isTrialExpired(context)

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("MeetTranslator", fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // Sets the flag that opens the licence dialog. The label shows remaining days both
                // on trial and when activated, for example 14 on a fresh trial.
                TextButton(onClick = { viewModel.showLicenseDialog = true }) {
                    Text(
                        (if (LicenseManager.isActivated(context)) "Лицензия: " else "Пробный период: ") + "$remainingDays дн.",
                        fontSize = 12.sp,
                        color = Color(0xFF03DAC6)
                    )
                }
                // Flips only the history card labels; the title, buttons and dialogs keep their
                // Russian text.
                TextButton(onClick = { isRussianUi.value = !isRussianUi.value }) {
                    Text(if (isRussianUi.value) "RU" else "中")
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(if (viewModel.isRussianToChinese) "РУ → КИТ" else "КИТ → РУ", fontWeight = FontWeight.Bold)
                IconButton(onClick = { viewModel.swapDirection() }, content = ComposableSingletons.swapIcon)
            }
            OutlinedTextField(
                value = viewModel.inputText,
                onValueChange = { viewModel.inputText = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Введите текст") },
                trailingIcon = {
                    IconButton(onClick = { viewModel.clearInput() }) { Icon(Icons.Filled.Clear, "Очистить") }
                }
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The recogniser language follows the direction: ru-RU when translating from
                // Russian, zh-CN otherwise. DeviceJobsTest sees ru-RU on a fresh start, with the
                // permission asked on the first tap.
                IconButton(onClick = { onVoiceInput(if (viewModel.isRussianToChinese) "ru-RU" else "zh-CN") }) {
                    Icon(Icons.Filled.Mic, "Голосовой ввод", tint = Color(0xFF6C63FF))
                }
                // Only the caller's handler runs here. In the tests a tap leads to the
                // camera/gallery dialog below, which is driven by showImageDialog.
                IconButton(onClick = onPhotoClick) { Icon(Icons.Filled.PhotoCamera, "Фото", tint = Color(0xFF6C63FF)) }
                Button(onClick = { viewModel.translate() }, modifier = Modifier.weight(1f)) { Text("Перевести") }
            }
            // A single spinner covers both text translation and image processing.
            if (viewModel.isTranslating || viewModel.isProcessingImage) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            }
            // The card exists only for a non-empty translation, so speak and copy never act on an
            // empty string.
            if (viewModel.translatedText.isNotEmpty()) {
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(viewModel.translatedText, fontSize = 18.sp, modifier = Modifier.weight(1f))
                        // Passes the direction so the speaker can pick the translation's language:
                        // true means the output is Chinese, which ScreenTest hears with Locale zh.
                        IconButton(
                            onClick = { onSpeak(viewModel.translatedText, viewModel.isRussianToChinese) },
                            content = ComposableSingletons.speakIcon
                        )
                        IconButton(
                            onClick = { clipboard.setText(AnnotatedString(viewModel.translatedText)) },
                            content = ComposableSingletons.copyIcon
                        )
                    }
                }
            }
            // The list is read once per recomposition, so the count and the indexing below see the
            // same list.
            val history = viewModel.history
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Equal entries are distinct objects, so identity tells them apart.
                items(
                    count = history.size,
                    key = ItemsDefaultKey({ System.identityHashCode(it) }, history),
                    contentType = ItemsDefaultContentType(ItemsDefaultNullContentType, history)
                ) { index ->
                    val expanded = remember { mutableStateOf(false) }
                    // The expanded flag is remembered inside the keyed item, so each card keeps
                    // its own. Expanding one of two equal records leaves the other collapsed.
                    Card(modifier = Modifier.fillMaxWidth()) {
                        // Both label texts are chosen here for the current UI language and passed
                        // in with the shared language state and this card's expanded state;
                        // Content draws the card.
                        with(
                            TranslatorCardContent(
                                history[index],
                                if (isRussianUi.value) "Свернуть ▲" else "收起 ▲",
                                if (isRussianUi.value) "Развернуть ▼" else "展开 ▼",
                                isRussianUi,
                                expanded
                            )
                        ) { Content() }
                    }
                }
            }
        }
    }

    if (viewModel.showImageDialog) {
        // Back or a tap outside only clears the flag; no picker starts.
        AlertDialog(
            onDismissRequest = { viewModel.showImageDialog = false },
            confirmButton = ComposableSingletons.emptyContent,
            title = { Text("Фото") },
            text = {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each button closes the dialog first and then calls its handler, so the
                    // dialog is not left open over the started camera or gallery.
                    Button(onClick = { viewModel.showImageDialog = false; onCameraClick() }) { Text("Камера") }
                    Button(onClick = { viewModel.showImageDialog = false; onGalleryClick() }) { Text("Галерея") }
                }
            }
        )
    }

    // The flag and expiry are ORed, so an expired trial shows this dialog whatever
    // showLicenseDialog says.
    if (viewModel.showLicenseDialog || expired) {
        // While expired, onDismissRequest does nothing and dismissButton is null. Back, a tap
        // outside and Close therefore cannot hide the dialog; it stays until LicenseManager stops
        // reporting expiry.
        AlertDialog(
            onDismissRequest = { if (!expired) viewModel.showLicenseDialog = false },
            title = { Text("Лицензия") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(if (expired) "Пробный период закончился" else "Осталось $remainingDays дн.")
                    OutlinedTextField(
                        value = viewModel.activationCode,
                        onValueChange = { viewModel.activationCode = it },
                        placeholder = ComposableSingletons.licenseCodeHint,
                        singleLine = true
                    )
                    // Shows the last activation answer as returned, for example the server's
                    // refusal text in ServersTest.
                    if (licenseMessage.isNotEmpty()) Text(licenseMessage, color = Color(0xFF03DAC6))
                }
            },
            confirmButton = {
                Button(onClick = {
                    val code = viewModel.activationCode.trim()
                    if (code.isNotEmpty()) scope.launch {
                        // Blank codes are dropped after trimming. Each press with a code starts a
                        // new request, and its answer replaces the previous message.
                        viewModel.licenseMessage = LicenseManager.activateCodeOnline(context, code)
                    }
                }) { Text("Активировать") }
            },
            dismissButton = if (expired) null else {
                { TextButton(onClick = { viewModel.showLicenseDialog = false }) { Text("Закрыть") } }
            }
        )
    }
}
