package com.mireto.app.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.app.MzApp
import com.mireto.app.data.bool
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt

private const val PREF = "mz_ui"

/* ── WEATHER — icon and label key for a weather code ── */
private fun wx(code: Int, day: Boolean): Pair<String, String> = when {
    // Branches are tested top to bottom, so each one covers everything above the previous bound.
    // Example: 45 is fog, and anything above 86 is storm.
    code == 0   -> (if (day) "☀️" else "🌙") to "wx_clear"
    code <= 2   -> (if (day) "🌤" else "☁️") to "wx_partly"
    code == 3   -> "☁️" to "wx_cloudy"
    code <= 48  -> "🌫" to "wx_fog"
    code <= 57  -> "🌦" to "wx_drizzle"
    code <= 67  -> "🌧" to "wx_rain"
    code <= 77  -> "🌨" to "wx_snow"
    code <= 82  -> "🌧" to "wx_showers"
    code <= 86  -> "🌨" to "wx_snow"
    else        -> "⛈" to "wx_storm"
}
/** Practical advice for the current weather. */
private fun tip(w: JSONObject): Pair<String, String> {
    // Missing fields read as 0 through optInt.
    val code = w.optInt("code"); val feel = w.optInt("feel"); val pop = w.optInt("pop")
    val rain = w.optDouble("rain", 0.0)
    return when {
        // Order matters: storm beats snow, snow beats rain, and any rain beats the temperature
        // tips.
        code >= 95 -> "⛈" to "tip_storm"                       // stay safe
        code in 71..77 || code == 85 || code == 86 -> "🧤" to "tip_snow"
        rain > 0 || pop >= 55 || code in 51..82 -> "☔" to "tip_rain" // take an umbrella
        feel <= 0 -> "🧣" to "tip_frost"
        feel <= 8 -> "🧥" to "tip_cold"
        w.optInt("wind") >= 40 -> "🌬" to "tip_wind"            // windy
        w.optInt("t") >= 29 -> "💧" to "tip_hot"                // hot → hydrate
        code <= 2 && w.optBoolean("day") -> "😎" to "tip_nice"  // lovely day
        else -> "🙂" to "tip_ok"
    }
}

/**
 * GreetingCard — a greeting with one rotating slide: the date, the time to
 * your next prayer, every prayer time, or this spot's current weather and a
 * tip. The slides rotate forever; a long slide stays until it has been read.
 */
@Composable
fun GreetingCard(onBell: () -> Unit) {
    val ctx = LocalContext.current
    val app = MzApp.app
    var here by remember { mutableStateOf(Place.get(ctx)) }
    var wxCard by remember { mutableStateOf(WxCache.v) }
    var tick by remember { mutableIntStateOf(0) }
    var tab by remember { mutableIntStateOf(0) } // current slide
    var expanded by remember { mutableStateOf(false) } // all prayer times shown
    var showSet by remember { mutableStateOf(false) }
    var reloadW by remember { mutableIntStateOf(0) } // re-fetch on settings change
    var missed by remember { mutableIntStateOf(0) }
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) Place.locate(ctx) { ok ->
            if (ok) here = Place.get(ctx) // let weather/prayers start
        }
    }

    // A ticker so the countdown to the next prayer truly counts down.
    LaunchedEffect(Unit) { while (true) { delay(1000); tick++ } }

    // Fetch the weather at the person's own spot (cached for 20 minutes).
    LaunchedEffect(here, reloadW) {
        val p = here ?: return@LaunchedEffect
        if (!CwSet.weather(ctx)) return@LaunchedEffect
        val key = "${p.lat},${p.lng}"
        // A hit needs the exact same "lat,lng" string and an age under 20 minutes. Any move in
        // coordinates fetches again.
        WxCache.v?.let { if (WxCache.key == key && System.currentTimeMillis() - WxCache.at < 20 * 60_000L) { wxCard = it; return@LaunchedEffect } }
        // A failed or empty fetch is dropped, and wxCard keeps whatever it showed before.
        val w = runCatching { app.api.get("/api/weather?lat=${p.lat}&lng=${p.lng}").optJSONObject("weather") }.getOrNull()
        if (w != null) { WxCache.v = w; WxCache.key = key; WxCache.at = System.currentTimeMillis(); wxCard = w }
    }

    // Missed calls newer than the last time the notifications were seen.
    val seenCalls by NotifSeen.at.collectAsState()
    val countMissed: (JSONObject?) -> Int = { cc ->
        (cc?.optJSONArray("calls")?.let { arr ->
            (0 until arr.length()).count { j ->
                val c = arr.getJSONObject(j); bool(c, "missed") && c.optLong("at") > seenCalls
            }
        }) ?: 0
    }
    LaunchedEffect(seenCalls) {
        // Shows the cached count at once, then replaces it if the refresh succeeds. A failed fetch
        // keeps the cached count.
        missed = countMissed(JCache.get("/api/me/calls"))
        runCatching { JCache.fetch("/api/me/calls") }.getOrNull()?.let { missed = countMissed(it) }
    }

    // Read your spot silently every time you open the app.
    LaunchedEffect(Unit) { Place.locate(ctx) { ok -> if (ok) here = Place.get(ctx) } }

    val now = Calendar.getInstance(); val h = now.get(Calendar.HOUR_OF_DAY)
    // Before 11 is morning, before 17 is day, and the rest is evening.
    val hi = T(when { h < 11 -> "hi_morning"; h < 17 -> "hi_day"; else -> "hi_evening" })
    val me = app.session.user
    // Uses only the first word of the name. With no user the greeting stands alone.
    val name = (me?.name ?: "").substringBefore(' ')
    val locale = Locale(if (I18n.lang == "en") "en" else I18n.lang)
    val pray = CwSet.pray(ctx); val wantWeather = CwSet.weather(ctx)
    val loc = here // read once — a Compose delegate can't be smart-cast
    val times = if (pray && loc != null) Prayer.times(now, loc.lat, loc.lng) else null
    // The current time as decimal hours, on the same scale as the prayer times it is compared
    // with. Example: 14:30 gives 14.5.
    val dech = h + (now.get(Calendar.MINUTE) / 60.0)
    val nextKey = times?.let { Prayer.KEYS.firstOrNull { k -> (it[k] ?: 0.0) > dech } }
    val nextIn = times?.let {
        if (nextKey != null) it[nextKey]!! - dech
        else { val t = (now.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 1) }; Prayer.times(t, loc!!.lat, loc.lng)["fajr"]!! + 24 - dech }
    }
    val inText = nextIn?.let { hrs ->
        val mins = max(1, (hrs * 60).roundToInt()); val hh = mins / 60; val mm = mins % 60
        if (hh > 0) T("cw_in_h").replace("{h}", "$hh").replace("{m}", "$mm") else T("cw_in_m").replace("{m}", "$mm")
    }

    // Build the slides — each a key and the one line it shows.
    val slides = mutableListOf<Pair<String, String>>()
    // Tell the user plainly: the silent refresh needs my place. It only shows
    // while the spot isn't known yet.
    if ((pray || wantWeather) && loc == null)
        // Shown only while a feature that needs the spot is on and the spot is still unknown.
        slides += "loc" to ("📍 " + T("cw_loc") + " · " + T(if (pray) "cw_loc_hint" else "cw_loc_hint_w"))
    if (times != null) {
        // A null nextKey means every prayer today has passed, so fajr is next, matching nextIn.
        val nk = nextKey ?: "fajr"
        slides += "pray" to ("🕌 " + T("pr_s_$nk") + "  " + (inText ?: ""))
        // every salat with its time
        slides += "times" to (Prayer.KEYS.joinToString("  ·  ") { k -> T("pr_s_$k") + " " + Prayer.hm(times[k] ?: 0.0) }
            + (if (inText == null) "" else "   ⏳ " + T("pr_s_$nk") + " " + inText))
    }
    val wdata = wxCard
    if (wantWeather && loc != null && wdata != null) {
        val (ic, key) = wx(wdata.optInt("code"), wdata.optBoolean("day", true))
        // The high–low range appears only when "max" is present and not null.
        val hiLo = if (wdata.has("max") && !wdata.isNull("max")) "  " + wdata.optInt("min") + "° – " + wdata.optInt("max") + "°" else ""
        slides += "wx" to ("$ic " + T(key) + "  ${wdata.optInt("t")}°  ${T("cw_feel_s")} ${wdata.optInt("feel")}°" + hiLo)
        val (ti, tk) = tip(wdata)
        slides += "tip" to ("$ti " + T(tk) + " · " + T("${tk}_d").replace("{t}", "${wdata.optInt("t")}").replace("{p}", "${wdata.optInt("pop")}"))
    }
    // Always added, so the slide list is never empty.
    slides += "date" to SimpleDateFormat("EEEE, d. MMMM", locale).format(Date())

    var lineW by remember { mutableIntStateOf(0) }
    var boxW by remember { mutableIntStateOf(0) }

    // Advance: a long line stays until it has drifted across and back,
    // then ease to the next slide (never wait forever on one).
    val density = LocalDensity.current
    // Keyed on tab, slide count and both widths, so a manual tap, a new slide or a remeasure
    // restarts the wait from zero.
    LaunchedEffect(tab, slides.size, lineW, boxW) {
        val dur = if (boxW > 0 && lineW > boxW) {
            val px = with(density) { 40.dp.toPx() }
            val f = lineW + boxW / 3f
            (1000 + 2 * (f / px) * 1000).toLong() + 600   // full drift + its pauses
        } else 6000L
        delay(dur)
        tab = (tab + 1) % max(1, slides.size)
    }
    // Slides are never empty because the date is always added. The modulo keeps tab in range when
    // the list shrinks before the advance effect resets it.
    val slide: Pair<String, String> = slides[tab % slides.size]

    MzCard(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), shape = RoundedCornerShape(22.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(if (name.isEmpty()) hi else "$hi, $name", color = Mz.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // Tapping the slide asks for the place, opens all prayer times,
                // or moves on to the next slide.
                Box(Modifier.fillMaxWidth().clipToBounds()
                    .onSizeChanged { if (it.width != boxW) boxW = it.width }
                    .clickable {
                        // A manual advance also restarts the auto-advance timer, because tab is
                        // one of its keys.
                        when (slide.first) {
                            "loc" -> permLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
                            "pray", "times" -> expanded = !expanded
                            else -> tab = (tab + 1) % slides.size
                        }
                    }) {
                    var off by remember { mutableFloatStateOf(0f) }
                    val toPx = with(LocalDensity.current) { 40.dp.toPx() }
                    // If the line is too long for the card, drift it left so nothing is
                    // cut off — from sitting still, across, then back to start.
                    LaunchedEffect(slide.second, boxW, lineW) {
                        // Every new line, or a change in either width, starts again from the left
                        // edge.
                        off = 0f
                        if (boxW > 0 && lineW > boxW) {
                            while (true) {
                                off = 0f; delay(1000)
                                // The drift runs past the whole line plus a third of the box, so
                                // the text leaves fully before drifting back.
                                val f = lineW + boxW / 3f               // overflow, with a gap
                                // The speed is 40.dp per second, but no pass is shorter than 2000
                                // ms. Example: f = 700 px at 80 px per 40.dp gives 8750 ms.
                                animate(0f, f, animationSpec = tween((f / toPx * 1000).toInt().coerceAtLeast(2000))) { v, _ -> off = v }
                                off = f; delay(500)
                                animate(f, 0f, animationSpec = tween((f / toPx * 1000).toInt().coerceAtLeast(2000))) { v, _ -> off = v }
                                delay(700)
                            }
                        }
                    }
                    // Unbounded width lets the text measure its full length past the box, so lineW
                    // can exceed boxW. The parent's clipToBounds hides the overflow.
                    Text(slide.second, fontSize = 13.sp, fontWeight = FontWeight.Medium, color = Mz.text,
                        maxLines = 1, softWrap = false,
                        modifier = Modifier.wrapContentWidth(Alignment.Start, unbounded = true)
                            .graphicsLayer { translationX = -off }
                            .onGloballyPositioned { if (it.size.width != lineW) lineW = it.size.width })
                }
                if (expanded && times != null) {
                    Prayer.KEYS.forEach { k ->
                        val at = times[k] ?: 0.0
                        // Highlights the same prayer the countdown points at, falling back to fajr
                        // after the day's last prayer.
                        val next = k == (nextKey ?: "fajr")
                        Text(T("pr_s_$k") + " " + Prayer.hm(at) + (if (next && inText != null) "   ⏳ $inText" else ""),
                            color = if (at <= dech && !next) Mz.muted else Mz.text, fontSize = 13.sp,
                            fontWeight = if (next) FontWeight.SemiBold else FontWeight.Normal)
                    }
                }
            }
            Text("⚙", Modifier.clickable { showSet = true }.padding(8.dp), color = Mz.muted)
            // The bell breathes with three soft spheres; a badge counts missed calls.
            val tr = rememberInfiniteTransition(label = "orb")
            Box(Modifier.size(40.dp).clickable(onClick = onBell), contentAlignment = Alignment.Center) {
                for (i in 0 until 3) {
                    val (dx, sc) = orbBall(tr, i)
                    Box(Modifier.size(22.dp)
                        .graphicsLayer { translationX = dx.dp.toPx(); scaleX = sc; scaleY = sc }
                        .background(Mz.muted.copy(alpha = 0.15f), CircleShape))
                }
                Text("🔔")
                if (missed > 0) Text("$missed", Modifier.align(Alignment.TopEnd), color = Mz.text, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
    }

    // Reading tick every second keeps the countdown live.
    if (tick < 0) Text("")

    // The little ⚙ quick-prefs.
    if (showSet) AlertDialog(onDismissRequest = { showSet = false }, confirmButton = {
        TextButton(onClick = { showSet = false }) { Text("OK") }
    }, title = { Text("⚙") }, text = {
        var pray by remember { mutableStateOf(CwSet.pray(ctx)) }
        var weather by remember { mutableStateOf(CwSet.weather(ctx)) }
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("🕌 " + T("cw_set_pray"), Modifier.weight(1f), color = Mz.text)
                // Bumping reloadW re-runs the weather effect so the new setting takes hold without
                // reopening the screen.
                Switch(checked = pray, onCheckedChange = { pray = it; CwSet.set(ctx, "cw_pray", it); reloadW++ })
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("🌤 " + T("cw_set_weather"), Modifier.weight(1f), color = Mz.text)
                Switch(checked = weather, onCheckedChange = { weather = it; CwSet.set(ctx, "cw_weather", it); reloadW++ })
            }
            Text(T("cw_set_hint"), color = Mz.muted, fontSize = 12.sp)
        }
    })
}

// The orb's silk spheres, drifting in slow loops.
@Composable private fun orbBall(tr: InfiniteTransition, i: Int): Pair<Float, Float> {
    val p by tr.animateFloat(0f, 1f, animationSpec = infiniteRepeatable(tween(5000, easing = LinearEasing), initialStartOffset = StartOffset(i)), label = "b$i")
    // e goes 0 → 1 → 0 over each 5 s loop, peaking at p = 0.5, so a sphere shifts up to 3.5 dp
    // left and grows to 1.08×.
    val e = ((1 - cos(p * 2.0 * Math.PI)) / 2).toFloat()          // a smooth ease-in-out breath
    return Pair(-3.5f * e, e * 0.08f + 1f)
}
