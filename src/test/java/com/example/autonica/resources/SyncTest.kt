/*
 * Runs the app's resource synchronization end to end against a local content server under
 * Robolectric. Each test copies stubs/content into a temporary folder, serves that copy through
 * AppHost, launches MainActivity and waits for the index page. It then edits server files or the
 * app's content directory and calls pass() to run one background loop pass on demand. Assertions
 * compare files byte for byte, check SyncManager.SyncResult counts and logs/system.log lines, and
 * inspect the shown elements. stopServer runs after every test, so each test serves its own copy.
 */
package com.example.autonica.resources

import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import com.example.autonica.MainActivity
import com.example.autonica.language.LanguageManager
import com.example.autonica.stubs.AppHost
import com.example.autonica.update.UpdateFileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SyncTest {

    @get:Rule
    val temporaryFolder = TemporaryFolder()

    /** The server's content: a copy of stubs/content that a test may change. */
    private lateinit var content: File
    /**
     * Set by startAndShowIndex or directly by a test; pass, shownText and the tests read it, so it
     * must be set before they run.
     */
    private lateinit var activity: MainActivity

    @Before
    fun copyContent() {
        content = temporaryFolder.newFolder("content")
        // Copying before each test keeps edits made by changeServerFile out of stubs/content and
        // out of the next test.
        File("stubs/content").copyRecursively(content)
    }

    @After
    fun stopServer() = AppHost.stopServing()

    private fun startAndShowIndex() {
        // The server is started before the launch so the activity's start-up sync can reach it.
        AppHost.serve(content)
        activity = AppHost.launch(content).get()
        assertTrue("index page shown", AppHost.runUntilPageShown(activity))
    }

    /** One pass of the app's background loop (runBackgroundSynchronization), run now. */
    private fun pass(): SyncManager.SyncResult {
        // Stays null until the launched coroutine ends, which is how the wait below knows the pass
        // has finished.
        var result: SyncManager.SyncResult? = null
        activity.lifecycleScope.launch {
            val passResult = withContext(Dispatchers.IO) { activity.syncResult() }
            activity.logSyncResult(passResult)
            // Resources are applied only after a successful pass that downloaded or deleted
            // something; a failed pass, or one where every file was unchanged, leaves the shown
            // page as it was.
            if (passResult.success && (passResult.downloaded > 0 || passResult.deleted > 0)) {
                activity.applySynchronizedResources()
            }
            result = passResult
        }
        // Both conditions are needed: the result must be stored and the activity must have
        // finished loading the applied resources, so tests see the updated page. The wait is
        // bounded at 30 000 ms.
        assertTrue("sync pass done", AppHost.runUntil(30_000) { result != null && !activity.loading })
        // The assertion above only passes once result is non-null, so this never throws after it.
        return result!!
    }

    private fun shownText(name: String): String? =
        activity.elements.first { it.attributes["name"] == name }.attributes["text"]

    private fun log(): String = File(AppHost.contentDirectory, "logs/system.log").readText()

    private fun changeServerFile(path: String, from: String, to: String) =
        File(content, path).let { it.writeText(it.readText().replace(from, to)) }

    @Test
    fun firstSyncDownloadsPagesCommandsAndTextsAndTheIndexPageShows() {
        startAndShowIndex()
        for (path in listOf("page/index.xml", "page/controls.xml", "command.h", "lang/en.txt")) {
            assertArrayEquals(path, File(content, path).readBytes(), File(AppHost.contentDirectory, path).readBytes())
        }
        assertEquals("page/index.xml", activity.currentPage)
        assertTrue(shownText("title")!!.startsWith("Autonica,"))
        // The log counts six downloads, more than the four paths compared above, and nothing is
        // unchanged because the content directory started empty.
        assertTrue(log().contains("Sync: success=true downloaded=6 deleted=0 unchanged=0"))
    }

    @Test
    fun nextPassFetchesChangedFilesDeletesUnlistedOnesAndShowsTheChangedPage() {
        startAndShowIndex()
        changeServerFile("page/index.xml", "Autonica,", "Resynced,")
        changeServerFile("lang/en.txt", "Control panel", "Second panel")
        // This file exists only in the app's content directory and is not listed by the server, so
        // the pass must delete it.
        val unlisted = File(AppHost.contentDirectory, "page/old.xml").apply { writeText("<page/>") }

        // Two server files were edited, so downloaded is 2. The planted old.xml gives deleted 1.
        // The other four of the six files synced at start are unchanged, giving 4.
        assertEquals(SyncManager.SyncResult(success = true, downloaded = 2, deleted = 1, unchanged = 4), pass())
        assertFalse(unlisted.exists())
        assertTrue(shownText("title")!!.startsWith("Resynced,"))
        // The changed lang/en.txt must be loaded into LanguageManager, not just written to disk.
        assertEquals("Second panel", LanguageManager.get("start_title"))
    }

    @Test
    fun aDownloadWithTheWrongHashOrSizeIsRefusedAndTheOldFileKept() {
        startAndShowIndex()
        val local = File(AppHost.contentDirectory, "page/index.xml")
        val old = local.readBytes()
        changeServerFile("page/index.xml", "Autonica,", "Resynced,")
        val changed = File(content, "page/index.xml").readBytes()

        // Overwriting byte 1 keeps the size but changes the content, so only the SHA-256 check can
        // catch it. Appending one byte below changes the size instead.
        AppHost.server!!.serveInstead("page/index.xml", changed.copyOf().also { it[1] = 'X'.code.toByte() })
        val wrongHash = pass()
        AppHost.server!!.serveInstead("page/index.xml", changed + 'x'.code.toByte())
        val wrongSize = pass()

        for (result in listOf(wrongHash, wrongSize)) {
            assertFalse(result.success)
            // Both kinds of failure give success=false and the same error naming the one skipped
            // file.
            assertEquals("Skipped 1 broken file(s): page/index.xml", result.error)
        }
        assertTrue(log().contains("Invalid SHA-256: page/index.xml"))
        assertTrue(log().contains("Invalid file size: page/index.xml"))
        assertArrayEquals(old, local.readBytes())
        // The partial download is removed as well as refused, and the old page stays shown.
        assertFalse(File(local.parentFile, "index.xml.part").exists())
        assertTrue(shownText("title")!!.startsWith("Autonica,"))
    }

    @Test
    fun updateFilesLandInTheUpdateStoreKeepingTheThreeNewestFirmwareVersionsPerType() {
        // The page is edited before launch so the first sync already sees the updateFiles element
        // with its {type} and {version} patterns.
        changeServerFile(
            "page/index.xml", "</page>",
            "<updateFiles x=\"0\" y=\"0\" width=\"1\" height=\"1\" appFile=\"autonica.apk\" " +
                "firmwareFile=\"RC_CU-{type}_{version}.bin\"/>\n</page>"
        )
        val update = File(content, "update").apply { mkdirs() }
        for (name in listOf("RC_CU-A_1.bin", "RC_CU-A_2.bin", "RC_CU-A_3.bin", "RC_CU-A_10.bin", "RC_CU-B_1.bin", "autonica.apk")) {
            File(update, name).writeText(name)
        }
        startAndShowIndex()
        // Written after the first sync, so only the next pass can fetch it; type A then has
        // versions 1, 2, 3, 10 and 11.
        File(update, "RC_CU-A_11.bin").writeText("RC_CU-A_11.bin")

        assertTrue(pass().success)
        // Versions compare as numbers: of A's 1, 2, 3, 10 and 11 the three newest are 11, 10 and
        // 3, while text order would have put 3 above 10. B keeps its only version 1.
        assertEquals(
            listOf("A 11", "A 10", "A 3", "B 1"),
            UpdateFileManager.listFirmwareVersions().map { "${it.deviceType} ${it.version}" }
        )
        assertEquals("RC_CU-A_11.bin", UpdateFileManager.readBytes("update/RC_CU-A_11.bin")!!.decodeToString())
        assertTrue(UpdateFileManager.exists("update/autonica.apk"))
        // Update files go to UpdateFileManager's store and never stay under the content directory.
        assertFalse(File(AppHost.contentDirectory, "update").exists())
    }

    @Test
    fun withTheServerDownAPassFailsAndTheAppKeepsItsPage() {
        startAndShowIndex()
        // Stopped after the index page is shown, so only the next pass meets the missing server.
        AppHost.server!!.stop()

        val result = pass()
        assertFalse(result.success)
        assertEquals(0, result.downloaded)
        assertTrue(log().contains("Sync: success=false downloaded=0"))
        assertEquals("page/index.xml", activity.currentPage)
        // A failed background pass sets no loading error and keeps the current page and its
        // content.
        assertNull(activity.loadingError)
        assertTrue(shownText("title")!!.startsWith("Autonica,"))
    }

    @Test
    fun aFailedStartSyncSchedulesTheNextPassInFiveMinutes() {
        // Serving and stopping at once makes the start-up sync fail, so no page loads.
        AppHost.serve(content).stop()
        activity = AppHost.launch(content).get()
        assertTrue(AppHost.runUntilPageShown(activity))
        assertTrue(activity.elements.isEmpty())
        assertTrue(activity.loadingError!!.contains("page/index.xml"))

        // The loop's delay is the main looper's last task (running it would move the clock 5 minutes on)
        val wait = shadowOf(Looper.getMainLooper()).lastScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
        // lastScheduledTaskTime is an absolute uptime, so subtracting the current uptime leaves
        // the remaining delay. Anything from 240 000 to 300 000 ms (four to five minutes) passes.
        assertTrue("next pass in $wait ms", wait in 240_000L..300_000L)
    }
}
