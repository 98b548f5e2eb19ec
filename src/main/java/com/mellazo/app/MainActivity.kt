/*
 * Hosts the radio's Compose screen and links the shared Station object to it and to a background
 * listening service. onCreate configures Station and passes on any open request from the launching
 * intent. If the radio is set up but Bluetooth is missing, it asks for the connect permission,
 * then builds the content. Inside the composition, one keyed effect starts or stops
 * ListeningService as the radio status changes, and another loops an update check. onStart and
 * onStop flip Station.visible, and onNewIntent sends later intents through the same opened helper.
 */
package com.mellazo.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.mellazo.app.radio.ListeningService
import com.mellazo.app.radio.Station
import com.mellazo.app.ui.App
import com.mellazo.app.ui.theme.Look
import com.mellazo.app.ui.theme.WeechatTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    // The result is ignored; the request is only made once the radio is set up.
    private val askBluetooth = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        Station.useReal(this, true)
        // This runs before setContent, so a request carried by the launching intent is already
        // handed to Station when App first composes.
        opened(intent)
        if (!hasBluetooth(this) && Station.radio.status.setUp) {
            askBluetooth.launch(Manifest.permission.BLUETOOTH_CONNECT)
        }
        setContent {
            // The chosen look is stored in the settings; unknown or missing values fall back to Material.
            var look by remember {
                mutableStateOf(
                    runCatching { Look.valueOf(prefs.getString("look", "")!!) }
                        .getOrDefault(Look.Material),
                )
            }
            val radio = Station.radio
            // Run the listening service only while background listening is wanted.
            val listen = with(radio.status) { setUp && listenInBackground && listening }
            // Keyed on the boolean, the effect restarts only when listen flips, so start or stop
            // runs once per change rather than on every recomposition.
            LaunchedEffect(listen) {
                if (listen) ListeningService.start(this@MainActivity) else ListeningService.stop(this@MainActivity)
            }
            // If enabled, check for an app update every six hours.
            LaunchedEffect(Unit) {
                if (!AppUpdate.enabled(this@MainActivity)) return@LaunchedEffect
                AppUpdate.load(this@MainActivity)
                while (true) {
                    // The check runs on the IO dispatcher, off the main thread; a thrown failure
                    // is caught and dropped, leaving offer at its previous value.
                    withContext(Dispatchers.IO) { runCatching { AppUpdate.check() } }
                        .onSuccess { AppUpdate.offer = it }
                    // 6 × 3,600,000 ms is 21,600,000 ms, or six hours; delay is cancellable, so
                    // the loop ends when the composition is disposed.
                    delay(6L * 3_600_000)
                }
            }
            WeechatTheme(look = look) {
                App(
                    radio = radio,
                    look = look,
                    onLookChange = {
                        look = it
                        prefs.edit().putString("look", it.name).apply()
                    },
                )
            }
        }
    }

    // Tell the station whether the app is on screen.
    override fun onStart() {
        super.onStart()
        Station.visible = true
    }

    override fun onStop() {
        Station.visible = false
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        opened(intent)
    }

    // Hands an open request from the intent to the station once, then clears it.
    private fun opened(intent: Intent?) {
        intent?.getStringExtra("com.mellazo.app.OPEN")?.let { Station.openRequest = it }
        // Removing the extra means a later call with the same Intent object finds nothing to hand
        // over again.
        intent?.removeExtra("com.mellazo.app.OPEN")
    }
}

// True when the app may connect to a Bluetooth radio.
fun hasBluetooth(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
