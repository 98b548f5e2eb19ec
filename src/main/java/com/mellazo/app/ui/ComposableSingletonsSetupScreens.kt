/*
 * Holds fixed Compose content blocks, each a lambda stored once in a val, so every caller that
 * passes one as a slot argument gets the same instance. The blocks supply status chips, text-field
 * labels and supporting text, and button bodies made of an icon, a spacer and a label. None of
 * them takes parameters or reads state. They call radioColors() and colors() only when a block is
 * composed, not when the object is created.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsSetupScreens {
    /**
     * radioLinkedChip and bluetoothLinkedChip build identical "linked" chips, but they are separate
     * instances, so editing one does not change the other.
     */
    internal val radioLinkedChip: @Composable () -> Unit = {
        Chip(
        text = "linked",
        good = true,
        container = radioColors().okContainer,
        content = colors().onSurface
        )
    }

    internal val allowedChip: @Composable () -> Unit = {
        Chip(
        text = "allowed",
        good = true,
        container = radioColors().okContainer,
        content = colors().onSurface
        )
    }

    internal val callsignHint: @Composable () -> Unit = {
        Text(
        text = "Every frame carries it. Add /M, /P or /A if you operate that way."
        )
    }

    internal val callsignLabel: @Composable () -> Unit = {
        Text("Callsign")
    }

    /**
     * Only this "allow" chip uses txContainer with onTxContainer; the other chips pair okContainer
     * with colors().onSurface.
     */
    internal val allowChip: @Composable () -> Unit = {
        Chip(
        text = "allow",
        good = true,
        container = radioColors().txContainer,
        content = radioColors().onTxContainer
        )
    }

    internal val whileUsingChip: @Composable () -> Unit = {
        Chip(
        text = "while using",
        good = true,
        container = radioColors().okContainer,
        content = colors().onSurface
        )
    }

    /**
     * The RowScope receiver means this block can only go into row-based content slots, such as a
     * button's; the 8 dp spacer separates the 18 dp icon from its label.
     */
    internal val testToneLabel: @Composable RowScope.() -> Unit = {
        Icon(
        imageVector = Icons.Filled.PlayArrow,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(8.dp)
        )
        Text("Test tone")
    }

    internal val bluetoothLinkedChip: @Composable () -> Unit = {
        Chip(
        text = "linked",
        good = true,
        container = radioColors().okContainer,
        content = colors().onSurface
        )
    }

    /**
     * The 16 dp end padding keeps the 24 dp BrandMark away from whatever follows in the row;
     * TopStart alignment only has an effect if the Box is larger than the mark.
     */
    internal val brandLead: @Composable RowScope.() -> Unit = {
        Box(modifier = Modifier.padding(end = 16.dp
        ),
        contentAlignment = Alignment.TopStart
        ) {
          BrandMark(
          size = 24.dp
          )
        }
    }

    internal val pairLabel: @Composable RowScope.() -> Unit = {
        Text("Pair")
    }

    /**
     * The label block pairLabel is read only when this block runs, and by then every val of
     * the object is already initialised.
     */
    internal val pairButton: @Composable () -> Unit = {
        FilledTonalButton(
        onClick = {},
        modifier = Modifier.height(34.dp),
        contentPadding = PaddingValues(horizontal = 16.dp),
        content = pairLabel
        )
    }

    internal val autoSetLabel: @Composable RowScope.() -> Unit = {
        Text("Auto-set")
    }

    internal val findRadioAgainLabel: @Composable RowScope.() -> Unit = {
        Icon(
        imageVector = Icons.Filled.Refresh,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(8.dp)
        )
        Text("Find radio again")
    }

    internal val locatorLabel: @Composable () -> Unit = {
        Text("Locator (grid)")
    }

    /**
     * Back is the only label with an explicit size of 15 sp; the other labels keep the inherited
     * text size.
     */
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text(
        text = "Back",
        fontSize = 15.sp
        )
    }

    /**
     * This uses the same 18 dp icon, 8 dp spacer and text layout as "Test tone" and "Find radio
     * again", so the three buttons read alike.
     */
    internal val useGpsLabel: @Composable RowScope.() -> Unit = {
        Icon(
        imageVector = Icons.Filled.MyLocation,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(8.dp)
        )
        Text("Use GPS")
    }
}
