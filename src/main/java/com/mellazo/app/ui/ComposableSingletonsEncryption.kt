package com.mellazo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared composable lambdas used by the Encryption screen.
 */
internal object ComposableSingletonsEncryption {
    /** Label of the button that confirms switching encryption on. */
    val switchOnLabel: @Composable RowScope.() -> Unit = {
        Text("I understand, switch on")
    }

    /** Label of the cancel button. */
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /** Title of the encryption warning. */
    val encryptionTitle: @Composable () -> Unit = {
        Text("Encryption and your licence")
    }

    /** Body of the encryption warning. */
    val encryptionWarning: @Composable () -> Unit = {
        Text(
            "Encryption may be illegal on your band. Amateur licences in the UK, " +
                "the US and most countries forbid messages that hide their meaning. " +
                "Only switch this on where your licence and band rules allow it. " +
                "You are responsible for how you use it.",
            fontSize = 15.sp,
            lineHeight = 21.sp,
        )
    }

    /** Small progress indicator in the warning colour. */
    val progressIndicator: @Composable () -> Unit = {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = radioColors().warn,
            strokeWidth = 2.dp,
        )
    }

    /** Close icon that cancels the key swap. */
    val cancelKeySwapIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close,
            contentDescription = "Cancel the key swap",
        )
    }

    /** Label of the button that turns the padlock off. */
    val turnOffPadlockLabel: @Composable RowScope.() -> Unit = {
        Text("Turn off padlock")
    }

    /** Label of the retry button. */
    val tryAgainLabel: @Composable RowScope.() -> Unit = {
        Text("Try again")
    }
}
