/*
 * Holds three fixed row-scoped content blocks as shared instances: one empty block and two text
 * labels.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsCommon {

    // Empty row content
    val noLead: @Composable RowScope.() -> Unit = {
    }

    /**
     * Each label fills its RowScope slot with plain text and nothing else.
     */
    val stopLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Stop")
    }

    val restartStationLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Restart station now")
    }
}
