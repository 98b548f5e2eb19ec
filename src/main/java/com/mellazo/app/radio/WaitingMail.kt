/*
 * Immutable value record for one waiting mail, keyed by a string id, with its size in bytes.
 */
package com.mellazo.app.radio

data class WaitingMail(val id: String, val from: String, val subject: String, val bytes: Int)
