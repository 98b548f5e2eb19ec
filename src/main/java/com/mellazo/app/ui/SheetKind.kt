package com.mellazo.app.ui

/** Kinds of bottom sheet. */
enum class SheetKind { NewChat, MailSettings }
