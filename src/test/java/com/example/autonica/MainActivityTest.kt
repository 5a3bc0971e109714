/*
 * Drives MainActivity under Robolectric with page content that AppHost serves from stubs/content.
 * Each test starts from a displayed index page and checks one of three things: drawn colours, a
 * page round trip that restores selections, or the error path for a missing page. Teardown
 * finishes the activity and keeps the looper running so the next test starts from a fresh launch.
 */
package com.example.autonica

import com.example.autonica.stubs.AppHost
import com.example.autonica.ui.UiSelectionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // Content is served before the launch so the first page load finds it.
        AppHost.serve(File("stubs/content"))
        activity = AppHost.launch().get()
        // Waits past the splash until the index page is displayed, which is the starting state
        // every test assumes.
        assertTrue("index page shown", AppHost.runUntilPageShown(activity))
    }

    @After
    fun finish() {
        AppHost.finish()
        // Keeps the host running for 300 ms so work queued by the finishing activity completes
        // inside this test.
        AppHost.run(300)
    }

    /**
     * Tap coordinates are fractions of the decor view, matching the fractional element layout of
     * the pages.
     */
    private fun tap(xFraction: Float, yFraction: Float) = AppHost.tap(activity.window.decorView, xFraction, yFraction)

    private fun colorAt(xFraction: Float, yFraction: Float) = AppHost.colorAt(activity, xFraction, yFraction)

    @Test
    fun splashGivesWayToTheIndexPageWithElementsAtTheirPositions() {
        assertEquals("page/index.xml", activity.currentPage)
        // Sampling pixels at fixed screen fractions shows the elements were drawn at their page
        // positions and not merely loaded.
        assertEquals(0x1E7F3A, colorAt(0.25f, 0.6f))
        assertEquals(0x121212, colorAt(0.02f, 0.9f))
        assertEquals(0x1F4FA8, colorAt(0.58f, 0.58f))
    }

    @Test
    fun clickPageLoadsTheTargetAndBackReturnsWithRestoredSelections() {
        // This is the selection Back must restore; the change to "auto" made on the second page
        // must not survive the return.
        UiSelectionState.select("mode", "manual")
        tap(0.72f, 0.5f)
        assertTrue(AppHost.runUntil { activity.currentPage == "page/second.xml" && !activity.loading })
        // Lets the second page finish drawing before its colour is sampled.
        AppHost.run(300)
        assertEquals(0x8A2BE2, colorAt(0.5f, 0.1f))
        UiSelectionState.select("mode", "auto")

        tap(0.2f, 0.8f)
        assertTrue(AppHost.runUntil { activity.currentPage == "page/index.xml" && !activity.loading })
        assertEquals("manual", UiSelectionState.state("mode").value)
    }

    @Test
    fun aMissingPageShowsTheErrorText() {
        // The name is given without the page/ prefix; the activity adds it, as the error text
        // asserted below shows.
        activity.navigateTo("missing.xml")
        assertTrue(AppHost.runUntil { !activity.loading && activity.loadingError != null })
        // A failed load leaves no elements behind from the page shown before it.
        assertTrue(activity.elements.isEmpty())
        assertTrue(activity.loadingError!!.contains("page/missing.xml"))
    }
}
