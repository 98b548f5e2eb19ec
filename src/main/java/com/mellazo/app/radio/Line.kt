/*
 * Immutable model of one displayed chat line of any LineKind, with optional file-transfer,
 * multi-piece and footer details. Nearly every field defaults to an empty string, zero, false or
 * null, so a plain message needs only an id and text.
 */
package com.mellazo.app.radio

/**
 * piecesHeard defaults to pieces, so a line built with pieces = 3 and nothing else reads as 3 of 3
 * heard. Kotlin can only take that default from a parameter declared earlier, so pieces must stay
 * above piecesHeard.
 */
data class Line(
    val id: Long,
    val time: String = "",
    val from: String = "",
    val text: String,
    val mine: Boolean = false,
    val kind: LineKind = LineKind.Message,
    val via: Via? = null,
    val snrDb: Int? = null,
    val keyed: Int = 0,
    val mark: Mark? = null,
    // Pieces joined to make this line.
    val pieces: Int = 1,
    // Pieces heard so far; defaults to all of them.
    val piecesHeard: Int = pieces,
    // The piece being sent right now; 0 when none.
    val sendingPiece: Int = 0,
    // Received files only: the name it's saved under.
    val filePath: String = "",
    // Pre-formatted transfer state for cards that carry a file.
    val progress: String = "",
    // The age footer ("≈9:41pm ≈3m"); empty = no age to show.
    val partsFooter: String = "",
    // The footer's tone; empty for a plain footer.
    val partsTone: String = "",
    // Epoch millis of the "late" instant (0 = not set) and its formatted label.
    val partsLateAt: Long = 0L,
    val partsLateFooter: String = "",
    // Per-piece block rendering; empty hides the blocks section.
    val partBlocks: String = "",
    // An unread buffered note.
    val pending: Boolean = false,
    // Stamp text shown for this line; empty for none.
    val stamp: String = "",
)
