package com.p2p.detska_sit

/**
 * The Android actual creates a new AndroidPlatform on every call.
 */
actual fun getPlatform(): Platform = AndroidPlatform()
