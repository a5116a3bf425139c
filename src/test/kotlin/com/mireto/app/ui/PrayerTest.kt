package com.mireto.app.ui

import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PrayerTest {
    /** Mecca at the March equinox: the sun rises near 06:20, culminates near 12:26 and sets near 18:31 local time. */
    @Test fun timesFollowTheSunInOrder() {
        val day = Calendar.getInstance(TimeZone.getTimeZone("Asia/Riyadh")).apply { clear(); set(2024, Calendar.MARCH, 20, 12, 0) }
        val t = Prayer.times(day, 21.4225, 39.8262)
        val order = listOf("fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha").map { t.getValue(it) }
        assertEquals(order.sorted(), order)
        assertEquals(6 + 20 / 60.0, t.getValue("sunrise"), 0.1)
        assertEquals(12 + 26 / 60.0, t.getValue("dhuhr"), 0.1)
        assertEquals(18 + 31 / 60.0, t.getValue("maghrib"), 0.1)
        assertTrue(t.getValue("asr") in 15.5..16.2)
    }

    /** Above the polar circle in June twilight never ends: fajr and isha fall back to the night clamp. */
    @Test fun highLatitudeClampsFajrAndIsha() {
        val day = Calendar.getInstance(TimeZone.getTimeZone("Europe/Oslo")).apply { clear(); set(2024, Calendar.JUNE, 21, 12, 0) }
        val t = Prayer.times(day, 59.91, 10.75)
        val night = 24 - (t.getValue("maghrib") - t.getValue("sunrise"))
        assertEquals(18 * night / 60, t.getValue("sunrise") - t.getValue("fajr"), 1e-9)
        assertEquals(17 * night / 60, t.getValue("isha") - t.getValue("maghrib"), 1e-9)
    }

    @Test fun hmWrapsAndCarriesTheMinute() {
        assertEquals("06:00", Prayer.hm(5.999))
        assertEquals("22:30", Prayer.hm(-1.5))
    }
}
