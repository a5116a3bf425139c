package com.mireto.app.push

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import androidx.core.app.NotificationCompat
import com.mireto.app.ui.Place
import com.mireto.app.ui.Prayer
import com.mireto.app.ui.T
import java.util.Calendar

/** Adhan alerts: one alarm at the next prayer time of the stored place; each alarm sets the next. */
object Adhan {
    private fun alarm(c: Context, key: String = "") = PendingIntent.getBroadcast(c, 0,
        Intent(c, AdhanAlarm::class.java).putExtra("prayer", key),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /** Replaces the pending alarm; nothing is set without a place or with the tone "off". */
    fun schedule(c: Context) {
        val am = c.getSystemService(AlarmManager::class.java)
        am.cancel(alarm(c))
        val here = Place.get(c) ?: return
        if (Tones.adhan(c) == "off") return
        val (key, at) = next(here.lat, here.lng, System.currentTimeMillis()) ?: return
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarm(c, key))
    }

    /** The first prayer after `now` (today or tomorrow) as key and wall-clock millis. */
    private fun next(lat: Double, lng: Double, now: Long): Pair<String, Long>? {
        for (day in 0..1) {
            val cal = Calendar.getInstance().apply { timeInMillis = now; add(Calendar.DATE, day) }
            val t = Prayer.times(cal, lat, lng)
            for (k in Prayer.KEYS) {
                val h = t[k]?.takeIf { !it.isNaN() } ?: continue
                val at = (cal.clone() as Calendar).apply {
                    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, Math.round(h * 60).toInt())
                    set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                }.timeInMillis
                if (at > now) return k to at
            }
        }
        return null
    }

    /** Posts the prayer's notification; its channel plays the chosen adhan. */
    fun show(c: Context, key: String) {
        val tone = Tones.adhan(c)
        if (tone == "off") return
        val sound = if (tone == "file") Tones.shareable(c, Tones.adhanFile(c)) else Tones.rawTone(c, tone)
        val ch = Notify.channel(c, "mz_adhan_$tone", T("nc_adhan"), sound, AudioAttributes.USAGE_ALARM)
        Notify.nm(c).notify(4720, NotificationCompat.Builder(c, ch)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(T("pr_s_$key")).setContentText(T("nc_adhan"))
            .setCategory(NotificationCompat.CATEGORY_ALARM).setAutoCancel(true).build())
    }
}

/** Fires at a prayer time: the adhan, then the next alarm. */
class AdhanAlarm : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        Adhan.show(c, i.getStringExtra("prayer").orEmpty())
        Adhan.schedule(c)
    }
}
