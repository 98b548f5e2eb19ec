package com.mellazo.app.ui

/** One bar: level in dB and whether it is a tone. */
class Bar(val db: Float, val tone: Boolean)
