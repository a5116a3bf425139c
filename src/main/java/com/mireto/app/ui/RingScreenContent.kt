/*
 * Draws the ring-tone settings panel: a grid of tone cards, a custom-audio picker row, a volume
 * slider and a vibrate switch. All state is owned by the caller and passed in. Each control
 * updates that state and then calls RingSet.set under its own key: "ring_tone", "ring_vol" or
 * "ring_vib". onTonePicked is the shared preview hook. It fires on a card tap, on a card's play
 * glyph and when a slider drag ends, but never for "silent".
 */
package com.mireto.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** نغمة الإشعار — شبكة نغمات + صوت مخصص + صوت + اهتزاز. */
@Composable
internal fun ColumnScope.RingScreenContent(
    context: Context,
    tone: MutableState<String>,
    volume: MutableFloatState,
    vibrate: MutableState<Boolean>,
    onTonePicked: (String) -> Unit,
    pickFile: ManagedActivityResultLauncher<String, Uri?>
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // شبكة بطاقات نغمات 2×N (stock + صوت مخصص + صامت)
        val allOptions = RingSet.TONES + "custom" + "silent"
        // Pairs the options into rows of two; with five options the rows are 2, 2 and 1. Because
        // each card uses weight(1f), a lone card in the last row stretches across the full width.
        val rows = allOptions.chunked(2)
        rows.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A card is highlighted only when its id equals tone.value exactly; if the stored
                // value matches no option, no card is highlighted.
                row.forEach { t ->
                    val sel = t == tone.value
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (sel) Mz.goldSoft else Mz.sunken)
                            .border(
                                1.5.dp,
                                if (sel) Mz.gold else Mz.line,
                                RoundedCornerShape(12.dp)
                            )
                            .clickable {
                                // الصوت المخصص يحتاج ملفاً مختاراً مسبقاً
                                if (t == "custom" && !RingSet.custom(context).exists()) {
                                    // Returning here happens before tone.value or the stored
                                    // setting change, so picking "custom" without a file leaves
                                    // the previous tone selected.
                                    toast(context, T("rt_custom_first"))
                                    return@clickable
                                }
                                // The order is in-memory state first, then RingSet.set, then the
                                // preview. "silent" is still saved but gets no preview call.
                                tone.value = t
                                RingSet.set(context, "ring_tone", t)
                                if (t != "silent") {
                                    onTonePicked(t)
                                }
                            }
                            .padding(horizontal = 12.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Stock tones build their label key from the id, so a tone id x is looked
                        // up as "rt_x"; "custom" and "silent" use fixed keys instead.
                        val label = when (t) {
                            "silent" -> "🔕 " + T("rt_silent")
                            "custom" -> "🎵 " + T("rt_custom")
                            else -> "🎶 " + T("rt_$t")
                        }
                        Text(
                            text = label,
                            modifier = Modifier.weight(1f),
                            color = Mz.text,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1
                        )
                        // The play glyph sits inside the clickable card, and its own clickable
                        // takes the tap, so it previews tone t without changing the selection. It
                        // skips the file-exists check, so "custom" can be previewed even when no
                        // custom file exists.
                        if (t != "silent") {
                            Text(
                                text = "▶",
                                modifier = Modifier.clickable {
                                    onTonePicked(t)
                                },
                                color = Mz.text
                            )
                        }
                    }
                }
            }
        }

        // زر اختيار ملف صوت مخصص
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "🎵 " + T("rt_custom_pick"),
                modifier = Modifier.weight(1f),
                color = Mz.text,
                fontSize = 14.sp
            )
            Pill("📁 " + T("rt_choose"), false, { pickFile.launch("audio/*") })
        }

        // صوت
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "🔊 " + T("ring_vol"),
                modifier = Modifier.width(120.dp),
                color = Mz.text
            )
            // The Slider uses its default 0..1 range. During a drag, onValueChange updates only
            // the in-memory volume. The value is saved and previewed once, on release, with the
            // currently selected tone.
            Slider(
                value = volume.floatValue,
                onValueChange = { volume.floatValue = it },
                modifier = Modifier.weight(1f),
                onValueChangeFinished = {
                    RingSet.set(context, "ring_vol", volume.floatValue)
                    onTonePicked(tone.value)
                },
                colors = SliderDefaults.colors(
                    thumbColor = Mz.gold,
                    activeTrackColor = Mz.gold
                )
            )
        }

        // اهتزاز
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Toggling both updates state and saves immediately under "ring_vib"; unlike the tone
            // and volume controls it triggers no preview.
            Switch(
                checked = vibrate.value,
                onCheckedChange = {
                    vibrate.value = it
                    RingSet.set(context, "ring_vib", it)
                }
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = "📳 " + T("ring_vibrate"),
                color = Mz.text
            )
        }
    }
}
