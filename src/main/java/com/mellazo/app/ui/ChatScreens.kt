/*
 * The chat screens: the list of rooms and direct chats, the sheet that opens a chat by callsign,
 * and the conversation with its lines, input bar, padlock and key-swap bar. The list rows, keys
 * and labels come from the item classes beside this file and from ComposableSingletonsChatScreens;
 * the attach menu and the file helpers are in Files.kt.
 */
package com.mellazo.app.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ClearAll
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellazo.app.radio.Channel
import com.mellazo.app.radio.ChannelKind
import com.mellazo.app.radio.Line
import com.mellazo.app.radio.LineKind
import com.mellazo.app.radio.LiveRadio
import com.mellazo.app.radio.Mark
import com.mellazo.app.radio.Radio
import com.mellazo.app.radio.Via
import com.mellazo.app.ui.theme.Console
import com.mellazo.app.ui.theme.mono
import kotlinx.coroutines.launch
import java.io.File
import kotlin.math.roundToInt

/** One item of the conversation list: a line of the chat. */
typealias ConvItem = Line

// How far a chat row slides to show Clear and Delete.
private val REVEAL = 160.dp

/** The rooms and direct chats, newest state from the radio; a row slides open to clear or delete. */
@Composable
fun ChatsScreen(radio: Radio, onOpen: (String) -> Unit, swiped: String?, onNewChat: () -> Unit) {
    val console = console()
    // The one row slid open, or null; it starts from (and follows) the caller's value.
    val open = remember(swiped) { mutableStateOf(swiped) }
    val items = radio.channels
    val row = remember(items, open, onOpen, radio, console) { ChatItemContent(items, open, onOpen, radio, console) }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            TopBar(if (console) "CHAT" else "Chats", radio.status.call)
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(bottom = 88.dp)) {
                items(
                    items.size,
                    ChatItemKeyLookup({ (it as Channel).name }, items),
                    ChatItemContentTypeLookup(ChatDefaultContentType, items),
                ) { row(this, it) }
            }
        }
        MainAction("NEW CHAT", ComposableSingletonsChatScreens.newChatLabel, ComposableSingletonsChatScreens.newChatIcon, onNewChat)
        radio.note?.let { Note(it, Modifier.align(Alignment.BottomCenter).padding(bottom = 88.dp)) }
    }
}

/**
 * A chat row that slides left to show Clear and Delete (Leave for a room) behind it. Dragging
 * moves it through [swipeDragSnap]; letting go past half way opens it, and [isOpen] from the
 * shared state moves it open or shut. The actions are only there while the row is slid.
 */
@Composable
fun SwipeActions(
    channel: Channel,
    isOpen: Boolean,
    onSwipedChange: (Boolean) -> Unit,
    onClear: () -> Unit,
    onDelete: () -> Unit,
    content: @Composable () -> Unit,
) {
    val revealPx = with(LocalDensity.current) { REVEAL.toPx() }
    val offset = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // Another row opening, or an action, closes this one.
    LaunchedEffect(isOpen, revealPx) { offset.animateTo(if (isOpen) -revealPx else 0f) }
    Box(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
        if (offset.value < 0f) {
            Row(Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(REVEAL)) {
                SwipeAction("Clear", Icons.Filled.ClearAll, colors().surfaceVariant, colors().onSurfaceVariant, onClear)
                // The default room stays on both radios, so it offers no Leave.
                if (channel.name != "#bulletin") SwipeAction(
                    if (channel.kind == ChannelKind.Direct) "Delete" else "Leave",
                    Icons.Filled.Delete, colors().error, colors().onError, onDelete,
                )
            }
        }
        Box(
            Modifier.offset { IntOffset(offset.value.roundToInt(), 0) }
                .draggable(
                    rememberDraggableState { d -> scope.launch(block = swipeDragSnap(offset, d, revealPx)) },
                    Orientation.Horizontal,
                    onDragStopped = {
                        val opened = offset.value < -revealPx / 2
                        onSwipedChange(opened)
                        offset.animateTo(if (opened) -revealPx else 0f)
                    },
                ),
        ) { content() }
    }
}

/** One action behind a slid chat row: an icon over its label. */
@Composable
private fun RowScope.SwipeAction(
    label: String,
    icon: ImageVector,
    color: Color,
    onColor: Color,
    onClick: () -> Unit,
) {
    Column(
        Modifier.weight(1f).fillMaxHeight().background(color).clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, tint = onColor)
        Text(label, color = onColor, fontSize = 12.sp)
    }
}

/** A chat in the list: its badge, name, time, the last line and the unread count. */
@Composable
fun ChatRow(channel: Channel, onClick: () -> Unit) {
    val c = colors()
    Row(
        Modifier.fillMaxWidth().background(c.surface).clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(40.dp).background(c.primaryContainer, CircleShape), contentAlignment = Alignment.Center) {
            when (channel.kind) {
                ChannelKind.Direct -> Text(channel.name.take(2).uppercase(), color = c.onPrimaryContainer,
                    fontSize = 13.sp, fontWeight = FontWeight.Bold)
                ChannelKind.Room -> Icon(Icons.Filled.Tag, null, tint = c.onPrimaryContainer)
                ChannelKind.Closed -> Icon(Icons.Filled.Groups, null, tint = c.onPrimaryContainer)
            }
        }
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(channel.name, Modifier.weight(1f), fontSize = 16.sp, maxLines = 1,
                    fontWeight = if (channel.unread > 0) FontWeight.SemiBold else FontWeight.Normal)
                Small(channel.time, fontSize = 12.sp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(channel.summary, Modifier.weight(1f), color = c.onSurfaceVariant, fontSize = 14.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (channel.unread > 0) Badge { Text("${channel.unread}") }
            }
        }
    }
}

/** A chat in the list, console style: the name, the time, the unread count and the last line. */
@Composable
fun ConsoleChatRow(channel: Channel, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(colors().surface).clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(channel.name, Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                color = if (channel.kind == ChannelKind.Direct) Console.peer else Console.cyan)
            if (channel.unread > 0) Text("*${channel.unread}", color = Console.gold, fontSize = 13.sp)
            Text(channel.time, color = Console.mute, fontSize = 13.sp)
        }
        Text(channel.summary, color = Console.mute, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** The sheet that opens a chat by callsign; an empty callsign opens nothing. */
@Composable
fun NewChatSheet(radio: Radio, onDismiss: () -> Unit, onOpen: (String) -> Unit) {
    var call by remember { mutableStateOf("") }
    // A tap on the dimmed screen above the sheet closes it.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f))
            .pointerInput(onDismiss) { detectTapGestures { onDismiss() } },
    ) {
        Surface(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
            shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
            color = colors().surfaceContainerLow,
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                ComposableSingletonsChatScreens.newChatLabel()
                OutlinedTextField(
                    call, { call = it }, Modifier.fillMaxWidth(),
                    label = ComposableSingletonsChatScreens.callsignLabel, singleLine = true,
                )
                Button(
                    onClick = { call.trim().uppercase().let { if (it.isNotEmpty()) onOpen(it) } },
                    modifier = Modifier.align(Alignment.End),
                    content = ComposableSingletonsChatScreens.openLabel,
                )
            }
        }
    }
}

/**
 * One conversation: its lines, newest at the bottom, and a field to send. For a live radio it
 * also sends pictures and files, asks for signal reports and saves received files; a direct chat
 * has its padlock and key-swap bar; a simulated radio offers Stop TX and undo of a queued line.
 */
@Composable
fun ConversationScreen(radio: Radio, name: String, onBack: () -> Unit) {
    val live = radio as? LiveRadio
    val console = console()
    val status = radio.status
    val context = LocalContext.current
    // Rooms start with # or &; anything else is a direct chat with a station.
    val direct = !name.startsWith("#") && !name.startsWith("&")
    // While this chat is on screen its lines count as read; leaving clears the marker.
    DisposableEffect(radio, name) {
        radio.openChannel(name)
        live?.viewing = name
        ViewingReset(live, name)
    }
    var text by remember(name) { mutableStateOf("") }
    // The action waiting behind the encryption warning, while the warning shows.
    var prompt: (() -> Unit)? by remember { mutableStateOf(null) }
    prompt?.let { pending -> EncryptWarning(onAccept = { prompt = null; pending() }, onDecline = { prompt = null }) }

    // A picked picture or file goes to the station for this chat.
    val picked = { uri: Uri? ->
        if (uri != null && live != null) {
            runCatching { readPicked(context, uri) }
                .onSuccess { (file, data) -> live.sendFile(name, file, data) }
                .onFailure { live.say("Not sent: ${it.message ?: it}") }
        }
    }
    val photo = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia(), picked)
    val file = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument(), picked)
    val attach = remember(photo, file) {
        Attach(
            { photo.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            { file.launch(arrayOf("*/*")) },
        )
    }
    // Save a copy: the line being saved waits here while the user picks where.
    var saving by remember { mutableStateOf<Line?>(null) }
    val saver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        val ln = saving
        saving = null
        if (uri != null && ln != null) live?.say(saveCopy(context, ln.filePath, uri))
    }
    val save = { ln: Line ->
        saving = ln
        saver.launch(File(ln.filePath).name)
    }

    val lines = radio.lines
    val listState = rememberLazyListState()
    // Keeps the newest line in view as lines arrive.
    LaunchedEffect(lines.size) { if (lines.isNotEmpty()) listState.scrollToItem(lines.lastIndex) }
    val waiting = live != null && name in live.reportWaiting
    val swap = if (direct) status.swapFor(name) else null

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    TopBar(name, if (waiting) "Waiting for a signal report" else null, lead = { BackLead(onBack) })
                }
                if (direct) {
                    LockButton(
                        locked = status.sealedFor(name), offered = swap?.busy == true, error = swap?.state == "failed",
                    ) {
                        if (radio.status.sealedFor(name)) radio.encrypt("$name off")
                        else encryptOn(radio, { radio.encrypt("$name on") }) { prompt = it }
                    }
                    Spacer(Modifier.width(8.dp))
                }
            }
            swap?.let {
                LockBar(it, status.call, name, console,
                    onCancel = { radio.encrypt("$name off") }, onRetry = { radio.encrypt("$name retry") })
            }
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(), state = listState,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(if (console) 2.dp else 8.dp),
            ) {
                items(
                    lines.size,
                    ConversationItemKeyLookup({ (it as ConvItem).id }, lines),
                    ConversationItemContentTypeLookup(ConversationDefaultContentType, lines),
                    conversationLineItem(lines, console, status, save),
                )
            }
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // What is on air can be stopped, and a line still queued taken back.
                if (live == null) radio.onAir?.let { air ->
                    Small("On air · piece ${air.piece} of ${air.of}", Modifier.weight(1f))
                    ChatAction("Stop TX", console) { radio.stopTx() }
                }
                if (live == null && lines.any { it.mine && it.mark == Mark.Queued && it.sendingPiece == 0 }) {
                    ChatAction("Undo", console) { radio.undoQueued() }
                }
                if (live != null && direct) {
                    if (waiting) Small("Asked $name for a signal report…")
                    else if (console) ChatAction("Signal report", true) { live.askReport(name) }
                    else TextButton(onClick = { live.askReport(name) }, content = ComposableSingletonsChatScreens.signalReportLabel)
                }
            }
            AttachMenu(attach)
            Row(
                Modifier.fillMaxWidth().padding(start = 4.dp, end = 4.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (live != null) {
                    IconButton(onClick = { attach.open = !attach.open }, content = ComposableSingletonsChatScreens.attachIcon)
                }
                OutlinedTextField(
                    text, { text = it }, Modifier.weight(1f),
                    placeholder = { Text(if (console) "> message" else "Message") }, maxLines = 4,
                )
                IconButton(
                    onClick = { radio.send(text.trim()); text = "" }, enabled = text.isNotBlank(),
                    content = ComposableSingletonsChatScreens.sendIcon,
                )
            }
        }
        radio.note?.let { Note(it, Modifier.align(Alignment.BottomCenter).padding(bottom = 88.dp)) }
    }
}

/** A small action under the conversation: a console button or a text button. */
@Composable
private fun ChatAction(label: String, console: Boolean, onClick: () -> Unit) {
    if (console) ConsoleButton(label.uppercase(), color = Console.gold, border = Console.line, onClick = onClick)
    else TextButton(onClick = onClick) { Text(label) }
}

/** The words for how far one of our lines has got. */
fun markWord(mark: Mark): String = when (mark) {
    Mark.Queued -> "Queued"
    Mark.Sent -> "Sent"
    Mark.Relayed -> "Relayed"
    Mark.Gateway -> "At the gateway"
    Mark.Delivered -> "Delivered"
    Mark.AllMembers -> "Delivered to all"
    Mark.Refused -> "Refused"
}

/** The station's own tag for a mark, as the console shows it. */
fun markTag(mark: Mark): String = when (mark) {
    Mark.Queued -> "[..]"
    Mark.Sent -> "[tx]"
    Mark.Relayed -> "[rl]"
    Mark.Gateway -> "[gw]"
    Mark.Delivered -> "[ok]"
    Mark.AllMembers -> "[all]"
    Mark.Refused -> "[no]"
}

/** The small print under a line: time, route and SNR for lines heard, the mark for ours. */
private fun lineFooter(line: Line): String = listOfNotNull(
    line.time.ifEmpty { null },
    when (line.via) {
        Via.Radio -> "radio"
        Via.Internet -> "internet"
        null -> null
    },
    line.snrDb?.let { "SNR $it dB" },
    if (line.pieces > 1 && line.piecesHeard < line.pieces) "${line.piecesHeard} of ${line.pieces} pieces" else null,
    if (line.sendingPiece > 0) "sending ${line.sendingPiece} of ${line.pieces}" else line.mark?.let(::markWord),
).joinToString(" · ")

/** The footer of a line sent in pieces: the late words once the late time has passed. */
private fun partsWords(line: Line): String =
    if (line.partsLateAt > 0 && System.currentTimeMillis() >= line.partsLateAt) line.partsLateFooter.ifEmpty { line.partsFooter }
    else line.partsFooter

/** One line of a conversation: a day, a note, or a message bubble with its small print. */
@Composable
fun LineRow(line: Line) {
    val c = colors()
    when (line.kind) {
        LineKind.Day -> Text(line.text, Modifier.fillMaxWidth().padding(vertical = 6.dp),
            color = c.onSurfaceVariant, fontSize = 12.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
        LineKind.Note, LineKind.Rest -> Text(line.text, Modifier.fillMaxWidth().padding(horizontal = 24.dp),
            color = c.onSurfaceVariant, fontSize = 12.sp, fontStyle = FontStyle.Italic, textAlign = TextAlign.Center)
        LineKind.Message -> Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = if (line.mine) Alignment.End else Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            if (!line.mine && line.from.isNotEmpty()) MonoText(line.from, color = radioColors().otherCall, fontSize = 12.sp)
            Surface(
                Modifier.widthIn(max = 300.dp),
                shape = RoundedCornerShape(16.dp),
                color = if (line.mine) c.primaryContainer else c.surfaceContainerHigh,
                contentColor = if (line.mine) c.onPrimaryContainer else c.onSurface,
            ) {
                Text(line.text, Modifier.padding(horizontal = 12.dp, vertical = 8.dp), fontSize = 15.sp, lineHeight = 20.sp)
            }
            Text(lineFooter(line), color = if (line.mark == Mark.Refused) c.error else c.onSurfaceVariant, fontSize = 11.sp)
            partsWords(line).ifEmpty { null }?.let {
                Text(it, color = if (line.partsTone.isNotEmpty()) radioColors().warn else c.onSurfaceVariant, fontSize = 11.sp)
            }
            if (line.partBlocks.isNotEmpty()) MonoText(line.partBlocks, color = c.onSurfaceVariant, fontSize = 11.sp)
        }
    }
}

/** One line of a conversation, console style: `time <nick> text [mark]`; lines naming [myCall] stand out. */
@Composable
fun ConsoleLine(line: Line, myCall: String) {
    val shown = buildAnnotatedString {
        when (line.kind) {
            LineKind.Day -> withStyle(SpanStyle(color = Console.mute)) { append("--- ${line.text} ---") }
            LineKind.Note, LineKind.Rest -> withStyle(SpanStyle(color = Console.mute)) { append("-!- ${line.text}") }
            LineKind.Message -> {
                if (line.time.isNotEmpty()) withStyle(SpanStyle(color = Console.mute)) { append("${line.time} ") }
                withStyle(SpanStyle(color = if (line.mine) Console.me else Console.peer, fontWeight = FontWeight.Bold)) {
                    append("<${line.from.ifEmpty { if (line.mine) myCall else "?" }}> ")
                }
                val tone = when {
                    // Ours and not yet on air; others' lines that name us.
                    line.mine && line.mark == Mark.Queued -> Console.pending
                    !line.mine && myCall.isNotEmpty() && line.text.uppercase().contains(myCall.uppercase()) -> Console.gold
                    else -> Console.fg
                }
                withStyle(SpanStyle(color = tone)) { append(line.text) }
                line.snrDb?.let { withStyle(SpanStyle(color = Console.mute)) { append("  ${it}dB") } }
                if (line.sendingPiece > 0) {
                    withStyle(SpanStyle(color = Console.cyan)) { append("  [${line.sendingPiece}/${line.pieces}]") }
                } else line.mark?.let {
                    val mc = when (it) {
                        Mark.Delivered, Mark.AllMembers -> Console.green
                        Mark.Refused -> Console.red
                        else -> Console.mute
                    }
                    withStyle(SpanStyle(color = mc)) { append("  ${markTag(it)} ${markWord(it).lowercase()}") }
                }
            }
        }
    }
    Column {
        Text(shown, fontFamily = mono, fontSize = 13.sp, lineHeight = 18.sp)
        partsWords(line).ifEmpty { null }?.let { Text("    $it", color = Console.mute, fontFamily = mono, fontSize = 12.sp) }
        if (line.partBlocks.isNotEmpty()) Text("    ${line.partBlocks}", color = Console.mute, fontFamily = mono, fontSize = 12.sp)
    }
}

/** Under a line that carries a file: its transfer progress, and Save a copy once it is here. */
@Composable
fun FileUnder(line: Line, console: Boolean, save: (Line) -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, if (line.mine) Alignment.End else Alignment.Start),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (line.progress.isNotEmpty()) Small(line.progress, fontSize = 12.sp)
        if (line.filePath.isNotEmpty()) {
            if (console) ConsoleButton("SAVE A COPY", color = Console.cyan, border = Console.line) { save(line) }
            else TextButton(onClick = { save(line) }, content = ComposableSingletonsChatScreens.saveCopyLabel)
        }
    }
}
