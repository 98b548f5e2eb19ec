package com.mellazo.app.ui

/** Third-party licence data: the listed parts and the licence texts. */
internal class Licences(val parts: List<Part>, val texts: List<String>)
