/*
 * Checks the background notification check under Robolectric. Scheduling registers one alarm
 * repeating every fifteen minutes. A check with a signed-in token posts each new item once, and a
 * check started by broadcast speaks the stored locale. The token comes from signing in straight on
 * the server and is saved through the platform, so NotificationCheck reads it as the app would.
 */
package com.p2p.detska_sit.platform

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.p2p.detska_sit.ServerRule
import com.p2p.detska_sit.i18n.I18n
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.signIn

@RunWith(RobolectricTestRunner::class)
class NotificationCheckTest {
    @get:Rule val rule = ServerRule()

    @Test fun theBackgroundCheckPostsEachNewItemOnce() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        AndroidPlatform.init(context)
        AndroidPlatform.scheduleNotificationChecks(context)
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.interval)
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        saveToken(rule.server.signIn(rule.server.userByLogin("tomas")!!).token)
        // The first check posts one notification and returns 1. A second finds nothing new and
        // returns 0, and with no token saved the check also returns 0.
        assertEquals(1, NotificationCheck.check(context))
        assertEquals("Jana Nováková ti píše", manager.allNotifications.single().extras.getString("android.text"))
        assertEquals(0, NotificationCheck.check(context))
        saveToken(null)
        assertEquals(0, NotificationCheck.check(context))
    }

    @Test fun aCheckStartedByTheAlarmSpeaksTheStoredLanguage() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        AndroidPlatform.init(context)
        saveLocale("en")
        saveToken(rule.server.signIn(rule.server.userByLogin("tomas")!!).token)
        context.sendBroadcast(Intent(context, NotificationCheck::class.java))
        // Idling the main looper delivers the broadcast. The notification may still appear later,
        // so the loop polls for up to 10 000 ms in 50 ms steps.
        shadowOf(Looper.getMainLooper()).idle()
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        val deadline = System.currentTimeMillis() + 10_000
        while (manager.allNotifications.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals("Jana Nováková wrote to you", manager.allNotifications.single().extras.getString("android.text"))
        // Puts the selection back to Czech so later tests do not inherit English.
        I18n.select(null, "cs")
    }
}
