/*
 * Models a reply as a list of choices, each holding one message's text content.
 */
package com.example.meettranslator

// --- Ответ от DeepSeek ---
data class DeepSeekResponse(val choices: List<Choice>)
data class Choice(val message: Message)
data class Message(val content: String)
