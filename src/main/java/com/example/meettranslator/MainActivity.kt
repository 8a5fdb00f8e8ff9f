/*
 * Connects a Compose translation screen to the device's clipboard, camera, gallery, speech
 * recognizer and text-to-speech, and feeds whatever text it gets into TranslatorViewModel. Camera
 * and gallery images both reach processPhotoUri, which decodes a bitmap, runs Tesseract OCR on a
 * worker thread, then sets the input and calls translate on the UI thread. onCreate builds the OCR
 * engine and TTS, and onDestroy releases them; OCR and teardown lock on the activity itself.
 * History is loaded in onCreate and saved in both onStop and onDestroy. A background check for a
 * newer app version runs at most once a day.
 */
package com.example.meettranslator

import android.Manifest
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.googlecode.tesseract.android.TessBaseAPI
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/**
 * Главный экран приложения
 * 
 * Функции:
 * - Распознавание текста с фото (русский и китайский)
 * - Голосовой ввод
 * - Озвучивание текста
 * - История переводов
 */
class MainActivity : ComponentActivity() {

    /**
     * Obtained through ViewModelProvider, so the same instance survives rotation; this activity
     * writes its inputText, translatedText and processing flags.
     */
    private lateinit var viewModel: TranslatorViewModel
    private var tts: TextToSpeech? = null
    /**
     * Set to null in onDestroy; every use goes through ?., so OCR after teardown gives an empty
     * string.
     */
    private var tessApi: TessBaseAPI? = null
    /**
     * Written by takePhoto before the camera launches and read back in the TakePicture callback,
     * because that contract only reports success, not the URI.
     */
    private var photoUri: Uri? = null

    /**
     * A grant only shows a toast; startVoiceInput is not re-run, so the user taps the voice button
     * again.
     */
    private val audioPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            Toast.makeText(this, "Разрешение получено", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Unlike the audio case, a camera grant goes straight on to takePhoto.
     */
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            takePhoto()
        } else {
            Toast.makeText(this, "Нужен доступ к камере", Toast.LENGTH_SHORT).show()
        }
    }

    private val takePhotoLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) processPhotoUri(photoUri)
    }

    /**
     * GetContent yields null when the user cancels, and then nothing happens.
     */
    private val galleryLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let { processPhotoUri(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this)[TranslatorViewModel::class.java]
        viewModel.loadHistory(this)

        tts = TextToSpeech(this) { }

        // Tesseract для OCR
        copyTessData()
        // Tesseract looks for a tessdata folder under the given path, which copyTessData fills
        // just before; "chi_sim+rus" loads both models into one engine.
        tessApi = TessBaseAPI().apply { init(filesDir.absolutePath, "chi_sim+rus") }

        // Инициализация защиты лицензии
        LicenseManager.init(this)

        // Буфер обмена
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // Only the first clip item is used, and only if it is non-blank and shorter than 500
        // characters, e.g. 499 characters prefill the input but 500 do not.
        val clip = clipboard.primaryClip
        if (clip != null && clip.itemCount > 0) {
            val text = clip.getItemAt(0).text?.toString() ?: ""
            if (text.isNotBlank() && text.length < 500) {
                viewModel.inputText = text
                viewModel.autoDetectLanguage()
            }
        }

        // Проверка обновлений (раз в сутки)
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        val lastCheck = prefs.getLong("last_update_check", 0)
        val now = System.currentTimeMillis()
        // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; the default of 0 makes the first launch
        // check. The new timestamp is stored before the request, so a failed check also waits a
        // day.
        if (now - lastCheck > 24 * 60 * 60 * 1000) {
            prefs.edit().putLong("last_update_check", now).apply()
            Thread {
                try {
                    // A system property can replace the endpoint; otherwise the default URL is
                    // used.
                    val url = URL(System.getProperty("meettranslator.update.url", "https://translator.example/api/version.json"))
                    val conn = url.openConnection() as HttpURLConnection
                    conn.connectTimeout = 5000
                    val json = JSONObject(conn.inputStream.bufferedReader().readText())
                    val serverVersion = json.getInt("version_code")
                    val currentVersion = packageManager.getPackageInfo(packageName, 0).versionCode
                    // Integer codes are compared, e.g. server 12 against installed 11 shows the
                    // dialog, while equal codes show nothing; any network or JSON error is
                    // silently caught below.
                    if (serverVersion > currentVersion) {
                        val apkUrl = json.getString("apk_url")
                        val changes = json.getString("changes_ru")
                        runOnUiThread {
                            // A closed activity can no longer show a dialog.
                            if (isFinishing || isDestroyed) return@runOnUiThread
                            AlertDialog.Builder(this)
                                .setTitle("Доступно обновление")
                                .setMessage("Версия ${json.getString("version")}\n\n$changes")
                                .setPositiveButton("Обновить") { _, _ ->
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)))
                                }
                                .setNegativeButton("Позже", null)
                                .show()
                        }
                    }
                } catch (_: Exception) {}
            }.start()
        }

        setContent {
            MeetTranslatorTheme {
                TranslatorScreen(
                    viewModel = viewModel,
                    onVoiceInput = { lang -> startVoiceInput(lang) },
                    onSpeak = { text, isChinese -> speakText(text, isChinese) },
                    onPhotoClick = { viewModel.showImageDialog = true },
                    onCameraClick = { startCamera() },
                    onGalleryClick = { openGallery() }
                )
            }
        }
    }

    /**
     * Each model is copied from assets only if missing; on a failed copy the partial file is
     * deleted so the next launch tries again.
     */
    private fun copyTessData() {
        val dir = File(filesDir, "tessdata")
        if (!dir.exists()) dir.mkdirs()
        listOf("chi_sim.traineddata", "rus.traineddata").forEach { file ->
            val outFile = File(dir, file)
            if (!outFile.exists()) {
                try {
                    assets.open("tessdata/$file").use { input ->
                        FileOutputStream(outFile).use { output -> input.copyTo(output) }
                    }
                } catch (_: Exception) { outFile.delete() }
            }
        }
    }

    private fun startCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            return
        }

        takePhoto()
    }

    /**
     * Each shot gets a fresh timestamped file in cacheDir, exposed to the camera app as a content
     * URI through the package's FileProvider authority.
     */
    private fun takePhoto() {
        val photoFile = File(cacheDir, "photo_${System.currentTimeMillis()}.jpg")
        photoUri = FileProvider.getUriForFile(
            this,
            "${packageName}.fileprovider",
            photoFile
        )
        takePhotoLauncher.launch(photoUri!!)
    }

    private fun openGallery() {
        galleryLauncher.launch("image/*")
    }

    /**
     * Decoding runs on the calling thread; a null bitmap is turned into an exception by error(),
     * so unreadable images and I/O failures end in the same catch message.
     */
    private fun processPhotoUri(uri: Uri?) {
        if (uri == null) return
        try {
            val bitmap = contentResolver.openInputStream(uri).use {
                BitmapFactory.decodeStream(it)
            } ?: error("не удалось прочитать изображение")
            // The flags are set only after a successful decode, so a failed load never shows the
            // "recognizing" state.
            viewModel.isProcessingImage = true
            viewModel.translatedText = "Распознаю..."

            Thread {
                var extracted = ""
                // onDestroy recycles the engine under the same lock, so never while it reads.
                synchronized(this) {
                    tessApi?.setImage(bitmap)
                    extracted = tessApi?.utF8Text ?: ""
                    tessApi?.clear()
                }

                runOnUiThread {
                    // Text must have more than two characters after trimming, e.g. " ab " becomes
                    // "ab" (2) and is reported as not found.
                    if (extracted.isNotEmpty() && extracted.trim().length > 2) {
                        viewModel.inputText = extracted.trim()
                        viewModel.isProcessingImage = false
                        viewModel.translate()
                    } else {
                        viewModel.translatedText = "Текст не найден на фото"
                        viewModel.isProcessingImage = false
                    }
                }
            }.start()

        } catch (e: Exception) {
            viewModel.translatedText = "Ошибка загрузки фото: ${e.message}"
            viewModel.isProcessingImage = false
        }
    }

    /**
     * The language code goes to the recognizer as EXTRA_LANGUAGE; without permission it requests
     * it and returns.
     */
    private fun startVoiceInput(languageCode: String) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            return
        }

        val intent = Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        intent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, languageCode)
        intent.putExtra(android.speech.RecognizerIntent.EXTRA_PROMPT, "Говорите...")

        // Request code 100 is what onActivityResult matches; if no recognizer activity exists, the
        // exception is ignored.
        try { startActivityForResult(intent, 100) } catch (_: Exception) {}
    }

    /**
     * The language is set on every call because the same engine speaks both languages; QUEUE_FLUSH
     * cuts off any speech in progress.
     */
    private fun speakText(text: String, isChinese: Boolean) {
        val locale = if (isChinese) Locale("zh") else Locale("ru")
        tts?.language = locale
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "tts")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100 && resultCode == RESULT_OK) {
            val results = data?.getStringArrayListExtra(
                android.speech.RecognizerIntent.EXTRA_RESULTS)
            // The recognizer returns candidates, and only the first is used.
            val spoken: String = if (!results.isNullOrEmpty()) results.first() else ""
            if (spoken.isNotEmpty()) {
                viewModel.inputText = spoken
                viewModel.translate()
            }
        }
    }

    /**
     * Taking the lock makes recycle wait for any OCR still running on a worker thread.
     */
    override fun onDestroy() {
        synchronized(this) {
            tessApi?.recycle()
            tessApi = null
        }
        tts?.stop()
        tts?.shutdown()
        viewModel.saveHistory(this)
        super.onDestroy()
    }

    /**
     * Saving here as well keeps history even if the process is killed after stop without reaching
     * onDestroy.
     */
    override fun onStop() {
        viewModel.saveHistory(this)
        super.onStop()
    }
}
