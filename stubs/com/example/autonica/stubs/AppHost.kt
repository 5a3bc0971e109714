/*
 * Stand-in for Android as the app's host: serves a content folder through the stand-in server
 * (the app syncs it into filesDir/autonica/ at start), launches MainActivity under Robolectric the
 * way the launcher does, lets the host's clock run, and takes screenshots of the window.
 */
package com.example.autonica.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.core.content.FileProvider
import com.example.autonica.MainActivity
import com.example.autonica.bluetooth.BluetoothClassicManager
import com.example.autonica.bluetooth.WorkingDeviceSelectionState
import com.example.autonica.protocol.AutonicaBluetoothProtocol
import com.example.autonica.server.ServerResourceManager
import com.example.autonica.state.AutonicaStateStore
import com.example.autonica.state.UserTableStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

object AppHost {

    /** Where the app keeps synced files: filesDir/autonica/. */
    val contentDirectory: File
        get() = File(RuntimeEnvironment.getApplication().filesDir, "autonica")

    /** The stand-in server of the current run, serving its content folder on 127.0.0.1. */
    var server: StandInServer? = null
        private set

    private var port = 0

    /** Serves [folder] through a stand-in server and points the app at it. */
    fun serve(folder: File): StandInServer {
        // The app reads its server's address once per process (DeviceStatusClient keeps its
        // endpoints), so a new content folder is served on the port of the one before.
        server?.stop()
        return StandInServer(folder.toPath()).also { standIn ->
            System.setProperty(ServerResourceManager.SERVER_PROPERTY, standIn.start(port))
            port = java.net.URI(standIn.baseUrl()).port
            server = standIn
        }
    }

    /** Stops the stand-in server, so the next launch serves its own content folder. */
    fun stopServing() {
        server?.stop()
        server = null
    }

    /** Launches MainActivity on [content] (served by the stand-in server unless one already runs). */
    fun launch(content: File = File("stubs/content")): ActivityController<MainActivity> {
        if (server == null) serve(content)
        val intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), MainActivity::class.java.name)
        bindComposeToThisTestsChoreographer()
        // A launch starts the app's process: Robolectric gives each test a new data folder, so
        // FileProvider and the state and table stores forget what they read from an earlier one.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        ReflectionHelpers.setField(AutonicaStateStore, "stateFile", null)
        ReflectionHelpers.setField(UserTableStore, "file", null)
        ReflectionHelpers.getField<MutableMap<*, *>>(UserTableStore, "states").clear()
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { launched = it }
    }

    /** The activity launched last, until [finish]. */
    private var launched: ActivityController<MainActivity>? = null

    /**
     * Closes the activity launched last, as Android does when it goes away, so that what it
     * started in its lifecycle scope (such as its collector of the working device selection)
     * does not outlive the test. Call it in @After.
     */
    fun finish() {
        launched?.pause()?.stop()?.destroy()
        launched = null
    }

    /**
     * Attaches a stand-in controller [name]/[address] (a bonded device), launches MainActivity on
     * [content], selects [workingName] as the working device once the first page is shown, and
     * runs until the link is up and the controller's UID has been read. Detach the controller
     * when done.
     */
    fun launchConnected(
        name: String = "AUTONICA-1",
        address: String = "00:11:22:33:44:55",
        content: File = File("stubs/content"),
        workingName: String = name
    ): Pair<MainActivity, StandInController> {
        val controller = StandInController.attach(name, address)
        val activity = launch(content).get()
        check(runUntilPageShown(activity)) { "the first page was not shown" }
        WorkingDeviceSelectionState.select(workingName, null)
        check(runUntil(10_000) {
            BluetoothClassicManager.state == BluetoothClassicManager.State.CONNECTED &&
                AutonicaBluetoothProtocol.uidInfo != null && !WorkingDeviceSelectionState.hasPendingUidRequest()
        }) { "the stand-in controller was not connected" }
        return activity to controller
    }

    /**
     * A launched process starts Compose on its own main-thread Choreographer. Under Robolectric,
     * Compose's AndroidUiDispatcher.Main outlives the test that created it and keeps that test's
     * Choreographer, whose last frame time lies ahead of the next test's reset clock, so frames
     * (withFrameNanos) would wait until the clock passes it. Rebind it to this test's Choreographer.
     */
    private fun bindComposeToThisTestsChoreographer() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val choreographer = Choreographer.getInstance()
        ReflectionHelpers.setField(dispatcher, "choreographer", choreographer)
        ReflectionHelpers.setField(dispatcher.frameClock, "choreographer", choreographer)
        ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
    }

    /**
     * Lets the main thread's clock run in frames, in step with real time (coroutine delays in
     * compositions run on real time), until [done] holds or [limitMillis] pass.
     */
    fun runUntil(limitMillis: Long = 20_000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + limitMillis
        while (System.currentTimeMillis() < deadline) {
            // On a device the main thread's clock runs by itself, whereas here it moves only in
            // these 16 ms steps, so posted work and animations advance only inside runUntil and
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MILLIS))
            if (done()) return true
            Thread.sleep(FRAME_MILLIS)
        }
        return done()
    }

    /** Lets the clock run for [millis], for animations and delays. */
    fun run(millis: Long) {
        runUntil(millis) { false }
    }

    /** The splash has given way and the page is on screen. */
    fun runUntilPageShown(activity: MainActivity, limitMillis: Long = 20_000): Boolean =
        runUntil(limitMillis) { !activity.loading && activity.pageReadyForReveal }.also { run(SPLASH_FADE_MILLIS) }

    /** A finger on [view] at ([x], [y]) pixels: down, held [holdMillis], up; then the app runs on. */
    fun press(view: View, x: Float, y: Float, holdMillis: Long = 50) {
        val downTime = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0))
        run(holdMillis)
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        run(400)
    }

    /** [press] at a fraction of [view]'s width and height. */
    fun tap(view: View, xFraction: Float, yFraction: Float, holdMillis: Long = 50) =
        press(view, view.width * xFraction, view.height * yFraction, holdMillis)

    /** The colour (RGB) of the window at a fraction of its width and height, [dy] pixels lower. */
    fun colorAt(activity: MainActivity, xFraction: Float, yFraction: Float, dy: Int = 0): Int {
        val shot = screenshot(activity)
        return shot.getPixel((shot.width * xFraction).toInt(), (shot.height * yFraction).toInt() + dy) and 0xFFFFFF
    }

    fun screenshot(activity: MainActivity): Bitmap {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Unlike a device screenshot, only the activity's decor view is drawn, and dialogs and
        // other windows are left out.
        view.draw(Canvas(bitmap))
        return bitmap
    }

    fun writePng(bitmap: Bitmap, file: File) {
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private const val FRAME_MILLIS = 16L
    private const val SPLASH_FADE_MILLIS = 6_000L
}
