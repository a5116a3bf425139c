/*
 * Renders the Meet 360 filter card from state holders it receives but does not own, so every
 * selection is written straight back into the caller's MutableState objects. Each call reads the
 * location, all-flag, radius and time window, then builds an optional location row, a scrollable
 * radius pill row, a time pill row and an optional reset link. Only the radius choice is also
 * persisted, under the SharedPreferences key "r". Refreshing the location is handed off to useLoc.
 */
package com.mireto.app.ui

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Filter card content of the Meet 360 screen: location, radius and time range. */
internal class Meet360ColumnContent(
    private val active: Int,
    private val localize: (de: String, ar: String, en: String) -> String,
    private val hereState: MutableState<Here?>,
    private val useLoc: () -> Unit,
    private val allState: MutableState<Boolean>,
    private val prefs: SharedPreferences,
    private val radiusState: MutableIntState,
    private val sinceState: MutableState<Int>
    ) {
            @Composable
            operator fun invoke(scope: ColumnScope) {
                val here by hereState
                // These are delegated properties, so assignments in the click lambdas write to the
                // caller's holders and trigger recomposition.
                var all by allState
                var radius by radiusState
                var since by sinceState
                Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                    if (here != null) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("📍 " + T("meet_loc_ok"), color = Mz.text, fontSize = 12.sp, maxLines = 1,
                                overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                            // clickable comes before padding, so the 8dp start and 2dp vertical
                            // padding count as part of the tap target.
                            Text(T("meet_loc_update"), color = Mz.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.clickable { useLoc() }.padding(start = 8.dp, top = 2.dp, bottom = 2.dp))
                        }
                    }
                    Text(T("meet_radius"), color = Mz.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
                    Row(Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                        // Choosing all only sets the flag and leaves radius as it was, so the last
                        // distance is still there when a distance pill is picked again.
                        CatPill(T("all"), all) { all = true }
                        for (r in listOf(1, 5, 10, 25, 50, 100, 200, 400))
                            // A distance pill is highlighted only when all is false and radius
                            // matches; for example, tapping 25 km while all is true sets radius to
                            // 25, clears all and stores 25 under "r".
                            CatPill("$r " + T("km"), !all && radius == r) { radius = r; all = false; prefs.edit().putInt("r", r).apply() }
                    }

                    Text("⏱", color = Mz.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp, bottom = 4.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                        // since holds an hour window, and 24 stands in for the all choice, so no
                        // separate flag is kept for time.
                        CatPill(T("all"), since == 24) { since = 24 }
                        CatPill(T("meet_h1"), since == 1) { since = 1 }
                        CatPill(T("meet_h6"), since == 6) { since = 6 }
                    }
                    // Reset sets all to true and since to 24 but leaves radius and the stored "r"
                    // unchanged; because padding comes before clickable, the 10dp gap above the
                    // label is not tappable.
                    if (active > 0) {
                        Text(
                            localize("Filter zurücksetzen", "إلغاء الفلتر", "Reset filter"),
                            color = Mz.accent,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(top = 10.dp).clickable { all = true; since = 24 }
                        )
                    }
                }
            }
        }
