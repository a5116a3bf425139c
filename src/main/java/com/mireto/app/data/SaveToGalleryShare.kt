/*
 * Hands a local file to other apps through the system share chooser, reporting any failure as
 * false.
 */
package com.mireto.app.data

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/** Offers the file through the share sheet; returns false if that fails. */
internal suspend fun saveToGalleryShare(ctx: Context, src: File, mime: String): Boolean {
    return try {
        val u = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", src)
        val share = Intent(Intent.ACTION_SEND).apply { type = mime
            // The read flag lets the receiving app open the content URI, and NEW_TASK lets the
            // chooser start from a context that is not an Activity.
            putExtra(Intent.EXTRA_STREAM, u); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        ctx.startActivity(Intent.createChooser(share, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: Throwable) { false }
}
