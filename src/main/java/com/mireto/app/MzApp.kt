/*
 * Sets up process-wide objects at startup and exposes them through the companion `app` reference.
 * A crash handler is installed first so that failures later in startup are still recorded.
 * Session, Api, LocalStore and ChatHub are then built in dependency order. A process lifecycle
 * observer copies the foreground flag into the hub, and the hub and push registration start only
 * when the session is already signed in.
 */
package com.mireto.app

import android.app.Application
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.mireto.app.data.Api
import com.mireto.app.data.ChatHub
import com.mireto.app.data.E2E
import com.mireto.app.data.FileXfer
import com.mireto.app.data.LocalStore
import com.mireto.app.data.Session
import com.mireto.app.push.Adhan
import com.mireto.app.push.PushService
import com.mireto.app.ui.I18n
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Application-scoped singletons. */
class MzApp : Application() {
    lateinit var session: Session
    lateinit var api: Api
    lateinit var store: LocalStore
    lateinit var hub: ChatHub

    /** True while the process is in the foreground. */
    @Volatile var foreground = false

    override fun onCreate() {
        super.onCreate()
        // Assigned before anything else so that code reached from the calls below can read
        // MzApp.app without hitting an uninitialised lateinit.
        app = this
        // Persist the last crash to crash.txt, then hand over to the previous handler.
        val prior = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                // writeText overwrites, so only the latest crash survives. The trace is capped at
                // 12000 characters, and runCatching swallows write errors so the prior handler is
                // still reached.
                File(filesDir, "crash.txt").writeText(
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                        .format(Date()) + "\n" + Log.getStackTraceString(e).take(12000)
                )
            }
            // Chaining keeps the platform's normal crash handling after the file is written.
            prior?.uncaughtException(t, e)
        }
        // Texts for notifications raised without an activity (push, adhan).
        I18n.init(this)
        E2E.init(this)
        // The order matters: Api needs the Session, and ChatHub needs the Api, Session and store,
        // so each is built before the one that uses it.
        session = Session(this)
        api = Api(session)
        store = LocalStore(this)
        hub = ChatHub(this, api, session, store)
        // A scheduling failure is ignored so the rest of startup still runs.
        runCatching { Adhan.schedule(this) }

        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) { foreground = true; hub.setForeground(true) }
            override fun onStop(owner: LifecycleOwner) { foreground = false; hub.setForeground(false) }
        })

        // When signed out, neither the hub nor push registration is started here.
        if (session.signedIn) {
            hub.start()
            PushService.register()
        }
        FileXfer.start()
    }

    companion object { lateinit var app: MzApp; private set }
}
