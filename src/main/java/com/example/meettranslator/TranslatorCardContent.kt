/*
 * Renders one translation record as a card body: a colored direction label, the original text
 * beside its own label, then the translated text. Label language follows a shared Boolean state,
 * Russian when true and Chinese otherwise. A second shared Boolean controls expansion: collapsed,
 * the original is capped at two lines and the translation at three, while expanded lifts both
 * caps. Tapping the translation, or the extra toggle shown for translations over 100 characters,
 * flips that same state, so every expandable part changes together.
 */
package com.example.meettranslator

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Both MutableState values come from the caller and are read during composition, so changes made
 * here or elsewhere trigger recomposition of this card.
 */
internal class TranslatorCardContent(
    private val record: TranslatorViewModel.TranslationRecord,
    private val collapseText: String,
    private val expandText: String,
    private val isRussianUiState: MutableState<Boolean>,
    private val expandedState: MutableState<Boolean>
) {

    /**
     * Declared as a ColumnScope extension, so it can only be called inside a Column; the inner
     * Column adds 12 dp of padding around everything.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = record.direction,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF6C63FF)
            )
            Spacer(modifier = Modifier.height(4.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = if (isRussianUi()) "Оригинал:" else "原文:",
                    fontSize = 11.sp,
                    color = Color.White.copy(alpha = 0.5f)
                )
                Spacer(modifier = Modifier.width(4.dp))
                // weight(1f) gives the original the row width left after the label and spacer, so
                // long text wraps instead of pushing the label aside.
                Text(
                    text = record.original,
                    fontSize = 12.sp,
                    color = Color.White.copy(alpha = 0.7f),
                    modifier = Modifier.weight(1f),
                    maxLines = if (isExpanded()) Int.MAX_VALUE else 2
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = if (isRussianUi()) "Перевод:" else "译文:",
                fontSize = 11.sp,
                color = Color.White.copy(alpha = 0.5f)
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = record.translated,
                fontSize = 14.sp,
                color = Color.White,
                maxLines = if (isExpanded()) Int.MAX_VALUE else 3,
                modifier = Modifier.clickable { setExpanded(!isExpanded()) }
            )
            // Long translations get an explicit expand/collapse toggle
            if (record.translated.length > 100) {
                // For example, a 150-character translation gets this toggle, while one of 100
                // characters or fewer can only be expanded by tapping the text itself.
                Text(
                    text = if (isExpanded()) collapseText else expandText,
                    fontSize = 12.sp,
                    color = Color(0xFF03DAC6),
                    modifier = Modifier
                        .clickable {
                            setExpanded(!isExpanded())
                        }
                )
            }
        }
    }

    private fun isRussianUi(): Boolean = isRussianUiState.value

    private fun isExpanded(): Boolean = expandedState.value

    /**
     * Writing the state recomposes its readers, which re-evaluates both maxLines limits and the
     * toggle label.
     */
    private fun setExpanded(value: Boolean) {
        expandedState.value = value
    }
}
