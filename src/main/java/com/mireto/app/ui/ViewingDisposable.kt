package com.mireto.app.ui

import androidx.compose.runtime.DisposableEffectResult

import com.mireto.app.MzApp

private class ViewingDisposable(private val app: MzApp, private val chatId: String) : DisposableEffectResult {
    /**
     * Clears viewing only while it still equals this chat; another chat's value stays.
     */
    override fun dispose() { if (app.hub.viewing == chatId) app.hub.viewing = null }
}
