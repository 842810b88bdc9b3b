package com.p2p.detska_sit

import android.os.Build

/**
 * Reports the platform as "Android" plus the device API level, e.g. "Android 34".
 */
class AndroidPlatform : Platform {
	override val name: String = "Android ${Build.VERSION.SDK_INT}"
}
