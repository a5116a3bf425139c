package com.mireto.app.push

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.FileProvider
import java.io.File

/**
 * Custom message and Adhan tones.
 * Files live in internal storage; each tone file is FileProvider-shared and granted to
 * the system packages so notifications can play it.
 * Prefs (kv `mz_ui`): msg_tone, adhan.
 */
object Tones {
  private fun prefs(c: Context) = c.getSharedPreferences("mz_ui", Context.MODE_PRIVATE)
  fun msgTone(c: Context) = prefs(c).getString("msg_tone", "default") ?: "default"
  fun adhan(c: Context) = prefs(c).getString("adhan", "off") ?: "off"
  fun set(c: Context, k: String, v: String) = prefs(c).edit().putString(k, v).apply()

  /**
   * Creates the folder on every call, so the tone slots can be written to before anything else has
   * run.
   */
  private fun dir(c: Context) = File(c.filesDir, "shared/sounds").apply { mkdirs() }
  fun msgFile(c: Context) = File(dir(c), "msg")
  fun adhanFile(c: Context) = File(dir(c), "adhan")

  /** FileProvider URI for a tone file, granted to systemui and the android package; null on failure. */
  fun shareable(c: Context, f: File): android.net.Uri? = runCatching {
    // The authority must match the app's FileProvider declaration.
    val uri = FileProvider.getUriForFile(c, c.packageName + ".files", f)
    // Each grant is wrapped separately so one refusal does not skip the other.
    for (pkg in listOf("com.android.systemui", "android"))
      runCatching { c.grantUriPermission(pkg, uri, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION) }
    uri
  }.getOrNull()

  /** A shipped tone resource `raw/mz_<name>`, or null if there is none. */
  fun rawTone(c: Context, name: String): android.net.Uri? {
    // getIdentifier returns 0 when no such raw resource exists.
    val id = c.resources.getIdentifier("mz_" + name, "raw", c.packageName)
    return if (id != 0) android.net.Uri.parse("android.resource://" + c.packageName + "/" + id) else null
  }

  /** Copy a picked content:// file into the local slot; false if it could not be read or written. */
  fun copyIn(c: Context, from: android.net.Uri, to: File): Boolean = runCatching {
    // A null stream means the source could not be opened, so the copy reports false. The copy goes
    // to a ".part" file beside the slot and replaces the slot only once it is complete.
    val part = File(to.path + ".part")
    c.contentResolver.openInputStream(from)?.use { ins ->
      java.io.FileOutputStream(part).use { out -> ins.copyTo(out) }
    } ?: return@runCatching false
    part.renameTo(to)
  }.getOrDefault(false)
}
