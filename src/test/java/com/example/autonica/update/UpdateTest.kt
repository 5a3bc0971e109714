/*
 * Runs firmware and app updates against a connected StandInController. start() copies the sample
 * content and puts firmware images named FW-type_version and three APKs built with aapt under
 * update/. It also writes three pages that differ only in the APK they name, serves the copy and
 * launches connected with AUTONICA as the working name. Each test opens a page with show and
 * checks the listed versions, the blocks the controller receives, the stored version and the
 * warnings. For APKs it checks the Intent that Robolectric records as the next started activity.
 */
package com.example.autonica.update

import android.content.Intent
import com.example.autonica.MainActivity
import com.example.autonica.stubs.AppHost
import com.example.autonica.stubs.StandInController
import com.example.autonica.ui.WarningWindowManager
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UpdateTest {

    /**
     * A fresh temporary folder per test holds the content copy and aapt's manifests.
     */
    @get:Rule val folder = TemporaryFolder()

    private lateinit var controller: StandInController
    private lateinit var activity: MainActivity
    /**
     * A fixed seed gives the same bytes every run. With 256-byte blocks, 2100 bytes are 8 full
     * blocks (2048) and one of 52, and StandInController asks for more after block 7 and after the
     * short block.
     */
    private val firmware12 = Random(12).nextBytes(2100)   // 9 blocks: two batches, a short last block
    /**
     * Only ever listed, never flashed; the same bytes also fill the beta and AUTONIC files.
     */
    private val firmware110 = Random(110).nextBytes(700)

    /** The installed app is com.example.autonica, versionCode 9; aapt builds APKs to offer. */
    private fun apk(file: File, packageName: String, versionCode: Int) {
        // Each call gets its own folder so manifests do not clash; the manifest holds only the
        // package name and versionCode.
        val manifest = File(folder.newFolder(), "AndroidManifest.xml")
        manifest.writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName" android:versionCode="$versionCode"/>"""
        )
        // aapt must be on the PATH and framework-res.apk at this path; inheritIO sends aapt's
        // output to the test console, and a nonzero exit fails the test.
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", file.path)
            .inheritIO().start()
        assertEquals(0, aapt.waitFor())
    }

    @Before
    fun start() {
        val content = folder.newFolder("content")
        File("stubs/content").copyRecursively(content)
        // The file names follow the pages' firmwareFile template FW-{type}_{version}.
        val update = File(content, "update").apply { mkdirs() }
        File(update, "FW-AUTONICA_1.2").writeBytes(firmware12)
        File(update, "FW-AUTONICA_1.10").writeBytes(firmware110)
        File(update, "FW-AUTONICA_beta").writeBytes(firmware110)
        File(update, "FW-AUTONIC_9.9").writeBytes(firmware110)   // another type, listed first, a prefix of AUTONICA-1 within a word
        // versionCode 10 is above the installed 9 and 8 is below it; other.apk has a different
        // package.
        apk(File(update, "newer.apk"), "com.example.autonica", 10)
        apk(File(update, "older.apk"), "com.example.autonica", 8)
        apk(File(update, "other.apk"), "com.example.other", 10)
        // The pages differ only in appFile; updateFiles has zero size and draws nothing.
        fun page(name: String, appFile: String) = File(content, "page/$name").writeText(
            """
            <page>
                <updateFiles x="0" y="0" width="0" height="0" appFile="$appFile" firmwareFile="FW-{type}_{version}"/>
                <firmwareVersions x="5" y="5" width="60" height="15"/>
                <progressBar x="5" y="25" width="60" height="5" input="firmwareUpdate" fillColor="#00A000"/>
                <button name="start" x="5" y="40" width="30" height="15" clickCommand="Update_Btn" background="#1F4FA8,100"/>
                <button name="tablet_update_start" x="40" y="40" width="30" height="15" background="#1F4FA8,100"/>
                <image name="external_update_available" x="70" y="5" width="10" height="10" background="#FF0000,100"/>
                <image name="tablet_update_available" x="85" y="5" width="10" height="10" background="#FFFF00,100"/>
            </page>
            """.trimIndent()
        )
        page("update.xml", "newer.apk")
        page("older.xml", "older.apk")
        page("other.xml", "other.apk")
        // Served first, so the launch inside launchConnected finds a server and does not serve its
        // content argument again.
        AppHost.serve(content)
        val (shown, standIn) = AppHost.launchConnected(content = content, workingName = "AUTONICA")
        activity = shown
        controller = standIn
        AppHost.run(500)
    }

    @After
    fun stop() {
        controller.detach()
    }

    private fun show(page: String) {
        activity.navigateTo(page)
        // The wait ends when currentPage reads "page/" plus the file name and loading is over; 500
        // ms more let the page draw.
        assertTrue(AppHost.runUntil { activity.currentPage == "page/$page" && !activity.loading })
        AppHost.run(500)
    }

    private fun tap(xFraction: Float, yFraction: Float) = AppHost.tap(activity.window.decorView, xFraction, yFraction)

    private fun colorAt(xFraction: Float, yFraction: Float) = AppHost.colorAt(activity, xFraction, yFraction)

    @Test
    fun syncedFirmwareIsListedChosenAndFlashedBlockByBlockAndAnUnacknowledgedBlockFailsTheUpdate() {
        show("update.xml")
        // Listed for the connected controller's type, newest first; a name off the template is not.
        assertEquals(listOf("1.10", "1.2"), UpdateManager.getFirmwareVersions("AUTONICA").map { it.version })
        assertEquals("AUTONICA", UpdateManager.getConnectedFirmwareDeviceType())
        // The newest version is preselected.
        assertEquals("1.10", FirmwareVersionSelectionStore.selectedVersion("AUTONICA"))
        assertEquals("no installed version known: no badge", 0x121212, colorAt(0.75f, 0.1f))

        // x 0.55 falls in the right half of the versions list (x 5-65%, y 5-20%).
        tap(0.55f, 0.165f)   // the second version box
        assertEquals("1.2", FirmwareVersionSelectionStore.selectedVersion("AUTONICA"))
        // The start button (x 5-35%, y 40-55%) sends Update_Btn.
        tap(0.2f, 0.475f)
        assertTrue(AppHost.runUntil(10_000) { FirmwareUpdateManager.progress.value.state == FirmwareUpdateManager.State.COMPLETED })
        assertArrayEquals(firmware12, controller.firmware)
        // Nine APP_DATA frames for nine blocks, so each block was sent once.
        assertEquals(9, controller.received().count { it.code == controller.code("APP_DATA") })
        assertEquals("1.2", UpdateStateStore.getVersion("AUTONICA"))
        assertTrue(WarningWindowManager.isOpen("external_update_success"))
        AppHost.run(300)
        // The progress bar (x 5-65%, y 25-30%) is green at x 60%.
        assertEquals(0x00A000, colorAt(0.6f, 0.275f))
        assertEquals("1.2 installed, 1.10 synced: the badge shows", 0xFF0000, colorAt(0.75f, 0.1f))

        // The controller acknowledges no block: block 0 goes out 1 + 5 times, then the update fails.
        WarningWindowManager.close()
        controller.clearReceived()
        // The controller then records APP_DATA frames without answering them, so no block is
        // confirmed.
        controller.ignored += "APP_DATA"
        tap(0.2f, 0.475f)
        assertTrue(AppHost.runUntil(5_000) { FirmwareUpdateManager.progress.value.state == FirmwareUpdateManager.State.ERROR })
        // packet[1] holds the low byte of the block number, so only frames for block 0 are
        // counted.
        assertEquals(6, controller.received().count { it.code == controller.code("APP_DATA") && it.packet[1].toInt() == 0 })
        assertTrue(WarningWindowManager.isOpen("external_update_error"))
        // The failed run leaves the stored version at 1.2.
        assertEquals("1.2", UpdateStateStore.getVersion("AUTONICA"))
    }

    @Test
    fun aNewerApkOfThisAppIsOfferedToTheInstallerAnOlderOneOrAnotherPackageIsNot() {
        // The shadowed package manager reports that this app may request package installs.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
        show("update.xml")
        // The yellow tablet badge (x 85-95%) shows because newer.apk's versionCode 10 is above 9.
        assertEquals(0xFFFF00, colorAt(0.9f, 0.1f))
        // Taps tablet_update_start (x 40-70%, y 40-55%).
        tap(0.55f, 0.475f)
        val offered = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, offered.action)
        // The APK is offered through the app's FileProvider authority with the APK MIME type.
        assertEquals("com.example.autonica.fileprovider", offered.data!!.authority)
        assertEquals("application/vnd.android.package-archive", offered.type)

        // nextStartedActivity removes each Intent it returns, so null here means nothing was
        // started since the previous check.
        for (page in listOf("older.xml", "other.xml")) {
            WarningWindowManager.close()
            show(page)
            // For older.apk only the window's base colour 0x121212 shows where the badge would be.
            if (page == "older.xml") assertEquals(0x121212, colorAt(0.9f, 0.1f))
            tap(0.55f, 0.475f)
            assertNull(page, shadowOf(activity).nextStartedActivity)
        }
    }
}
