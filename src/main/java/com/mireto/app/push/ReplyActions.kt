package com.mireto.app.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import com.mireto.app.MzApp
import com.mireto.app.data.E2E
import com.mireto.app.data.json
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Quick-reply from a notification: read the typed text, send it (sealed end-to-end when
 * a user is signed in), retry a few times, mark the chat read once sent, and report the
 * result — all without opening the app.
 */
class ReplyActions : BroadcastReceiver() {
  override fun onReceive(c: Context, i: Intent) {
    val chatId = i.getStringExtra("chatId").orEmpty()
    val text = RemoteInput.getResultsFromIntent(i)?.getCharSequence(KEY)?.toString()?.trim().orEmpty()
    if (chatId.isEmpty() || text.isEmpty()) return
    val title = i.getStringExtra("title").orEmpty()
    // goAsync keeps the broadcast alive past onReceive while the coroutine works; pending.finish()
    // at the end releases it.
    val pending = goAsync()
    CoroutineScope(Dispatchers.IO).launch {
      // Built once outside the retry loop, so every attempt sends the same cid.
      val cid = "n" + System.currentTimeMillis().toString(36) + (1000..9999).random()
      var sent = false
      // Up to three attempts: immediately, then after 1.5 s, then 4 s more, about 5.5 s of waiting
      // in all.
      for (d in listOf(0L, 1500L, 4000L)) {
        if (d > 0) delay(d)
        // Any failure, including sealing, counts as a failed attempt rather than ending the
        // retries.
        sent = runCatching {
          val me = MzApp.app.session.user?.id.orEmpty()
          val e2e = if (me.isNotEmpty()) E2E.sealBody(MzApp.app.api, chatId, me, text) else null
          val body = if (e2e != null) json("text" to "", "e2e" to e2e, "cid" to cid) else json("text" to text, "cid" to cid)
          MzApp.app.api.post("/api/chats/$chatId/messages", body)
          true
        }.getOrDefault(false)
        if (sent) break
      }
      // Marked read only after a successful send; a failure here is ignored.
      if (sent) runCatching { MzApp.app.api.post("/api/chats/$chatId/read") }
      Notify.replied(c, chatId, title, sent)
      pending.finish()
    }
  }

  companion object { const val KEY = "mz_reply" }
}
