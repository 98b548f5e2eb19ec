/*
 * Renders one mail row of a lazy list: the element at the index is cast to Mail and drawn by
 * MailRow with an open action. The scope and index change bits are merged with the caller's, then
 * the body runs in a replace group or the group is skipped. The open action is remembered, so
 * recompositions reuse one MailOpenAction until onOpen or the mail instance changes.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.mellazo.app.radio.Mail

class MailItemContent(
    private val items: List<*>,
    private val onOpen: (Mail) -> Unit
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
            // Throws if the index is out of range or the element is not a Mail.
            val mail: Mail = items[index] as Mail
            composer.startReplaceGroup(807115219)
            sourceInformation(composer, "C*82@4431L13,82@4420L24:MailScreens.kt#mvwwoa")
            sourceInformationMarkerStart(composer, 1411509637, "CC(remember):MailScreens.kt#9igjgp")
            val invalid: Boolean = composer.changed(onOpen) or composer.changedInstance(mail)
            var value: Any? = composer.rememberedValue()
            // Empty means nothing is stored yet at this slot, so the first composition always
            // builds the action.
            if (invalid || value === Composer.Companion.Empty) {
                value = MailOpenAction(onOpen, mail)
                composer.updateRememberedValue(value)
            }
            @Suppress("UNCHECKED_CAST")
            val openAction = value as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            MailRow(mail, openAction, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
