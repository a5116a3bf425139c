/*
 * Robolectric tests of the adhan alarm. Each test first stores a fixed location in the "mz_ui"
 * preferences and sets the "adhan" tone through Tones. It then calls Adhan.schedule or
 * AdhanAlarm.onReceive and inspects the shadow AlarmManager and NotificationManager. The first
 * test recomputes the day's prayer times with Prayer.times to check that the alarm targets the
 * next prayer. The other two check that the tone "off" leaves no alarm, and that a fired alarm
 * posts a notification with the adhan sound and schedules another.
 */
package com.mireto.app.push

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.mireto.app.ui.I18n
import com.mireto.app.ui.Prayer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdhanTest {
    private val c: Context = ApplicationProvider.getApplicationContext()
    /**
     * These are widened from Float so they equal the float values written to the preferences in
     * here(), rather than the nearer double 21.42.
     */
    private val LAT = 21.42f.toDouble(); private val LNG = 39.83f.toDouble()
    /**
     * This getter fetches the shadow AlarmManager again on each access, so it always reflects the
     * current alarm queue.
     */
    private val am get() = shadowOf(c.getSystemService(AlarmManager::class.java))

    @Before fun here() {
        // apply() writes to disk later, but the in-memory preferences already hold the values when
        // a test's schedule call reads them.
        c.getSharedPreferences("mz_ui", Context.MODE_PRIVATE).edit().putFloat("here_lat", 21.42f).putFloat("here_lng", 39.83f).apply()
        I18n.init(c)
    }

    @Test fun alarmAtTheNextPrayerTime() {
        val now = System.currentTimeMillis()
        Tones.set(c, "adhan", "adhan")
        Adhan.schedule(c)
        val a = am.peekNextScheduledAlarm()!!
        val key = shadowOf(a.operation).savedIntent.getStringExtra("prayer")!!
        val at = Calendar.getInstance().apply { timeInMillis = a.triggerAtTime }
        // The alarm's own day is fed to Prayer.times, and that prayer's time is compared with the
        // trigger time at minute precision as an "HH:mm" string.
        assertEquals(Prayer.hm(Prayer.times(at, LAT, LNG).getValue(key)), SimpleDateFormat("HH:mm", Locale.ROOT).format(at.time))
        // The prayer before it (isha of the day before, for fajr) has already passed.
        val i = Prayer.KEYS.indexOf(key)
        // This is the start of the alarm's day, or of the day before when the key is the first
        // one; only hour and minute are reset.
        val day = (at.clone() as Calendar).apply { if (i == 0) add(Calendar.DATE, -1); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0) }
        // The times are hours after midnight, so 19.25 becomes 69_300_000 ms. The index (i + 4) %
        // 5 steps back one key among five: i = 0 gives 4 and i = 2 gives 1.
        val prev = day.timeInMillis + (Prayer.times(day, LAT, LNG).getValue(Prayer.KEYS[(i + 4) % 5]) * 3_600_000).toLong()
        // The previous prayer must not be in the future and the alarm must be.
        assertTrue(a.triggerAtTime > now && prev <= now)
    }

    @Test fun offSetsNone() {
        Tones.set(c, "adhan", "adhan"); Adhan.schedule(c)
        // The second schedule call with the tone "off" has to remove the alarm that the first call
        // set.
        Tones.set(c, "adhan", "off"); Adhan.schedule(c)
        assertNull(am.peekNextScheduledAlarm())
    }

    @Test fun alarmPlaysTheAdhanAndSetsTheNext() {
        Tones.set(c, "adhan", "adhan")
        AdhanAlarm().onReceive(c, Intent(c, AdhanAlarm::class.java).putExtra("prayer", "fajr"))
        val nm = c.getSystemService(NotificationManager::class.java)
        val n = shadowOf(nm).allNotifications.single()
        // The sound is checked on the notification's channel, where Android O and later take it
        // from.
        assertEquals(Tones.rawTone(c, "adhan"), nm.getNotificationChannel(n.channelId).sound)
        assertEquals("Fajr", n.extras.getString("android.title"))
        assertNotNull(am.peekNextScheduledAlarm())
    }
}
