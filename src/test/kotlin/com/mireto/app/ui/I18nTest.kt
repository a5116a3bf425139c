package com.mireto.app.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class I18nTest {
    private fun start(): Application = ApplicationProvider.getApplicationContext<Application>().also { I18n.init(it) }

    /** The real strings.json asset in the chosen language, then EXTRA, German, and the key itself. */
    @Test fun lookupOrderOverTheAsset() {
        start()
        I18n.set("en")
        assertEquals("Back", T("back"))
        assertEquals("Bells", T("rt_bells"))
        assertEquals("no_such_key", T("no_such_key"))
        I18n.set("ar")
        assertEquals(true, I18n.rtl)
        I18n.set("xx")
        assertEquals("de", I18n.lang)
        assertEquals("Zurück", T("back"))
    }

    /** Error codes read e_<code>; an unknown code falls back to the generic text, "network" to the offline text. */
    @Test fun errorTexts() {
        start()
        I18n.set("en")
        assertEquals(T("e_generic"), I18n.err("no_such_code"))
        assertEquals(T("n_offline"), I18n.err("network"))
    }

    /** The saved choice survives a restart. */
    @Test fun savedLanguageWins() {
        val app = start()
        I18n.set("ar")
        I18n.init(app)
        assertEquals("ar", I18n.lang)
    }
}
