/*
 * Two whole-window destinations: the settings screen, and setup opened at a given SetupStep.
 */
package com.mellazo.app.ui

/*
 * Screens that cover the whole window instead of the tab layout.
 */
sealed interface FullScreen {
    data object Settings : FullScreen

    data class Setup(val step: SetupStep) : FullScreen
}
