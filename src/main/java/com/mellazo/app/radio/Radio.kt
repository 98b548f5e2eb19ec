/*
 * Defines the contract for a radio back end. Read-only properties expose status, traffic, map
 * stations, mails and any transmission in progress. Command methods tune, chat, mail, manage
 * encryption and stop transmitting. Status changes go through update, which takes a
 * Status-to-Status function of the same shape as withEncrypt.
 */
package com.mellazo.app.radio

interface Radio {
    val status: Status
    val frames: List<Frame>
    val lines: List<Line>
    val stations: List<MapStation>
    /**
     * Nullable, like note, unlike every other state property here, which are non-null lists,
     * strings or numbers.
     */
    val onAir: OnAir?
    val note: String?
    val tick: Int

    /** Tune the radio to a frequency, emission and channel preset. */
    fun tune(freq: String, emission: String, preset: String)

    /** The channels known to the radio. */
    val channels: List<Channel>

    /** The mails held for this device. */
    val mails: List<Mail>

    val channel: String

    /** Calls we have heard on the air. */
    val heard: List<Heard>

    /** Send a chat message. */
    fun send(text: String)

    /** Open a channel as the current one. */
    fun openChannel(name: String)

    fun clearChat(name: String)

    fun removeChat(name: String)

    /** Apply an encrypt command's words, e.g. "accept" or "CALL on". */
    fun encrypt(value: String)

    /** Take back the lines that have not yet gone out on the air. */
    fun undoQueued()

    /** Compose and send a mail to [to]. */
    fun sendMail(to: String, subject: String, body: String, attachment: Attachment?)

    /** Fetch one mail from the gateway. */
    fun getMail(id: Long)

    /**
     * getMail, readMail and deleteMail all identify a mail by the same Long id.
     */
    fun readMail(id: Long)

    fun deleteMail(id: Long)

    /** Clear the current [note]. */
    fun dismissNote()

    /** Stop transmitting. */
    fun stopTx()

    /** Replace the status with [change] applied to it. */
    fun update(change: (Status) -> Status)
}
