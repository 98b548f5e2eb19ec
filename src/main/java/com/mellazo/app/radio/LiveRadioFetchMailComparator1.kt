/*
 * Orders mails by timestamp, with the newest first.
 */
package com.mellazo.app.radio

/**
 * A larger ts means the mail sorts earlier.
 */
internal val mailByTsDescending: Comparator<LiveMail> = compareByDescending { it.ts }
