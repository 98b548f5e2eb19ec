/*
 * Holds fixed pieces of screen content (button and field labels, two icons and two empty-list
 * messages) as composable lambda values that live in one object. Each value is built with
 * composableLambdaInstance from a constant integer key, with tracked set to false, and is then
 * cast to a plain function type. That type takes a Composer and an Int, with a scope receiver
 * first for row and lazy-item content. No block reads state or captures variables; each shows only
 * literal text or a fixed icon.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Composable lambdas used by LiveScreens, created once and shared between recompositions.
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$LiveScreensKt` {

    /**
     * The key stays fixed across compositions so the runtime can match this lambda each time, and
     * tracked can be false because the block reads nothing that could change.
     */
    internal val `lambda$1397471337` = composableLambdaInstance(
        key = 1397471337,
        tracked = false,
        block = @Composable {
            Text(text = "New mail")
        }
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$357179498` = composableLambdaInstance(
        key = 357179498,
        tracked = false,
        block = @Composable {
            // A null contentDescription gives this icon no spoken label, unlike the Close icon
            // further down.
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = null
            )
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * The RowScope receiver is ignored, yet it sets the cast to Function3, which is the shape that
     * row-based slot content requires.
     */
    internal val `lambda$254973983` = composableLambdaInstance(
        key = 254973983,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(text = "Get")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$207203425` = composableLambdaInstance(
        key = 207203425,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(text = "Save")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The To, Subject and Message labels that follow all share the same two-argument shape.
     */
    internal val `lambda$-1293263954` = composableLambdaInstance(
        key = -1293263954,
        tracked = false,
        block = @Composable {
            Text(text = "To (email address)")
        }
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$869204823` = composableLambdaInstance(
        key = 869204823,
        tracked = false,
        block = @Composable {
            Text(text = "Subject")
        }
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$-2080008266` = composableLambdaInstance(
        key = -2080008266,
        tracked = false,
        block = @Composable {
            Text(text = "Message")
        }
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$-1626865558` = composableLambdaInstance(
        key = -1626865558,
        tracked = false,
        block = @Composable {
            // Screen readers announce this icon as Remove.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Remove"
            )
        }
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$-180756604` = composableLambdaInstance(
        key = -180756604,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(text = "Cancel")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The LazyItemScope receiver lets this message sit as an item inside a lazy list.
     */
    internal val `lambda$2146050631` = composableLambdaInstance(
        key = 2146050631,
        tracked = false,
        block = @Composable { _: LazyItemScope ->
            Empty("No stations heard yet. They show here as soon as the radio hears one.")
        }
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * This has the same shape as the entry above, only with a different message for Empty.
     */
    internal val `lambda$1672020318` = composableLambdaInstance(
        key = 1672020318,
        tracked = false,
        block = @Composable { _: LazyItemScope ->
            Empty("Nothing on the air yet. Every frame the station hears or sends shows here, newest first.")
        }
    ) as Function3<LazyItemScope, Composer, Int, Unit>
}
