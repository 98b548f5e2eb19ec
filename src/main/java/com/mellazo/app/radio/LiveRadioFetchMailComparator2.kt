/*
 * Orders mails newest first by their ts value.
 */
package com.mellazo.app.radio

/**
 * Gives the same order as mailByTsDescending.
 */
internal val mailByTsDescendingSecond: Comparator<LiveMail> = compareByDescending { it.ts }
