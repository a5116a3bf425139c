package com.mireto.app.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState

import com.mireto.app.data.ApiError

/** Wrap an admin mutation with refresh + error toast. */
internal suspend fun act(ctx: Context, ver: MutableIntState, f: suspend () -> Unit) {
    // A failed mutation shows its error and returns before bumping the version, so nothing
    // refreshes.
    try { f() } catch (e: ApiError) { toast(ctx, I18n.err(e.code)); return }
    try { ver.intValue++ } catch (e: ApiError) { toast(ctx, I18n.err(e.code)) }
}
