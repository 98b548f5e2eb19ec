/*
 * Chat conversation kinds: open room, closed group, or direct message.
 */
package com.mellazo.app.radio

enum class ChannelKind { Room, Closed, Direct }
