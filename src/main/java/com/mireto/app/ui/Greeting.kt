/*
 * Renders a greeting card whose subtitle line rotates through slides built from the user's place,
 * prayer times, weather and today's date. State lives in remembered values: the place from Place,
 * a weather object fed by a cached network fetch, a one-second tick, the current slide index and a
 * missed-call count. Every recomposition rebuilds the slide list from that state. An effect keyed
 * on the slide and on the measured line and box widths moves to the next slide after a delay long
 * enough to read a scrolling line. Tapping the line asks for location, opens the prayer row or
 * skips ahead, and the settings dialog switches the prayer and weather features and forces a
 * weather refetch.
 */
package com.mireto.app.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.StartOffset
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalContext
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
    // The day flag only changes the icon for codes 0 to 2; later branches rely on the earlier
    // ones, so for example 45 falls through to fog because it is above 3 and at most 48.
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
    // optInt and optDouble return 0 when a field is missing, so an absent code reads as 0 and an
    // absent rain amount as 0.0.
    val code = w.optInt("code"); val feel = w.optInt("feel"); val pop = w.optInt("pop")
    val rain = w.optDouble("rain", 0.0)
    // Order decides the tip. For code 61 with feel 5, the rain branch wins before the cold branch
    // is checked. Wind and heat are only reached once feel is above 8.
    return when {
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
    // Starts from whatever Place.get returns and may be null until a location is read; the weather
    // effect and the prayer times both wait on it.
    var here by remember { mutableStateOf(Place.get(ctx)) }
    var wxCard by remember { mutableStateOf(WxCache.v) }
    // Only its change matters: incrementing it every second forces a recomposition, so the
    // time-of-day values below are read again.
    var tick by remember { mutableIntStateOf(0) }
    var tab by remember { mutableIntStateOf(0) } // current slide
    var expanded by remember { mutableStateOf(false) } // all prayer times shown
    var showSet by remember { mutableStateOf(false) }
    // Bumped by either settings switch; as a key of the weather effect, it makes that effect run
    // again after a toggle.
    var reloadW by remember { mutableIntStateOf(0) } // re-fetch on settings change
    var missed by remember { mutableIntStateOf(0) }
    // On a granted permission, a location is read, and only a successful read replaces here, which
    // restarts the weather effect.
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
        // Nothing is fetched without a known spot or with weather turned off; wxCard keeps its
        // previous value in both cases.
        val p = here ?: return@LaunchedEffect
        if (!CwSet.weather(ctx)) return@LaunchedEffect
        val key = "${p.lat},${p.lng}"
        // The cache is reused only for the same lat,lng string and while it is under 20 × 60,000 =
        // 1,200,000 ms old. The early return skips the network call.
        WxCache.v?.let { if (WxCache.key == key && System.currentTimeMillis() - WxCache.at < 20 * 60_000L) { wxCard = it; return@LaunchedEffect } }
        // A failed request or a missing "weather" object gives null, so the cache and the card
        // stay as they were.
        val w = runCatching { app.api.get("/api/weather?lat=${p.lat}&lng=${p.lng}").optJSONObject("weather") }.getOrNull()
        if (w != null) { WxCache.v = w; WxCache.key = key; WxCache.at = System.currentTimeMillis(); wxCard = w }
    }

    // Missed calls newer than the last time the notifications were seen.
    val seenCalls by NotifSeen.at.collectAsState()
    // Counts the calls flagged missed that are newer than the seen timestamp; a null response or
    // one without "calls" counts as 0.
    val countMissed: (JSONObject?) -> Int = { cc ->
        (cc?.optJSONArray("calls")?.let { arr ->
            (0 until arr.length()).count { j ->
                val c = arr.getJSONObject(j); c.bool("missed") && c.optLong("at") > seenCalls
            }
        }) ?: 0
    }
    // Shows the cached count at once, then replaces it with the fetched one; if the fetch throws,
    // the cached count stays.
    LaunchedEffect(seenCalls) {
        missed = countMissed(JCache.get("/api/me/calls"))
        runCatching { JCache.fetch("/api/me/calls") }.getOrNull()?.let { missed = countMissed(it) }
    }

    // Read your spot silently every time you open the app.
    LaunchedEffect(Unit) { Place.locate(ctx) { ok -> if (ok) here = Place.get(ctx) } }

    val now = Calendar.getInstance(); val h = now.get(Calendar.HOUR_OF_DAY)
    // The hour picks the greeting: 10:59 gives morning, 16:59 gives day, and 17:00 onward gives
    // evening.
    val hi = T(when { h < 11 -> "hi_morning"; h < 17 -> "hi_day"; else -> "hi_evening" })
    val me = app.session.user
    // Only the first word of the name is used; with no user or an empty name, the greeting below
    // drops the ", name" part.
    val name = (me?.name ?: "").substringBefore(' ')
    val locale = Locale(if (I18n.lang == "en") "en" else I18n.lang)
    val pray = CwSet.pray(ctx); val wantWeather = CwSet.weather(ctx)
    val loc = here // read once — a Compose delegate can't be smart-cast
    // Prayer times exist only when the prayer feature is on and a spot is known; every prayer
    // slide and the expanded row depend on this being non-null.
    val times = if (pray && loc != null) Prayer.times(now, loc.lat, loc.lng) else null
    // Hours as a decimal with seconds ignored: 13:45 gives 13.75.
    val dech = h + (now.get(Calendar.MINUTE) / 60.0)
    // The first key in Prayer.KEYS order whose time today is later than now; null once every time
    // has passed.
    val nextKey = times?.let { Prayer.KEYS.firstOrNull { k -> (it[k] ?: 0.0) > dech } }
    val nextIn = times?.let {
        // Without a remaining prayer today, tomorrow's fajr is used. For example, at 22.5 with
        // fajr at 5.0, the result is 5.0 + 24 − 22.5 = 6.5 hours.
        if (nextKey != null) it[nextKey]!! - dech
        else { val t = (now.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 1) }; Prayer.times(t, loc!!.lat, loc.lng)["fajr"]!! + 24 - dech }
    }
    // 6.5 hours gives 390 minutes, shown as 6 h and 30 m. The max keeps a last fraction of a
    // minute from rounding to 0: 0.004 h gives 0.24, which rounds to 0 and becomes 1.
    val inText = nextIn?.let { hrs ->
        val mins = max(1, (hrs * 60).roundToInt()); val hh = mins / 60; val mm = mins % 60
        if (hh > 0) T("cw_in_h").replace("{h}", "$hh").replace("{m}", "$mm") else T("cw_in_m").replace("{m}", "$mm")
    }

    // Build the slides — each a key and the one line it shows.
    val slides = mutableListOf<Pair<String, String>>()
    // Tell the user plainly: the silent refresh needs my place. It only shows
    // while the spot isn't known yet.
    if ((pray || wantWeather) && loc == null)
        // Appears only while a feature that needs the spot is on and no spot is known; the hint
        // differs when only weather is on.
        slides += "loc" to ("📍 " + T("cw_loc") + " · " + T(if (pray) "cw_loc_hint" else "cw_loc_hint_w"))
    if (times != null) {
        // Falls back to fajr when nothing is left today, which matches the tomorrow-fajr countdown
        // in nextIn.
        val nk = nextKey ?: "fajr"
        slides += "pray" to ("🕌 " + T("pr_s_$nk") + "  " + (inText ?: ""))
        // every salat with its time
        slides += "times" to (Prayer.KEYS.joinToString("  ·  ") { k -> T("pr_s_$k") + " " + Prayer.hm(times[k] ?: 0.0) }
            + (if (inText == null) "" else "   ⏳ " + T("pr_s_$nk") + " " + inText))
    }
    val wdata = wxCard
    if (wantWeather && loc != null && wdata != null) {
        val (ic, key) = wx(wdata.optInt("code"), wdata.optBoolean("day", true))
        // The min–max range is added only when "max" is present and not JSON null.
        val hiLo = if (wdata.has("max") && !wdata.isNull("max")) "  " + wdata.optInt("min") + "° – " + wdata.optInt("max") + "°" else ""
        slides += "wx" to ("$ic " + T(key) + "  ${wdata.optInt("t")}°  ${T("cw_feel_s")} ${wdata.optInt("feel")}°" + hiLo)
        val (ti, tk) = tip(wdata)
        // The description key is the tip key plus "_d", with {t} replaced by the temperature and
        // {p} by the rain chance.
        slides += "tip" to ("$ti " + T(tk) + " · " + T("${tk}_d").replace("{t}", "${wdata.optInt("t")}").replace("{p}", "${wdata.optInt("pop")}"))
    }
    // Added without any condition, so the list always has at least one slide and the modulo below
    // never divides by zero.
    slides += "date" to SimpleDateFormat("EEEE, d. MMMM", locale).format(Date())

    // Filled by the subtitle's text layout (lineW) and by the animated box's size (boxW); both
    // feed the slide duration.
    var lineW by remember { mutableIntStateOf(0) }
    var boxW by remember { mutableIntStateOf(0) }

    // Advance: a long line stays until it has drifted across and back,
    // then ease to the next slide (never wait forever on one).
    val dens = LocalDensity.current
    // Any change to the slide, the slide count or either width restarts the wait from zero.
    LaunchedEffect(tab, slides.size, lineW, boxW) {
        // A line wider than its box gets time for the marquee below (1 s pause, 40 dp per second,
        // two passes). At density 3, px = 120; with lineW 900 and boxW 600, f = 1100 and dur ≈
        // 1000 + 2 × 9.17 × 1000 + 600 ≈ 19,933 ms.
        val dur = if (boxW > 0 && lineW > boxW) {
            val px = with(dens) { 40.dp.toPx() }
            val f = lineW + boxW / 3f
            (1000 + 2 * (f / px) * 1000).toLong() + 600   // full drift + its pauses
        } else 6000L
        delay(dur)
        // max(1, …) keeps the modulo defined even if the list were empty.
        tab = (tab + 1) % max(1, slides.size)
    }
    // The modulo covers a list that has just shrunk (for example, weather turned off) before the
    // effect moves tab back into range.
    val slide: Pair<String, String> = slides[tab % slides.size]

    MzCard(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), shape = RoundedCornerShape(22.dp)) {
    // محتوى بطاقة التحية: الكرات + التحية والشريحة الحالية + الإعدادات + الجرس، ثم مواقيت الصلاة عند فتحها.
    Box(Modifier.background(Brush.linearGradient(listOf(
      Mz.gold.copy(0.10f), Color.Transparent, Mz.accent.copy(0.08f)))))
    {
      Row(Modifier.padding(horizontal = 12.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
        // ثلاث كرات متحركة بتأخير متدرّج
        val tr = rememberInfiniteTransition(label = "orb")
        // The three orbs share one transition but start 0, 1600 and 3200 ms into their 5000 ms
        // cycle, so they rise at different moments.
        val orb1 = orbBall(tr, 0); val orb2 = orbBall(tr, 1600); val orb3 = orbBall(tr, 3200)
        Box(Modifier.size(40.dp, 32.dp)) {
          // orbBall returns a lift in dp; multiplying by density turns it into the pixels
          // translationY expects.
          Box(Modifier.offset(0.dp, 8.dp).graphicsLayer { translationY = orb1.first * density; scaleX = orb1.second; scaleY = orb1.second }
            .size(17.dp).clip(CircleShape).background(Color(0xFF6F9BF2)))
          Box(Modifier.offset(11.dp, 0.dp).graphicsLayer { translationY = orb2.first * density; scaleX = orb2.second; scaleY = orb2.second }
            .size(17.dp).clip(CircleShape).background(Color(0xFFF2B84B)))
          Box(Modifier.offset(22.dp, 9.dp).graphicsLayer { translationY = orb3.first * density; scaleX = orb3.second; scaleY = orb3.second }
            .size(17.dp).clip(CircleShape).background(Color(0xFFE8809B)))
        }
        Spacer(Modifier.width(12.dp))
        // النقر حسب الشريحة الحالية: طلب الموقع، أو فتح/إغلاق المواقيت، أو الانتقال للشريحة التالية
        Column(Modifier.weight(1f).clickable { when (slide.first) {
          "loc" -> permLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
          "pray", "times" -> expanded = !expanded
          else -> tab = (tab + 1) % slides.size
        } }) {
          val cur = slide.second
          // Bold single line that ends in an ellipsis when the greeting and name do not fit.
          Text(if (name.isEmpty()) hi else "$hi, $name", color = Mz.text, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = Mz.display, maxLines = 1, overflow = TextOverflow.Ellipsis)
          // The fade runs only when the subtitle text changes. The measured full width in pixels
          // is published to boxW.
          AnimatedContent(cur, Modifier.fillMaxWidth().onSizeChanged { boxW = it.width },
            transitionSpec = { fadeIn() togetherWith fadeOut() }, label = "cw") { line ->
            // Animasyonlu içerikte tek satır kayan metin; ölçülen satır genişliğini lineW'ye yazar.
            Text(
                line,
                modifier = Modifier.basicMarquee(iterations = 2, initialDelayMillis = 1000, velocity = 40.dp), // 1 sn duraksa, sonra yürü (2 tur)
                color = if (slide.first == "pray") Mz.gold else Mz.muted,
                fontSize = 12.sp,
                maxLines = 1,
                onTextLayout = { lineW = it.size.width },
            )
          }
        }
        // Only opens the dialog; the settings are written from its switches.
        Text("⚙", color = Mz.muted, fontSize = 18.sp, modifier = Modifier.clickable { showSet = true }.padding(8.dp))
        // الجرس مع عدّاد الفائت
        Box(Modifier.size(44.dp)) {
          Box(Modifier.align(Alignment.Center).size(38.dp).clip(CircleShape).background(Mz.sunken)
            .then(Modifier.border(1.dp, Mz.line, CircleShape)).clickable(onClick = onBell), contentAlignment = Alignment.Center) { Text("🔔", fontSize = 17.sp) }
          // The badge is drawn only for a positive count, and the label caps at "99+" for 100 or
          // more.
          if (missed > 0) Box(Modifier.align(Alignment.TopEnd).widthIn(min = 20.dp).height(20.dp).clip(CircleShape)
            .background(Color(0xFFFF5A5F)).padding(horizontal = 5.dp), contentAlignment = Alignment.Center) {
            Text(if (missed > 99) "99+" else missed.toString(), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1) }
        }
      }
    }
    // Opened by tapping a prayer slide; it needs times, so it disappears if prayers are off or the
    // spot is unknown.
    if (expanded && times != null) {
      Row(Modifier.fillMaxWidth().padding(start = 10.dp, end = 10.dp, bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        for (k in Prayer.KEYS) {
          val isNext = k == nextKey
          // بلا صلاة قادمة تُعدّ كل المواقيت ماضية
          val isPast = nextKey == null || (times[k] ?: 0.0) <= dech && !isNext
          Column(Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
            .background(if (isNext) Mz.gold.copy(0.20f) else Mz.sunken)
            .border(1.dp, if (isNext) Mz.gold else Mz.line, RoundedCornerShape(12.dp))
            .padding(vertical = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(T("pr_s_$k"), color = if (isNext) Mz.gold else if (isPast) Mz.muted else Mz.text, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(Prayer.hm(times[k] ?: 0.0), color = if (isPast) Mz.muted else Mz.text, fontSize = 13.sp)
          }
        }
      }
    }
    // Repeats the countdown under the row; it uses fajr when no prayer is left today, as the slide
    // does.
    if (expanded && times != null && inText != null) {
      val sym = "🕌"
      val nm = T("pr_s_" + (nextKey ?: "fajr"))
      Text("$sym $nm $inText", Modifier.fillMaxWidth().padding(start = 10.dp, end = 10.dp, bottom = 10.dp), color = Mz.gold,
        fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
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
                // Each switch stores its flag and bumps reloadW. The card's own feature flags are
                // read again from CwSet on the next recomposition.
                Switch(checked = pray, onCheckedChange = { pray = it; CwSet.set(ctx, "cw_pray", it); reloadW++ })
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("🌤 " + T("cw_set_weather"), Modifier.weight(1f), color = Mz.text)
                // Turning weather back on reruns the fetch effect, which may serve the cached
                // value if it is still fresh.
                Switch(checked = weather, onCheckedChange = { weather = it; CwSet.set(ctx, "cw_weather", it); reloadW++ })
            }
            // Muted hint text under the two switches.
            Text(T("cw_set_hint"), color = Mz.muted, fontSize = 12.sp)
        }
    })
}

// The orb's silk spheres, drifting in slow loops.
@Composable private fun orbBall(tr: InfiniteTransition, delayMs: Int): Pair<Float, Float> {
    // p runs linearly from 0 to 1 every 5000 ms and repeats; the label includes the delay so each
    // orb's animation has its own name.
    val p by tr.animateFloat(0f, 1f, animationSpec = infiniteRepeatable(tween(5000, easing = LinearEasing), initialStartOffset = StartOffset(delayMs)), label = "b$delayMs")
    // e is 0 at p = 0, 1 at p = 0.5, and back to 0 at p = 1, so each cycle eases up and back down.
    val e = ((1 - cos(p * 2.0 * Math.PI)) / 2).toFloat()          // a smooth ease-in-out breath
    // First is the lift in dp, down to −3.5 (upward); second is the scale, from 1.0 to 1.08.
    return Pair(-3.5f * e, e * 0.08f + 1f)
}
