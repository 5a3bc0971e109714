// Stand-in for the system's screen-capture consent: the MediaProjection token that the consent
// dialog (MediaProjectionManager.createScreenCaptureIntent) hands back when the user taps "Start
// now", which Robolectric does not have. The token keeps the callback the app's MediaProjection
// starts with, and stopSharing() ends the projection the way the system's "Stop sharing" does.
// In tests: val capture = StandInScreenCapture(); shadowOf(activity).receiveResult(request, RESULT_OK, capture.consentResult())
package com.example.autonica.stubs

import android.app.ActivityOptions
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Bundle

class StandInScreenCapture : IMediaProjection.Stub() {
    private var callback: IMediaProjectionCallback? = null
    private var stopped = false
    private var taskId = -1
    private var launchCookie: ActivityOptions.LaunchCookie? = null

    /** The data the consent dialog returns with RESULT_OK. */
    fun consentResult(): Intent =
        Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, asBinder()) })

    /** The user stops sharing the screen. */
    fun stopSharing() = stop()

    override fun start(callback: IMediaProjectionCallback) {
        this.callback = callback
    }

    override fun stop() {
        if (stopped) return
        stopped = true
        callback?.onStop()
    }

    override fun canProjectAudio(): Boolean = false
    override fun canProjectVideo(): Boolean = true
    override fun canProjectSecureVideo(): Boolean = false
    override fun applyVirtualDisplayFlags(flags: Int): Int = flags
    /**
     * Registered callbacks are dropped here, so only the callback given to start hears onStop,
     * whereas the system's projection also calls every registered callback when it stops.
     */
    override fun registerCallback(callback: IMediaProjectionCallback) = Unit
    override fun unregisterCallback(callback: IMediaProjectionCallback) = Unit
    override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = launchCookie
    override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) {
        launchCookie = cookie
    }
    override fun getTaskId(): Int = taskId
    override fun setTaskId(id: Int) {
        taskId = id
    }
    override fun isValid(): Boolean = !stopped
    override fun notifyVirtualDisplayCreated(displayId: Int) = Unit
}
