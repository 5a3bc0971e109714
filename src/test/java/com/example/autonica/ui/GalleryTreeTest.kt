/*
 * Tests the galleryTree element over media rows inserted, through the ContentResolver, into a
 * StandInMediaStore installed before each test. launchGallery serves a page holding only the
 * gallery and waits until it is shown. Rows are read from merged Compose semantics with their
 * window bounds, sorted top to bottom. Taps go to a row's centre through AppHost.press, and
 * colours come from AppHost.screenshot. The tests cover which folders and files make up the tree,
 * sorting by the Name header, selection highlighting, photo preview and video surface, and an
 * empty gallery.
 */
package com.example.autonica.ui

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.example.autonica.MainActivity
import com.example.autonica.stubs.AppHost
import com.example.autonica.stubs.StandInMediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryTreeTest {

    @get:Rule val temporary = TemporaryFolder()

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun installMediaStore() {
        // Installed before any putMedia call and before launch, so both use it.
        StandInMediaStore.install()
    }

    /**
     * Closes the gallery (its player is released) and lets pending frames run: a frame left
     * pending when a test ends stalls the frame clock of the next test in this sandbox. The
     * sample content is served again for the tests that follow.
     */
    @After
    fun closeTheGallery() {
        // Only tests that launched the gallery set controller; the activity goes through pause,
        // stop and destroy in that order.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        AppHost.run(500)
        AppHost.serve(File("stubs/content"))
    }

    /** The sample content with a page/index.xml holding only a gallery over the whole screen. */
    private fun launchGallery() {
        val content = temporary.newFolder("content")
        File("stubs/content").copyRecursively(content)
        // selectedBackground #0000FF is the colour that rowBackground compares against.
        File(content, "page/index.xml").writeText(
            """<page><galleryTree name="gallery" x="0" y="0" width="100" height="100" selectedBackground="#0000FF" fontSize="4"/></page>"""
        )
        AppHost.serve(content)
        controller = AppHost.launch()
        activity = controller.get()
        assertTrue("gallery page shown", AppHost.runUntilPageShown(activity))
    }

    private fun putMedia(collection: Uri, folder: String, name: String, mimeType: String, dateModified: Long, bytes: ByteArray) {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // RELATIVE_PATH places the file in the folder tree, and DATE_MODIFIED orders the default
        // sort. The !! throws if the insert fails.
        val uri = resolver.insert(collection, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
            put(MediaStore.MediaColumns.DATE_MODIFIED, dateModified)
        })!!
        // The bytes are written after the row exists, through the uri the insert returned.
        resolver.openOutputStream(uri)!!.use { it.write(bytes) }
    }

    private fun redPng(): ByteArray {
        // A solid red 40×40 image, so the preview centre reads 0xFF0000 once it shows.
        val bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** Every view of the window, level by level. */
    private fun views(): Sequence<View> =
        generateSequence(listOf<View>(activity.window.decorView)) { level ->
            level.flatMap { view -> (view as? ViewGroup)?.let { group -> (0 until group.childCount).map(group::getChildAt) }.orEmpty() }
                .takeIf { it.isNotEmpty() }
        }.flatten()

    /** Texts on screen with their bounds in the window, top to bottom (laid out first: nothing draws the window here). */
    private fun texts(): List<Pair<String, Rect>> {
        // The layout is forced because no drawing pass runs here, and bounds read without it could
        // be stale.
        val root = views().filterIsInstance<RootForTest>().first()
        root.measureAndLayoutForTest()
        // With merging, a row's texts arrive as one node and are joined into one string.
        return root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
            .mapNotNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.let { it.joinToString("") to node.boundsInWindow } }
            .sortedBy { it.second.top }
    }

    /** The tree's rows: folders "▾ name", files "• name", indented by depth. */
    private fun rows(): List<String> =
        texts().map { it.first }.filter { it.trimStart().startsWith("\u25be") || it.trimStart().startsWith("\u2022") }

    private fun tap(text: String) {
        // File markers are stripped but folder markers are not, so tap("Name") hits the header and
        // not a folder. The first match from the top wins.
        val bounds = texts().first { it.first.trim().removePrefix("\u2022 ").startsWith(text) }.second
        AppHost.press(activity.window.decorView, bounds.center.x, bounds.center.y)
    }

    /** The colour just inside the right end of the row showing [text] (its background). */
    private fun rowBackground(text: String): Int {
        val bounds = texts().first { it.first.trim().removePrefix("\u2022 ").removePrefix("\u25be ") == text }.second
        // Samples two pixels in from the row's right edge at its vertical centre, with alpha
        // masked off.
        return AppHost.screenshot(activity).getPixel(bounds.right.toInt() - 2, bounds.center.y.toInt()) and 0xFFFFFF
    }

    @Test
    fun photosAndVideosShowAsAFolderTreeAndTheSortOrderSwitches() {
        // Dates give a = 300, c = 200, b = 100, so newest first is a, c, b. top.png (50) sits
        // directly in Autonica after the Order1 branch. other.png is excluded even though it is
        // the newest, at 400.
        putMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/Autonica/Order1/", "a.png", "image/png", 300, redPng())
        putMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/Autonica/Order1/", "b.png", "image/png", 100, redPng())
        putMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/Autonica/Order1/", "c.mp4", "video/mp4", 200, ByteArray(16))
        putMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/Autonica/", "top.png", "image/png", 50, redPng())
        putMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/Other/", "other.png", "image/png", 400, redPng())
        launchGallery()

        // Photos and videos of one folder share its branch; files of Pictures/Other stay out.
        val tree = { first: String, second: String, third: String ->
            listOf("\u25be Autonica", "  \u25be Order1", "    \u2022 $first", "    \u2022 $second", "    \u2022 $third", "  \u2022 top.png")
        }
        // Newest first by default, then by name (still descending), then by name ascending.
        assertTrue(AppHost.runUntil { rows().isNotEmpty() })
        assertEquals(tree("a.png", "c.mp4", "b.png"), rows())
        tap("Name")
        // The first tap on Name sorts by name descending (c, b, a); the second switches to
        // ascending.
        assertTrue(AppHost.runUntil(5_000) { rows() == tree("c.mp4", "b.png", "a.png") })
        tap("Name")
        assertTrue(AppHost.runUntil(5_000) { rows() == tree("a.png", "b.png", "c.mp4") })
    }

    @Test
    fun selectingAPhotoShowsItAndSelectingAVideoPlaysIt() {
        putMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/Autonica/Order1/", "photo.png", "image/png", 100, redPng())
        putMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/Autonica/Order1/", "video.mp4", "video/mp4", 200, ByteArray(16))
        launchGallery()
        // Four rows: Autonica, Order1, photo.png and video.mp4, with the photo and video merged
        // into one Order1 branch.
        assertTrue(AppHost.runUntil { rows().size == 4 })
        // Nothing is selected yet: no row, folder or file, has the selected background.
        assertNotEquals(0x0000FF, rowBackground("Order1"))
        assertNotEquals(0x0000FF, rowBackground("photo.png"))

        tap("photo.png")
        assertEquals(0x0000FF, rowBackground("photo.png"))
        // The preview is sampled at three quarters of the width and half the height, where the
        // selected photo is expected to show.
        val previewCentre = { AppHost.screenshot(activity).let { it.getPixel(it.width * 3 / 4, it.height / 2) and 0xFFFFFF } }
        assertTrue(AppHost.runUntil(5_000) { previewCentre() == 0xFF0000 })

        tap("video.mp4")
        // The gallery_video_player surface takes the photo's place.
        assertTrue(AppHost.runUntil(5_000) { views().filterIsInstance<SurfaceView>().count() == 1 })
        // After the video is selected, the red photo no longer shows at the preview point.
        assertNotEquals(0xFF0000, previewCentre())
    }

    @Test
    fun anEmptyGalleryShowsNoRows() {
        launchGallery()
        // The "Date" header proves the gallery composed; the extra second gives any late rows time
        // to appear before the tree is checked as empty.
        assertTrue(AppHost.runUntil { texts().any { it.first.startsWith("Date") } })
        AppHost.run(1_000)
        assertEquals(emptyList<String>(), rows())
    }
}
