package com.mireto.app.ui

import com.mireto.app.MzApp
import com.mireto.app.data.Media

// مشاركة موقعٍ بإحداثيّاته في الدردشة.
suspend fun shareLocation(app: MzApp, chatId: String, lat: Double, lng: Double) {
    // Nothing is caught here; any failure from sendLocation reaches the caller.
    Media.sendLocation(app.hub, chatId, lat, lng)
}
