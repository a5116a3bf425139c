/*
 * Keeps a rounded approximate location in preferences and fetches device locations through
 * LocationManager. locate refreshes the stored value from the newest last-known fix, or else from
 * one single update, and each store reschedules Adhan. exact passes a recent precise fix to its
 * callback without storing it. get reads the stored pair back.
 */
package com.mireto.app.ui

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.mireto.app.push.Adhan

object Place {
    /** الحيّ الحالي المخزّن. */
    fun get(c: Context): Here? {
        val p = c.getSharedPreferences("mz_ui", Context.MODE_PRIVATE)
        // A missing latitude key means nothing was ever stored, while a stored 0,0 is still
        // returned.
        if (!p.contains("here_lat")) return null
        return Here(p.getFloat("here_lat", 0f).toDouble(), p.getFloat("here_lng", 0f).toDouble())
    }

    private fun set(c: Context, l: Location) {
        // Rounds to two decimals before storing as Float, for example 24.7136 becomes
        // round(2471.36) = 2471, which gives 24.71.
        c.getSharedPreferences("mz_ui", Context.MODE_PRIVATE).edit()
            .putFloat("here_lat", (Math.round(l.latitude * 100) / 100.0).toFloat())
            .putFloat("here_lng", (Math.round(l.longitude * 100) / 100.0).toFloat())
            .apply()
        // أعد جدولة الأذان بالموقع الجديد.
        runCatching { Adhan.schedule(c) }
    }

    /** يمرّر لـ done أدقّ موقع حديث (خلال دقيقتين)، أو يطلب تحديثاً واحداً. */
    fun exact(c: Context, done: (Double, Double) -> Unit) {
        val lm = c.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        @Suppress("MissingPermission")
        val last = providers.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .filter { System.currentTimeMillis() - it.time < 2 * 60_000 }
            .minByOrNull { it.accuracy }
        if (last != null) { done(last.latitude, last.longitude); return }
        // لا موقع حديث ← اطلب تحديثاً واحداً والتقط النتيجة.
        val provider = if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
        @Suppress("MissingPermission")
        runCatching {
            // If the request throws, done is never called. The listener runs on the main looper.
            lm.requestSingleUpdate(provider, LocationListener { l -> done(l.latitude, l.longitude) }, Looper.getMainLooper())
        }
    }

    /** يحدّث الموقع المخزّن (تقريب شبكي) ويمرّر لـ done نجاح ذلك. */
    fun locate(c: Context, done: (Boolean) -> Unit) {
        // Only coarse permission is checked here. Without it, done gets false immediately.
        if (c.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            done(false); return
        }
        val lm = c.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER, LocationManager.GPS_PROVIDER)
        @Suppress("MissingPermission")
        val last = providers.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }.maxByOrNull { it.time }
        if (last != null) { set(c, last); done(true); return }
        // لا موقع معروف ← اطلب واحداً تقريبياً وخزّنه عند وصوله.
        val provider = if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) LocationManager.NETWORK_PROVIDER else LocationManager.GPS_PROVIDER
        @Suppress("MissingPermission")
        val asked = runCatching {
            // When the update arrives, it is stored first and then reported as true on the main
            // thread.
            lm.requestSingleUpdate(provider, LocationListener { l -> set(c, l); done(true) }, Looper.getMainLooper())
        }.isSuccess
        // false is reported only when the request itself failed. A request that never delivers
        // leaves done uncalled.
        if (!asked) done(false)
    }
}
