/*
 * Holds one conversation parsed from a server JSON object. from reads each field, resolves the
 * avatar through abs, and condenses the optional last message into a LastMsg with a kind label,
 * keeping the source object in raw. other only searches members when the chat is not a group,
 * returning the first member whose id differs from the given one.
 */
package com.mireto.app.data

import org.json.JSONObject

/** One conversation. */
data class Chat(
    val id: String,
    val kind: String,          // "group" for group chats
    val name: String,
    val avatar: String,        // resolved with abs()
    val members: List<Member>,
    val last: LastMsg?,
    val at: Long,              // last-activity timestamp
    val unread: Int,
    val mentions: Int,
    val request: Boolean,      // incoming message-request
    val dlvAt: Long,           // delivered-up-to timestamp
    val seenAt: Long,          // seen-up-to timestamp
    val amAdmin: Boolean,
    /** the raw JSON, kept so per-chat fields not declared here stay readable. */
    val raw: JSONObject
) {
    /** The other party in a direct chat (null for groups). */
    fun other(me: String): Member? = if (isGroup) null else members.firstOrNull { it.id != me }

    val isGroup: Boolean get() = kind == "group"

    companion object {
        /** Parse one chat object. */
        fun from(o: JSONObject): Chat {
            // When last is missing or not an object, last stays null.
            val lj = o.optJSONObject("last")
            val last = lj?.let {
                // The first matching test wins, so a message with both media and file gets the
                // media value as its kind, and a call outranks everything.
                val kind = when {
                    it.bool("call") -> "call"
                    it.strOrNull("media") != null -> it.str("media")
                    it.strOrNull("file") != null -> "file"
                    it.strOrNull("sticker") != null -> "sticker"
                    // loc counts by key presence alone.
                    it.has("loc") -> "loc"
                    it.strOrNull("contact") != null -> "contact"
                    else -> "text"
                }
                LastMsg(it.str("text"), it.long("at"), it.str("from"), it.str("fromName"), kind)
            }
            // Non-object entries in members are skipped and a missing array gives an empty list;
            // unread and mentions default to 0.
            return Chat(
                id = o.str("id"),
                kind = o.str("kind"),
                name = o.str("name"),
                avatar = abs(o.str("avatar")),
                members = o.optJSONArray("members")?.let { arr ->
                    (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(Member::from) }
                } ?: emptyList(),
                last = last,
                at = o.long("at"),
                unread = o.optInt("unread", 0),
                mentions = o.optInt("mentions", 0),
                request = o.bool("request"),
                dlvAt = o.long("dlvAt"),
                seenAt = o.long("seenAt"),
                amAdmin = o.bool("amAdmin"),
                raw = o
            )
        }
    }
}
