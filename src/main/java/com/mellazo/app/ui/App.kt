/*
 * Draws the app's root screen and keeps all of its navigation in remembered Compose state: the
 * home tab, a pushed page, an open sheet, a full-screen overlay and the mail folder. Each frame
 * picks one layer. A full-screen Settings or Setup replaces everything, including the tab bar.
 * Otherwise a pushed page replaces the tab's screen, and a sheet is drawn over both. System back
 * and a one-shot `Station.openRequest` change the same state, and the look decides between the
 * console header and bar and the Material bar.
 */
package com.mellazo.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mellazo.app.AppUpdate
import com.mellazo.app.radio.Folder
import com.mellazo.app.radio.LiveRadio
import com.mellazo.app.radio.Radio
import com.mellazo.app.radio.Station
import com.mellazo.app.ui.theme.Console
import com.mellazo.app.ui.theme.Look

/** Initial navigation state for [App]. */
data class Start(
    val tab: HomeTab = HomeTab.Radio,
    val full: FullScreen? = null,
    val page: Page? = null,
    val sheet: SheetKind? = null,
    val folder: Folder = Folder.Inbox,
    val swiped: String? = null,
)

/**
 * Takes `start` only as the initial value of each remembered state, so changing it after the first
 * composition has no effect; `start.swiped` is the one field read again on each frame.
 */
@Composable
fun App(
    radio: Radio,
    start: Start = Start(),
    look: Look = Look.Material,
    onLookChange: (Look) -> Unit = {},
) {
    // Each navigation variable is remembered separately, and callbacks below often set several of
    // them together to move between screens.
    var tab by remember { mutableStateOf(start.tab) }
    var page by remember { mutableStateOf(start.page) }
    var sheet by remember { mutableStateOf(start.sheet) }
    // When `start.full` is null, a set-up radio opens with no overlay, a live radio that isn't set
    // up opens Settings, and any other radio that isn't set up opens Setup at its Radio step.
    var full by remember {
        mutableStateOf(
            start.full
                ?: if (radio.status.setUp) null
                else if (radio is LiveRadio) FullScreen.Settings else FullScreen.Setup(SetupStep.Radio),
        )
    }
    var folder by remember { mutableStateOf(start.folder) }
    // Read from a composition local here and passed to the map screen only.
    val tilesOn = localTilesOn.current

    // Shared by back handling and both settings screens, so closing Settings by any path runs the
    // same set-up marking.
    val closeFull = {
        // A live radio that is not yet set up gets marked set up when Settings closes.
        if (radio is LiveRadio && !radio.status.setUp) radio.update { it.copy(setUp = true) }
        full = null
    }
    // Opens the channel on the radio before switching state, and selects the Chat tab so that
    // leaving the conversation returns to the chat list.
    val openChat = { name: String ->
        radio.openChannel(name)
        tab = HomeTab.Chat
        page = Page.Conversation(name)
    }

    // System back pops the current pushed page / sheet (setup needs the radio first).
    BackHandler(enabled = sheet != null || page != null || full != null) {
        // Order matters: the sheet is closed first because it is drawn over the page. A full
        // screen closes only once the radio is set up or is live, so back can't skip setup on
        // another radio. PlanHf steps back to PlanVhf, and any other page returns to the tab
        // screen.
        when {
            sheet != null -> sheet = null
            full != null -> if (radio.status.setUp || radio is LiveRadio) closeFull()
            page == Page.PlanHf -> page = Page.PlanVhf
            else -> page = null
        }
    }

    // Station.openRequest (transient) — land on the requested chat/mail.
    val req = Station.openRequest
    // Keyed on the request, so it runs again only when `Station.openRequest` holds a new value.
    LaunchedEffect(req) {
        if (req == null) return@LaunchedEffect
        when {
            // For example, "chat:alpha" closes any overlay and sheet, then opens the conversation
            // "alpha" on the Chat tab.
            req.startsWith("chat:") -> {
                full = null; sheet = null
                openChat(req.removePrefix("chat:"))
            }
            // Mail requests act only on a live radio; on any other radio they fall through and are
            // still cleared below.
            req.startsWith("mail:") && radio is LiveRadio -> {
                full = null; sheet = null
                tab = HomeTab.Mail
                page = Page.LiveMailOpen(req.removePrefix("mail:"))
            }
        }
        // Cleared after it is handled, so the same request doesn't send the user back there again.
        Station.openRequest = null
    }

    Surface(Modifier.fillMaxSize(), color = colors().surface) {
        Column(Modifier.fillMaxSize().systemBarsPadding().imePadding()) {
            // The console header appears only in the Modem73 look; every other look has no header.
            if (look == Look.Modem73) ConsoleHeader(radio)
            // Takes all height left over after the header, so the bar inside stays at the bottom.
            Box(Modifier.weight(1f)) {
                when (val f = full) {
                    // Settings can push Setup at any step through its last callback.
                    FullScreen.Settings -> SettingsScreen(
                        radio, look, onLookChange, closeFull, { full = FullScreen.Setup(it) },
                    )
                    is FullScreen.Setup ->
                        if (radio is LiveRadio) {
                            // A live radio never shows the setup flow: a Setup overlay shows
                            // Settings instead, with a callback that does nothing.
                            SettingsScreen(radio, look, onLookChange, closeFull, {})
                        } else {
                            // The step callback moves between steps. The back callback closes
                            // setup only if the radio is already set up, and otherwise keeps the
                            // current step. The trailing lambda finishes setup.
                            SetupScreen(
                                radio, f.step, { full = FullScreen.Setup(it) },
                                { full = if (radio.status.setUp) null else f },
                            ) {
                                // Finishing setup marks the radio set up and onboarded, then lands
                                // on the Chat tab.
                                radio.update { it.copy(setUp = true) }
                                full = null; tab = HomeTab.Chat
                            }
                        }
                    null -> Column(Modifier.fillMaxSize()) {
                        Box(Modifier.weight(1f)) {
                            val openSettings = { full = FullScreen.Settings }
                            // A reply strips one leading "Re: " before adding it, so "Hi" and "Re:
                            // Hi" both become "Re: Hi".
                            when (val p = page) {
                                is Page.Conversation -> ConversationScreen(radio, p.name) { page = null }
                                is Page.MailOpen -> MailOpenScreen(
                                    radio, p.id, { page = null },
                                    { m ->
                                        page = Page.Compose(to = m.peer,
                                            subject = "Re: ${m.subject.removePrefix("Re: ")}")
                                    },
                                )
                                is Page.Compose -> ComposeScreen(
                                    radio, p.to, p.subject, p.body, p.file, { page = null },
                                    openSettings = { full = FullScreen.Setup(SetupStep.Radio) },
                                )
                                // The two plan pages toggle between each other; only back from VHF
                                // clears the page.
                                Page.PlanVhf -> PlanVhfScreen(radio, { page = null }) { page = Page.PlanHf }
                                Page.PlanHf -> PlanHfScreen(radio) { page = Page.PlanVhf }
                                is Page.LiveMailOpen -> (radio as? LiveRadio)?.let {
                                    // Live mail pages render nothing when the radio isn't a
                                    // LiveRadio, because the safe cast yields null.
                                    LiveMailOpenScreen(it, p.id, { page = null }) { to, subj -> page = Page.LiveCompose(to, subj) }
                                }
                                is Page.LiveCompose -> (radio as? LiveRadio)?.let { LiveComposeScreen(it, p.to, p.subject) { page = null } }
                                // The station page is the on-air screen for a live radio and the
                                // station screen otherwise.
                                Page.Station -> if (radio is LiveRadio) OnAirScreen(radio, { page = null }, openChat)
                                    else StationScreen(radio, { page = null }, openSettings)
                                // With no pushed page, the selected tab decides the screen.
                                null -> when (tab) {
                                HomeTab.Chat -> ChatsScreen(radio, openChat, start.swiped) { sheet = SheetKind.NewChat }
                                // A live radio uses its own mail list and compose pages; other
                                // radios use the folder list, the `Page.MailOpen` and
                                // `Page.Compose` pages, and the mail settings sheet.
                                HomeTab.Mail -> if (radio is LiveRadio) LiveMailScreen(radio,
                                        { id -> page = Page.LiveMailOpen(id) }, { page = Page.LiveCompose() })
                                    else MailListScreen(radio, folder, { folder = it },
                                        { page = Page.MailOpen(it.id) },
                                        onCompose = { page = Page.Compose() }) { sheet = SheetKind.MailSettings }
                                HomeTab.Map -> MapScreen(radio, tilesOn,
                                        onPlanRoute = { page = Page.PlanVhf }, onOpenChat = openChat,
                                        onOpenSettings = { full = FullScreen.Settings })
                                HomeTab.Radio -> RadioScreen(
                                    radio,
                                    onOpenStation = { page = Page.Station },
                                    onOpenSettings = { full = FullScreen.Settings },
                                    onOnboard = { full = FullScreen.Setup(SetupStep.Radio) },
                                )
                            }
                            }
                            // Composed after the page inside the same Box, so a sheet is drawn on
                            // top of it.
                            when (val k = sheet) {
                                SheetKind.NewChat -> NewChatSheet(radio,
                                    { sheet = null }) { name -> sheet = null; openChat(name) }
                                // The sheet's second callback closes the sheet and opens Settings.
                                SheetKind.MailSettings -> MailSettingsSheet(radio, { sheet = null }) {
                                    sheet = null; full = FullScreen.Settings
                                }
                                null -> {}
                            }
                        }
                        // update banner above the tab bar unless put off for this version;
                        // hidden over any pushed page or open sheet
                        AppUpdate.offer?.let { offer ->
                            if (page == null && sheet == null && offer.version != AppUpdate.later) {
                                // Shown only if an offer exists, no page or sheet is open, and the
                                // offer's version differs from `AppUpdate.later`.
                                UpdateBanner(offer)
                            }
                        }
                        // Switching tabs clears any pushed page and open sheet.
                        val onTab = { t: HomeTab -> tab = t; page = null; sheet = null }
                        // Both bars take the same `onTab`, so a tab switch always drops any page
                        // and sheet.
                        if (look == Look.Modem73) ConsoleBar(radio, tab, onTab) else BottomBar(radio, tab, onTab)
                    }
                }
            }
        }
    }
}

/** Console-mode header bar: `///` badge + wordmark + live callsign + connection tag. */
@Composable
private fun ConsoleHeader(radio: Radio) {
    // Its tag and colour fill the connection tag at the end of the row.
    val s = radioState(radio)
    val line = colors().outline
    Row(
        Modifier.fillMaxWidth().height(44.dp)
            .drawBehind {
                // Draws a 1dp line along the bottom edge as the header's divider.
                drawLine(line, Offset(0f, size.height), Offset(size.width, size.height), strokeWidth = 1.dp.toPx())
            }
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            androidx.compose.ui.text.buildAnnotatedString {
                // Each of the three slashes gets its own console colour by pushing and popping a
                // span style.
                pushStyle(androidx.compose.ui.text.SpanStyle(color = Console.me)); append("/"); pop()
                pushStyle(androidx.compose.ui.text.SpanStyle(color = Console.orange)); append("/"); pop()
                pushStyle(androidx.compose.ui.text.SpanStyle(color = Console.lilac)); append("/"); pop()
            },
            fontSize = 13.sp, fontWeight = FontWeight.Bold,
        )
        // Weighted to fill the row, which pushes the callsign and tag to the right edge.
        Text("WEECHAT RADIO", Modifier.weight(1f), fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        Text(radio.status.call, fontSize = 13.sp)
        Text(s.tag, color = s.color(), fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Draws the console look's tab bar: one equal-width text cell per tab, with unread markers and the
 * radio's state dot.
 */
@Composable
private fun ConsoleBar(radio: Radio, tab: HomeTab, onTab: (HomeTab) -> Unit) {
    val mailUnread = mailUnread(radio)
    // A single "*" marks Chat when any channel has unread messages, without a count.
    val chatUnread = radio.channels.any { it.unread > 0 }
    val line = colors().outline
    val ok = radioColors().ok
    val dot = radioState(radio).color()
    Row(
        Modifier.fillMaxWidth().height(56.dp)
            .background(colors().surfaceContainer)
            .drawBehind {
                // Draws a 1dp line along the top edge, as the bar's divider.
                drawLine(line, Offset(0f, 0f), Offset(size.width, 0f), strokeWidth = 1.dp.toPx())
            },
    ) {
        HomeTab.entries.forEach { t ->
            val on = t == tab
            Row(
                Modifier.weight(1f).fillMaxHeight().clickable { onTab(t) }
                    .drawBehind {
                        // Marks the active tab with a 2dp strip in the ok colour across the top of
                        // its cell.
                        if (on) drawRect(ok, size = Size(size.width, 2.dp.toPx()))
                    },
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the Radio tab carries the square connection dot.
                if (t == HomeTab.Radio) Box(Modifier.size(8.dp).background(dot))
                Text(
                    t.console,
                    color = if (on) ok else colors().onSurfaceVariant,
                    fontSize = 13.sp,
                    fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                    letterSpacing = 1.sp,
                )
                if (t == HomeTab.Chat && chatUnread) Text("*", color = Console.gold, fontSize = 13.sp)
                // Mail shows its unread count in gold, and only when the count is above zero.
                if (t == HomeTab.Mail && mailUnread > 0) Text(mailUnread.toString(), color = Console.gold, fontSize = 13.sp)
            }
        }
    }
}

/** Material tab bar with unread badges; reports taps up. */
@Composable
private fun BottomBar(radio: Radio, tab: HomeTab, onTab: (HomeTab) -> Unit) {
    // The live mail tab's count is used when present; otherwise inbox mails marked unread are
    // counted. For example, two unread inbox mails and one unread in another folder give 2.
    val mailUnread = mailUnread(radio)
    val chatUnread = radio.channels.any { it.unread > 0 }
    val dot = radioState(radio).color()
    // Insets are zero because the parent column already applies system bar padding.
    androidx.compose.material3.NavigationBar(
        containerColor = colors().surfaceContainer,
        windowInsets = androidx.compose.foundation.layout.WindowInsets(0),
    ) {
        HomeTab.entries.forEach { t ->
            NavigationBarItem(
                selected = t == tab,
                onClick = { onTab(t) },
                icon = {
                    androidx.compose.material3.BadgedBox(badge = {
                        when {
                            // Mail's badge shows the count; Chat's badge is a plain dot.
                            t == HomeTab.Mail && mailUnread > 0 -> androidx.compose.material3.Badge { Text("$mailUnread") }
                            t == HomeTab.Chat && chatUnread -> androidx.compose.material3.Badge()
                            // radio tab dot reflects live connection state
                            t == HomeTab.Radio -> androidx.compose.material3.Badge(containerColor = dot)
                            else -> {}
                        }
                    }) { Icon(t.icon, t.label) }
                },
                label = { Text(t.label) },
            )
        }
    }
}

/** Unread inbox count: the live mail tab's count, else unread mails in the inbox. */
private fun mailUnread(radio: Radio): Int =
    (radio as? LiveRadio)?.mailTab?.unread
        ?: radio.mails.count { it.folder == Folder.Inbox && it.unread }
