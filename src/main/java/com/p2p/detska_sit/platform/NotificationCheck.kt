package com.p2p.detska_sit.platform

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import com.p2p.detska_sit.R
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.i18n.I18n
import com.p2p.detska_sit.i18n.tr
import com.p2p.detska_sit.ui.bellText
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The periodic notification check: the alarm wakes this receiver about every 15 minutes, it reads
 * /api/notifications with the stored token and posts a system notification for each unread item it
 * has not shown before.
 */
class NotificationCheck : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AndroidPlatform.init(context)
        // the texts speak the chosen language, as at the app's start
        I18n.select(loadLocale(), Locale.getDefault().language)
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                runCatching { check(context) }
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        private const val CHANNEL = "notifications"

        fun schedule(context: Context) {
            val alarm = context.getSystemService(AlarmManager::class.java)!!
            val intent = PendingIntent.getBroadcast(
                context, 0, Intent(context, NotificationCheck::class.java), PendingIntent.FLAG_IMMUTABLE,
            )
            alarm.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                intent,
            )
        }

        /** Posts the new unread items; returns how many it posted. Nothing is posted in the weekend quiet. */
        suspend fun check(context: Context): Int {
            val token = loadToken() ?: return 0
            val data = ApiClient { token }.notifications()
            val prefs = AndroidPlatform.prefs
            val shown = prefs.getStringSet("shown", emptySet()).orEmpty()
            val fresh = data.items.filter { !it.read && it.id !in shown }
            if (data.quiet || fresh.isEmpty()) return 0
            val manager = context.getSystemService(NotificationManager::class.java)!!
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, tr("Upozornění"), NotificationManager.IMPORTANCE_DEFAULT),
            )
            val open = PendingIntent.getActivity(
                context, 0, context.packageManager.getLaunchIntentForPackage(context.packageName), PendingIntent.FLAG_IMMUTABLE,
            )
            fresh.forEach { item ->
                val notification = NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(bellText(item))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build()
                manager.notify(item.id.hashCode(), notification)
            }
            prefs.edit().putStringSet("shown", shown + fresh.map { it.id }).apply()
            return fresh.size
        }
    }
}
