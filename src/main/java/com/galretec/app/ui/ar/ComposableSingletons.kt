/*
 * Holds two lambdas that draw the same rounded close icon, tinted lightText, with "Назад" (Back)
 * as its accessibility description.
 */
package com.galretec.app.ui.ar

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.galretec.app.ui.theme.lightText

/** ArScreen.kt composable lambdas, created once and reused. */
object ComposableSingletons {

    /**
     * As an object field this lambda is one instance for the life of the process, so passing it
     * again gives Compose an equal argument.
     */
    internal val fallbackCloseIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Close, "Назад", tint = lightText)
    }

    internal val topCloseIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Close, "Назад", tint = lightText)
    }
}
