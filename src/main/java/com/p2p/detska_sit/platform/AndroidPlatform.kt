package com.p2p.detska_sit.platform

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

/**
 * The Android side of the app: it keeps the application context, stores the session token and the
 * chosen language, and schedules the periodic notification check.
 */
@SuppressLint("StaticFieldLeak")
object AndroidPlatform {
    lateinit var context: Context
        private set

    internal val prefs: SharedPreferences
        get() = context.getSharedPreferences("detska_sit", Context.MODE_PRIVATE)

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    /** About every 15 minutes the app asks the server for new notifications (NotificationCheck). */
    fun scheduleNotificationChecks(context: Context) {
        NotificationCheck.schedule(context.applicationContext)
    }
}

fun loadToken(): String? = AndroidPlatform.prefs.getString("token", null)

fun saveToken(token: String?) = AndroidPlatform.prefs.edit().putString("token", token).apply()

fun loadLocale(): String? = AndroidPlatform.prefs.getString("locale", null)

fun saveLocale(code: String) = AndroidPlatform.prefs.edit().putString("locale", code).apply()
