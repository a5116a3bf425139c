package com.mireto.app.call

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun isFirstToggleOn(state: MutableState<Boolean>): Boolean = state.value

private fun setFirstToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSecondToggleOn(state: MutableState<Boolean>): Boolean = state.value

private fun setSecondToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSelectedId(state: MutableState<String>): String = state.value

private fun getFirstCounter(state: MutableLongState): Long = state.longValue

private fun isThirdToggleOn(state: MutableState<Boolean>): Boolean = state.value

private fun setThirdToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSecondCounter(state: MutableLongState): Long = state.longValue

private fun isInnerToggleOn(state: MutableState<Boolean>): Boolean = state.value

private fun setInnerToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getOffsetX(state: MutableState<Float>): Float = state.value

private fun setOffsetX(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun getOffsetY(state: MutableState<Float>): Float = state.value

private fun setOffsetY(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun getScale(state: MutableState<Float>): Float = state.value

private fun setScale(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun getContainerCoordinates(state: MutableState<LayoutCoordinates>): LayoutCoordinates = state.value

// Scales a base size by the current scale factor.
private fun peerDp(f: Float, state: MutableState<Float>, i: Int): Dp {
    // Example: a base of 48 at scale 1.5 gives 72 dp.
    return Dp(f * getScale(state))
}

private fun onMeClick(onClick: () -> Unit, state: MutableState<String>) {
    // Selection is set before the callback runs, so the callback already sees "me" selected. The
    // literal "me" shares one selection value with peer ids.
    setSelected(state, "me")
    onClick.invoke()
}

private fun onPeerClick(peer: Call.Peer, onClick: () -> Unit, state: MutableState<String>) {
    // As with the local tile, the peer id is stored before onClick runs.
    setSelected(state, peer.id)
    onClick.invoke()
}

@Composable
private fun RoundBtn(
    icon: ImageVector,
    bgColor: Color,
    label: String,
    dark: Boolean = false,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier.width(66.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier.size(48.dp)
                .clip(CircleShape)
                .background(bgColor)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(23.dp),
                tint = if (dark) Color.Black else Color.White
            )
        }
        // An empty label draws no text under the circle, but the fixed 66 dp column width keeps
        // button spacing the same.
        if (label.length > 0) {
            Text(
                text = label,
                modifier = Modifier.padding(top = 4.dp),
                color = Color.White,
                fontSize = 11.sp,
                maxLines = 1
            )
        }
    }
}

private fun dur(ms: Long): String {
    // Whole seconds, truncated; a negative duration is clamped to zero, so it shows "00:00".
    // Example: 3725000 ms gives s = 3725, h = 1, m = 2, sec = 5, shown as "1:02:05".
    val s = (ms / 1000L).coerceAtLeast(0L)
    val h = s / 3600L
    val m = s / 60L % 60L
    val sec = s % 60L
    if (h > 0L) {
        val formatted = "%d:%02d:%02d".format(h, m, sec)
        return formatted
    }
    // Under one hour the hour field is dropped and m is always below 60, e.g. 65000 ms gives
    // "01:05".
    val formatted = "%02d:%02d".format(m, sec)
    return formatted
}
