package com.mireto.app.ui

import android.content.Context
import android.net.Uri
import com.mireto.app.data.str
import org.json.JSONObject

/** يرفع الصور المختارة إلى اللقاء ثم يطلب إعادة تحميل البطاقة. */
suspend fun meetCardAddPhotos(ctx: Context, x: JSONObject, uris: List<Uri>,
                               act: (JSONObject, String) -> Unit) {
    uploadMeetPhotos(ctx, x.str("id"), uris)
    // Reload is asked for only after the upload returns. An exception from the upload skips it.
    act(x, "reload")
}
