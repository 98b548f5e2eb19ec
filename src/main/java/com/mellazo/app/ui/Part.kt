package com.mellazo.app.ui

/** One bundled component: name, version, licence and the texts shown for it. */
private class Part(val name: String, val version: String, val licence: String,
                   val texts: List<Int>, val crate: Boolean)
