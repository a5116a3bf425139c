/*
 * Reacts to each sign-out signal from a flow by stopping the hub, clearing the store and WebView
 * storage, then marking the user signed out and resetting navigation to Home.
 */
package com.mireto.app.ui

import android.webkit.WebStorage
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.mireto.app.MzApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class SignOutCollector(
    private val app: MzApp,
    private val scope: CoroutineScope,
    private val stack: SnapshotStateList<Screen>,
    private val signedIn: MutableState<Boolean>
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        app.hub.stop()
        app.store.clear()
        // Auch den WebView-Speicher leeren.
        try { WebStorage.getInstance().deleteAllData() } catch (e: Throwable) {}
        signedIn.value = false
        // Clearing before adding leaves Home as the only screen on the stack.
        stack.clear()
        stack.add(Screen.Home)
    }
}
