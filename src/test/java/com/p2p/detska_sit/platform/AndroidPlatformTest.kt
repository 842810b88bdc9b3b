/*
 * Checks that a token and a locale saved after AndroidPlatform.init are read back after a second
 * init, and that saving a null token leaves none to load.
 */
package com.p2p.detska_sit.platform

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidPlatformTest {
    @Test fun tokenAndLocaleSurviveANewInit() {
        AndroidPlatform.init(ApplicationProvider.getApplicationContext())
        saveToken("t-1")
        saveLocale("en")
        AndroidPlatform.init(ApplicationProvider.getApplicationContext())
        assertEquals("t-1", loadToken())
        assertEquals("en", loadLocale())
        saveToken(null)
        assertNull(loadToken())
    }
}
