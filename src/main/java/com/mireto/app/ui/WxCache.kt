package com.mireto.app.ui

import org.json.JSONObject

/** كاش الطقس داخل الجلسة */
internal object WxCache {
    /**
     * Held in memory only, so it starts empty in each new process.
     */
    var v: JSONObject? = null
    var key = ""
    var at = 0L
}
