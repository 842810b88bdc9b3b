/*
 * Marks all notifications read by passing null, swallows any failure, then always reloads the bell
 * through notificationBellLoad.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.BellData

internal suspend fun notificationBellMarkAllRead( api: ApiClient, bell: MutableState<BellData>, ) { try { api.markNotificationsRead(null) } catch (_: Throwable) { }; notificationBellLoad(api, bell) }
