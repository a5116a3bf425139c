/*
 * Renders the chat appearance settings inside a caller's column: a live preview, a grid of theme
 * tiles, a grid of wallpaper tiles ending in an upload tile, font size pills and row density
 * pills. Every choice is written through ChatLook.set under the keys "ctheme", "cbg", "csize" or
 * "crows". Nothing is stored locally. Check marks and gold borders follow only the cur, bg and
 * size arguments and ChatLook.rows, so they move only when the caller recomposes with the new
 * values. The upload tile only launches the supplied photo picker, and handling the picked image
 * is left to that launcher's owner.
 */
package com.mireto.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ═════════════ 💬 المحادثة — أوضاع وخلفيات + حجم خطّ + ارتفاع ═════════════
@Composable fun ColumnScope.ChatLookColumnContent(
    cur: ChatTheme, bg: String, ctx: Context,
    pick: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    size: String
) {
                Column(Modifier.padding(14.dp)) {
                Text(T("look_title").uppercase(), color = Mz.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                LookPreview(cur, bg, Modifier.fillMaxWidth().height(150.dp).padding(top = 8.dp))

                // الوضع
                Text(T("chat_theme"), color = Mz.text, modifier = Modifier.padding(top = 12.dp, bottom = 6.dp))
                // Splits the themes into rows of four, so ten themes give rows of 4, 4 and 2.
                for (chunk in ChatLook.THEMES.chunked(4)) {
                    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        for (m in chunk) {
                            // A tile counts as selected when its id matches the current theme's
                            // id.
                            val on = m.id == cur.id
                            Column(Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                                .border(if (on) 2.dp else 1.dp, if (on) Mz.gold else Mz.line, RoundedCornerShape(12.dp))
                                .clickable { ChatLook.set(ctx, "ctheme", m.id) }.padding(3.dp),
                                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                                // Each thumbnail shows the active wallpaper behind the theme. An
                                // uploaded wallpaper ("own") is replaced by "plain" here, so
                                // thumbnails never draw the uploaded image.
                                LookPreview(m, if (bg == "own") "plain" else bg, Modifier.fillMaxWidth().height(54.dp), true)
                                Text((if (on) "✓ " else "") + T("ct_" + m.id), modifier = Modifier.padding(top = 3.dp),
                                    color = if (on) Mz.gold else Mz.text, fontSize = 10.5.sp, maxLines = 1)
                            }
                        }
                        // Fills a short last row with weighted spacers so its tiles keep the
                        // quarter width of full rows. A row of 2 gets 2 spacers.
                        repeat(4 - chunk.size) { Spacer(Modifier.weight(1f)) }
                    }
                }

                // 🖼️ خلفية الشات — صُوَر متنوّعة + رفع من الجهاز
                Text(T("cl_wallpaper"), color = Mz.text, modifier = Modifier.padding(top = 14.dp, bottom = 6.dp))
                // "own" is appended after the built-in wallpapers, so the upload tile is always
                // the last tile of the last row.
                val wallChoices = WALLS + "own"
                for (chunk in wallChoices.chunked(4)) {
                    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        for (wb in chunk) {
                            val on = wb == bg
                            Column(Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                                .border(if (on) 2.dp else 1.dp, if (on) Mz.gold else Mz.line, RoundedCornerShape(12.dp))
                                .clickable {
                                    // The upload tile writes no preference itself. It only opens
                                    // the image-only picker, and every other tile stores its id
                                    // under "cbg" directly.
                                    if (wb == "own") pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                                    else ChatLook.set(ctx, "cbg", wb)
                                }.padding(3.dp),
                                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                                // Until an uploaded wallpaper is active, the upload tile shows a
                                // fixed placeholder. Once bg is "own", WallBox draws it like the
                                // other tiles.
                                if (wb == "own" && bg != "own") Box(Modifier.fillMaxWidth().height(70.dp).clip(RoundedCornerShape(10.dp)).background(Mz.sunken), contentAlignment = Alignment.Center) {
                                    Text("\uD83D\uDDBC \uFF0B", color = Mz.text, fontSize = 18.sp)
                                } else WallBox(cur, wb, Modifier.fillMaxWidth().height(70.dp).clip(RoundedCornerShape(10.dp)))
                                // Labels are looked up as "cl_bg_" plus the wallpaper id, except
                                // the upload tile, which uses "cl_bg_pick".
                                val wLabel = when (wb) { "own" -> T("cl_bg_pick"); "sea","sand" -> T("cl_bg_$wb"); else -> T("cl_bg_"+wb) }
                                Text((if (on) "✓ " else "") + wLabel,
                                    modifier = Modifier.padding(top = 3.dp), color = if (on) Mz.gold else Mz.text, fontSize = 10.5.sp, maxLines = 1)
                            }
                        }
                        // Pads the last wallpaper row the same way as the theme rows.
                        repeat(4 - chunk.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
                // إزالة محمّلة (إن وُجدت)
                if (bg == "own") {
                    Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        // Deletes the uploaded file, falls back to the "doodle" wallpaper and then
                        // shows a confirmation toast. The fallback means "cbg" never stays "own"
                        // after removal.
                        Pill("✕ " + T("cl_bg_off"), false) { ChatLook.ownBg(ctx).delete(); ChatLook.set(ctx, "cbg", "doodle"); toast(ctx, T("cl_bg_gone")) }
                    }
                }
                // حجم الخط
                Row(Modifier.fillMaxWidth().padding(top = 14.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text(T("chat_textsize"), color = Mz.text, modifier = Modifier.weight(1f))
                    // Each pair maps a stored size value to its pill label. The pill whose value
                    // equals size is drawn as selected.
                    for ((v, lab) in listOf("xs" to "A\u2212", "s" to "A", "m" to "A+", "l" to "A++")) {
                        Pill(lab, size == v) { ChatLook.set(ctx, "csize", v) }; Spacer(Modifier.width(4.dp))
                    }
                }
                // الحجم (الصفوف)
                val curRows = ChatLook.rows(ctx)
                Text(T("set_rows"), color = Mz.text, modifier = Modifier.padding(top = 14.dp))
                // Scrolls sideways so all four density pills stay reachable when their labels are
                // wider than the row.
                Row(Modifier.fillMaxWidth().padding(top = 6.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // Unlike size, the current density comes from ChatLook.rows(ctx) on each
                    // composition rather than from a parameter. The pill whose value equals it is
                    // selected.
                    for (v in listOf("mini", "compact", "normal", "large")) {
                        Pill(T("rows_" + v), curRows == v) { ChatLook.set(ctx, "crows", v) }; Spacer(Modifier.width(6.dp))
                    }
                }

                }
}
