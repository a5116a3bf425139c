package com.mireto.app.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// محتوى بطاقة التحية: الكرات + التحية والشريحة الحالية + الإعدادات + الجرس، ثم مواقيت الصلاة عند فتحها.
internal class GreetingCardContent(
  private val prayerTimes: Map<String, Double>?,
  private val inText: String?,
  private val next: String?,
  private val current: Pair<String, String>,
  private val locationPermission: ManagedActivityResultLauncher<String, Boolean>,
  private val slides: List<Pair<String, String>>,
  private val openTimes: MutableState<Boolean>,
  private val slideIndex: MutableIntState,
  private val hi: String,
  private val first: String,
  private val boxWidth: MutableIntState,
  private val lineWidth: MutableIntState,
  private val showSettings: MutableState<Boolean>,
  private val onBell: () -> Unit,
  private val missedCount: MutableIntState,
  private val nowHours: Double
) {
  /**
   * Shows the greeting bar, then the prayer-time row and the countdown line when times are open.
   * Tapping the greeting on a slide that is neither "loc", "pray" nor "times" advances modulo
   * slides.size, so slides must not be empty there.
   */
  @Composable
  operator fun ColumnScope.invoke() {
    Box(Modifier.background(Brush.linearGradient(listOf(
      Mz.gold.copy(0.10f), Color.Transparent, Mz.accent.copy(0.08f)))))
    {
      Row(Modifier.padding(horizontal = 12.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
        // ثلاث كرات متحركة بتأخير متدرّج
        val tr = rememberInfiniteTransition(label = "orb")
        // Start delays of 0, 1600 and 3200 stagger the three orbs. Each pair's first value is a dp
        // offset, turned into pixels with density, and its second value is a uniform scale.
        val orb1 = orbBall(tr, 0); val orb2 = orbBall(tr, 1600); val orb3 = orbBall(tr, 3200)
        // The orbs sit at x = 0, 11 and 22 with size 17, so the last one ends at 39 within 40. The
        // lowest one ends at 9 + 17 = 26, which leaves slack in the 32 height for the vertical
        // motion.
        Box(Modifier.size(40.dp, 32.dp)) {
          // graphicsLayer moves and scales at draw time, so the animation never triggers a new
          // layout. Offset fixes the resting position.
          Box(Modifier.offset(0.dp, 8.dp).graphicsLayer { translationY = orb1.first * density; scaleX = orb1.second; scaleY = orb1.second }
            .size(17.dp).clip(CircleShape).background(Color(0xFF6F9BF2)))
          Box(Modifier.offset(11.dp, 0.dp).graphicsLayer { translationY = orb2.first * density; scaleX = orb2.second; scaleY = orb2.second }
            .size(17.dp).clip(CircleShape).background(Color(0xFFF2B84B)))
          Box(Modifier.offset(22.dp, 9.dp).graphicsLayer { translationY = orb3.first * density; scaleX = orb3.second; scaleY = orb3.second }
            .size(17.dp).clip(CircleShape).background(Color(0xFFE8809B)))
        }
        Spacer(Modifier.width(12.dp))
        // النقر حسب الشريحة الحالية: طلب الموقع، أو فتح/إغلاق المواقيت، أو الانتقال للشريحة التالية
        Column(Modifier.weight(1f).clickable { when (current.first) {
          "loc" -> locationPermission.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
          "pray", "times" -> openTimes.value = !openTimes.value
          else -> slideIndex.intValue = (slideIndex.intValue + 1) % slides.size
        } }) {
          val cur = current.second
          Text("$hi, $first", color = Mz.text, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = Mz.display, maxLines = 1, overflow = TextOverflow.Ellipsis)
          // The fade runs only when the subtitle text changes. The measured full width in pixels
          // is published to boxWidth.
          AnimatedContent(cur, Modifier.fillMaxWidth().onSizeChanged { boxWidth.intValue = it.width },
            transitionSpec = { fadeIn() togetherWith fadeOut() }, label = "cw") {
            GreetingCardSubtitle(current, lineWidth)
          }
        }
        Text("⚙", color = Mz.muted, fontSize = 18.sp, modifier = Modifier.clickable { showSettings.value = true }.padding(8.dp))
        // الجرس مع عدّاد الفائت
        Box(Modifier.size(44.dp)) {
          Box(Modifier.align(Alignment.Center).size(38.dp).clip(CircleShape).background(Mz.sunken)
            .then(Modifier.border(1.dp, Mz.line, CircleShape)).clickable(onClick = onBell), contentAlignment = Alignment.Center) { Text("🔔", fontSize = 17.sp) }
          // The badge appears only for a positive count. Its minimum width of 20 keeps a single
          // digit round and lets longer labels widen it.
          if (missedCount.intValue > 0) Box(Modifier.align(Alignment.TopEnd).widthIn(min = 20.dp).height(20.dp).clip(CircleShape)
            .background(Color(0xFFFF5A5F)).padding(horizontal = 5.dp), contentAlignment = Alignment.Center) {
            // Capping the label at "99+" bounds the badge to three characters.
            Text(if (missedCount.intValue > 99) "99+" else missedCount.intValue.toString(), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1) }
        }
      }
    }
    // Opening times without a map shows nothing.
    if (openTimes.value && prayerTimes != null) {
      Row(Modifier.fillMaxWidth().padding(start = 10.dp, end = 10.dp, bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        for (k in Prayer.KEYS) {
          val isNext = k == next
          // بلا صلاة قادمة تُعدّ كل المواقيت ماضية
          val isPast = next == null || (prayerTimes[k] ?: 0.0) <= nowHours && !isNext
          Column(Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
            .background(if (isNext) Mz.gold.copy(0.20f) else Mz.sunken)
            .border(1.dp, if (isNext) Mz.gold else Mz.line, RoundedCornerShape(12.dp))
            .padding(vertical = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The next prayer is never past, so gold always wins over muted.
            Text(T("pr_s_$k"), color = if (isNext) Mz.gold else if (isPast) Mz.muted else Mz.text, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(Prayer.hm(prayerTimes[k] ?: 0.0), color = if (isPast) Mz.muted else Mz.text, fontSize = 13.sp)
          }
        }
      }
    }
    if (openTimes.value && prayerTimes != null && inText != null) {
      val sym = "🕌"
      // Without a next prayer the label names fajr.
      val nm = T("pr_s_" + (next ?: "fajr"))
      Text("$sym $nm $inText", Modifier.fillMaxWidth().padding(start = 10.dp, end = 10.dp, bottom = 10.dp), color = Mz.gold,
        fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
    }
  }
}
