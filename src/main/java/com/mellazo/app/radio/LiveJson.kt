/*
 * Maps one JSON object at a time to the app's mail, tab, traffic and heard rows. List fields go
 * through objects, which drops entries that aren't objects.
 */
package com.mellazo.app.radio

import org.json.JSONObject

// Builds the app's rows from JSON objects; missing keys come out as empty
// strings, zero or false.
object LiveJson {

    /**
     * Flattens the nested status object and the fetch fields state, chunks, got, keyed and detail
     * into one LiveMail.
     */
    fun mail(o: JSONObject): LiveMail {
        // With no status object all four status strings are empty and retry is false.
        val s = o.optJSONObject("status")
        return LiveMail(
            id = o.optString("id"),
            folder = o.optString("folder"),
            from = o.optString("from_addr"),
            to = o.optString("to_addr"),
            subject = o.optString("subject"),
            body = o.optString("body"),
            ts = o.optLong("ts"),
            unread = o.optBoolean("unread"),
            label = s?.optString("label") ?: "",
            key = s?.optString("key") ?: "",
            mark = s?.optString("mark") ?: "",
            reason = s?.optString("reason") ?: "",
            retry = s?.optBoolean("retry") ?: false,
            files = o.optJSONArray("files").objects().map {
                // A file entry without a size gets 0.
                MailFile(it.optString("name"), it.optInt("size"), it.optString("path"))
            },
            state = o.optString("state"),
            chunks = o.optInt("chunks"),
            got = o.optString("got"),
            keyed = o.optInt("keyed"),
            detail = o.optString("detail"),
        )
    }

    fun waiting(o: JSONObject) = WaitingMail(
        id = o.optString("id"),
        from = o.optString("from_addr"),
        subject = o.optString("subject"),
        bytes = o.optInt("bytes"),
    )

    /**
     * The isNull check turns an explicit JSON null block into an empty string instead of whatever
     * optString returns for it.
     */
    fun tab(o: JSONObject): MailTab {
        // When get is absent its six fields become empty strings and zeros.
        val g = o.optJSONObject("get")
        return MailTab(
            address = o.optString("address"),
            unread = o.optInt("unread"),
            block = if (o.isNull("block")) "" else o.optString("block"),
            gatewayLine = o.optString("gateway_line"),
            getState = g?.optString("state") ?: "",
            getGot = g?.optInt("got") ?: 0,
            getTotal = g?.optInt("total") ?: 0,
            getDetail = g?.optString("detail") ?: "",
            getSubject = g?.optString("subject") ?: "",
            getMailId = g?.optString("mail_id") ?: "",
            attachLine = o.optJSONObject("attach")?.optString("line") ?: "",
        )
    }

    /**
     * sent is true only for a dir of exactly "sent". optDouble gives NaN for a missing or
     * non-numeric snr and isNull catches an explicit null; both become null, so -12 stays -12.0
     * but NaN never reaches the row.
     */
    fun traffic(o: JSONObject) = TrafficRow(
        seq = o.optLong("seq"),
        ts = o.optLong("ts"),
        sent = o.optString("dir") == "sent",
        via = o.optString("via"),
        kind = o.optString("kind"),
        from = o.optString("from"),
        to = o.optString("to"),
        text = o.optString("text"),
        snr = o.optDouble("snr").let { if (it.isNaN() || o.isNull("snr")) null else it },
        bytes = o.optInt("bytes"),
    )

    /**
     * snr follows the same rule as in traffic; a missing last_heard gives 0.
     */
    fun heard(o: JSONObject) = HeardRow(
        call = o.optString("callsign"),
        band = o.optString("band"),
        medium = o.optString("medium"),
        lastHeard = o.optLong("last_heard"),
        snr = o.optDouble("snr").let { if (it.isNaN() || o.isNull("snr")) null else it },
        grid = o.optString("grid"),
        mode = o.optString("mode"),
    )
}
