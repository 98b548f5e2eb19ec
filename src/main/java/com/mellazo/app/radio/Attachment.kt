package com.mellazo.app.radio

/** A mail attachment. */
data class Attachment(val name: String, val size: String)
