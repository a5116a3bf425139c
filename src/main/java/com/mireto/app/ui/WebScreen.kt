/*
 * Shows portal pages inside a Compose screen through a WebView, and offers a "more" list that
 * opens further portal pages or external legal links. WebScreen builds the WebView and loads the
 * requested hash route. After each finished page it may write the session token into localStorage,
 * then installs two scripts that report to the MzBridge object exposed as MzNative. The bridge
 * posts onto the main thread to update WebMeet.live and WebMeet.cam, or to leave the screen when
 * the page moves to a section the app shows natively. WebMeet.live is the shared state that steers
 * back handling through pipNow, starts and stops CallService, and blocks native routing while
 * media is live.
 */
package com.mireto.app.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.net.Uri
import android.util.Rational
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.mireto.app.MzApp
import com.mireto.app.call.Call
import com.mireto.app.call.CallService
import com.mireto.app.data.Hosts
import org.json.JSONObject

/**
 * Unwraps the context to its Activity and returns false if there is none. Below API 26 it only
 * sends the task to the back. Otherwise it tries picture-in-picture at a 9:16 ratio and falls back
 * to moving the task back. True means the screen was left without ending the meeting.
 */
fun pipNow(ctx: Context): Boolean {
    var c: Context? = ctx
    // Stops at the first Activity, so a wrapper around an Activity is unwrapped until the Activity
    // itself is reached.
    while (c is ContextWrapper && c !is Activity) c = c.baseContext
    val act = c as? Activity ?: return false
    if (Build.VERSION.SDK_INT < 26) {          // Minisystem ohne PiP:
        act.moveTaskToBack(true)               // wenigstens in den Hintergrund
        return true
    }
    // Any exception from entering picture-in-picture is turned into false, which leads to the
    // background fallback.
    val pip = runCatching {
        act.enterPictureInPictureMode(
            PictureInPictureParams.Builder().setAspectRatio(Rational(9, 16)).build()
        )
    }.getOrDefault(false)
    if (!pip) {
        // Fallback: App in den Hintergrund schieben.
        val moved = runCatching { act.moveTaskToBack(true) }.getOrDefault(false)
        // Only when both picture-in-picture and moving to the back fail does the caller go on to
        // its normal back handling.
        if (!moved) return false
    }
    return true
}

/**
 * Guarded by window.__mzMed, so running it after every page finish installs it only once per page.
 * It wraps getUserMedia and keeps every returned track in a set, removing a track when it ends or
 * is stopped. It reports the set size and whether any video track remains to MzNative.media, and
 * prunes ended tracks every 3000 ms. For example, one audio and one video track give media(2,
 * true); after both stop, media(0, false).
 */
private const val MEDIA_JS = "(function(){if(window.__mzMed)return;window.__mzMed=1;var md=navigator.mediaDevices;if(!md||!md.getUserMedia)return;var live=new Set();function rep(){try{var c=false;live.forEach(function(t){if(t.kind==='video')c=true});MzNative.media(live.size,c)}catch(e){}}var g=md.getUserMedia.bind(md);md.getUserMedia=function(k){return g(k).then(function(s){s.getTracks().forEach(function(t){live.add(t);t.addEventListener('ended',function(){live.delete(t);rep()});var st=t.stop.bind(t);t.stop=function(){live.delete(t);rep();st()}});rep();return s})};setInterval(function(){live.forEach(function(t){if(t.readyState==='ended')live.delete(t)});rep()},3000)})()"

// Native Routen; alles andere bleibt im WebView.
val NATIVE_PARTS = setOf("", "home", "chats", "chat", "meet", "nearby",
                         "360", "settings", "profile", "calls", "stories", "contacts")
// Meldet Hash-Aenderungen der Seite an die App
private const val ROUTE_JS = "(function(){if(window.__mzRt)return;window.__mzRt=1;function r(){try{MzNative.route(location.hash||'')}catch(e){}}window.addEventListener('hashchange',r)})()"

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebScreen(route: String, title: String, onBack: () -> Unit, showHeader: Boolean = true) {
    val app = MzApp.app
    // Holds the WebView made in the factory so the back handler and onDispose can reach it; it is
    // null until the factory runs.
    val wv = remember { mutableStateOf<WebView?>(null) }

    // Zurueck: im Meeting in PiP/Hintergrund, sonst im WebView zurueck oder Seite verlassen.
    val hostActivity = LocalContext.current
    // Order: during a live meeting, picture-in-picture or the background comes first. Only if
    // pipNow fails does back step through WebView history, and when no history is left it leaves
    // the screen.
    BackHandler {
        val inMeet = WebMeet.live && pipNow(hostActivity)   // Meet: niemals auflegen
        if (!inMeet) {
            if (wv.value?.canGoBack() == true) wv.value?.goBack() else onBack()
        }
    }

    // Laufendes Meeting: Vordergrund-Service mit Benachrichtigung halten.
    val live = WebMeet.live
    // The bridge is created once in the factory, so it calls through this holder to reach the
    // latest onBack rather than the one from the first composition.
    val currentOnBack by rememberUpdatedState(onBack)
    // Reruns whenever live changes. While live, it starts the foreground service with a title and
    // text picked by I18n.lang (ar, en, otherwise German) and the camera flag. Otherwise it stops
    // the service only if no native call is active, so a running call keeps its service.
    LaunchedEffect(live) {
        if (live) CallService.start(hostActivity,
            when (I18n.lang) { "ar" -> "اجتماع جارٍ"; "en" -> "Meeting in progress"; else -> "Meeting läuft" },
            when (I18n.lang) { "ar" -> "اضغط للعودة إلى الاجتماع"; "en" -> "Tap to return to the meeting"; else -> "Tippen, um zum Meeting zurückzukehren" }, WebMeet.cam)
        else if (!Call.active)
            CallService.stop(hostActivity)
    }

    // The paddings keep the page clear of the status bar, navigation bar and keyboard.
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
        if (showHeader) Row(verticalAlignment = Alignment.CenterVertically) {
            // Unlike system back, the header button never steps through WebView history; it either
            // enters picture-in-picture during a meeting or leaves the screen.
            IconButton(onClick = {
                if (WebMeet.live && pipNow(hostActivity)) {   // Meet: nie auflegen
                    // im Bild-im-Bild
                } else onBack()
            }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = T("back"), tint = Mz.text)
            }
            Text(title, color = Mz.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { c ->
                WebView(c).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.mediaPlaybackRequiresUserGesture = false   // Medien ohne Nutzergeste
                    setBackgroundColor(Color.parseColor("#0B1224"))
                    // Token and user are read once when the WebView is created, so later session
                    // changes do not reach this WebView. A missing user becomes the JS literal
                    // null.
                    val tok = app.session.token ?: ""
                    val userJson = app.session.user?.raw?.toString() ?: "null"
                    // Token nur einmal in localStorage schreiben; dort bleibt er erhalten.
                    var injected = false
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView, url: String) {
                            // The flag lives in this factory, so only the first finished page with
                            // a non-blank token writes storage; later navigations skip it.
                            if (!injected && tok.isNotBlank()) {
                                injected = true
                                // quote() turns the token into an escaped JS string literal, so
                                // quotes in it cannot break the script; the user is JSON text
                                // already and goes in as an object.
                                val t = JSONObject.quote(tok)
                                // The try/catch in the script means a storage failure is swallowed
                                // in the page instead of breaking the script.
                                view.evaluateJavascript(
                                    "try{localStorage.setItem('mz_auth_token'," + t + ");" +
                                    "localStorage.setItem('mz_auth',JSON.stringify({token:" + t + ",user:" + userJson + "}));}catch(e){}", null)
                            }
                            // Medien- und Routen-Meldungen an die App
                            view.evaluateJavascript(MEDIA_JS, null)
                            // Both scripts run on every page finish; their window flags keep them
                            // from installing twice in the same document.
                            view.evaluateJavascript(ROUTE_JS, null)
                        }
                        // Nur eigene Domain in der App; Fremdes extern
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            // The full URL string is what gets handed to openUrl for external
                            // opening.
                            val u = request.url.toString()
                            val host = request.url.host
                            // Only the portal's scheme on its two hosts stays in the WebView (false =
                            // load here); everything else opens externally.
                            val p = Uri.parse(Hosts.portal)
                            // With portal host H, a URL on H or on app.H with the portal's scheme
                            // stays; another subdomain or a different scheme opens outside.
                            if (request.url.scheme == p.scheme &&
                                (host == p.host || host == "app." + p.host)) return false
                            // Returning true cancels the load in the WebView after the URL has
                            // been handed out.
                            openUrl(c, u); return true
                        }
                    }
                    // The meeting page's camera and microphone requests are granted.
                    webChromeClient = object : WebChromeClient() {
                        override fun onPermissionRequest(request: PermissionRequest) { request.grant(request.resources) }
                    }
                    // JS -> App-Bruecke (MzNative)
                    addJavascriptInterface(MzBridge(Handler(Looper.getMainLooper())) { currentOnBack() }, "MzNative")
                    // The route goes after "#/", so the portal resolves it as a hash route; for
                    // example, "calendar" loads the portal's /#/calendar.
                    loadUrl("${Hosts.portal}/#/$route")
                }.also { wv.value = it }
            }
        )
    }
    // Beim Verlassen aufraeumen
    DisposableEffect(Unit) {
        // Clears both meeting flags so a closed screen never leaves a meeting marked live, frees
        // the WebView, and keeps the service only for an active native call.
        onDispose {
            WebMeet.live = false; WebMeet.cam = false
            wv.value?.destroy()
            if (!Call.active) CallService.stop(hostActivity)
        }
    }
}

/** Mehr-Hub: Liste weiterer Webseiten. */
@Composable
fun MoreScreen(onBack: () -> Unit, onOpen: (String, String) -> Unit) {
    val ctx = LocalContext.current
    // When the lookup returns the key "guide" itself, the German label "Hilfe" is shown instead.
    val h = T("guide")
    // The first value of each pair is the route passed to onOpen, and the second is the label
    // shown.
    val items = listOf(
        "meetings" to "🗓 ${T("nav_meetings")}",
        "meet" to "🧭 ${T("nav_meet")}",
        "discover" to "🔎 ${T("nav_discover")}",
        "calendar" to "📅 ${T("nav_calendar")}",
        "careers" to "💼 ${T("nav_careers")}",
        "support" to "💬 Support",
        "guide" to "❓ " + (if (h == "guide") "Hilfe" else h),
    )
    // Scrollable, so every entry stays reachable on short screens.
    Column(Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = T("back"), tint = Mz.text)
        }
        PageTitle("Brightwave", T("set_more"))
        // Each row sends its route and label to onOpen, and a divider is drawn below it.
        for ((r, t) in items)
            Text(t, color = Mz.text, fontSize = 17.sp,
                modifier = Modifier.fillMaxWidth().clickable { onOpen(r, t) }.padding(16.dp))
                .also { HorizontalDivider(color = Mz.line) }
        // Rechtliches direkt extern
        val pages = listOf("📜 ${T("terms")}" to "${Hosts.portal}/terms",
            "🔒 ${T("privacy")}" to "${Hosts.portal}/#/privacy",
            "§ ${T("imprint")}" to "${Hosts.portal}/#/imprint")
        // Legal links skip the WebView and go straight to openUrl; terms uses a path, while
        // privacy and imprint use hash routes.
        for ((t, url) in pages)
            Text(t, color = Mz.muted, fontSize = 15.sp,
                modifier = Modifier.fillMaxWidth().clickable { openUrl(ctx, url) }
                    .padding(horizontal = 16.dp, vertical = 14.dp))
    }
}

// جسر الصفحة: يلتقط حالة الوسائط وانتقالات الويب، ويفتح الأقسام الأصلية.
private class MzBridge(
    val main: Handler,
    val onNative: () -> Unit,
) {
    /**
     * Called from page script off the main thread, so the update is posted to the main handler.
     * Any count above zero marks the meeting live.
     */
    @JavascriptInterface
    fun media(n: Int, cam: Boolean) {
        main.post { WebMeet.cam = cam; WebMeet.live = n > 0 }
    }

    /**
     * Strips a leading "#" and "/" and takes the first segment before "/" or "?". For example,
     * "#/chat/42?x=1" gives "chat", which is native, so the screen is left; "#/calendar" stays in
     * the WebView.
     */
    @JavascriptInterface
    fun route(hash: String) {
        // الأقسام التي لها شاشات أصلية تُفتح أصلياً، إلا أثناء بثّ وسائط حيّ.
        val h = hash.removePrefix("#").removePrefix("/")
        val p = h.substringBefore("/").substringBefore("?")
        if (p in NATIVE_PARTS) main.post {
            // Checked when the post runs on the main thread, after any media update posted before
            // it, so a live meeting keeps the page open.
            if (!WebMeet.live) {
                onNative()
            }
        }
    }
}
