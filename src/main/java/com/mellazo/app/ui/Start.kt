package com.mellazo.app.ui

import com.mellazo.app.radio.Folder

/** The screen state to start from. */
data class Start(val tab: HomeTab = HomeTab.Chat, val page: Page? = null, val sheet: SheetKind? = null, val full: FullScreen? = null, val folder: Folder = Folder.Inbox, val swiped: String? = null)
