/*
 * Button content for the update prompt: fixed-text RowScope lambdas for putting the update off and
 * for updating now.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val laterButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Later")
}

val updateNowButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Update")
}
