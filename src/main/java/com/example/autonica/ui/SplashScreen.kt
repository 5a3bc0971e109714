/*
 * Shows an animated splash: a 32-frame logo flipbook with a title that fades in at start and fades
 * out once the app reports ready. Two animated alphas drive the visuals, one for the logo column
 * and one for the whole screen. One coroutine advances the frame index, checks the latest
 * readiness flag each time the index wraps, and then starts the fade-out. onFinished runs only
 * after the fade-out delay, so the caller can remove the splash without cutting the animation
 * short.
 */
package com.example.autonica.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import com.example.autonica.MainActivity
import com.example.autonica.R
import kotlinx.coroutines.delay

/**
 * Readiness is checked only when the frame index wraps, so the splash always plays at least this
 * many full loops. One loop of 32 frames at FRAME_DELAY_MS takes about 1920 ms.
 */
private const val MINIMUM_TURNS = 1
private const val FRAME_DELAY_MS = 60L
private const val FINISH_DELAY_MS = 100L
private const val FADE_IN_MS = 1000
private const val FADE_OUT_MS = 1200

/**
 * Width-to-height ratio of the logo box, so a 224 dp wide logo gets about 165 dp of height.
 */
private const val LOGO_ASPECT_RATIO = 1.36f
private const val LOGO_WIDTH_RATIO = 0.56f
private const val TITLE_SIZE_RATIO = 0.055f

private val SPLASH_BACKGROUND = MainActivity.APP_BACKGROUND
private val TITLE_COLOR = Color(0xFFE8E8E8)

@Composable
fun SplashScreen(
    applicationReady: Boolean,
    onFinished: () -> Unit
) {
    // Remembered so the list is built only once. Its order sets the playback order, and its size
    // sets where the index wraps.
    val frames = remember {
        listOf(
            R.drawable.logo_001,
            R.drawable.logo_002,
            R.drawable.logo_003,
            R.drawable.logo_004,
            R.drawable.logo_005,
            R.drawable.logo_006,
            R.drawable.logo_007,
            R.drawable.logo_008,
            R.drawable.logo_009,
            R.drawable.logo_010,
            R.drawable.logo_011,
            R.drawable.logo_012,
            R.drawable.logo_013,
            R.drawable.logo_014,
            R.drawable.logo_015,
            R.drawable.logo_016,
            R.drawable.logo_017,
            R.drawable.logo_018,
            R.drawable.logo_019,
            R.drawable.logo_020,
            R.drawable.logo_021,
            R.drawable.logo_022,
            R.drawable.logo_023,
            R.drawable.logo_024,
            R.drawable.logo_025,
            R.drawable.logo_026,
            R.drawable.logo_027,
            R.drawable.logo_028,
            R.drawable.logo_029,
            R.drawable.logo_030,
            R.drawable.logo_031,
            R.drawable.logo_032
        )
    }

    var currentFrame by remember { mutableIntStateOf(0) }
    var logoVisible by remember { mutableStateOf(false) }
    // Starts at 0 because logoVisible starts false, then animates to 1 over FADE_IN_MS when the
    // first effect sets the flag.
    val logoAlpha by animateFloatAsState(
        targetValue = if (logoVisible) 1f else 0f,
        animationSpec = tween(FADE_IN_MS),
        label = "LogoFadeIn"
    )

    var splashVisible by remember { mutableStateOf(true) }
    // Applied to the whole screen layer, background included, so fading out reveals whatever is
    // composed beneath.
    val splashAlpha by animateFloatAsState(
        targetValue = if (splashVisible) 1f else 0f,
        animationSpec = tween(FADE_OUT_MS),
        label = "SplashFadeOut"
    )

    LaunchedEffect(Unit) {
        logoVisible = true
    }

    // The frame loop runs in an effect keyed on Unit that never restarts. It reads readiness
    // through this holder so it sees the latest parameter, not the value captured at first
    // composition.
    val currentApplicationReady by rememberUpdatedState(applicationReady)

    // Cycles through the logo frames until the app is ready and at least MINIMUM_TURNS full loops have played.
    LaunchedEffect(Unit) {
        // Frame 0 stays on screen for one delay before the first advance.
        delay(FRAME_DELAY_MS)

        var turns = 0
        while (true) {
            currentFrame += 1

            // After frame 31 the index reaches 32, wraps to 0 and counts a turn. If the app is
            // still not ready, looping continues and the next check comes a full loop later.
            if (currentFrame >= frames.size) {
                currentFrame = 0
                turns += 1

                if (currentApplicationReady && turns >= MINIMUM_TURNS) {
                    currentFrame = 0
                    delay(FINISH_DELAY_MS)
                    break
                }
            }
            delay(FRAME_DELAY_MS)
        }

        // Starts the 1200 ms fade. Waiting the same duration before onFinished lets the fade
        // complete first.
        splashVisible = false
        delay(FADE_OUT_MS.toLong())
        onFinished()
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = splashAlpha }
            .background(SPLASH_BACKGROUND),
        contentAlignment = Alignment.Center
    ) {
        val logoWidth = maxWidth * LOGO_WIDTH_RATIO
        // Title size follows screen height. For example, 800 dp at density 2 gives 1600 px × 0.055
        // = 88 px, which toSp turns into 44 sp at font scale 1.
        val titleSizePx = with(LocalDensity.current) { maxHeight.toPx() } * TITLE_SIZE_RATIO

        // Fading this column fades the logo and title together, separately from splashAlpha.
        Column(
            modifier = Modifier.graphicsLayer { alpha = logoAlpha },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(frames[currentFrame]),
                contentDescription = "Autonica",
                modifier = Modifier
                    .width(logoWidth)
                    .aspectRatio(LOGO_ASPECT_RATIO),
                contentScale = ContentScale.Fit
            )

            Text(
                text = "AUTONICA",
                color = TITLE_COLOR,
                fontSize = with(LocalDensity.current) { titleSizePx.toSp() },
                fontFamily = FontFamily.SansSerif
            )
        }
    }
}
