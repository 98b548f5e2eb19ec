package com.mellazo.app.radio

/** How the radio keys its transmitter. */
enum class Ptt { CAT, VOX, RTS }
