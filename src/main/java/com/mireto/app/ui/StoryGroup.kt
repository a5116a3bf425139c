/*
 * Plain holder for one user's stories: who posted them, display flags and the raw JSON items.
 */
package com.mireto.app.ui

import org.json.JSONObject

data class StoryGroup(
    val uid: String,
    val name: String,
    val avatar: String,
    val me: Boolean,
    val unseen: Boolean,
    val items: List<JSONObject>,
    val official: Boolean = false,
    val admin: Boolean = false,
)
