/*
 * The folder mail screens of a radio that is not live: the Inbox, Outbox and Sent folders of
 * radio.mails, one mail with its attachment and journey, a new mail, and the sheet with the
 * copy-to address. Everything reads and changes the radio's own mails and status.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellazo.app.radio.Attachment
import com.mellazo.app.radio.Folder
import com.mellazo.app.radio.Mail
import com.mellazo.app.radio.Radio

/** One folder of the radio's mails, picked with the folder row; onOpen gets the mail tapped. */
@Composable
fun MailListScreen(
    radio: Radio,
    folder: Folder,
    onFolder: (Folder) -> Unit,
    onOpen: (Mail) -> Unit,
    onCompose: () -> Unit,
    onSettings: () -> Unit,
) {
    val console = console()
    val mails = radio.mails.filter { it.folder == folder }
    val content = remember(mails, onOpen) { MailItemContent(mails, onOpen) }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { TopBar(if (console) "MAIL" else "Mail", radio.status.mailAddress) }
                IconBtn(Icons.Filled.Settings, "Mail settings", onClick = onSettings)
            }
            Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                Segmented(Folder.entries.map { if (console) it.name.uppercase() else it.name }, folder.ordinal) {
                    onFolder(Folder.entries[it])
                }
            }
            LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                if (mails.isEmpty()) item(content = ComposableSingletonsMailScreens.nothingHereYet)
                items(
                    mails.size,
                    key = MailItemKey({ (it as Mail).id }, mails),
                    contentType = MailItemContentType(MailItemNullContentType, mails),
                ) { with(content) { Content(it) } }
            }
        }
        MainAction("COMPOSE", ComposableSingletonsMailScreens.composeLabel, ComposableSingletonsMailScreens.composeIcon, onCompose)
        radio.note?.let { Note(it, Modifier.align(Alignment.BottomCenter).padding(bottom = 88.dp)) }
    }
}

/** One mail of a folder: who, when, the subject and a line of the body (or its size, while waiting). */
@Composable
fun MailRow(mail: Mail, onClick: () -> Unit) {
    MailRowFrame(mail.peer, mail.time, mail.subject, mail.unread, onClick) {
        Small(
            when {
                mail.waiting -> "At the gateway · ${mail.waitingSize}"
                else -> listOfNotNull(
                    mail.body.lineSequence().firstOrNull { it.isNotBlank() },
                    mail.attachment?.name,
                    if (mail.delivered) "Delivered" else null,
                ).joinToString(" · ")
            },
            fontSize = 13.sp,
        )
    }
}

/** A mail row of either radio: who, when and the subject, bold while unread, then its [details]. */
@Composable
fun MailRowFrame(peer: String, time: String, subject: String, unread: Boolean, onClick: () -> Unit, details: @Composable () -> Unit) {
    val weight = if (unread) FontWeight.Bold else FontWeight.Normal
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (unread) Dot(colors().primary)
            Text(peer, Modifier.weight(1f), fontSize = 15.sp, fontWeight = weight, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Small(time)
        }
        Text(subject, fontSize = 14.sp, fontWeight = weight, maxLines = 1, overflow = TextOverflow.Ellipsis)
        details()
    }
}

/**
 * One mail of a folder, marked read: Get for one still at the gateway, else its body; its
 * attachment and journey; Reply and Delete.
 */
@Composable
fun MailOpenScreen(radio: Radio, id: Long, onBack: () -> Unit, onReply: (Mail) -> Unit) {
    val console = console()
    LaunchedEffect(id) { radio.readMail(id) }
    val mail = radio.mails.firstOrNull { it.id == id }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            TopBar(mail?.subject ?: if (console) "MAIL" else "Mail", mail?.day, lead = { BackLead(onBack) })
            if (mail == null) Empty("This mail is gone.")
            else MailBody(radio, mail, console, onBack, onReply)
        }
        radio.note?.let { Note(it, Modifier.align(Alignment.BottomCenter).padding(bottom = 88.dp)) }
    }
}

/** The opened mail under its top bar, and its buttons. */
@Composable
private fun ColumnScope.MailBody(radio: Radio, mail: Mail, console: Boolean, onBack: () -> Unit, onReply: (Mail) -> Unit) {
    val id = mail.id
    Column(
        Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Small((if (mail.folder == Folder.Inbox) "From " else "To ") + mail.peer)
        if (mail.waiting) {
            Text("Only the header is here. The rest, ${mail.waitingSize}, waits at the gateway.", fontSize = 15.sp)
            Button(onClick = { radio.getMail(id) }, content = ComposableSingletonsMailScreens.getLabel)
        } else {
            Text(mail.body, fontSize = 15.sp, lineHeight = 22.sp)
        }
        mail.attachment?.let { a ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ComposableSingletonsMailScreens.fileIcon()
                Text("${a.name} · ${a.size}", Modifier.weight(1f), fontSize = 14.sp)
                TextButton(onClick = {}, content = ComposableSingletonsMailScreens.openLabel)
            }
        }
        if (mail.journey.isNotEmpty()) {
            Label(if (console) "JOURNEY" else "Journey", Modifier.padding(top = 8.dp))
            mail.journey.forEach { (time, step) ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    MonoText(time, color = colors().onSurfaceVariant, fontSize = 13.sp)
                    Text(step, fontSize = 14.sp)
                }
            }
        }
    }
    Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (mail.waiting) Button(onClick = { radio.getMail(id) }, content = ComposableSingletonsMailScreens.getBarLabel)
        else Button(onClick = { onReply(mail) }) { Text(if (console) "REPLY" else "Reply") }
        OutlinedButton(onClick = { radio.deleteMail(id); onBack() }) { Text(if (console) "DELETE" else "Delete") }
    }
}

/**
 * A new mail, with the draft's To, Subject, Message and file. Send hands it to the radio and
 * closes the page; without a radio link it offers Set up USB.
 */
@Composable
fun ComposeScreen(
    radio: Radio,
    to: String,
    subject: String,
    body: String,
    file: Attachment?,
    onBack: () -> Unit,
    openSettings: () -> Unit,
) {
    val console = console()
    var toText by remember { mutableStateOf(to) }
    var subjectText by remember { mutableStateOf(subject) }
    var bodyText by remember { mutableStateOf(body) }
    Column(Modifier.fillMaxSize()) {
        TopBar(if (console) "NEW MAIL" else "New mail", radio.status.mailAddress, lead = { BackLead(onBack) })
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                toText, { toText = it }, Modifier.fillMaxWidth(), singleLine = true,
                label = ComposableSingletonsMailScreens.toLabel,
            )
            OutlinedTextField(
                subjectText, { subjectText = it }, Modifier.fillMaxWidth(), singleLine = true,
                label = ComposableSingletonsMailScreens.subjectLabel,
            )
            OutlinedTextField(
                bodyText, { bodyText = it }, Modifier.fillMaxWidth(), minLines = 6,
                label = ComposableSingletonsMailScreens.messageLabel,
            )
            file?.let { a ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ComposableSingletonsMailScreens.fileIcon()
                    Text("${a.name} · ${a.size}", fontSize = 14.sp)
                }
            }
            if (!radio.status.linked) {
                Small("No radio is linked, so this mail cannot go on the air yet.")
                OutlinedButton(onClick = openSettings, content = ComposableSingletonsMailScreens.setUpUsbLabel)
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            TextButton(onClick = onBack, content = ComposableSingletonsMailScreens.cancelLabel)
            Button(
                onClick = {
                    radio.sendMail(toText, subjectText, bodyText, file)
                    onBack()
                },
                content = ComposableSingletonsMailScreens.sendLabel,
            )
        }
    }
}

/**
 * The mail settings sheet over the page: the copy-to address, saved through radio.update, and
 * the code that confirms it; the last button opens all the settings.
 */
@Composable
fun MailSettingsSheet(radio: Radio, onDismiss: () -> Unit, onOpenSettings: () -> Unit) {
    val console = console()
    val status = radio.status
    var address by remember { mutableStateOf(status.copyTo) }
    var code by remember { mutableStateOf("") }
    Box(Modifier.fillMaxSize()) {
        // The scrim: a tap outside the sheet closes it.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.32f)).clickable(onClick = onDismiss))
        Surface(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
            shape = if (console) RectangleShape else RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
            color = colors().surfaceContainerLow,
        ) {
            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(if (console) "MAIL SETTINGS" else "Mail settings", fontSize = 20.sp)
                Small("Your address is ${status.mailAddress}. Every mail can be copied to an email address of yours too; empty turns it off.")
                OutlinedTextField(
                    address, { address = it }, Modifier.fillMaxWidth(), singleLine = true,
                    label = ComposableSingletonsMailScreens.copyToLabel,
                )
                Button(
                    onClick = {
                        // A new address waits for its code; the same one keeps its confirmation.
                        radio.update { it.copy(copyTo = address.trim(), copyToConfirmed = it.copyToConfirmed && address.trim() == it.copyTo) }
                    },
                    content = ComposableSingletonsMailScreens.saveLabel,
                )
                if (status.copyTo.isNotEmpty()) {
                    if (status.copyToConfirmed) Small("Copies go to ${status.copyTo}.")
                    else {
                        Small("Enter the code sent to ${status.copyTo} to start the copies.")
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            OutlinedTextField(
                                code, { code = it }, Modifier.weight(1f), singleLine = true,
                                label = ComposableSingletonsMailScreens.confirmCodeLabel,
                            )
                            Box(Modifier.width(8.dp))
                            Button(
                                enabled = code.isNotBlank(),
                                onClick = { radio.update { it.copy(copyToConfirmed = true) } },
                                content = ComposableSingletonsMailScreens.confirmLabel,
                            )
                        }
                    }
                }
                TextButton(onClick = onOpenSettings) { Text(if (console) "ALL SETTINGS" else "All settings") }
            }
        }
    }
}
