/*
 * Supplies the calibration screen's close icon and the content for its done button, each built
 * once as an object field.
 */
package com.galretec.app.ui.calibration

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.galretec.app.ui.theme.lightText

/** CalibrationScreen.kt composable lambdas, created once and reused. */
object ComposableSingletons {

    /**
     * "Закрыть" (Close) is the accessibility description read out for the icon.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Close, "Закрыть", tint = lightText)
    }

    /**
     * The RowScope receiver matches the content slot that Material 3 buttons call inside a row;
     * the 16 sp size is set here rather than taken from the button's text style.
     */
    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text("Готово", fontSize = 16.sp)
    }
}
