package com.mellazo.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared composable lambdas used by the Licences screen.
 */
internal object ComposableSingletonsLicencesScreen {
    /** Short intro above the dependency list. */
    val licenceIntro: @Composable LazyItemScope.() -> Unit = {
        Text(
            "WeeChat Radio is open source (Apache-2.0). It is built with the parts below; tap one to read its licence.",
            modifier = Modifier.padding(16.dp),
            color = colors().onSurfaceVariant,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
    }

    /** Vertical gap item in the list. */
    val licenceSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }
}
