package com.mireto.app.data

import org.json.JSONObject

/** Build a JSONObject from pairs — null values are omitted. */
fun json(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply {
    for ((k, v) in pairs) {
        // JSONObject.put with null would remove the key, so nulls are skipped. A later non-null
        // pair with the same key still replaces an earlier one.
        if (v == null) continue
        put(k, v)
    }
}
