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
    val `lambda$_1943912917`: @Composable RowScope.() -> Unit = {
    }

    /**
     * Each label fills its RowScope slot with plain text and nothing else.
     */
    val `lambda$202633017`: @Composable RowScope.() -> Unit = {
        Text(text = "Stop")
    }

    val `lambda$_858027260`: @Composable RowScope.() -> Unit = {
        Text(text = "Restart station now")
    }
}
