/*
 * Holds prebuilt composable lambdas for reuse by the UI: an empty slot, three tinted icons and a
 * faded hint text. Each is stored as a val on an object, so each lambda is created once and the
 * same instance is passed wherever it is used.
 */
package com.example.meettranslator

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletons {
  /**
   * Renders nothing, for slots that need a lambda but no content.
   */
  internal val emptyContent: @Composable () -> Unit = {
  }

  /**
   * The icon sizes differ: 24 dp here, 20 dp for speak and 18 dp for copy.
   */
  internal val swapIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.SwapHoriz,
        "Поменять",
        Modifier.size(24.dp),
        Color(0xff6c63ff),
    )
  }

  internal val speakIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.VolumeUp,
        "Озвучить",
        Modifier.size(20.dp),
        Color(0xff03dac6),
    )
  }

  internal val copyIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.ContentCopy,
        "Копировать",
        Modifier.size(18.dp),
        Color(0xff6c63ff),
    )
  }

  /**
   * Shows a fixed sample code in white at 0.4 alpha, so it reads as a placeholder rather than as
   * entered text.
   */
  internal val licenseCodeHint: @Composable () -> Unit = {
    Text(
        "ACME-2026-XXXXX",
        color = Color.White.copy(0.4f),
    )
  }
}
