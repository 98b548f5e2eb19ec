package com.mellazo.app.radio

/** Which mail folder is showing. */
enum class Folder { Inbox, Outbox, Sent }
