/*
 * Shows the app's open-source licences: a list of parts read once from a bundled JSON asset and,
 * when a row is tapped, the full licence texts of that part. readLicences parses the asset into a
 * Licences value. Each part in it holds indices into one shared list of texts, so a text used by
 * many parts is stored once. LicencesScreen keeps the tapped part in state. While that part is
 * non-null the screen shows its texts, and both the back lead and system back clear it before
 * leaving the screen.
 */
package com.mellazo.app.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellazo.app.ui.theme.mono
import org.json.JSONObject

/**
 * Every open-source component the app ships, with its licence and the
 * licence texts. The data comes from assets/licences.json.
 */
@Composable
fun LicencesScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Read once and kept across recompositions. It is null when the asset or any required key is
    // missing, which switches the screen to the not-in-build message.
    val licences = remember { readLicences(context) }
    // The part whose full licence text is open, if any.
    var open by remember { mutableStateOf<Part?>(null) }
    // System back follows the two levels: with a text open it returns to the list, otherwise it
    // calls onBack.
    BackHandler { if (open != null) open = null else onBack() }
    val console = console()

    Column(Modifier.fillMaxSize()) {
        // Copied to a local val because a delegated var cannot be smart-cast to non-null.
        val shown = open
        if (shown != null) {
            TopBar(
                shown.name, shown.licence,
                lead = { BackLead { open = null } },
            )
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(16.dp)) {
                // Without licence texts of its own, a part points to where
                // its licence and source are published.
                if (shown.texts.isEmpty() || licences == null) {
                    item {
                        Text(
                            "This crate ships no licence file of its own. It is ${shown.licence}; " +
                                "its text and source are at crates.io/crates/${shown.name}/${shown.version}.",
                            fontSize = 14.sp, lineHeight = 20.sp,
                        )
                    }
                }
                if (licences != null) {
                    // Each entry of shown.texts is an index into the shared licences.texts, so a
                    // part with texts [0, 2] shows the first and third texts in that order.
                    items(shown.texts) { index ->
                        Text(
                            licences.texts[index],
                            fontSize = 12.sp, lineHeight = 17.sp,
                            fontFamily = if (console) null else mono,
                            modifier = Modifier.padding(bottom = 24.dp),
                        )
                    }
                }
            }
        } else {
            // With 3 components and 40 crates this reads "43 parts". Without data no count is
            // passed to the bar.
            val count = if (licences != null) "${licences.parts.size} parts" else null
            TopBar(if (console) "LICENCES" else "Open-source licences", count, lead = { BackLead(onBack) })
            // `licences` is null when the asset is missing or unreadable.
            if (licences == null) {
                Text("The licences list is not in this build.", Modifier.padding(16.dp), fontSize = 14.sp)
            } else {
                // partition keeps the parsed order, so each group keeps the order of its own JSON
                // array.
                val (components, rustCrates) = licences.parts.partition { !it.crate }
                LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                    item {
                        Text(
                            "Weechat Radio is made by Northfield Labs and is free software itself — " +
                                "these are the components it is built from.",
                            fontSize = 14.sp, lineHeight = 20.sp,
                            modifier = Modifier.padding(16.dp),
                        )
                    }
                    // Components come first, then the Rust crates.
                    items(components) { part -> LicenceRow(part) { open = part } }
                    item {
                        Text(
                            if (console) "RUST CRATES (${rustCrates.size})" else "Rust crates (${rustCrates.size})",
                            modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
                            color = colors().primary,
                            fontSize = if (console) 11.sp else 14.sp, fontWeight = FontWeight.Medium,
                        )
                    }
                    // Tapping a row stores its part in open, and the next composition then takes
                    // the text branch.
                    items(rustCrates) { part -> LicenceRow(part) { open = part } }
                    item {
                        Text(
                            "The rest of the toolchain — the Rust standard library, core, alloc, std_detect, " +
                                "unwind, proc_macro and test — are released under the Rust toolchain's own " +
                                "dual MIT/Apache-2.0 licence, with the GPL runtime-library exception.",
                            color = colors().onSurfaceVariant,
                            fontSize = 13.sp, lineHeight = 19.sp,
                            modifier = Modifier.padding(16.dp),
                        )
                    }
                    item(content = ComposableSingletonsLicencesScreen.licenceSpacer)
                }
            }
        }
    }
}

@Composable
private fun LicenceRow(part: Part, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        // optString gives an empty version when the key is absent, so such a part shows only its
        // name. With version 1.0 a part named foo shows "foo 1.0".
        Text(
            if (part.version.isNotEmpty()) "${part.name} ${part.version}" else part.name,
            fontSize = 15.sp, lineHeight = 21.sp,
        )
        Text(part.licence, color = colors().onSurfaceVariant, fontSize = 13.sp, lineHeight = 18.sp)
    }
}

// ── The data ──────────────────────────────────────────────────────────────

/** One bundled component: name, version, licence and the texts shown for it. */
private data class Part(
    val name: String,
    val version: String,
    val licence: String,
    val texts: List<Int>,
    val crate: Boolean,
)

/** Third-party licence data: the listed parts and the licence texts. */
private data class Licences(val parts: List<Part>, val texts: List<String>)

/**
 * runCatching turns every failure into null: a missing asset, malformed JSON, or a missing
 * required key in any part. One bad entry therefore hides the whole list.
 */
private fun readLicences(context: Context): Licences? = runCatching {
    val root = JSONObject(
        context.assets.open("licences.json").bufferedReader().use { it.readText() },
    )
    /**
     * Texts are identified by their position in this array, and the parts' texts arrays refer to
     * them by those positions.
     */
    val texts = root.getJSONArray("texts")
    Licences(
        parts = readParts(root, "components", crate = false) + readParts(root, "crates", crate = true),
        texts = List(texts.length()) { texts.getString(it) },
    )
}.getOrNull()

/**
 * Reads every object in root[key] as a Part tagged with the given crate flag. name, licence and
 * texts are required and throw if absent, while version is optional.
 */
private fun readParts(root: JSONObject, key: String, crate: Boolean): List<Part> {
    val array = root.getJSONArray(key)
    return List(array.length()) { index ->
        val part = array.getJSONObject(index)
        val texts = part.getJSONArray("texts")
        Part(
            name = part.getString("name"),
            version = part.optString("version"),
            licence = part.getString("licence"),
            texts = List(texts.length()) { texts.getInt(it) },
            crate = crate,
        )
    }
}
