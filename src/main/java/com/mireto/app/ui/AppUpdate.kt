/*
 * Decides whether the running build must be updated, may be updated, or needs no prompt, and draws
 * either a full-screen blocking dialog or a small bottom bar. AppUpdateGate reads the install
 * source and versionCode once. A launched effect then fetches a backend minimum and the Play
 * update info, and an install-state listener feeds download progress into Compose state. The
 * private helpers start the Play flow with a type fallback, open a store or download page, and
 * read package data. They wrap failures, so a missing service leaves the prompt hidden instead of
 * throwing.
 */
package com.mireto.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.ktx.requestAppUpdateInfo
import com.mireto.app.MzApp

/**
 * Picks one of three fixed strings by the current language code; any code other than "ar" or "en"
 * gets the German text.
 */
private fun localize(de: String, ar: String, en: String) = when (I18n.lang) {
    "ar" -> ar; "en" -> en; else -> de
}

/**
 * In-app update prompt (Play In-App Updates).
 *
 * When the installed versionCode is below the backend's minimum, a blocking dialog
 * is shown and the user has to update. Otherwise a small localized bar is shown,
 * which renders NOTHING when:
 *  - the app wasn't installed from Google Play, or
 *  - no update is available (and none is downloaded), or the user dismissed it for this session.
 *
 * The bar starts the flexible flow on tap, tracks the download and, once done,
 * offers "Restart" → completeUpdate().
 */
@Composable
fun AppUpdateGate() {
    val ctx = LocalContext.current
    // Remembered, so the install source and versionCode are read only on first composition and not
    // re-read on recomposition.
    val fromPlay = remember { isInstalledFromPlay(ctx) }
    val myCode = remember { currentVersionCode(ctx) }
    // A manager exists only for Play installs. A null one, whether non-Play or failed to create,
    // turns every later update call into a no-op, and info stays null.
    val manager = remember { if (fromPlay) runCatching { AppUpdateManagerFactory.create(ctx) }.getOrNull() else null }
    // Stays 0 until the backend answers, so mustUpdate is false on the first frames and the dialog
    // can appear only after the fetch.
    var minRequired by remember { mutableLongStateOf(0L) }
    var info by remember { mutableStateOf<AppUpdateInfo?>(null) }
    var readyToInstall by remember { mutableStateOf(false) }
    var downloading by remember { mutableStateOf(false) }
    var dismissed by remember { mutableStateOf(false) }

    // The flow's result is ignored here; progress reaches this composable only through the
    // install-state listener below.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {}

    LaunchedEffect(Unit) {
        // Minimum supported Android versionCode from the backend: an installed
        // build older than this gets the blocking dialog below. 0/missing ⇒ no forced update.
        minRequired = runCatching {
            // Expects {"android":{"min":N}}. A missing "android" object, a missing "min" key or a
            // thrown request all end as 0.
            val o = MzApp.app.api.get("/api/app/latest")
            o.optJSONObject("android")?.optLong("min") ?: 0L
        }.getOrElse { 0L }

        // Runs after the minimum fetch in the same coroutine, so update info arrives no earlier
        // than minRequired; any failure leaves info null.
        if (manager != null) info = runCatching { manager.requestAppUpdateInfo() }.getOrNull()
        // A previous flexible download may have finished while we were away.
        if (info?.installStatus() == InstallStatus.DOWNLOADED) readyToInstall = true
    }

    // Keyed on the remembered manager, so the listener is registered once and removed when the
    // gate leaves composition; with a null manager it is built but never registered.
    DisposableEffect(manager) {
        val l = InstallStateUpdatedListener { st ->
            when (st.installStatus()) {
                // PENDING also counts as downloading, which hides the action button until the
                // download fails, is cancelled or finishes.
                InstallStatus.DOWNLOADING,
                InstallStatus.PENDING -> downloading = true
                // User deferred/cancelled → let them retry from our button.
                InstallStatus.CANCELED,
                InstallStatus.FAILED -> downloading = false
                InstallStatus.DOWNLOADED -> { downloading = false; readyToInstall = true }
                else -> Unit
            }
        }
        manager?.registerListener(l)
        onDispose { manager?.unregisterListener(l) }
    }

    // Null info gives false. An immediate update already in progress also counts, so starting the
    // flow again can resume it.
    val updateAvailable = info?.updateAvailability()
        .let { it == UpdateAvailability.UPDATE_AVAILABLE || it == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS }
    // Below the enforced minimum ⇒ the user MUST update before anything else.
    val mustUpdate = minRequired > 0 && myCode < minRequired

    // Forced update: start the IMMEDIATE flow as soon as an update is available.
    LaunchedEffect(mustUpdate, updateAvailable) {
        // Re-runs only when one of the keys flips, e.g. once info lands and updateAvailable turns
        // true while mustUpdate is already true; plain recompositions do not relaunch the flow.
        if (mustUpdate && updateAvailable) startUpdateFlow(info, manager, launcher, AppUpdateType.IMMEDIATE)
    }

    // ── Blocking dialog that cannot be dismissed
    if (mustUpdate) {
        // An empty dismiss callback plus both dismiss flags off means neither back nor an outside
        // tap closes it; usePlatformDefaultWidth = false lets the Box fill the screen.
        Dialog(onDismissRequest = {}, properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false, usePlatformDefaultWidth = false)) {
            Box(
                Modifier.fillMaxSize().background(Mz.bg).padding(28.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(Modifier.widthIn(max = 420.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Text("⬆️", fontSize = 48.sp)
                    Text(
                        localize("Bitte aktualisieren", "يرجى تحديث التطبيق", "Please update"),
                        color = Mz.text, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        localize(
                            "Diese Version von Orvalo wird nicht mehr unterstützt. Aktualisiere die App, um weiterzumachen.",
                            "هذا الإصدار من أورفالو لم يعد مدعوماً. حدّث التطبيق لتتابع.",
                            "This version of Orvalo is no longer supported. Update the app to continue.",
                        ),
                        color = Mz.muted, fontSize = 15.sp, textAlign = TextAlign.Center,
                    )
                    Box(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(Mz.gold)
                            .clickable {
                                // When Play reports no update, or the app is not a Play install,
                                // the button falls back to the store listing or download page.
                                if (updateAvailable) startUpdateFlow(info, manager, launcher, AppUpdateType.IMMEDIATE)
                                else openStore(fromPlay, ctx)
                            }
                            .padding(vertical = 14.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(T("upd_btn"), color = Mz.onGold, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        // Returning here skips the optional bar, so the two prompts never show together.
        return // nothing else shows while blocked
    }

    // Example: a Play install with no update offered and nothing downloaded renders nothing.
    // dismissed lives only in remembered state, so it lasts only while this composable stays in
    // composition.
    if (!fromPlay || dismissed || (!updateAvailable && !readyToInstall)) return

    Box(Modifier.fillMaxSize().navigationBarsPadding().padding(start = 12.dp, end = 12.dp, bottom = 86.dp), contentAlignment = Alignment.BottomCenter) {
        Row(
            Modifier.fillMaxWidth().widthIn(max = 520.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Mz.card).border(1.dp, Mz.line, RoundedCornerShape(18.dp))
                .padding(start = 14.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("⬆️", fontSize = 20.sp)
            Column(Modifier.weight(1f).padding(horizontal = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(if (readyToInstall) localize("Update ist bereit", "التحديث جاهز", "Update ready") else T("upd_title"),
                    color = Mz.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // This subtitle and the action button below are mutually exclusive on the
                // downloading flag.
                if (downloading) Text(localize("Wird geladen …", "جارٍ التنزيل …", "Downloading …"), color = Mz.muted, fontSize = 12.sp)
            }
            // Hiding the button during a download keeps a second flow from being started; once
            // readyToInstall is set the same button becomes "Restart".
            if (!downloading) {
                Box(
                    Modifier.clip(RoundedCornerShape(18.dp)).background(Mz.gold)
                        .clickable {
                            // completeUpdate installs the downloaded flexible update and restarts
                            // the app; any exception it throws is swallowed.
                            if (readyToInstall) runCatching { manager?.completeUpdate() }
                            else startUpdateFlow(info, manager, launcher, AppUpdateType.FLEXIBLE)
                        }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    contentAlignment = Alignment.TopStart,
                ) { Text(if (readyToInstall) localize("Neu starten", "إعادة التشغيل", "Restart") else T("upd_btn"), color = Mz.onGold, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
            }
            // The close mark disappears once an update is downloaded, so the bar then stays until
            // the user restarts.
            if (!readyToInstall) {
                Text(
                    "✕",
                    Modifier.clip(RoundedCornerShape(12.dp)).clickable { dismissed = true }.padding(10.dp),
                    color = Mz.muted, fontSize = 15.sp,
                )
            }
        }
    }
}

/**
 * Does nothing when info is null, so taps before the update info arrives have no effect.
 */
private fun startUpdateFlow(
    info: com.google.android.play.core.appupdate.AppUpdateInfo?,
    manager: com.google.android.play.core.appupdate.AppUpdateManager?,
    launcher: androidx.activity.result.ActivityResultLauncher<androidx.activity.result.IntentSenderRequest>,
    type: Int,
) {
    val i = info ?: return
    // A flexible request that isn't allowed falls back to an immediate one.
    val t = when {
        i.isUpdateTypeAllowed(type) -> type
        // Example: FLEXIBLE requested but not allowed becomes IMMEDIATE; IMMEDIATE requested but
        // not allowed returns without launching anything.
        type == AppUpdateType.FLEXIBLE -> AppUpdateType.IMMEDIATE
        else -> return
    }
    runCatching {
        // A null manager makes this a no-op, and exceptions from launching the flow are dropped.
        manager?.startUpdateFlowForResult(i, launcher, AppUpdateOptions.newBuilder(t).build())
    }
}

/** Opens the Play listing, or the download page when the app wasn't installed from Play. */
private fun openStore(byPlay: Boolean, ctx: android.content.Context) {
    // Play installs get the market-scheme listing for this package; every other install gets a
    // fixed web download page.
    val url = if (byPlay) "market://details?id=${ctx.packageName}" else "https://app-downloads.example/download"
    runCatching {
        ctx.startActivity(
            android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }.onFailure {
        // market:// may be unhandled on some devices → plain https fallback
        runCatching {
            // Any failure of the first launch ends up here, including a failed web download page,
            // and opens the Play web listing for the same package; a failure here is ignored too.
            ctx.startActivity(
                android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=${ctx.packageName}")),
            )
        }
    }
}

/** True only when the app was installed through Google Play. */
private fun isInstalledFromPlay(ctx: android.content.Context): Boolean = runCatching {
    val pm = ctx.packageManager
    @Suppress("DEPRECATION")
    val installer = if (android.os.Build.VERSION.SDK_INT >= 30) {
        // API 30 and up read the installer from getInstallSourceInfo; older levels use the
        // deprecated getInstallerPackageName, hence the suppression.
        pm.getInstallSourceInfo(ctx.packageName).installingPackageName
    } else {
        pm.getInstallerPackageName(ctx.packageName)
    }
    // "com.android.vending" is the Play Store's package name; a null installer, such as an adb or
    // sideloaded install, compares false.
    installer == "com.android.vending"
}.getOrDefault(false)

/** Installed app's versionCode, compared against the backend's supported minimum. */
private fun currentVersionCode(ctx: android.content.Context): Long = runCatching {
    // PackageInfoCompat returns the full long versionCode on every API level, matching the Long
    // minimum from the backend.
    androidx.core.content.pm.PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0))
}.getOrDefault(Long.MAX_VALUE) // unknown ⇒ never force-block on a lookup failure
