/*
 * Keeps the chat list and each chat's message thread as JSON text files in a private app folder,
 * and turns them back into Chat and Message lists. All saves go through write and all loads
 * through read. Both are synchronized on the store instance. A load returns an empty list when its
 * file is missing or cannot be parsed.
 */
package com.mireto.app.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class LocalStore(ctx: Context) {
    private val dir = File(ctx.filesDir, "mz").apply { mkdirs() }

    /**
     * Characters other than word characters, dots and hyphens become underscores, so "a/b" is
     * stored as "a_b.json".
     */
    private fun file(name: String) = File(dir, name.replace(Regex("[^\\w.-]"), "_") + ".json")

    // Writes to a temp file first, then moves it over the target; failures are ignored.
    @Synchronized
    fun write(name: String, text: String) {
        val f = file(name); val tmp = File(dir, f.name + ".tmp")
        // If the rename fails, the existing target is deleted and the rename is tried once more.
        runCatching { tmp.writeText(text); if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) } }
    }

    @Synchronized
    fun read(name: String): String? { val f = file(name); return if (f.exists()) runCatching { f.readText() }.getOrNull() else null }

    fun saveChats(raw: List<JSONObject>) = write("chats", JSONArray(raw).toString())
    /**
     * Array entries that are not JSON objects are dropped; malformed JSON yields an empty list.
     */
    fun loadChats(): List<Chat> = read("chats")?.let { runCatching { val a = JSONArray(it); (0 until a.length()).mapNotNull { i -> a.optJSONObject(i)?.let(Chat::from) } }.getOrNull() } ?: emptyList()

    // Only the newest 120 messages of a thread are kept.
    fun saveThread(chatId: String, msgs: List<JSONObject>) = write("t_$chatId", JSONArray(msgs.takeLast(120)).toString())
    fun loadThread(chatId: String): List<Message> = read("t_$chatId")?.let { runCatching { val a = JSONArray(it); (0 until a.length()).mapNotNull { i -> a.optJSONObject(i)?.let(Message::from) } }.getOrNull() } ?: emptyList()

    /**
     * Deletes every file in the folder, including any leftover .tmp files, but keeps the folder
     * itself.
     */
    fun clear() { dir.listFiles()?.forEach { it.delete() } }
}
