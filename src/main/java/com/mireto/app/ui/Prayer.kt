/*
 * Computes daily prayer times and sunrise as fractional local hours, and formats such hours as
 * text. times turns the date into a Julian day number and passes it to the private solar helpers:
 * sun gives declination and equation of time, mid gives solar noon, and at and aasr move from noon
 * by an hour angle. adj then shifts each result by the zone offset and longitude, and any fajr or
 * isha gap wider than a share of the night is clamped.
 */
package com.mireto.app.ui

import java.util.Calendar
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.tan

/**
 * Prayer times computed on-device from the local date, the coordinates and
 * the time zone.
 */
object Prayer {

    /** The 5 obligatory prayers. */
    val KEYS = listOf("fajr", "dhuhr", "asr", "maghrib", "isha")

    private const val R = 0.017453292519943295
    private fun cosD(d: Double) = cos(d * R)
    private fun sinD(d: Double) = sin(d * R)
    private fun tanD(d: Double) = tan(d * R)
    private fun acosD(x: Double) = acos(x) / R
    private fun asinD(x: Double) = asin(x) / R
    private fun acotD(x: Double) = atan(1 / x) / R
    private fun atan2D(y: Double, x: Double) = atan2(y, x) / R
    /**
     * Wraps v into [0, m), so fix(-30.0, 360.0) gives 330.0.
     */
    private fun fix(v: Double, m: Double): Double { val r = v - floor(v / m) * m; return if (r < 0) r + m else r }

    /**
     * Computes the prayer times and sunrise (as local hour numbers) for a date
     * at the given coordinates, honoring DST through the timezone offset.
     */
    fun times(date: Calendar, lat: Double, lng: Double): Map<String, Double> {
        var year = date.get(Calendar.YEAR)
        var month = date.get(Calendar.MONTH) + 1
        val day = date.get(Calendar.DATE)
        // January and February count as months 13 and 14 of the previous year, as the Julian-day
        // formula below needs.
        if (month <= 2) { year -= 1; month += 12 }
        val a = floor(year / 100.0)
        val b = 2 - a + floor(a / 4)
        val jd = floor(365.25 * (year + 4716)) + floor(30.6001 * (month + 1)) + day + b - 1524.5 - (lng / 360)
        // Offset in effect at that instant, in hours, so DST applies: 7200000 ms gives 2.0.
        val tz = date.timeZone.getOffset(date.timeInMillis) / 3600000.0
        val t = mutableMapOf<String, Double>(
            "fajr"    to adj(tz, lng, at(lat, jd, 18.0, 0.20833333333333334, true)),
            "sunrise" to adj(tz, lng, at(lat, jd, 0.833, 0.25, true)),
            "dhuhr"   to adj(tz, lng, mid(jd, 0.5)) + 1 / 60.0,
            "asr"     to adj(tz, lng, aasr(lat, jd, 0.5416666666666666)),
            "maghrib" to adj(tz, lng, at(lat, jd, 0.833, 0.75)),
            "isha"    to adj(tz, lng, at(lat, jd, 17.0, 0.75))
        )
        // Night length is the rest of the day after sunrise-to-maghrib, for example 24 - (19.5 -
        // 6.0) = 10.5 hours.
        val night = 24 - (t["maghrib"]!! - t["sunrise"]!!)
        val fajrMax = 18 * night / 60
        // The negated test also clamps when the gap is NaN, as acos yields when the sun never
        // reaches the angle.
        if (!(t["sunrise"]!! - t["fajr"]!! <= fajrMax)) {       // night clamp (high latitudes)
            t["fajr"] = t["sunrise"]!! - fajrMax
        }
        // With a 10.5-hour night, isha falls at most 2.975 hours after maghrib.
        val ishaMax = night * 17 / 60
        if (!(t["isha"]!! - t["maghrib"]!! <= ishaMax)) {
            t["isha"] = t["maghrib"]!! + ishaMax
        }
        return t
    }

    private fun sun(d: Double, lw: Double): Pair<Double, Double> {
        val dd = (d + lw) - 2451545; val g = fix(357.529 + 0.98560028 * dd, 360.0); val q = fix(280.459 + 0.98564736 * dd, 360.0)
        val L = fix(q + 1.915 * sinD(g) + 0.020 * sinD(2 * g), 360.0)
        val e = 23.439 - 0.00000036 * dd
        // Declination in degrees, and the equation of time in hours, where dividing by 15 turns
        // degrees into hours.
        val dec = asinD(sinD(e) * sinD(L)); val ra = atan2D(cosD(e) * sinD(L), cosD(L)) / 15; val eq = q / 15 - fix(ra, 24.0)
        return dec to eq
    }
    private fun mid(d: Double, lw: Double) = fix(12 - sun(d, lw).second, 24.0)
    private fun at(lat: Double, d: Double, angle: Double, d1: Double, ccw: Boolean = false): Double {
        val (dec, _) = sun(d1, d)
        // Hour angle in degrees, divided by 15 to give hours.
        val h = acosD((-sinD(angle) - sinD(dec) * sinD(lat)) / (cosD(dec) * cosD(lat))) / 15
        return mid(d1, d) + if (ccw) -h else h
    }
    private fun aasr(lat: Double, d: Double, sh: Double): Double {
        // The angle is negated because at passes it through -sinD.
        val (dec, _) = sun(d, sh); val angle = acotD(1 + tanD(abs(lat - dec)))
        return at(lat, d, -angle, sh)
    }

    /** Hours → "HH:MM", carrying a rounded 60th minute into the hour. */
    fun hm(x: Double): String {
        // Wraps into [0, 24), so -1.5 becomes 22.5, which prints as "22:30".
        var v = ((x % 24) + 24) % 24
        var h = floor(v).toInt(); var m = Math.round((v - h) * 60).toInt()
        // 9.9999 rounds to 60 minutes, so it prints as "10:00".
        if (m == 60) { m = 0; h = (h + 1) % 24 }
        return "%02d:%02d".format(h, m)
    }

    private fun adj(tz: Double, lng: Double, hr: Double): Double = hr + tz - lng / 15
}
