/*
 * Builds a User from server JSON. The avatar path is made absolute with abs, and the source object
 * is kept as raw, which Session stores and parses again.
 */
package com.mireto.app.data

import org.json.JSONObject

data class User(
    val id: String, val pid: String, val name: String, val email: String,
    val avatar: String, val blocked: List<String>, val admin: Boolean,
    val verified: Boolean, val raw: JSONObject
) {
    companion object {
        fun from(o: JSONObject) = User(
            o.str("id"), o.str("pid"), o.str("name"), o.str("email"),
            abs(o.str("avatar")), o.optJSONArray("blocked").strings(),
            o.bool("admin"), o.bool("verified"), o
        )
    }
}
