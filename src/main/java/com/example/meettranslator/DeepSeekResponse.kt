package com.example.meettranslator

// --- Ответ от DeepSeek ---
data class DeepSeekResponse(val choices: List<Choice>)
