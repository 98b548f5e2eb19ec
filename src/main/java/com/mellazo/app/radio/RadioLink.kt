/*
 * Bridges a loopback TCP port to an RFCOMM socket on a paired radio. start runs a daemon thread
 * that accepts core connections and hands each one to serve. serve picks the first matching paired
 * device and tries the service record, then the fixed channel. It then sends the core a single
 * status byte: 1 if the link opened, 0 if it did not. On success, two pump threads copy bytes in
 * each direction, update the counters and the open flag, and close both sockets when either one
 * ends.
 */
package com.mellazo.app.radio

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.LocalTime
import java.util.UUID
import kotlin.collections.ArrayDeque
import kotlin.concurrent.thread

/**
 * Bridge between the station core and a paired handheld radio.
 *
 * The core connects to a loopback port; on each connection the app picks a
 * paired radio and opens an RFCOMM socket to it, then copies bytes both ways
 * until either side closes.
 */
class RadioLink(context: Context) {

  /**
   * Null when the service is unavailable; every use goes through ?., so the link still starts,
   * reported as Bluetooth OFF.
   */
  private val adapter =
    context.getSystemService(BluetoothManager::class.java)?.adapter

  /** The core connects here, on loopback, and the bridge is byte-for-byte. */
  private val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
  /**
   * Port 0 with a backlog of 1 lets the system choose a free port, so read this only after
   * construction.
   */
  val port: Int get() = server.localPort

  /** Bytes carried radio → station and station → radio. */
  @Volatile var bytesFromRadio = 0L; private set
  @Volatile var bytesToRadio = 0L; private set

  /** The last 80 steps taken, each with its time of day. */
  private val events = ArrayDeque<String>()
  /**
   * Returns a copy made under the lock, so callers can iterate while the pumps keep noting.
   */
  fun log(): List<String> = synchronized(events) { events.toList() }
  private fun note(text: String) {
    Log.i(TAG, text)
    synchronized(events) {
      events.addLast("${LocalTime.now().withNano(0)} $text")
      // Drops the oldest entries so at most 80 remain; the 81st note evicts the first.
      while (events.size > 80) events.removeFirst()
    }
  }

  /** The radio picked for the last station request. */
  @Volatile var radio: BluetoothDevice? = null
    private set
  @Volatile var open = false
    private set

  fun start() {
    note("link ready on 127.0.0.1:$port, Bluetooth ${if (adapter?.isEnabled == true) "on" else "OFF"}")
    thread(name = "radio-link", isDaemon = true) {
      while (true) {
        // A failed accept ends the loop and the thread, while a failure inside serve is only
        // noted, so the next connection is still accepted.
        val core = runCatching { server.accept() }.getOrNull() ?: return@thread
        runCatching { serve(core) }
          .onFailure { note("link error: $it") }
      }
    }
  }

  /** Paired devices whose names match a known radio model, in the order of RADIO_NAMES. */
  fun pairedRadios(): List<BluetoothDevice> = runCatching {
    // Reading bonded devices can throw without permission, and runCatching turns that into an
    // empty list.
    adapter?.bondedDevices.orEmpty()
      .filter { d -> RADIO_NAMES.any { d.name.orEmpty().contains(it, ignoreCase = true) } }
      .sortedBy { d -> RADIO_NAMES.indexOfFirst { w -> d.name.orEmpty().contains(w, ignoreCase = true) } }
  }.getOrDefault(emptyList())

  private fun serve(core: Socket) {
    core.tcpNoDelay = true
    val target = pairedRadios().firstOrNull()
    radio = target
    note(
      if (target == null) "station asked for the radio: no paired radio found (paired: ${pairedNames()})"
      else "station asked for the radio: opening ${target.name} ${target.address}"
    )
    // Try the service record first, then the fixed RFCOMM channel.
    val link = target?.let { radio ->
      runCatching { adapter?.cancelDiscovery() }
      // open returns null on failure, so the elvis operator falls through to the fixed channel.
      open(radio, "uuid") { radio.createInsecureRfcommSocketToServiceRecord(AUDIO_CHANNEL) }
        ?: open(radio, "channel $FALLBACK_CHANNEL") {
          // Looked up by reflection and invoked with FALLBACK_CHANNEL.
          radio.javaClass
            .getMethod("createInsecureRfcommSocket", Int::class.java)
            .invoke(radio, FALLBACK_CHANNEL) as BluetoothSocket
        }
    }
    if (link == null) {
      if (target != null) note("${target.name}: audio channel did not open")
      // Tell the core the channel did not open.
      runCatching { core.getOutputStream().write(0) }
      core.close()
      return
    }
    // The status byte is flushed before any radio data, so the core reads it first. If the core
    // has gone, both sockets are closed before the failure is noted.
    runCatching { core.getOutputStream().apply { write(1); flush() } }
      .onFailure { e -> listOf(link, core).forEach { runCatching { it.close() } }; throw e }
    note("${target!!.name}: audio channel OPEN")
    open = true
    // Both pumps share this list, so whichever ends first closes both sockets.
    val both = listOf(core, link)
    pump(link.inputStream, core.getOutputStream(), both, fromRadio = true)
    pump(core.getInputStream(), link.outputStream, both, fromRadio = false)
  }

  /**
   * Any exception from creating or connecting the socket is noted with its method label and yields
   * null.
   */
  private fun open(d: BluetoothDevice, how: String, make: () -> BluetoothSocket): BluetoothSocket? =
    runCatching { make().also { it.connect() } }
      .onFailure { note("${d.name} by $how: ${it.message ?: it}") }
      .getOrNull()

  private fun pump(
    from: InputStream, to: OutputStream, both: List<Closeable>, fromRadio: Boolean,
  ) {
    thread(name = "radio-pump", isDaemon = true) {
      val ended = "radio side" taken fromRadio
      var why = "closed"
      try {
        val buf = ByteArray(4096)
        // Stops at the first null, which is when read returns -1 at end of stream; count only
        // drives the sequence, and each chunk is flushed at once.
        generateSequence {
          from.read(buf).takeIf { it >= 0 }?.also {
            to.write(buf, 0, it)
            to.flush()
            if (fromRadio) bytesFromRadio += it else bytesToRadio += it
          }
        }.count()
      } catch (e: Exception) {
        why = e.message ?: e.toString()
      } finally {
        // Once one pump has cleared open, the other pump's ending is not noted again.
        if (open) note("audio channel CLOSED ($ended: $why)")
        open = false
        both.forEach { runCatching { it.close() } }
      }
    }
  }

  private infix fun String.taken(fromRadio: Boolean) =
    if (fromRadio) this else "station side"

  private fun pairedNames(): String =
    runCatching {
      // Unnamed devices show their address, and an empty list gives "none".
      adapter?.bondedDevices.orEmpty().joinToString { it.name ?: it.address }
        .ifEmpty { "none" }
    }.getOrDefault("cannot read: Bluetooth permission?")

  companion object {
    private const val TAG = "RadioLink"
    // Service record tried first when opening the radio.
    val AUDIO_CHANNEL: UUID =
      UUID.fromString("39144315-32fa-40db-85ed-fbfeba2d86e6")
    // RFCOMM channel tried when the service record does not connect.
    private const val FALLBACK_CHANNEL = 2
    // Order sets priority in pairedRadios. Matching is a case-insensitive substring, so a name
    // containing the second entry also matches the first and sorts at index 0.
    val RADIO_NAMES = listOf("VR-N76", "VR-N7600", "VR-N7500", "UV-PRO", "UV-50PRO", "GA-5WB", "RT-660")
  }
}
