/*
 * Holds one member's identity, avatar and presence, built from a JSON object.
 */
package com.mireto.app.data

import org.json.JSONObject

data class Member(val id: String, val name: String, val avatar: String,
                  val online: Boolean, val lastSeen: Long) {
    companion object {
        /**
         * Each field is read through the str, bool and long helpers, and the avatar passes through
         * abs first.
         */
        fun from(o: JSONObject) = Member(o.str("id"), o.str("name"),
            abs(o.str("avatar")), o.bool("online"), o.long("lastSeen"))
    }
}
