/*
 * Gateway-finding stages in order, each with a lit count and its display title and meaning. Ready
 * and NoGateway share the lit value 3.
 */
package com.mellazo.app.ui

/*
 * Stages of finding a gateway, each with a short title and its meaning.
 */
enum class GwStage(val lit: Int, val title: String, val meaning: String) {
    NotAsked(0, "Not asked yet", "Auto has not asked which gateways hear you"),
    Asking(1, "Asking", "Auto is asking on air which gateways hear you"),
    Ready(3, "Gateway ready", "a gateway is in use, mail will relay"),
    NoGateway(3, "No gateway", "none heard, or none set"),
}
