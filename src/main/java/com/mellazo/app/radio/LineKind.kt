/*
 * The kinds a Line can be; Line.kind defaults to Message.
 */
package com.mellazo.app.radio

enum class LineKind { Message, Day, Note, Rest }
