package com.mellazo.app.radio

/**
 * The results of a mail check or pull. [gatewayLine] is the gateway's own
 * one-line summary; [block] is the messages' text.
 */
data class MailTab(
    val address: String = "",
    val unread: Int = 0,
    /** The messages' text, or empty when there is none. */
    val block: String = "",
    /** The gateway's own one-line summary, or empty when it sent none. */
    val gatewayLine: String = "",
    // State of a mail pull.
    val getState: String = "",
    val getGot: Int = 0,
    val getTotal: Int = 0,
    val getDetail: String = "",
    val getSubject: String = "",
    val getMailId: String = "",
    /** A short plain summary of the attachment, or empty when there is none. */
    val attachLine: String = "",
)
