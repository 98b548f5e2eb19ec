/*
 * Keeps the station listening as a foreground service whose ongoing notification shows the shared
 * status from Station.radio. The notification's Mute and Stop buttons send intents back to
 * onStartCommand, which changes that status through update and then either rebuilds the
 * notification or shuts the service down. Any command other than Stop rebuilds the notification
 * from the current status and goes foreground again.
 */
package com.mellazo.app.radio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import com.mellazo.app.MainActivity
import com.mellazo.app.R

/**
 * Foreground service that keeps the station listening with the screen off.
 * Its ongoing notification offers Open, Mute and Stop; Mute and Stop come
 * back here as start commands.
 */
class ListeningService : Service() {

    /**
     * A null intent, as after a sticky restart, or an unknown action skips both branches and only
     * refreshes the notification.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val radio = Station.radio
        when (intent?.action) {
            // Mute falls through to the rebuild below, so the button flips between Mute and Unmute
            // at once.
            ACTION_MUTE -> radio.update { it.copy(muted = !it.muted) }
            ACTION_STOP -> {
                radio.update { it.copy(listening = false) }
                // Stop clears listening, drops the notification and returns early so the service
                // doesn't go foreground again.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
        }
        val note = notification(this, radio.status)
        try {
            // Only from API 29 can startForeground take a foreground service type.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(
                    ID, note,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                )
            } else {
                startForeground(ID, note)
            }
        } catch (e: Exception) {
            // The service may not go foreground right now; stop instead of crashing.
            stopSelf()
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "listening_quiet"
        private const val OLD_CHANNEL = "listening"
        private const val ID = 1
        private const val ACTION_MUTE = "com.mellazo.app.MUTE"
        private const val ACTION_STOP = "com.mellazo.app.STOP"

        /**
         * The intent carries no action, so onStartCommand only posts the notification and goes
         * foreground.
         */
        fun start(context: Context) {
            // startForegroundService can throw (for example
            // ForegroundServiceStartNotAllowedException) when the app may not
            // start a foreground service; the failure is ignored.
            runCatching {
                context.startForegroundService(Intent(context, ListeningService::class.java))
            }
        }

        /**
         * Ends the service without changing the radio status, unlike the notification's Stop
         * button, which also clears listening.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, ListeningService::class.java))
        }

        /**
         * Distinct request codes and actions keep the Mute and Stop pending intents from matching
         * each other.
         */
        private fun notificationAction(
            context: Context, flags: Int, action: String, requestCode: Int
        ): PendingIntent =
            PendingIntent.getService(
                context, requestCode,
                Intent(context, ListeningService::class.java).setAction(action),
                flags
            )

        private fun notification(context: Context, s: Status): Notification {
            // Creating an existing channel only updates its name and description, so repeating
            // this on every rebuild is harmless.
            val nm = context.getSystemService(NotificationManager::class.java)!!
            // Remove the older channel; the quiet one replaces it.
            runCatching { nm.deleteNotificationChannel(OLD_CHANNEL) }
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Background listening", NotificationManager.IMPORTANCE_LOW)
                    .apply {
                        description = "Shown while the station listens with the screen off"
                        setShowBadge(false)
                    }
            )
            // Every pending intent here shares these flags; FLAG_UPDATE_CURRENT refreshes a
            // matching existing intent rather than keeping the old one.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            val open = PendingIntent.getActivity(
                context, 0, Intent(context, MainActivity::class.java), flags
            )
            // Only the rig's first word is shown: rig "X1 Pro" with preset "P2" gives "X1 · P2 ·
            // RX".
            val rig = if (s.linked) "${s.rig.substringBefore(' ')} · ${s.preset} · RX" else "internet only"
            val body = "${s.call} · $rig. Keeps listening with the screen off and uses battery."
            return Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_listening)
                .setContentTitle("weechat-radio listening on ${s.freq}")
                .setContentText("${s.call} · $rig. Keeps listening with the screen off and uses battery.")
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(Notification.Action.Builder(null, "Open", open).build())
                .addAction(
                    Notification.Action.Builder(
                        null, if (s.muted) "Unmute" else "Mute",
                        notificationAction(context, flags, ACTION_MUTE, 1)
                    ).build()
                )
                .addAction(
                    Notification.Action.Builder(
                        null, "Stop",
                        notificationAction(context, flags, ACTION_STOP, 2)
                    ).build()
                )
                .build()
        }
    }
}
