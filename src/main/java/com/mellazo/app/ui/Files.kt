/*
 * Files in a chat: the attach menu that picks a picture or a file, reading what the picker chose,
 * and saving a copy of a received file where the user chooses.
 */
package com.mellazo.app.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

/** The attach menu, while [Attach.open]: a picture, a file, or Cancel. Each choice closes it. */
@Composable
internal fun AttachMenu(attach: Attach) {
    if (!attach.open) return
    Surface(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        shape = RoundedCornerShape(12.dp),
        color = colors().surfaceContainerHigh,
    ) {
        Column(Modifier.padding(vertical = 4.dp)) {
            AttachChoice("Picture", Icons.Filled.Image) { attach.open = false; attach.photo() }
            AttachChoice("File", Icons.AutoMirrored.Filled.InsertDriveFile) { attach.open = false; attach.file() }
            TextButton(onClick = { attach.open = false }, content = ComposableSingletonsFiles.cancelLabel)
        }
    }
}

@Composable
private fun AttachChoice(label: String, icon: ImageVector, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Icon(icon, null, Modifier.size(20.dp))
        Spacer(Modifier.width(12.dp))
        Text(label, Modifier.weight(1f), fontSize = 15.sp)
    }
}

/** The name and the bytes of what the picker chose. Throws when it cannot be read. */
fun readPicked(context: Context, uri: Uri): Pair<String, ByteArray> {
    val resolver = context.contentResolver
    // The provider's display name, else the last part of the address.
    val name = runCatching {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }.getOrNull() ?: uri.lastPathSegment ?: "file"
    val data = resolver.openInputStream(uri)?.use { it.readBytes() } ?: error("cannot read $uri")
    return name to data
}

/** Copies the received file at [path] to [uri], and says how it went. */
fun saveCopy(context: Context, path: String, uri: Uri): String {
    val file = File(path)
    return runCatching {
        context.contentResolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
            ?: error("cannot write there")
    }.fold({ "Saved a copy of ${file.name}" }, { "Not saved: ${it.message ?: it}" })
}
