/*
 * Checks the translation lookup tr and the locale choice made by I18n.select(given, system). The
 * @After method puts Czech back, so each test starts from it.
 */
package com.p2p.detska_sit.i18n

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class I18nTest {
    @After fun czech() = I18n.select(null, "cs")

    @Test fun trTranslatesFillsPlaceholdersAndFallsBackToTheKey() {
        I18n.select("en", "cs")
        assertEquals("Sign in", tr("Přihlášení"))
        // {1} is filled from the first argument. A key with no translation comes back unchanged,
        // its placeholder left as it is.
        assertEquals("Something went wrong (error 503).", tr("Něco se nepovedlo (chyba {1}).", 503))
        assertEquals("Klíč bez překladu {1}", tr("Klíč bez překladu {1}"))
        I18n.select("de", "cs")
        assertEquals(dictDe().getValue("Přihlášení"), tr("Přihlášení"))
    }

    @Test fun selectPrefersTheGivenLocaleThenTheSystemThenCzech() {
        // The given sk beats the system de. With none given, de-AT falls back to de, and when
        // neither is known the result is cs, where tr returns the key itself.
        I18n.select("sk", "de")
        assertEquals("sk", I18n.locale)
        I18n.select(null, "de-AT")
        assertEquals("de", I18n.locale)
        I18n.select("xx", "zz")
        assertEquals("cs", I18n.locale)
        assertEquals("Přihlášení", tr("Přihlášení"))
    }
}
