package com.mireto.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.app.data.str
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * month holds year * 12 + zero-based month, and first must be day one of that same month, because
 * the title and leading offset come from first while the cells come from month.
 */
internal class CalendarScreenContent(private val first: Calendar, private val month: MutableState<Int>, private val evs: MutableState<List<CalEv>?>, private val day: MutableState<Long>) {
  @Composable operator fun invoke(scope: ColumnScope) {
    val c = first
    Column(Modifier.padding(10.dp)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // The combined encoding carries across years: 2024 * 12 + 0 minus one is December 2023.
        TextButton(onClick = { month.value-- }) { Text("‹") }
        Text(SimpleDateFormat("LLLL yyyy", loc()).format(c.time), modifier = Modifier.weight(1f), textAlign = TextAlign.Center, color = Mz.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        TextButton(onClick = { month.value++ }) { Text("›") }
      }
      TextButton(onClick = { val now = Calendar.getInstance(); month.value = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) }, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text("Today") }
      // Weekday names taken from 1..7 January 2024, which starts on a Monday
      val names = (0..6).map { SimpleDateFormat("EEE", loc()).format(Calendar.getInstance().apply { clear(); set(2024, 0, it + 1) }.time) }
      Row(verticalAlignment = Alignment.Top) { names.forEach { Text(it, modifier = Modifier.weight(1f), textAlign = TextAlign.Center, color = Mz.muted, fontSize = 11.sp, maxLines = 1) } }
      // Days before the first of the month in a Monday-based week
      val leading = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7
      val now = System.currentTimeMillis()
      // Six rows of seven always fit a month: at most 6 leading days plus 31 is 37, under 42.
      repeat(6) { week ->
        Row(verticalAlignment = Alignment.Top) {
          repeat(7) { dayNumber ->
            val dayCal = Calendar.getInstance().apply { clear(); set(month.value / 12, month.value % 12, week * 7 + 1 + dayNumber - leading, 12, 0) }
            val inMonth = dayCal.get(Calendar.MONTH) == month.value % 12
            val millis = dayCal.timeInMillis
            // A null event list draws the grid with no dots.
            val dayEvents = (evs.value ?: emptyList()).filter { sameDay(it.at, millis) }
            val today = sameDay(millis, now)
            Column(Modifier.weight(1f).aspectRatio(0.82f).padding(2.dp).clip(RoundedCornerShape(10.dp)).background(when { today -> Mz.gold.copy(alpha = .16f); inMonth -> Mz.sunken; else -> Color.Transparent }).border(1.dp, if (today) Mz.gold else Color.Transparent, RoundedCornerShape(10.dp)).clickable { day.value = millis }.padding(3.dp), horizontalAlignment = Alignment.CenterHorizontally) {
              Text(dayCal.get(Calendar.DAY_OF_MONTH).toString(), color = if (inMonth) Mz.text else Mz.muted.copy(alpha = .5f), fontSize = 13.sp, fontWeight = if (today) FontWeight.Bold else FontWeight.Normal)
              Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                dayEvents.take(3).forEach { event ->
                  Box(Modifier.size(6.dp).clip(CircleShape).background(when (str(event.o, "mode")) { "own" -> Mz.muted; "conference" -> Mz.green; "meeting" -> Mz.accent; else -> Mz.gold }))
                }
              }
              // Only three dots fit, so five events show three dots and "+2".
              if (dayEvents.size > 3) Text("+${dayEvents.size - 3}", color = Mz.muted, fontSize = 9.sp)
            }
          }
        }
      }
    }
  }

}
