package com.mellazo.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.mellazo.app.core.Core
import com.mellazo.app.radio.LineKind
import com.mellazo.app.radio.LiveRadio
import com.mellazo.app.radio.Mark
import com.mellazo.app.radio.Station
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

/** The station core through its bindings: Core's pure functions and a LiveRadio on the station. */
@RunWith(RobolectricTestRunner::class)
class CoreTest {

    /** Idles the main looper in real time until [cond] holds; false after [seconds]. */
    private fun until(seconds: Int = 20, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            TestUi.idle(100)
            if (cond()) return true
            Thread.sleep(100)
        }
        return false
    }

    @Test
    fun gridFromLocationIsTheSixCharacterLocator() {
        assertEquals("IO91WM", Core.gridFromLocation(51.5, -0.1))
        assertEquals("QF56OD", Core.gridFromLocation(-33.87, 151.21))
        assertEquals("AA00AA", Core.gridFromLocation(-90.0, -180.0))
        assertNull(Core.gridFromLocation(91.0, 0.0))
        assertNull(Core.gridFromLocation(Double.NaN, 0.0))
    }

    @Test
    fun presetsAndCallingFrequenciesCrossTheBindings() {
        assertEquals(
            listOf("vhf-fm", "vhf-fast", "afsk-1200", "hf-good", "hf-poor", "hf-weak", "hf-deep"),
            Core.presets().map { it.name },
        )
        assertTrue(Core.presets().single { it.name == "afsk-1200" }.usesRadioTnc)
        val freqs = Core.callingFreqs()
        assertEquals(setOf("VHF / UHF", "Licence-free", "HF", "CB"), freqs.map { it.group }.toSet())
        assertEquals("VHF / UHF", freqs.single { it.mhz == "145.500" }.group)
        assertEquals("Licence-free", freqs.single { it.mhz == "446.00625" }.group)
        assertTrue(freqs.all { it.label.isNotEmpty() && it.detail.isNotEmpty() })
        assertNotNull(Core.version)
    }

    @Test
    fun frequencyRulesAndAirtimeComputeFromTheirInput() {
        assertNull(Core.frequencyWarning("145.500"))
        assertTrue(Core.frequencyWarning("446.00625")!!.startsWith("PMR446"))
        assertTrue(Core.frequencyWarning("100.0")!!.contains("outside the amateur bands"))
        assertNull(Core.frequencyWarning("not a number"))
        assertTrue(Core.describeFrequency("7.040")!!.contains("40 m"))
        // 600 bytes at hf-poor's 600 bit/s take 8 s, plus a second of preamble.
        assertEquals(9.0, Core.airtimeSeconds("hf-poor", 600)!!, 1e-9)
        assertNull(Core.airtimeSeconds("no-such-preset", 600))
        assertTrue(Core.btVhfFastWarning().startsWith("Experimental, "))
    }

    @Test
    fun liveRadioStartsTheStationAndItsChatMailAndSettingsComeBack() {
        System.setProperty("mellazo.hub", "http://127.0.0.1:1")
        val context = ApplicationProvider.getApplicationContext<Context>()
        context.getSharedPreferences(Station.PREFS, Context.MODE_PRIVATE).edit()
            .putString(Station.CALL, "K1CORE").putString(Station.FREQ, "145.500")
            .putString(Station.PRESET, "vhf-fm").commit()
        // Station keeps one live radio per process: make this one.
        Station::class.java.getDeclaredField("live").apply { isAccessible = true }.set(Station, null)
        Station.useReal(context, true)
        val live = Station.radio as LiveRadio

        // Its status: the preset and frequency the station runs, and why no radio is linked.
        assertTrue(live.facts.toString(), until { ("Preset \u00b7 frequency" to "vhf-fm \u00b7 145.500 MHz") in live.facts })
        assertEquals("NOT LINKED", live.headline.first)
        assertEquals("the radio link opened no radio", live.headline.second)

        // A line to our own call is delivered and heard back.
        val text = "core test ${System.nanoTime()}"
        live.openChannel("K1CORE")
        live.send(text)
        assertTrue(until {
            live.lines.any { it.mine && it.text == text && it.mark == Mark.Delivered } &&
                live.lines.any { !it.mine && it.text == text && it.kind == LineKind.Message }
        })
        assertTrue(until { live.traffic.any { !it.sent && it.text == text } })

        // A mail to our own address waits at the gateway; Check mail lists it, Get brings it in.
        val subject = "core mail ${System.nanoTime()}"
        var queued: Boolean? = null
        live.composeMail(live.status.mailAddress, subject, "hello", listOf("a.txt" to "abc".toByteArray()), null) { queued = it }
        assertTrue(until { queued == true })
        assertTrue(until { live.sentMail.any { it.subject == subject && it.sending?.second == "at the gateway" } })
        live.checkMail()
        assertTrue(until { live.waitingMail.any { it.subject == subject } })
        live.getWaiting(live.waitingMail.filter { it.subject == subject }.map { it.id })
        assertTrue(until { live.inbox.any { it.subject == subject && it.unread && it.files.single().size == 3 } })

        // A setting: the next status runs the new frequency.
        live.tune("433.625", "NFM", "vhf-fm")
        assertTrue(live.facts.toString(), until { ("Preset \u00b7 frequency" to "vhf-fm \u00b7 433.625 MHz") in live.facts })
        live.encrypt("default on")
        assertTrue(until { uniffi.wcr_mobile.stationStatus().contains("\"encrypt_default\":true") })
        // A setting the station cannot take is reported in its words.
        live.tune("abc", "NFM", "vhf-fm")
        assertTrue(until { live.note == "Saved for the next start. The station said: not a frequency in MHz: abc" })
    }

    @Test
    fun theFrequencyStaysDataUnderADecimalCommaLocale() {
        Locale.setDefault(Locale.GERMANY)
        val context = ApplicationProvider.getApplicationContext<Context>()
        val prefs = context.getSharedPreferences(Station.PREFS, Context.MODE_PRIVATE)
        prefs.edit().putString(Station.CALL, "K1CORE").putString(Station.FREQ, "433.625").putString(Station.PRESET, "vhf-fm").commit()
        Station::class.java.getDeclaredField("live").apply { isAccessible = true }.set(Station, null)
        Station.useReal(context, true)
        val live = Station.radio as LiveRadio
        // The station's status has come in: its frequency is kept as the station writes it.
        assertTrue(until { live.facts.any { it.first == "Bluetooth channel" } })
        assertEquals("433.625", live.status.freq)
        // QSY to another preset hands that frequency back, and the next start keeps it.
        live.tune(live.status.freq, live.status.emission, "hf-poor")
        assertTrue(live.note, until { uniffi.wcr_mobile.stationStatus().contains("\"preset\":\"hf-poor\"") })
        assertEquals("433.625", prefs.getString(Station.FREQ, null))
    }
}
