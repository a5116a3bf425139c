/*
 * Turns one server JSON message object into an immutable Message. Missing or null keys read as
 * empty strings or zero through the str and long helpers instead of throwing, and the whole source
 * object is kept as raw.
 */
package com.mireto.app.data

import org.json.JSONObject

data class Message(
    val id: String, val from: String, val fromName: String, val text: String,
    val at: Long, val edited: Long, val reacts: Map<String, List<String>>,
    val media: MediaRef?, val fileName: String?, val sticker: String?,
    val call: JSONObject?, val loc: JSONObject?, val contact: JSONObject?,
    val raw: JSONObject
) {
    /**
     * True whenever the JSON carried a "call" object, whatever that object contains.
     */
    val isCall get() = call != null
    companion object {
        fun from(o: JSONObject): Message {
            val r = o.optJSONObject("reacts")
            val map = mutableMapOf<String, List<String>>()
            // Only reactions with at least one user are kept
            r?.keys()?.forEach { k -> val v = r.optJSONArray(k).strings(); if (v.isNotEmpty()) map[k] = v }
            // A MediaRef is built only when "media" is a JSON object; a missing width, height or
            // duration reads as 0.
            val m = o.optJSONObject("media")
            return Message(
                o.str("id"), o.str("from"), o.str("fromName"), o.str("text"),
                o.long("at"), o.long("edited"), map,
                m?.let { MediaRef(it.str("id"), it.str("kind"), it.str("name"), it.str("thumb"), it.optInt("w"), it.optInt("h"), it.optDouble("dur", 0.0), it.str("wave")) },
                o.optJSONObject("file")?.str("name"),
                o.strOrNull("sticker"),
                o.optJSONObject("call"), o.optJSONObject("loc"), o.optJSONObject("contact"),
                o
            )
        }
    }
}
