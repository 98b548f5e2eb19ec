/*
 * Renders one row of a lazy list: the element at the given index is cast to TrafficRow and drawn
 * by FrameLine, together with the radio's current status call and the onChat callback. Before
 * drawing, it merges the caller's change bits with the composer's own checks on scope and index.
 * It then either runs the body inside a replace group or skips to the group end.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.mellazo.app.radio.LiveRadio
import com.mellazo.app.radio.TrafficRow

class OnAirItemContent(
    private val items: List<*>,
    private val radio: LiveRadio,
    private val onChat: (Any?) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skips the item when neither the scope nor the index changed
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // Throws if the index is out of range or the element is not a TrafficRow.
            val row: TrafficRow = items[index] as TrafficRow
            composer.startReplaceGroup(325339346)
            sourceInformation(composer, "C*502@29373L39:LiveScreens.kt#mvwwoa")
            FrameLine(row, radio.status.call, onChat, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
