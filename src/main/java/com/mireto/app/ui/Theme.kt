/*
 * Provides the shared Compose look of the app's screens. MzTheme builds a Material 3 color scheme
 * from Mz colors and sets the layout direction from I18n.rtl. The remaining composables and
 * modifiers draw cards, buttons, chips, headings and avatars directly from Mz colors rather than
 * from MaterialTheme.colorScheme, so their colors are whatever Mz holds when they run. Avatar
 * layers a remote image over a generated initials fallback. Plain helpers show toasts, open the
 * share sheet and format timestamps.
 */
package com.mireto.app.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ─── Theme ──────────────────────────────────────────────────────────

@Composable
fun MzTheme(content: @Composable () -> Unit) {
    // Both branches pass the same Mz colors. The choice only decides which base scheme fills the
    // slots left unset here, such as tertiary, and their matching on-colors.
    val scheme = if (Mz.light) {
        lightColorScheme(
            primary = Mz.gold,
            onPrimary = Mz.onGold,
            primaryContainer = Mz.goldSoft,
            onPrimaryContainer = Mz.gold,
            secondary = Mz.accent,
            background = Mz.bg,
            onBackground = Mz.text,
            surface = Mz.card,
            onSurface = Mz.text,
            surfaceVariant = Mz.sunken,
            onSurfaceVariant = Mz.muted,
            error = Mz.danger,
            outline = Mz.line,
        )
    } else {
        darkColorScheme(
            primary = Mz.gold,
            onPrimary = Mz.onGold,
            primaryContainer = Mz.goldSoft,
            onPrimaryContainer = Mz.gold,
            secondary = Mz.accent,
            background = Mz.bg,
            onBackground = Mz.text,
            surface = Mz.card,
            onSurface = Mz.text,
            surfaceVariant = Mz.sunken,
            onSurfaceVariant = Mz.muted,
            error = Mz.danger,
            outline = Mz.line,
        )
    }
    // I18n.rtl is read during composition, and the result is provided above MaterialTheme. That
    // way every composable in content, including Material components, lays out mirrored when the
    // language is right-to-left.
    val dir = if (I18n.rtl) LayoutDirection.Rtl else LayoutDirection.Ltr
    CompositionLocalProvider(LocalLayoutDirection provides dir) {
        // Typography() is the Material default type scale. Only PageTitle sets a custom family,
        // through Mz.display.
        MaterialTheme(colorScheme = scheme, typography = Typography(), content = content)
    }
}

// ─── Shared background (ambient bloom) ──────────────────────────────

/** The app's ambient atmosphere — radial bloom of gold + accent over the page bg. */
fun Modifier.mzBackground(): Modifier = this
    .background(Mz.bg)
    .drawBehind {
        // The gold bloom is centred at 85% of the width and slightly above the top edge. For a
        // 400x800 area that gives centre (340, -40) and radius 440, so only a soft arc shows in
        // the upper corner.
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(Mz.gold.copy(alpha = 0.13f), Color.Transparent),
                center = Offset(size.width * 0.85f, -size.height * 0.05f),
                radius = size.width * 1.1f,
            )
        )
        // The accent bloom sits on the bottom-left corner (0, height) with radius 1.2x the width.
        // The two blooms overlap in the middle and fade to transparent, painted over the solid
        // Mz.bg and beneath any content.
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(Mz.accent.copy(alpha = 0.14f), Color.Transparent),
                center = Offset(0f, size.height),
                radius = size.width * 1.2f,
            )
        )
    }

// ─── Bits ───────────────────────────────────────────────────────────

/** Rounded card with a 1dp line border and soft gradient. */
@Composable
fun MzCard(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(20.dp),
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier comes first, so any padding or size it carries sits outside the clip.
    // Clipping before background makes the gradient follow the shape, and the border reuses the
    // same shape so the outline matches.
    val base = modifier
        .clip(shape)
        .background(
            Brush.verticalGradient(
                listOf(
                    Mz.card.copy(alpha = 0.96f),
                    Mz.sunken.copy(alpha = 0.92f),
                )
            )
        )
        .border(BorderStroke(1.dp, Mz.line), shape)
    // clickable is appended only when onClick is given. Being after the clip, its ripple stays
    // inside the rounded shape.
    Column(if (onClick != null) base.clickable(onClick = onClick) else base, content = content)
}

/** Small uppercase kicker above a large page title. */
@Composable
fun PageTitle(kicker: String, title: String, modifier: Modifier = Modifier) {
    // The kicker is uppercased here, so callers can pass it in any case.
    Column(modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(
            kicker.uppercase(),
            color = Mz.muted,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.2.sp,
        )
        Text(
            title,
            color = Mz.text,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = Mz.display,
        )
    }
}

/** Sunken circular icon button. */
@Composable
fun CircleBtn(
    icon: ImageVector,
    contentDescription: String?,
    size: Dp = 38.dp,
    background: Color = Mz.sunken,
    tint: Color = Mz.text,
    onClick: () -> Unit,
) {
    // The clip comes before clickable, so the touch ripple is circular rather than square.
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(background)
            .border(1.dp, Mz.line, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is drawn at half the button size, for example 19dp in the default 38dp circle.
        Icon(icon, contentDescription, tint = tint, modifier = Modifier.size(size * 0.5f))
    }
}

/** Filled gold circle button. */
@Composable
fun GoldBtn(
    icon: ImageVector,
    contentDescription: String?,
    size: Dp = 48.dp,
    onClick: () -> Unit,
) = CircleBtn(icon, contentDescription, size, Mz.gold, Mz.onGold, onClick)

/** Small pill status/category chip. */
@Composable
fun Chip(
    text: String,
    modifier: Modifier = Modifier,
    background: Color = Mz.sunken,
    textColor: Color = Mz.muted,
) {
    // The same 10dp shape is used for both the clip and the border. Padding is applied last, so it
    // insets the text inside the border.
    Box(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(background)
            .border(1.dp, Mz.line, RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp)
    ) {
        Text(
            text,
            color = textColor,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// ─── Avatar ─────────────────────────────────────────────────────────

private val AV_GRADS = listOf(
    Color(0xFF8E5CF7) to Color(0xFF6A35D9),
    Color(0xFF6EDB4A) to Color(0xFF2FA84F),
    Color(0xFF4FA3FF) to Color(0xFF2D6FE0),
    Color(0xFFFF8A65) to Color(0xFFE0533A),
    Color(0xFFFFC14D) to Color(0xFFE6942A),
    Color(0xFF3FD0C9) to Color(0xFF1C9C9C),
    Color(0xFFFF7EB6) to Color(0xFFD9467F),
)

/**
 * Splits on runs of whitespace and keeps the first letter of at most the first two words, for
 * example "  ada  lovelace king " gives "AL". A blank name trims to "", which splits to one empty
 * part that is filtered out, so "?" is returned.
 */
fun initials(name: String): String {
    val parts = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (parts.isEmpty()) return "?"
    val a = parts[0].take(1)
    val b = if (parts.size > 1) parts[1].take(1) else ""
    return (a + b).uppercase()
}

/**
 * Avatar — initials over a per-name gradient, or the remote image when [url]
 * is present, with the initials shown while it loads or if it fails.
 */
@Composable
fun Avatar(
    name: String,
    url: String,
    size: Dp = 46.dp,
    online: Boolean = false,
    rounded: Boolean = false,
) {
    // With rounded, the corner radius scales with size, for example 46dp gives 13.8dp corners.
    val shape: Shape = if (rounded) RoundedCornerShape(size * 0.3f) else CircleShape
    Box(Modifier.size(size)) {
        // mod, unlike %, never returns a negative result for a positive divisor. A hashCode of -3
        // picks index 4 instead of an out-of-range -3. The same name therefore always maps to the
        // same gradient pair.
        val (a, b) = AV_GRADS[name.hashCode().mod(AV_GRADS.size)]
        // A BoxScope lambda so it can be reused as the no-URL content and inside the image's
        // loading and error slots. The initials are sized at 36% of the avatar, for example
        // 16.56sp at 46dp.
        val fallback: @Composable BoxScope.() -> Unit = {
            Box(
                Modifier
                    .fillMaxSize()
                    .clip(shape)
                    .background(
                        Brush.linearGradient(listOf(a, b))
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    initials(name),
                    color = Color.White,
                    fontSize = (size.value * 0.36f).sp,
                    fontWeight = FontWeight.Bold,
                    style = TextStyle(
                        fontFamily = FontFamily.SansSerif,
                    ),
                )
            }
        }
        // An empty url skips the image loader entirely and shows only the initials.
        if (url.isNotEmpty()) {
            SubcomposeAsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.size(size).clip(shape),
                loading = { Box(Modifier.fillMaxSize()) { fallback() } },
                error = { Box(Modifier.fillMaxSize()) { fallback() } },
                contentScale = ContentScale.Crop,
            )
        } else {
            fallback()
        }
        // The dot is 28% of the avatar, anchored bottom-end, so it flips sides under RTL. The
        // first clip and Mz.bg fill, then 2dp of padding, then the second clip and green fill,
        // leave a ring of page color around the green dot.
        if (online) {
            Box(
                Modifier
                    .size(size * 0.28f)
                    .align(Alignment.BottomEnd)
                    .clip(CircleShape)
                    .background(Mz.bg)
                    .padding(2.dp)
                    .clip(CircleShape)
                    .background(Mz.green)
            )
        }
    }
}

// ─── Shared small parts ─────────────────────────────────────────────

fun toast(ctx: Context, text: String) = Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()

/** System share sheet for a plain text. */
fun share(ctx: Context, text: String) = ctx.startActivity(
    Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
)

/** Date and time in the app's language, e.g. "3 Mar 2025, 14:05". */
fun fmtWhen(at: Long): String =
    if (at <= 0) "" else SimpleDateFormat("d MMM yyyy, HH:mm", Locale(I18n.lang)).format(Date(at))

/** Wide rounded button: gold when [primary], red when [danger], sunken otherwise. */
@Composable
fun BigBtn(
    text: String,
    modifier: Modifier = Modifier,
    primary: Boolean = true,
    danger: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // danger outranks primary, so danger = true shows the red fill even when primary is left at
    // its default true. Only when both are false does the sunken fill apply.
    val bg = when { danger -> Mz.danger; primary -> Mz.gold; else -> Mz.sunken }
    val fg = if (danger || primary) Mz.onGold else Mz.text
    // When disabled, the fill drops to 40% alpha and clickable ignores taps, while the border and
    // text color stay unchanged.
    Box(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (enabled) bg else bg.copy(alpha = 0.4f))
            .border(1.dp, Mz.line, RoundedCornerShape(14.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
}

/** Section heading, with the item count when given. */
@Composable
fun Sec(title: String, count: Int? = null) {
    // Only null hides the count. A count of 0 still renders as "Title (0)".
    Text(
        if (count != null) "$title ($count)" else title,
        color = Mz.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 14.dp, bottom = 6.dp),
    )
}

/** Muted line shown where a list has nothing. */
@Composable
fun Empty(text: String) {
    Text(text, color = Mz.muted, fontSize = 13.sp, modifier = Modifier.padding(vertical = 10.dp))
}

/** One segment of a segmented toggle. */
@Composable
fun Seg(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // There is no border or fixed width, so the caller's modifier (typically a weight inside a
    // Row) sizes each segment. Only the selected segment gets a gold fill.
    Box(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) Mz.gold else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = if (selected) Mz.onGold else Mz.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
}

/** Selectable filter pill. */
@Composable
fun CatPill(label: String, selected: Boolean, onClick: () -> Unit) {
    // The selected state changes three things together: a soft gold fill, a gold border and gold
    // text.
    Box(
        Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) Mz.goldSoft else Mz.sunken)
            .border(1.dp, if (selected) Mz.gold else Mz.line, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) { Text(label, color = if (selected) Mz.gold else Mz.text, fontSize = 12.sp) }
}
