/*
 * Writes a page of media buttons, a video timer and an order button into a temp copy of the
 * content, then taps them by screen fraction. StandInMediaStore records each stored item as a row
 * with its relative path, display name, pending flag, URI and file. Photo tests compare saved
 * images with what the page drew, camera tests return results through the activity shadow, and the
 * recording test walks through consent, the foreground service and VideoManager's states. Setup
 * drains start-up activity requests so each test sees only its own; teardown clears the order and
 * restores the default content.
 */
package com.example.autonica.media

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaRecorder
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import com.example.autonica.MainActivity
import com.example.autonica.order.OrderManager
import com.example.autonica.stubs.AppHost
import com.example.autonica.stubs.StandInMediaStore
import com.example.autonica.stubs.StandInScreenCapture
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource

/** Jobs 20, 21, 22 and 24: photo, camera and screen-recording buttons and the order picker, on a page MainActivity shows. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaTest {

    private lateinit var store: StandInMediaStore
    private lateinit var activity: MainActivity
    private val decor: View get() = activity.window.decorView

    @Before
    fun start() {
        // Installed before the launch so every insert the app makes appears in store.rows.
        store = StandInMediaStore.install()
        val content = Files.createTempDirectory("media-content").toFile()
        File("stubs/content").copyRecursively(content)
        // The dialog tap below picks the second row and expects B-200, so the # line is not listed
        // as an order.
        File(content, "orders.txt").writeText("# orders\nA-100\nB-200\n")
        // Page coordinates are percentages of the screen; the companion points are element
        // centres, e.g. photo x = 2 + 15/2 = 9.5% gives 0.095 and y = 5 + 20/2 = 15% gives 0.15.
        File(content, "page/index.xml").writeText(
            """
            <page>
                <photoButton name="photo" x="2" y="5" width="15" height="20" background="#C03030,100" photoFolder="Shots" photoName="Board"/>
                <cameraButton name="camera" x="22" y="5" width="15" height="20" background="#30C030,100" cameraFolder="Cam" cameraName="Front"/>
                <cameraVideoButton name="cameraVideo" x="42" y="5" width="15" height="20" background="#3030C0,100" videoFolder="CamVideo" videoName="Clip"/>
                <videoButton name="record" x="62" y="5" width="15" height="20" background="#C0C030,100" videoFolder="Rec" videoName="Screen" recordTime="true"/>
                <videoTimer name="timer" x="80" y="5" width="18" height="10" background="#000000,100"/>
                <photoButton name="areaPhoto" x="80" y="20" width="15" height="10" background="#808080,100" photoFolder="Shots" photoName="Area"
                             capture="area" captureX="22" captureY="5" captureWidth="15" captureHeight="20"/>
                <button name="order" x="2" y="40" width="30" height="20" orderFile="orders.txt" background="#1F4FA8,100" text=",Roboto,40%,#FFFFFF,100,center,center,word">
                    <indicator input="order" background="0" text="Roboto,45%,#FFFFFF,100,center,center"/>
                </button>
            </page>
            """.trimIndent()
        )
        AppHost.serve(content)
        activity = AppHost.launch().get()
        assertTrue("page shown", AppHost.runUntilPageShown(activity))
        // Drains activity requests started during launch, so later reads of
        // nextStartedActivityForResult return only the camera or consent request the test
        // triggers.
        while (shadowOf(activity).nextStartedActivityForResult != null) Unit
    }

    @After
    fun finish() {
        OrderManager.clear()
        // Other tests launch on the sample content the host serves by default.
        AppHost.serve(File("stubs/content"))
    }

    @Test
    fun photosOfTheScreenAndOfAnAreaGoToPicturesWithTheShutterAndTheChosenOrderAsSubFolder() {
        val shutter = mutableListOf<ShadowMediaPlayer>()
        // Gives every MediaPlayer data source media info so the shadow can prepare and start the
        // shutter sound.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(60_000, 0) }
        // Collects the shadow of each player the app creates; a photo must create exactly one and
        // leave it started.
        ShadowMediaPlayer.setCreateListener { _, shadow -> shutter += shadow }

        tap(decor, PHOTO)
        // With no order selected yet, the Shots folder sits directly under Pictures.
        val screen = awaitStored("Pictures/Shots")
        assertTrue(screen.displayName!!, screen.displayName!!.matches(Regex("Board_.+_.+\\.png")))
        val shot = BitmapFactory.decodeFile(screen.file.path)
        // The saved image is the whole screen, so the camera button's centre fraction lands on its
        // 0x30C030 background; alpha is masked off.
        assertEquals(0x30C030, shot.getPixel((shot.width * CAMERA.first).toInt(), (shot.height * CAMERA.second).toInt()) and 0xFFFFFF)
        assertEquals(ShadowMediaPlayer.State.STARTED, shutter.single().state)

        // The order button's list selects an order; its indicator shows it.
        val indicatorBefore = whitePixels(ORDER_BOX)
        tap(decor, ORDER)
        val dialog = ShadowDialog.getLatestDialog()!!.window!!.decorView
        // OrderListContent: a panel 32% x 70% of the dialog, centred, padded 4% of its width, rows 12% of its height.
        tap(dialog, 0.5f to 0.15f + 0.0128f * dialog.width / dialog.height + 0.084f * 1.5f)
        assertEquals("B-200", OrderManager.get())
        assertTrue(whitePixels(ORDER_BOX) > indicatorBefore + 20)

        tap(decor, AREA_PHOTO)
        // Once an order is selected it becomes a subfolder, giving Pictures/Shots/B-200.
        val area = BitmapFactory.decodeFile(awaitStored("Pictures/Shots/B-200").file.path)
        // captureWidth 15 makes the crop 15% of the screenshot width, using integer division as in
        // the assertion.
        assertEquals(shot.width * 15 / 100, area.width)
        // The capture area is the camera button's rectangle, so its centre shows the same green.
        assertEquals(0x30C030, area.getPixel(area.width / 2, area.height / 2) and 0xFFFFFF)
    }

    @Test
    fun cameraResultsAreStoredUnderOrderNamesAndACancelledCaptureStoresNothing() {
        // Selected before the capture so the order name appears in the stored file name.
        OrderManager.select("A-100")
        tap(decor, CAMERA)
        val photoRequest = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photoRequest.intent.action)
        val output = photoRequest.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.example.autonica.fileprovider", output.authority)
        // The camera app writes its picture through the URI it was granted.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        activity.contentResolver.openOutputStream(output)!!.use { it.write(jpeg) }
        // RESULT_OK makes the app store what was written through the URI; the byte comparison
        // below shows it is stored unchanged.
        shadowOf(activity).receiveResult(photoRequest.intent, Activity.RESULT_OK, null)
        val photo = awaitStored("Pictures/Cam")
        // The name is cameraName, then the order, then groups of eight and six digits, with a .jpg
        // extension.
        assertTrue(photo.displayName!!, photo.displayName!!.matches(Regex("Front_A-100_\\d{8}_\\d{6}\\.jpg")))
        assertArrayEquals(jpeg, photo.file.readBytes())

        tap(decor, CAMERA_VIDEO)
        val videoRequest = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, videoRequest.intent.action)
        // Cancelling the video capture must not add a row to the store.
        shadowOf(activity).receiveResult(videoRequest.intent, Activity.RESULT_CANCELED, null)
        AppHost.run(300)
        assertEquals(listOf(photo.uri), store.rows.map { it.uri })
        // The camera cache folder is empty afterwards, which also covers the photo's temporary
        // file.
        assertEquals(emptyList<String>(), File(activity.cacheDir, "camera").list()!!.toList())
    }

    @Test
    fun aRecordingStartsAfterConsentShowsTimerAndTouchMarkerAndStopFinalisesTheMovie() {
        // Granted up front, so the tap goes straight to the screen-capture consent without asking
        // for the microphone.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        tap(decor, RECORD)
        val capture = StandInScreenCapture()
        // Returns a consent result from StandInScreenCapture; the app then starts
        // VideoCaptureService with it.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, capture.consentResult())
        // The host runs the foreground service the app started with the consent.
        val service = Robolectric.buildService(VideoCaptureService::class.java, shadowOf(activity.application).nextStartedService)
            .create().startCommand(0, 1).get()
        // The service must be in the foreground before VideoManager reports READY.
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // READY holds consent without recording; the next RECORD tap starts a recording.
        assertTrue(AppHost.runUntil { VideoManager.state.value == VideoManager.State.READY })

        tap(decor, RECORD)
        assertTrue(AppHost.runUntil { VideoManager.state.value == VideoManager.State.RECORDING })
        // Reads VideoManager's private mediaRecorder field to reach the recorder's shadow.
        val recorder = shadowOf(VideoManager::class.java.getDeclaredField("mediaRecorder").apply { isAccessible = true }.get(VideoManager) as MediaRecorder)
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.state)
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, recorder.audioSource)
        // The movie row is inserted when recording starts and stays pending until stop; this same
        // row object is checked again after the stop.
        val movie = store.rows.single()
        assertEquals("Movies/Rec", movie.relativePath)
        assertTrue(movie.pending)

        val timer = timerPixels()
        val timerStart = SystemClock.elapsedRealtime()
        // More than a second passes, so the displayed time must have changed.
        assertTrue(AppHost.runUntil { SystemClock.elapsedRealtime() - timerStart > 1_200 })
        assertFalse("the timer counts", timer.contentEquals(timerPixels()))

        // A spot that no page element covers, so any colour change there comes from the touch
        // marker.
        val spot = 0.5f to 0.85f
        val background = colorAt(spot)
        touch(decor, MotionEvent.ACTION_DOWN, spot)
        assertNotEquals("touch marker", background, colorAt(spot))
        touch(decor, MotionEvent.ACTION_UP, spot)
        assertEquals(background, colorAt(spot))

        tap(decor, RECORD)
        // Stopping clears the pending flag on the same row and returns to READY, still holding
        // consent.
        assertTrue(AppHost.runUntil { VideoManager.state.value == VideoManager.State.READY && !movie.pending })
        assertTrue(movie.displayName!!, movie.displayName!!.startsWith("Screen_"))
        assertFalse(VideoTimerManager.running.value)

        capture.stopSharing()
        // Ending the share drops the state back to PERMISSION and stops the capture service.
        assertTrue(AppHost.runUntil { VideoManager.state.value == VideoManager.State.PERMISSION })
        assertEquals(VideoCaptureService::class.java.name, shadowOf(activity.application).nextStoppedService?.component?.className)
    }

    @Test
    fun aRefusedMicrophoneEndsTheRequestWithoutConsentOrRecording() {
        // Without RECORD_AUDIO granted, the tap first asks for the microphone.
        tap(decor, RECORD)
        val request: ShadowActivity.PermissionsRequest = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        AppHost.run(300)
        // After the denial, neither a consent request nor a service is started.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertNull(shadowOf(activity.application).nextStartedService)
        assertEquals(VideoManager.State.PERMISSION, VideoManager.state.value)
        assertTrue(store.rows.isEmpty())
    }

    private fun awaitStored(relativePath: String): StandInMediaStore.Row {
        // Waits for a non-pending row at exactly this path; single() then also asserts that only
        // one row exists there.
        assertTrue(relativePath, AppHost.runUntil { store.rows.any { it.relativePath == relativePath && !it.pending } })
        return store.rows.single { it.relativePath == relativePath }
    }

    private fun touch(view: View, action: Int, at: Pair<Float, Float>) {
        val time = SystemClock.uptimeMillis()
        // MotionEvent coordinates are view pixels, so the fractions are scaled by the view size.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, view.width * at.first, view.height * at.second, 0))
        // Gives the marker time to be drawn or removed before the pixels are read.
        AppHost.run(100)
    }

    private fun tap(view: View, at: Pair<Float, Float>) = AppHost.tap(view, at.first, at.second)

    private fun colorAt(at: Pair<Float, Float>) = AppHost.colorAt(activity, at.first, at.second)

    /**
     * Reads a rectangle given in screen fractions from a fresh screenshot; a stride of w packs it
     * into a w*h array that contentEquals can compare.
     */
    private fun pixels(x: Float, y: Float, width: Float, height: Float): IntArray {
        val shot = AppHost.screenshot(activity)
        val w = (shot.width * width).toInt()
        val h = (shot.height * height).toInt()
        return IntArray(w * h).also { shot.getPixels(it, 0, w, (shot.width * x).toInt(), (shot.height * y).toInt(), w, h) }
    }

    private fun timerPixels() = pixels(0.80f, 0.05f, 0.18f, 0.10f)

    /**
     * Alpha is masked off, so only pure white RGB pixels are counted.
     */
    private fun whitePixels(box: FloatArray) = pixels(box[0], box[1], box[2], box[3]).count { it and 0xFFFFFF == 0xFFFFFF }

    /**
     * Centres from the page: camera x = 22 + 7.5 = 29.5%; area photo (80 + 7.5, 20 + 5) = (87.5%,
     * 25%); order (2 + 15, 40 + 10) = (17%, 50%); ORDER_BOX is the order button's x, y, width,
     * height.
     */
    private companion object {
        val PHOTO = 0.095f to 0.15f
        val CAMERA = 0.295f to 0.15f
        val CAMERA_VIDEO = 0.495f to 0.15f
        val RECORD = 0.695f to 0.15f
        val AREA_PHOTO = 0.875f to 0.25f
        val ORDER = 0.17f to 0.5f
        val ORDER_BOX = floatArrayOf(0.02f, 0.40f, 0.30f, 0.20f)
    }
}
