/*
 * Renders one row of a lazy list: the element at the given index is cast to TrafficRow and drawn
 * by FrameLine, together with the radio's current status call and the onChat callback.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.mellazo.app.radio.LiveRadio
import com.mellazo.app.radio.TrafficRow

class OnAirItemContent(
    private val items: List<*>,
    private val radio: LiveRadio,
    private val onChat: (String) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Throws if the index is out of range or the element is not a TrafficRow.
        val row = items[index] as TrafficRow
        FrameLine(row, radio.status.call, onChat)
    }
}
