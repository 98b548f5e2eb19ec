/*
 * Button content for settings: two composable RowScope lambdas, each drawing only a fixed text
 * label.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val updateButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Update")
}

val setButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Set")
}
