/*
 * Wraps the app's content in Material 3 with one fixed dark colour scheme; nothing here reads the
 * system theme, so every caller gets the same colours.
 */
package com.example.meettranslator

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val DarkColors = darkColorScheme(
    primary = Color(0xFF6C63FF),
    secondary = Color(0xFF03DAC6),
    onPrimary = Color.White,
    background = Color(0xFF121212),
    surface = Color(0xFF1E1E2E),
    onBackground = Color.White,
    onSurface = Color.White
)

@Composable
fun MeetTranslatorTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = DarkColors, content = content)
}
