/*
 * Holds the Compose-observable state of a Russian–Chinese translator screen and sends text to a
 * chat-completions HTTP endpoint for translation. UI code edits inputText and the direction flag,
 * then calls translate or translateImageText. Each builds a JSON prompt from the current flag and
 * enqueues an asynchronous OkHttp call, and the callback writes translatedText, clears
 * isTranslating and prepends successful results to history. history is capped at 20 entries and is
 * written to and read back from SharedPreferences as JSON through saveHistory and loadHistory.
 */
package com.example.meettranslator

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class TranslatorViewModel : ViewModel() {
    private val client = OkHttpClient()
    private val gson = Gson()

    var inputText by mutableStateOf("")
    var translatedText by mutableStateOf("")
    var isTranslating by mutableStateOf(false)
    var isRussianToChinese by mutableStateOf(true)
    /**
     * Newest first; each update assigns a new list instead of mutating it, so Compose sees the
     * change.
     */
    var history by mutableStateOf(listOf<TranslationRecord>())
    var isListening by mutableStateOf(false)
    var isProcessingImage by mutableStateOf(false)
    var showImageDialog by mutableStateOf(false)
    var showLicenseDialog by mutableStateOf(false)
    var licenseMessage by mutableStateOf("")
    var activationCode by mutableStateOf("")

    /**
     * Gson serializes these for persistence; direction holds a display label, not the boolean
     * flag.
     */
    data class TranslationRecord(
        val original: String,
        val translated: String,
        val direction: String
    )

    /**
     * Sets the direction only when the text is in one script: "Привет" has Cyrillic and no CJK, so
     * the flag becomes true, and "你好" sets it false. Mixed or Latin-only text leaves the flag
     * unchanged.
     */
    fun autoDetectLanguage() {
        if (inputText.isBlank()) return
        // Covers uppercase А–Я and lowercase а–я code points; one matching character is enough.
        val hasCyrillic = inputText.any { it.code in 0x0430..0x044F || it.code in 0x0410..0x042F }
        val hasChinese = inputText.any { it.code in 0x4E00..0x9FFF }
        when {
            hasChinese && !hasCyrillic -> isRussianToChinese = false
            hasCyrillic && !hasChinese -> isRussianToChinese = true
        }
    }

    fun translate() {
        if (inputText.isBlank()) return
        isTranslating = true
        translatedText = ""
        // Newlines become spaces and bracketed [.] and [@] turn back into plain characters before
        // sending, while the history keeps the raw input.
        val cleanInput = inputText
            .replace("\n", " ")
            .replace("\r", " ")
            .replace("[.]", ".")
            .replace("[@]", "@")
            .trim()
        val systemPrompt = if (isRussianToChinese)
            "You are a translator. Translate from Russian to Chinese. Reply ONLY with the translation, no explanations."
        else
            "You are a translator. Translate from Chinese to Russian. Reply ONLY with the translation, no explanations."
        // The history entry names what was sent; the input or direction may change before the reply.
        val sentText = inputText
        val sentRussianToChinese = isRussianToChinese
        val json = gson.toJson(mapOf(
            "model" to "deepseek-chat",
            "stream" to false,
            "messages" to listOf(
                mapOf("role" to "system", "content" to systemPrompt),
                mapOf("role" to "user", "content" to cleanInput)
            )
        ))
        val body = json.toRequestBody("application/json".toMediaType())
        // A system property, when set, overrides the endpoint URL; otherwise the built-in default
        // is used.
        val request = Request.Builder()
            .url(System.getProperty("meettranslator.api.url", "https://api.deepseek.com/v1/chat/completions"))
            .addHeader("Authorization", "Bearer YOUR_API_KEY")
            .addHeader("Content-Type", "application/json")
            .post(body)
            .build()
        // enqueue returns at once and the result arrives later on OkHttp's callback thread, so
        // isTranslating stays true until one of the two callbacks runs.
        client.newCall(request).enqueue(object : Callback {
            // Only transport failures come here; HTTP error statuses still reach onResponse and go
            // through parsing.
            override fun onFailure(call: Call, e: IOException) {
                isTranslating = false
                translatedText = "Ошибка соединения"
            }
            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body?.string()
                try {
                    val deepSeekResponse = gson.fromJson(responseBody, DeepSeekResponse::class.java)
                    val choices = deepSeekResponse.choices
                    // A missing or empty choices array yields a fixed message that is shown but
                    // kept out of history; any exception while parsing lands in the catch.
                    val content = if (!choices.isNullOrEmpty())
                        choices.first().message.content.trim()
                    else
                        "Пустой ответ от API"
                    translatedText = content
                    if (content.isNotEmpty() && content != "Пустой ответ от API") {
                        val dir = if (sentRussianToChinese) "РУ → КИТ" else "КИТ → РУ"
                        // Prepends the record and keeps the first 20, so with 20 already stored
                        // the oldest drops off; only the first 30 characters of the original are
                        // kept.
                        history = (listOf(TranslationRecord(
                            sentText.take(30), content, dir)) + history).take(20)
                    }
                } catch (e: Exception) {
                    translatedText = "Ошибка парсинга: ${e.message}"
                }
                // Reached after both the success path and the catch, so the busy flag clears
                // either way.
                isTranslating = false
            }
        })
    }

    /**
     * Translates recognized image text passed in directly; unlike translate it ignores inputText
     * and shows a progress message while the request runs.
     */
    fun translateImageText(recognizedText: String) {
        isTranslating = true
        translatedText = "Перевожу..."
        // Keep only CJK and Cyrillic characters, digits, whitespace and common punctuation, then
        // collapse spaces
        val cleanedText = recognizedText
            .replace(Regex("[^\\u4e00-\\u9fff\\u3400-\\u4dbf\\u0400-\\u04ff\\d\\s.,:;()（）【】%、.\"'-]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
        // Measured after cleaning: Latin-only text such as "OK 5" becomes "5", length 1, and
        // returns here without any request.
        if (cleanedText.length < 3) {
            translatedText = "Не удалось распознать текст"
            isTranslating = false
            return
        }
        // Source and target follow the flag; the history label keeps the direction sent.
        val sentRussianToChinese = isRussianToChinese
        val sourceLang = if (isRussianToChinese) "русский" else "китайский"
        val targetLang = if (isRussianToChinese) "китайский" else "русский"
        val systemPrompt = "Переведи этот $sourceLang текст на $targetLang язык. Ответь ТОЛЬКО переводом."
        // Same request shape as translate, with the reply capped at 2000 tokens.
        val json = gson.toJson(mapOf(
            "model" to "deepseek-chat",
            "stream" to false,
            "max_tokens" to 2000,
            "messages" to listOf(
                mapOf("role" to "system", "content" to systemPrompt),
                mapOf("role" to "user", "content" to cleanedText)
            )
        ))
        val body = json.toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(System.getProperty("meettranslator.api.url", "https://api.deepseek.com/v1/chat/completions"))
            .addHeader("Authorization", "Bearer YOUR_API_KEY")
            .addHeader("Content-Type", "application/json")
            .post(body)
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                isTranslating = false
                translatedText = "Ошибка соединения"
            }
            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body?.string()
                try {
                    val deepSeekResponse = gson.fromJson(responseBody, DeepSeekResponse::class.java)
                    val choices = deepSeekResponse.choices
                    val content = if (!choices.isNullOrEmpty())
                        choices.first().message.content.trim()
                    else
                        "Пустой ответ"
                    translatedText = content
                    if (content.isNotEmpty() && content != "Пустой ответ") {
                        val dir = if (sentRussianToChinese) "📷 → КИТ" else "📷 → РУС"
                        // Photo entries store a fixed label as the original and the first 30
                        // characters of the translation.
                        history = (listOf(TranslationRecord("📷 Фото", content.take(30), dir)) + history).take(20)
                    }
                } catch (e: Exception) {
                    translatedText = "Ошибка: ${e.message}"
                }
                isTranslating = false
            }
        })
    }

    /**
     * Clears both text fields so an old result never sits under the new direction.
     */
    fun swapDirection() {
        isRussianToChinese = !isRussianToChinese
        inputText = ""
        translatedText = ""
    }

    fun clearInput() { inputText = "" }

    fun saveHistory(context: Context) {
        val prefs = context.getSharedPreferences("translator_prefs", Context.MODE_PRIVATE)
        // The whole list is stored as one JSON string under a single key; apply writes it
        // asynchronously.
        prefs.edit().putString("translation_history", gson.toJson(history)).apply()
    }

    /**
     * With no stored key, history is left as it is rather than reset.
     */
    fun loadHistory(context: Context) {
        val prefs = context.getSharedPreferences("translator_prefs", Context.MODE_PRIVATE)
        val json = prefs.getString("translation_history", null)
        if (json != null) {
            // The TypeToken keeps the element type that List erasure would lose, so Gson builds
            // TranslationRecord objects.
            val type = object : TypeToken<List<TranslationRecord>>() {}.type
            // A stored JSON null makes fromJson return null, which falls back to an empty list.
            history = gson.fromJson(json, type) ?: emptyList()
        }
    }
}
