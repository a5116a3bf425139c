package com.mireto.app.ui

import android.os.Handler
import android.webkit.JavascriptInterface

// جسر الصفحة: يلتقط حالة الوسائط وانتقالات الويب، ويفتح الأقسام الأصلية.
private class MzBridge(
    val main: Handler,
    val onNative: () -> Unit,
) {
    @JavascriptInterface
    fun media(n: Int, cam: Boolean) {
        // Bridge calls arrive off the main thread, so state is written on main. live is true
        // whenever n is above zero.
        main.post { WebMeet.cam = cam; WebMeet.live = n > 0 }
    }

    @JavascriptInterface
    fun route(hash: String) {
        // الأقسام التي لها شاشات أصلية تُفتح أصلياً، إلا أثناء بثّ وسائط حيّ.
        val h = hash.removePrefix("#").removePrefix("/")
        val p = h.substringBefore("/").substringBefore("?")
        if (p in NATIVE_PARTS) main.post {
            // live is read inside the posted block, so any media() posted earlier has already
            // applied.
            if (!WebMeet.live) {
                onNative()
            }
        }
    }
}
