// Stand-in for the three servers the app names (chat-completions API, licence server, update server):
// one small HTTP server on a free loopback port; start() points the app's settings at it.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

object StubServer {
    private val gson = Gson()

    private val glossary = mapOf(
        "привет" to "你好", "мир" to "世界", "спасибо" to "谢谢", "друг" to "朋友",
        "чай" to "茶", "вода" to "水", "книга" to "书", "дом" to "家",
        "хорошо" to "好", "сегодня" to "今天", "время" to "时间", "пожалуйста" to "请"
    )

    fun start(): HttpServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/v1/chat/completions", ::chat)
        server.createContext("/api/activate.php", ::activate)
        // Stand-in for the update server: it serves stubs/version.json.
        server.createContext("/api/version.json") { reply(it, 200, File("stubs/version.json").readText()) }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        System.setProperty("meettranslator.api.url", "$base/v1/chat/completions")
        System.setProperty("meettranslator.license.url", "$base/api/activate.php")
        System.setProperty("meettranslator.update.url", "$base/api/version.json")
        return server
    }

    // Stand-in for a language model: the target language comes from the system prompt, the user text is
    // translated word by word through the glossary, unknown words are kept.
    private fun chat(exchange: HttpExchange) {
        val messages = try {
            JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject.getAsJsonArray("messages")
        } catch (e: Exception) {
            return reply(exchange, 400, """{"error":"request is not JSON"}""")
        }
        fun content(role: String) =
            messages.map { it.asJsonObject }.first { it["role"].asString == role }["content"].asString
        val system = content("system")
        val toChinese = "to Chinese" in system || "на китайский" in system
        val words = if (toChinese) glossary else glossary.entries.associate { (ru, zh) -> zh to ru }
        val pattern = Regex(
            "(?<!\\p{IsCyrillic})(" + words.keys.sortedByDescending { it.length }.joinToString("|") + ")(?!\\p{IsCyrillic})",
            RegexOption.IGNORE_CASE
        )
        val translation = pattern.replace(content("user")) {
            words.getValue(it.value.lowercase()).let { word -> if (toChinese) word else " $word " }
        }
            .replace(Regex("\\s+"), " ").trim()
        val answer = mapOf("role" to "assistant", "content" to translation)
        reply(exchange, 200, gson.toJson(mapOf("choices" to listOf(mapOf("index" to 0, "message" to answer)))))
    }

    // Stand-in for the licence server: it refuses every code.
    private fun activate(exchange: HttpExchange) {
        val code = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject["code"].asString
        reply(exchange, 403, gson.toJson(mapOf("success" to false, "message" to "Код $code недействителен")))
    }

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
