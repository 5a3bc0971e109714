/*
 * Builds the activity's root screen from state the activity holds. Effects rerun the activity's
 * loading and page work when their keys change. The body shows page elements or a loading message,
 * then draws overlays in declaration order: an error banner, a touch marker while recording, and
 * the splash last, on top. Hooks on the root box send layout, draw and composition timing for the
 * current page to ComposeTimingTracker.
 */
package com.example.autonica

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.example.autonica.media.VideoManager
import com.example.autonica.ui.PageRenderer
import com.example.autonica.ui.SplashScreen
import com.example.autonica.ui.TouchIndicatorManager

@Composable
fun MainActivityContent(activity: MainActivity) {

    val videoState by VideoManager.state.collectAsState()
    val touchMarker by TouchIndicatorManager.state.collectAsState()

    val splashVisible = remember {
        mutableStateOf(true)
    }

    // When loading or elements changes, the running loadingEffect is cancelled and a new one
    // starts.
    LaunchedEffect(
        activity.loading,
        activity.elements
    ) {
        activity.loadingEffect()
    }

    // Keyed on currentPage and elements, so both navigation and a reload restart pageEffect.
    LaunchedEffect(
        activity.currentPage,
        activity.elements
    ) {
        activity.pageEffect()
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(MainActivity.APP_BACKGROUND)
            .onGloballyPositioned {

                // This runs after each layout pass of the root box, not only the first; the
                // tracker gets every call.
                ComposeTimingTracker.firstLayout(
                    activity.currentPage
                )
            }
            .drawWithContent {

                ComposeTimingTracker.firstDrawStart(
                    activity.currentPage
                )

                // The tracker calls before and after drawContent bracket the drawing of every
                // child, overlays included.
                drawContent()

                ComposeTimingTracker.firstDrawEnd(
                    activity.currentPage
                )
            },
        contentAlignment = Alignment.TopStart
    ) {

        // With no elements and loading still true, neither branch matches and only the overlays
        // are drawn.
        when {
            activity.elements.isNotEmpty() -> {

                ComposeTimingTracker.rootCompositionStart(
                    activity.currentPage
                )

                // onNavigate passes the page straight to navigateTo, which changes currentPage and
                // so restarts pageEffect.
                PageRenderer(
                    elements = activity.elements,
                    onNavigate = { page -> activity.navigateTo(page) }
                )

                // SideEffect runs only after this composition is applied, so it marks when the
                // rendered page was committed.
                SideEffect {

                    ComposeTimingTracker.rootCompositionApplied(
                        activity.currentPage
                    )
                }
            }

            !activity.loading -> {

                Text(
                    text = activity.loadingError
                        ?: "XML не найден"
                )
            }
        }

        // The banner only appears when a page is already rendered and an error is also set, and it
        // sits over that page.
        if (
            !activity.loading &&
            activity.elements.isNotEmpty() &&
            activity.loadingError != null
        ) {

            Text(
                text = "XML ERROR\n" +
                        activity.loadingError,
                modifier = Modifier
                    .background(Color(0xE6800000))
                    .padding(12.dp),
                color = Color.White
            )
        }

        // Touch marker overlay shown while the screen is being recorded
        if (
            videoState == VideoManager.State.RECORDING &&
            touchMarker.visible
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // The marker's x and y are used directly as pixel offsets within this full-size
                // canvas.
                val center = Offset(touchMarker.x, touchMarker.y)
                drawCircle(
                    color = Color.White.copy(alpha = 0.55f),
                    radius = 18.dp.toPx(),
                    center = center
                )
                // A 5 dp dark dot is drawn over the 18 dp light disc, which gives a ring with a
                // centre point.
                drawCircle(
                    color = Color.Black.copy(alpha = 0.75f),
                    radius = 5.dp.toPx(),
                    center = center
                )
            }
        }
        // splashVisible is remembered, so once onFinished clears it the splash stays hidden on
        // later recompositions.
        if (splashVisible.value) {
            SplashScreen(
                applicationReady = activity.pageReadyForReveal,
                onFinished = { splashVisible.value = false }
            )
        }
    }
}
