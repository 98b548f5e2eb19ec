/*
 * Holds a name, a reason text and a list of permission strings.
 */
package com.mellazo.app.ui

internal class Need(val name: String, val why: String, val perms: List<String>)
