package nl.zalvoto.spinebound

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardColors
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The serif of titles, covers and big numbers (res/font/fraunces.ttf). */
val fraunces = FontFamily(Font(R.font.fraunces))

/** The sans-serif of body text, labels and buttons (res/font/dm_sans.ttf). */
val dmSans = FontFamily(Font(R.font.dm_sans))

/**
 * Text styles the Material scale has no slot for. Each one is a whole style, so callers adjust it
 * with copy() rather than mixing it with a Material style.
 */
object Type {
    /** Tiny capitals: eyebrows and the position number on a spine. */
    val micro = TextStyle(fontFamily = dmSans, fontWeight = FontWeight.SemiBold, fontSize = 10.sp, letterSpacing = 1.5.sp)

    /** Text buttons and links ("Browse all books", "Cancel"). */
    val action = TextStyle(fontFamily = dmSans, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, letterSpacing = 0.2.sp)

    /** A book's title in a list row. */
    val itemTitle = TextStyle(fontFamily = fraunces, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, lineHeight = 20.sp)

    /** Counts beside a label; tabular figures keep a column of them aligned. */
    val number = TextStyle(fontFamily = dmSans, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, fontFeatureSettings = "tnum")

    /** The one big count on the home screen. */
    val statHero = TextStyle(fontFamily = fraunces, fontWeight = FontWeight.SemiBold, fontSize = 56.sp, lineHeight = 60.sp)

    /** A reader's headline count on the stats screen. */
    val statLarge = TextStyle(fontFamily = fraunces, fontWeight = FontWeight.SemiBold, fontSize = 36.sp, lineHeight = 40.sp)
}

/** Corner shapes of the Material components, from [Radius]. */
val SpineboundShapes = Shapes(
    small = RoundedCornerShape(Radius.chip),
    medium = RoundedCornerShape(Radius.card),
    large = RoundedCornerShape(Radius.sheet),
    extraLarge = RoundedCornerShape(Radius.sheet),
)

/** Cards sit on [Night.dusk], one step above the ground. */
val CardCols = CardColors(
    containerColor = Night.dusk,
    contentColor = Night.text,
    disabledContainerColor = Night.dusk,
    disabledContentColor = Night.muted,
)

/**
 * Reader colours offered on setup and in the readers screen, as "#RRGGBB" (the form a member's
 * colour is stored in). Five fit one row of swatches on a phone.
 */
val readerColors = listOf("#E8B45A", "#AFC0FF", "#8CC59A", "#FFA49A", "#B79CE8")

/** The colour of a "#RRGGBB" or "#AARRGGBB" string, such as a member's colour. */
fun parseColor(hex: String): Color = Color(android.graphics.Color.parseColor(hex))

/** Material's type scale in the app's two faces: Fraunces for display and headlines, DM Sans for the rest. */
private val typography = Typography().run {
    copy(
        displayLarge = displayLarge.copy(fontFamily = fraunces),
        displayMedium = displayMedium.copy(fontFamily = fraunces),
        displaySmall = displaySmall.copy(fontFamily = fraunces),
        headlineLarge = headlineLarge.copy(fontFamily = fraunces, fontWeight = FontWeight.SemiBold),
        headlineMedium = headlineMedium.copy(fontFamily = fraunces, fontWeight = FontWeight.SemiBold),
        headlineSmall = headlineSmall.copy(fontFamily = fraunces, fontWeight = FontWeight.SemiBold),
        titleLarge = titleLarge.copy(fontFamily = dmSans),
        titleMedium = titleMedium.copy(fontFamily = dmSans, fontWeight = FontWeight.SemiBold),
        titleSmall = titleSmall.copy(fontFamily = dmSans, fontWeight = FontWeight.SemiBold),
        bodyLarge = bodyLarge.copy(fontFamily = dmSans),
        bodyMedium = bodyMedium.copy(fontFamily = dmSans),
        bodySmall = bodySmall.copy(fontFamily = dmSans),
        labelLarge = labelLarge.copy(fontFamily = dmSans),
        labelMedium = labelMedium.copy(fontFamily = dmSans),
        labelSmall = labelSmall.copy(fontFamily = dmSans),
    )
}

/** The app is always dark: Material's dark scheme drawn in the [Night] colours. */
private val colors = darkColorScheme(
    primary = Night.candle,
    onPrimary = Night.ink,
    primaryContainer = Night.selected,
    onPrimaryContainer = Night.starlight,
    secondary = Night.secondary,
    onSecondary = Night.ink,
    secondaryContainer = Night.selected,
    onSecondaryContainer = Night.text,
    tertiary = Night.moonlight,
    onTertiary = Night.ink,
    background = Night.background,
    onBackground = Night.text,
    surface = Night.background,
    onSurface = Night.text,
    surfaceVariant = Night.dusk,
    onSurfaceVariant = Night.muted,
    surfaceContainerLowest = Night.deep,
    surfaceContainerLow = Night.tabBar,
    surfaceContainer = Night.dusk,
    surfaceContainerHigh = Night.dusk,
    surfaceContainerHighest = Night.selected,
    inverseSurface = Night.text,
    inverseOnSurface = Night.ink,
    outline = Night.outline,
    outlineVariant = Night.border,
    error = Night.error,
    onError = Night.ink,
    scrim = Night.plum,
)

/** Spinebound's look for everything inside [content]: the night colours, the two type faces and the corner radii. */
@Composable
fun SpineboundTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors, shapes = SpineboundShapes, typography = typography, content = content)
}
