/*
 * Posts and cancels system notifications for incoming chat messages and mail. Each item is keyed
 * by a string such as `chat:#ops` or `mail:42`. The hash of that key is both the notification ID
 * and the request code of the PendingIntent that opens `MainActivity`. So posting again under the
 * same key replaces the earlier notification, and clearing cancels exactly that one.
 */
package com.mellazo.app.radio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.mellazo.app.MainActivity
import com.mellazo.app.R

/** System notifications for messages and mail. */
object Alerts {
    private const val CHANNEL = "messages"
    const val EXTRA_OPEN = "com.mellazo.app.OPEN"

    /**
     * The channel is created on every post because re-creating an existing channel ID is harmless,
     * so callers need no separate setup step.
     */
    private fun manager(context: Context): NotificationManager {
        val nm = context.getSystemService(NotificationManager::class.java)!!
        val channel = NotificationChannel(
            CHANNEL,
            "Messages and mail",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "A direct message or a mail that came in"
            setShowBadge(true)
        }
        nm.createNotificationChannel(channel)
        return nm
    }

    private fun opens(context: Context, what: String): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .putExtra(EXTRA_OPEN, what)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The request code differs per key, so each conversation or mail gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extra on one that already exists.
        return PendingIntent.getActivity(
            context, what.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun post(context: Context, what: String, title: String, text: String, number: Int) {
        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_listening)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setNumber(number)
            .setContentIntent(opens(context, what))
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .build()
        // Any exception from the notification manager is dropped, so posting never breaks the
        // caller.
        runCatching { manager(context).notify(what.hashCode(), notification) }
    }

    /** A DM or channel message. Same notification per conversation, so it
     *  updates (and badges the app icon with the count) as more arrive. */
    fun chat(context: Context, name: String, unread: Int, from: String, text: String) {
        // Channel names start with `#` or `&`, so name `#ops` from X gives "X in #ops". A direct
        // conversation shows only the sender.
        val title = if (name.startsWith("#") || name.startsWith("&")) "$from in $name" else from
        // For example, unread 3 gives "hello  (3 new)", while unread 1 or less shows the text
        // alone.
        val body = if (unread > 1) "$text  ($unread new)" else text
        post(context, "chat:$name", title, body, unread)
    }

    /** Newly received mail. */
    fun mail(context: Context, id: String, from: String, subject: String) {
        post(
            context,
            "mail:$id",
            title = "Mail from $from",
            text = subject.ifEmpty { "(no subject)" },
            number = 1
        )
    }

    fun clearChat(context: Context, name: String) = clear(context, "chat:$name")
    fun clearMail(context: Context, id: String) = clear(context, "mail:$id")

    /**
     * The key is hashed the same way as in `post`. No channel is needed to cancel a notification,
     * so this calls the system service directly.
     */
    private fun clear(context: Context, what: String) {
        runCatching {
            context.getSystemService(NotificationManager::class.java)?.cancel(what.hashCode())
        }
    }
}
