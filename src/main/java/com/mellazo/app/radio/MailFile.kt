package com.mellazo.app.radio

/** A mail's attachment: its file name, size and where it is stored. */
data class MailFile(val name: String, val size: Int, val path: String)
