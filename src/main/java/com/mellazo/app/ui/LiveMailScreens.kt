/*
 * The live mail screens of a LiveRadio: the mail tab with its inbox, sent and outbox mail and the
 * mail waiting at the gateway; one opened mail; and a new mail. Every action goes to the station
 * through LiveRadio, and what the station answers comes back in the next mail fetch or as the
 * radio's note.
 */
package com.mellazo.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellazo.app.radio.LiveMail
import com.mellazo.app.radio.LiveRadio
import com.mellazo.app.radio.MailFile
import com.mellazo.app.radio.WaitingMail
import com.mellazo.app.radio.sizeText
import com.mellazo.app.radio.whenText
import com.mellazo.app.ui.theme.mono

/**
 * The Mail tab of a live radio: what the station's mail tab says (address, unread, the gateway's
 * line, a pull in progress), Check mail, the mail waiting at the gateway with Get, and the inbox
 * or the sent and outbox mail. onOpen gets a mail's id.
 */
@Composable
fun LiveMailScreen(radio: LiveRadio, onOpen: (String) -> Unit, onCompose: () -> Unit) {
    // The header, the pull progress and the Check mail button all read this one mailTab value, so
    // they stay in step with each other during a recomposition.
    val tab = radio.mailTab
    val console = console()
    // 0 shows the inbox, 1 the sent and outbox mail.
    var shown by remember { mutableIntStateOf(0) }
    // Switching the segment swaps the list that the lazy rows and the empty message use. The
    // waiting mail does not depend on the segment.
    val mails = if (shown == 0) radio.inbox else radio.sentMail
    val waiting = radio.waitingMail
    // The row helper is rebuilt only when the list or the callback no longer equals the one it was
    // remembered with. Otherwise the same helper is reused across recompositions.
    val mailItem = remember(mails, onOpen) { LiveMailItem(mails, onOpen) }
    val waitingItem = remember(waiting, radio) { LiveMailWaitingItem(waiting, radio) }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // The subtitle is the tab's address. When that is an empty string, it falls back to
            // the address in the radio's status.
            TopBar(if (console) "MAIL" else "Mail", tab.address.ifEmpty { radio.status.mailAddress })
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A count of zero or less shows no line at all.
                if (tab.unread > 0) Text("${tab.unread} unread", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                if (tab.gatewayLine.isNotEmpty()) Small(tab.gatewayLine)
                // A pull from the gateway: its state, and a bar once the size is known.
                if (tab.getState.isNotEmpty()) {
                    // The pieces are joined with single spaces, and empty pieces are dropped. For
                    // example, subject "Hi", state "pulling", 3 of 10 bytes and no detail give
                    // "Getting Hi pulling 3/10". With a total of 0, the count is left out
                    // entirely.
                    Small(
                        listOf(
                            "Getting", tab.getSubject, tab.getState,
                            if (tab.getTotal > 0) "${tab.getGot}/${tab.getTotal}" else "", tab.getDetail,
                        ).filter { it.isNotEmpty() }.joinToString(" "),
                    )
                    // The total is checked first, so an unknown size of 0 gives an empty bar
                    // instead of a division by zero. For example, 3 of 10 gives 0.3.
                    LinearProgressIndicator(
                        progress = { if (tab.getTotal > 0) tab.getGot.toFloat() / tab.getTotal else 0f },
                        Modifier.fillMaxWidth(),
                    )
                }
                if (tab.attachLine.isNotEmpty()) Small(tab.attachLine)
                if (tab.block.isNotEmpty()) Text(tab.block, fontFamily = mono, fontSize = 12.sp, lineHeight = 16.sp)
                // The handler is remembered per radio, so the button keeps the same click lambda
                // until the radio object changes.
                if (console) ConsoleButton("CHECK MAIL", onClick = remember(radio) { CheckMailConsole(radio) })
                else OutlinedButton(onClick = remember(radio) { CheckMailPlain(radio) }) { Text("Check mail") }
                // The counts come from both folders whatever the current segment is, so each tab
                // shows its own size. A tap stores the chosen index in shown.
                Segmented(
                    listOf(
                        if (radio.inbox.isEmpty()) "Inbox" else "Inbox (${radio.inbox.size})",
                        if (radio.sentMail.isEmpty()) "Sent" else "Sent (${radio.sentMail.size})",
                    ),
                    shown,
                ) { shown = it }
            }
            // The weight gives the list all the height left after the top bar and the header
            // column.
            LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                // What the gateway holds for us shows above either folder.
                if (waiting.isNotEmpty()) {
                    item {
                        Label(
                            if (console) "WAITING AT THE GATEWAY" else "Waiting at the gateway",
                            Modifier.padding(start = 16.dp, top = 8.dp, bottom = 4.dp),
                        )
                    }
                    // Each key is prefixed with "waiting:". This keeps waiting keys distinct from
                    // the unprefixed mail ids that follow in the same LazyColumn, where two equal
                    // keys would clash.
                    items(
                        waiting.size,
                        key = LiveMailWaitingKeyAt({ "waiting:" + (it as WaitingMail).id }, waiting),
                        contentType = LiveMailWaitingContentTypeAt(LiveMailWaitingNullContentType, waiting),
                    ) { with(waitingItem) { Content(it) } }
                }
                // The empty message comes after the waiting section. So a folder can show "No mail
                // yet" while gateway mail is listed above it.
                if (mails.isEmpty()) {
                    item {
                        Empty(
                            if (shown == 0) "No mail yet. Check mail asks the gateway what is waiting."
                            else "Nothing sent yet.",
                        )
                    }
                }
                // Mail ids are used as keys as they are, so they must be unique within a folder.
                items(
                    mails.size,
                    key = LiveMailKeyAt({ (it as LiveMail).id }, mails),
                    contentType = LiveMailContentTypeAt(LiveMailNullContentType, mails),
                ) { with(mailItem) { Content(it) } }
            }
        }
        // MainAction is placed after the Column inside the Box, so it is drawn over the list.
        MainAction("NEW MAIL", ComposableSingletonsLiveScreens.newMailLabel, ComposableSingletonsLiveScreens.newMailIcon, onCompose)
        // The note is drawn last, so it sits on top of everything else. The 88dp bottom padding
        // raises it off the bottom edge.
        radio.note?.let { Note(it, Modifier.align(Alignment.BottomCenter).padding(bottom = 88.dp)) }
    }
}

/** One mail of a folder: who, the subject, when, and an outbox mail's progress. */
@Composable
fun LiveMailRow(mail: LiveMail, onClick: () -> Unit) {
    // The frame gets the peer, the formatted time, the subject and the unread flag. The trailing
    // block adds the extra lines under them.
    MailRowFrame(mail.peer, whenText(mail.ts), mail.subject, mail.unread, onClick) {
        // The station's word for where the mail is, and why it failed when it did.
        val words = listOf(mail.label, mail.files.joinToString { it.name }).filter { it.isNotEmpty() }
        // For example, label "outbox" with files a.txt and b.jpg shows "outbox · a.txt, b.jpg".
        // With no files, the joined names are empty and get filtered out.
        if (words.isNotEmpty()) Small(words.joinToString(" · "))
        // isNotBlank hides a reason that is only whitespace.
        if (mail.reason.isNotBlank()) Text(mail.reason, color = colors().error, fontSize = 13.sp)
        // The pair is split into a fraction and a label, and the bar appears only while sending is
        // non-null.
        mail.sending?.let { (fraction, label) ->
            LinearProgressIndicator(progress = { fraction }, Modifier.fillMaxWidth().padding(top = 4.dp))
            Small(label)
        }
    }
}

/** One mail waiting at the gateway: who, the subject, its size, and Get. */
@Composable
fun WaitingRow(mail: WaitingMail, onGet: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column takes the width left after the Get button. Each text is cut to one
        // line with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(mail.from, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(mail.subject, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Small(sizeText(mail.bytes))
        }
        TextButton(onClick = onGet, content = ComposableSingletonsLiveScreens.getLabel)
    }
}

/**
 * One live mail, as the station opens it: from, to, subject, the body and the files. Reply hands
 * the peer and a "Re:" subject on; an outbox mail offers Retry where its status allows and Cancel.
 */
@Composable
fun LiveMailOpenScreen(radio: LiveRadio, id: String, onBack: () -> Unit, onReply: (String, String) -> Unit) {
    val console = console()
    val context = LocalContext.current
    // Both values are keyed on id, so opening another mail resets them to "not yet answered".
    var mail by remember(id) { mutableStateOf<LiveMail?>(null) }
    var asked by remember(id) { mutableStateOf(false) }
    // openMail runs once per id. Its callback stores the result, which may be null, and marks that
    // an answer came back. This is what lets the screen tell "Opening…" from a missing mail.
    LaunchedEffect(id) { radio.openMail(id) { mail = it; asked = true } }
    // The file whose copy is being saved, kept while the system picker is open.
    var saving by remember { mutableStateOf<MailFile?>(null) }
    // The callback gets a null uri when the user backs out of the picker. saving is cleared in
    // every case, so a stale file is never reused.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val file = saving
        if (uri != null && file != null) {
            // saveCopy returns a success or failure sentence, and say shows it to the user.
            radio.say(saveCopy(context, file.path, uri))
        }
        saving = null
    }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            val m = mail
            // Before the mail arrives, the title falls back to the mode's "MAIL"/"Mail". An empty
            // status label becomes null, so no subtitle is shown.
            TopBar(m?.subject?.ifEmpty { "(no subject)" } ?: if (console) "MAIL" else "Mail", m?.label?.ifEmpty { null }, lead = { BackLead(onBack) })
            if (m == null) {
                Empty(if (asked) "This mail is not on the station any more." else "Opening\u2026")
            } else {
                Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp)) {
                    Small("From ${m.from}")
                    Small("To ${m.to}")
                    // A timestamp of zero or below is treated as unknown and not shown.
                    if (m.ts > 0) Small(whenText(m.ts))
                    if (m.reason.isNotBlank()) Text(m.reason, color = colors().error, fontSize = 13.sp)
                    m.sending?.let { (fraction, label) ->
                        LinearProgressIndicator(progress = { fraction }, Modifier.fillMaxWidth().padding(top = 8.dp))
                        Small(label)
                    }
                    Text(m.body, Modifier.padding(vertical = 16.dp), fontSize = 15.sp, lineHeight = 22.sp)
                    m.files.forEach { f ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("${f.name} · ${sizeText(f.size)}", Modifier.weight(1f), fontSize = 14.sp)
                            // Save is offered only for files with a local path, because saveCopy
                            // reads from that path. The file name is passed as the suggested
                            // document name.
                            if (f.path.isNotEmpty()) TextButton(
                                onClick = {
                                    saving = f
                                    save.launch(f.name)
                                },
                                content = ComposableSingletonsLiveScreens.saveLabel,
                            )
                        }
                    }
                }
                Row(
                    Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Stripping one leading "Re: " keeps replies from stacking. "Re: Hi" becomes
                    // "Re: Hi", not "Re: Re: Hi".
                    Button(onClick = { onReply(m.peer, "Re: ${m.subject.removePrefix("Re: ")}") }) {
                        Text(if (console) "REPLY" else "Reply")
                    }
                    // The screen closes right after the request, without waiting for the station's
                    // answer.
                    OutlinedButton(onClick = { radio.deleteLiveMail(m.id); onBack() }) {
                        Text(if (console) "DELETE" else "Delete")
                    }
                    // Retry and Cancel appear only in the outbox folder, and Retry only when the
                    // station's retry flag is set.
                    if (m.folder == "outbox") {
                        if (m.retry) OutlinedButton(onClick = { radio.retryMail(m.id) }) {
                            Text(if (console) "RETRY" else "Retry")
                        }
                        OutlinedButton(
                            onClick = { radio.cancelMail(m.id) },
                            content = ComposableSingletonsLiveScreens.cancelLabel,
                        )
                    }
                }
            }
        }
        radio.note?.let { Note(it, Modifier.align(Alignment.BottomCenter).padding(bottom = 88.dp)) }
    }
}

/**
 * A new mail to an email address: To, Subject, Message, the files added, and the padlock that
 * seals it. Send hands it to the station, and the page closes only when the station took it.
 */
@Composable
fun LiveComposeScreen(radio: LiveRadio, to: String, subject: String, onBack: () -> Unit) {
    val console = console()
    val context = LocalContext.current
    // These remember blocks have no keys, so later changes to the to or subject parameters do not
    // reset text already typed.
    var toText by remember { mutableStateOf(to) }
    var subjectText by remember { mutableStateOf(subject) }
    var body by remember { mutableStateOf("") }
    val files = remember { mutableStateListOf<Pair<String, ByteArray>>() }
    // Null until the padlock is touched: then the station's default applies.
    var sealed by remember { mutableStateOf<Boolean?>(null) }
    var sending by remember { mutableStateOf(false) }
    // This holds the confirm action while the encryption warning is open. Null means no warning is
    // shown.
    var asking by remember { mutableStateOf<(() -> Unit)?>(null) }
    // A cancelled pick gives a null uri. A file that cannot be read is dropped without a message,
    // because runCatching turns the exception into null.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) runCatching { readPicked(context, uri) }.getOrNull()?.let { files.add(it) }
    }
    // An explicit choice wins. Otherwise the padlock is closed only when the station both accepts
    // and defaults to encryption. For example, accepted true and default false shows it open.
    val locked = sealed ?: (radio.status.encryptAccepted && radio.status.encryptDefault)
    // Both buttons clear asking first. Confirm then runs the stored action, which closes the
    // dialog either way.
    asking?.let { yes -> EncryptWarning({ asking = null; yes() }, { asking = null }) }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    TopBar(if (console) "NEW MAIL" else "New mail", lead = { BackLead(onBack) })
                }
                // Opening the padlock takes effect at once. Closing it goes through encryptOn,
                // which gets one callback that seals and another that parks a confirmation in
                // asking.
                LockButton(locked) {
                    if (locked) sealed = false
                    else encryptOn(radio, { sealed = true }) { yes -> asking = yes }
                }
            }
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    toText, { toText = it }, Modifier.fillMaxWidth(), singleLine = true,
                    label = ComposableSingletonsLiveScreens.toLabel,
                )
                OutlinedTextField(
                    subjectText, { subjectText = it }, Modifier.fillMaxWidth(), singleLine = true,
                    label = ComposableSingletonsLiveScreens.subjectLabel,
                )
                OutlinedTextField(
                    body, { body = it }, Modifier.fillMaxWidth(), minLines = 6,
                    label = ComposableSingletonsLiveScreens.messageLabel,
                )
                if (locked) Small(MAIL_SEALED_WORDS)
                // The loop iterates a copy. remove matches by Pair equality, and a ByteArray
                // compares by identity, so two picks of the same file stay separate entries and
                // only the tapped one goes.
                files.toList().forEach { file ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${file.first} · ${sizeText(file.second.size)}", Modifier.weight(1f), fontSize = 14.sp)
                        IconButton(
                            onClick = { files.remove(file) },
                            content = ComposableSingletonsLiveScreens.removeIcon,
                        )
                    }
                }
                Outlined(if (console) "ADD A FILE" else "Add a file", Icons.Filled.AttachFile) { pick.launch("*/*") }
            }
            Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.End) {
                // sending disables the button until the station answers, so a second tap cannot
                // send twice. sealed is passed rather than locked, so an untouched padlock sends
                // null.
                Button(
                    enabled = !sending,
                    onClick = {
                        sending = true
                        radio.composeMail(toText, subjectText, body, files.toList(), sealed) { ok ->
                            sending = false
                            // On failure the page stays open, and every field and file is kept for
                            // another try.
                            if (ok) onBack()
                        }
                    },
                ) { Text(if (console) "SEND" else "Send") }
            }
        }
        radio.note?.let { Note(it, Modifier.align(Alignment.BottomCenter).padding(bottom = 88.dp)) }
    }
}
