/*
 * Records the screen to an MP4 video in MediaStore, using a MediaProjection whose approval passes
 * through VideoCaptureService. After createPermissionIntent's result reaches acceptPermission,
 * createProjectionFromService stores the projection and moves state from PERMISSION to READY.
 * startRecording picks an encoder-supported AVC size, inserts a pending MediaStore entry, prepares
 * a MediaRecorder and points the virtual display at its surface. finishRecording stops the
 * recorder, then finalizes or deletes the file. All of this is shared mutable state in one object,
 * and recording can only start while a projection is held and state is READY.
 */
package com.example.autonica.media

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.CamcorderProfile
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.ContextCompat
import com.example.autonica.language.LanguageManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object VideoManager {

    /**
     * PERMISSION means no usable projection is held, READY means a projection is held with no
     * recorder running, and RECORDING means a recorder has been started.
     */
    enum class State {
        PERMISSION,
        READY,
        RECORDING
    }

    private val _state = MutableStateFlow(State.PERMISSION)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * The projection is set only by createProjectionFromService; the virtual display is created on
     * the first recording and kept for later ones, with only its surface swapped.
     */
    private var mediaProjection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var mediaRecorder: MediaRecorder? = null
    /**
     * These describe the file currently being written; finishRecording and abortCurrentFile clear
     * all three.
     */
    private var outputUri: Uri? = null
    private var outputDescriptor: ParcelFileDescriptor? = null
    private var outputContext: Context? = null
    /**
     * Application context kept so the projection callback can stop the service after the caller's
     * context is gone.
     */
    private var projectionContext: Context? = null
    private var currentFolder: String = "Autonica"
    private var currentBaseName: String = "Autonica"

    /* =========================
       PERMISSION
       ========================= */

    fun createPermissionIntent(context: Context): Intent {
        val manager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        return manager.createScreenCaptureIntent()
    }

    /**
     * Service-owned approval.
     */
    fun acceptPermission(context: Context, resultCode: Int, data: Intent) {
        // Any result other than RESULT_OK sets PERMISSION and returns before the service is
        // involved.
        if (resultCode != Activity.RESULT_OK) {
            _state.value = State.PERMISSION
            return
        }

        // The projection is not created here; the approval is handed to
        // VideoCaptureService.prepareProjection.
        VideoCaptureService.prepareProjection(context, resultCode, data)
    }

    internal fun createProjectionFromService(context: Context, resultCode: Int, data: Intent) {
        // Releases any earlier projection first, finishing an active recording as lost, so two
        // projections are never held at once; state is PERMISSION until the new one is stored.
        releaseProjectionOnly()
        projectionContext = context.applicationContext

        val projectionManager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val projection = projectionManager.getMediaProjection(resultCode, data)

        if (projection == null) {
            mediaProjection = null
            _state.value = State.PERMISSION
            return
        }

        // The callback runs on the main thread, so onStop can run at the same time as
        // IO-dispatcher work in startRecording or stopRecording.
        projection.registerCallback(projectionCallback, Handler(Looper.getMainLooper()))

        mediaProjection = projection
        _state.value = State.READY
    }

    /**
     * Runs when the projection is ended from outside; releaseProjectionOnly unregisters it before
     * its own stop, so replacing a projection does not stop the service.
     */
    private val projectionCallback = object : MediaProjection.Callback() {
        override fun onStop() {
            // The file is closed and finalized before the display is released, and projectionLost
            // forces PERMISSION rather than READY.
            finishRecording(projectionLost = true)
            try {
                virtualDisplay?.release()
            } catch (_: Exception) {}
            virtualDisplay = null
            mediaProjection = null
            _state.value = State.PERMISSION
            // Without a projection the foreground service has nothing left to hold.
            projectionContext?.let { VideoCaptureService.stop(it) }
        }
    }

    /* =========================
       FILE RECORDING START / STOP
       ========================= */

    suspend fun startRecording(
        context: Context,
        videoFolder: String,
        videoName: String
    ): Boolean {
        // Calls in PERMISSION or RECORDING return false and change nothing.
        if (_state.value != State.READY) return false

        // READY without a projection is treated as lost permission.
        val projection = mediaProjection ?: run {
            _state.value = State.PERMISSION
            return false
        }

        return withContext(Dispatchers.IO) {
            try {
                currentFolder = sanitizeFolder(videoFolder)
                currentBaseName = sanitizeBaseName(videoName)

                val metrics = context.resources.displayMetrics
                // Must match the fixed 30 fps set in createRecorder, because the size check tests
                // support at this rate.
                val frameRate = 30
                val videoSize = selectSupportedAvcSize(
                    requestedWidth = metrics.widthPixels,
                    requestedHeight = metrics.heightPixels,
                    frameRate = frameRate
                )
                val width = videoSize.width
                val height = videoSize.height
                val density = metrics.densityDpi.coerceAtLeast(1)

                // When the MediaStore entry cannot be made, this returns false and state stays
                // READY.
                val output = createOutputFile(context, currentFolder, currentBaseName)
                    ?: return@withContext false

                // Stored before the recorder is built so abortCurrentFile can delete the entry if
                // createRecorder throws.
                outputContext = context.applicationContext
                outputUri = output.first
                outputDescriptor = output.second

                val recorder = createRecorder(context, output.second, width, height)
                mediaRecorder = recorder

                // Later recordings reuse the display by resizing it and giving it the new
                // recorder's surface, because finishRecording only detaches the surface.
                if (virtualDisplay == null) {
                    virtualDisplay = projection.createVirtualDisplay(
                        "AutonicaScreenCapture",
                        width,
                        height,
                        density,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        recorder.surface,
                        null,
                        null
                    )
                } else {
                    virtualDisplay?.resize(width, height, density)
                    virtualDisplay?.setSurface(recorder.surface)
                }

                // The recorder starts only after the display targets its surface; state becomes
                // RECORDING last, after the timer starts.
                recorder.start()
                VideoTimerManager.start()
                _state.value = State.RECORDING
                true
            } catch (e: Exception) {
                Log.e("AUTONICA_VIDEO", "startRecording failed", e)
                // Drops the half-built recorder and deletes the pending entry, then returns to
                // READY, or to PERMISSION if the projection was lost meanwhile.
                abortCurrentFile()
                _state.value = if (mediaProjection == null) State.PERMISSION else State.READY
                false
            }
        }
    }

    suspend fun stopRecording(): Boolean {
        if (_state.value != State.RECORDING) return false
        return withContext(Dispatchers.IO) {
            finishRecording(projectionLost = false)
        }
    }

    /**
     * True while a guarded start is running.
     */
    private val startGuard = AtomicBoolean(false)

    /**
     * startRecording, skipped while an earlier start is still running, so repeated presses start
     * one recording.
     */
    suspend fun startPreparedRecordingWithGuard(
        context: Context,
        videoFolder: String,
        videoName: String
    ): Boolean {
        // A second caller gets false at once instead of waiting; the finally clears the flag even
        // when the start throws or is cancelled.
        if (!startGuard.compareAndSet(false, true)) return false
        return try {
            startRecording(context, videoFolder, videoName)
        } finally {
            startGuard.set(false)
        }
    }

    fun hasAudioPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /**
     * stopRecording for callers outside a coroutine; it runs on its own scope.
     */
    fun stop() {
        // Each call makes a new scope that is not tied to any lifecycle, and the Boolean result is
        // discarded.
        CoroutineScope(Dispatchers.IO).launch { stopRecording() }
    }

    /**
     * Shared by stopRecording, the projection callback and releaseProjectionOnly. Each release
     * step has its own try so one failure does not skip the rest, and the return value reports
     * only whether MediaRecorder.stop succeeded.
     */
    private fun finishRecording(projectionLost: Boolean): Boolean {
        val recorder = mediaRecorder
        val uri = outputUri
        val context = outputContext
        var stopOk = true

        if (recorder != null) {
            try {
                // MediaRecorder.stop throws when no valid data was recorded, for example right
                // after start; the file is then treated as broken.
                recorder.stop()
            } catch (e: Exception) {
                stopOk = false
                Log.e("AUTONICA_VIDEO", "MediaRecorder.stop failed", e)
            }

            try {
                recorder.reset()
            } catch (_: Exception) {}

            try {
                recorder.release()
            } catch (_: Exception) {}
        }

        try {
            // The display is kept but detached, so it never draws into the released recorder
            // surface.
            virtualDisplay?.setSurface(null)
        } catch (_: Exception) {}

        mediaRecorder = null

        try {
            outputDescriptor?.close()
        } catch (_: Exception) {}
        outputDescriptor = null

        // A clean stop clears IS_PENDING and publishes the video; a failed stop deletes the entry
        // so no unplayable file remains.
        if (context != null && uri != null) {
            if (stopOk) {
                finalizeOutputFile(context, uri)
            } else {
                try {
                    context.contentResolver.delete(uri, null, null)
                } catch (_: Exception) {}
            }
        }

        outputUri = null
        outputContext = null
        VideoTimerManager.stop()
        _state.value = if (projectionLost || mediaProjection == null) State.PERMISSION else State.READY
        return stopOk
    }

    private fun createRecorder(
        context: Context,
        descriptor: ParcelFileDescriptor,
        width: Int,
        height: Int
    ): MediaRecorder {
        // API 31 and later take a Context; older releases use the deprecated no-argument
        // constructor.
        val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }

        // MediaRecorder requires this order: sources, then output format and file, then encoders
        // and sizes, then prepare.
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setOutputFile(descriptor.fileDescriptor)

        // The camcorder profile is used only for audio settings; the video settings below come
        // from the chosen size.
        val profile = try {
            if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
                CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH)
            } else null
        } catch (e: Exception) {
            Log.w("AUTONICA_VIDEO", "CamcorderProfile unavailable", e)
            null
        }

        if (profile != null) {
            recorder.setAudioEncoder(profile.audioCodec)
            recorder.setAudioSamplingRate(profile.audioSampleRate)
            recorder.setAudioChannels(profile.audioChannels.coerceAtLeast(1))
            // Bitrate is raised to at least 32000 in case the profile reports a lower value.
            recorder.setAudioEncodingBitRate(profile.audioBitRate.coerceAtLeast(32000))
        } else {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setAudioSamplingRate(48000)
            recorder.setAudioChannels(1)
            recorder.setAudioEncodingBitRate(96000)
        }

        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        recorder.setVideoSize(width, height)
        recorder.setVideoFrameRate(30)
        // Four bits per pixel, capped to between 4 and 16 Mbps: 1080×2400 gives 10,368,000, while
        // 720×1280 gives 3,686,400, which is raised to 4,000,000. Long math avoids overflow.
        recorder.setVideoEncodingBitRate(
            (width.toLong() * height * 4L)
                .coerceIn(4_000_000L, 16_000_000L)
                .toInt()
        )
        // Recorder errors are only logged; state is not changed here.
        recorder.setOnErrorListener { _, what, extra ->
            Log.e("AUTONICA_VIDEO", "MediaRecorder error what=$what extra=$extra")
        }

        recorder.prepare()
        Log.i("AUTONICA_VIDEO", "MediaRecorder prepared: $width$height, audioRate=${profile?.audioSampleRate}, audioChannels=${profile?.audioChannels}, audioBitrate=${profile?.audioBitRate}")
        return recorder
    }

    private fun createOutputFile(
        context: Context,
        folder: String,
        baseName: String
    ): Pair<Uri, ParcelFileDescriptor>? {
        val fileName = buildFileName(baseName)
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            // The file goes under Movies/<folder> and stays pending, so other apps do not see it
            // until finalizeOutputFile clears the flag.
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/$folder")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }

        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        // If the entry cannot be opened for writing, the row just inserted is deleted so no empty
        // pending entry is left behind.
        val descriptor = resolver.openFileDescriptor(uri, "w") ?: run {
            resolver.delete(uri, null, null)
            return null
        }

        return uri to descriptor
    }

    /**
     * Update failures are swallowed, so the entry can stay pending.
     */
    private fun finalizeOutputFile(context: Context, uri: Uri) {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.IS_PENDING, 0)
        }
        try {
            context.contentResolver.update(uri, values, null, null)
        } catch (_: Exception) {}
    }

    /**
     * Used when a start fails. It does not call stop, because the recorder may never have started,
     * and it deletes the pending entry whatever was written.
     */
    private fun abortCurrentFile() {
        try {
            mediaRecorder?.reset()
        } catch (_: Exception) {}
        try {
            mediaRecorder?.release()
        } catch (_: Exception) {}
        mediaRecorder = null

        try {
            outputDescriptor?.close()
        } catch (_: Exception) {}
        outputDescriptor = null

        val context = outputContext
        val uri = outputUri
        if (context != null && uri != null) {
            try {
                context.contentResolver.delete(uri, null, null)
            } catch (_: Exception) {}
        }

        outputUri = null
        outputContext = null
    }

    private fun releaseProjectionOnly() {
        if (_state.value == State.RECORDING) {
            finishRecording(projectionLost = true)
        }

        try {
            virtualDisplay?.release()
        } catch (_: Exception) {}
        virtualDisplay = null

        // Unregistering before stop keeps projectionCallback.onStop from running for this
        // deliberate release.
        try {
            mediaProjection?.unregisterCallback(projectionCallback)
        } catch (_: Exception) {}

        try {
            mediaProjection?.stop()
        } catch (_: Exception) {}

        mediaProjection = null
        _state.value = State.PERMISSION
    }

    /* =========================
       HELPERS
       ========================= */

    private fun buildFileName(baseName: String): String {
        // A value equal to the key itself is treated as a missing translation and replaced by the
        // default pattern.
        val dateFormat = LanguageManager
            .get("video_date_format")
            .takeIf { it != "video_date_format" } ?: "dd-MM-yyyy"
        val timeFormat = LanguageManager
            .get("video_time_format")
            .takeIf { it != "video_time_format" } ?: ""

        val now = Date()
        // An invalid pattern makes SimpleDateFormat throw IllegalArgumentException, and the
        // fallback pattern is used instead.
        fun safeDateFormat(pattern: String, fallback: String): String {
            return try {
                SimpleDateFormat(pattern, Locale.getDefault()).format(now)
            } catch (_: Exception) {
                SimpleDateFormat(fallback, Locale.getDefault()).format(now)
            }
        }

        val datePart = safeDateFormat(dateFormat, "dd-MM-yyyy")
        val timePart = safeDateFormat(timeFormat, "")
        // No extension is added here; the file type comes from the MIME type set in
        // createOutputFile.
        return "${baseName}_${datePart}_$timePart"
    }

    /**
     * Backslashes become slashes, empty segments are dropped and reserved characters become
     * underscores: " \Clips//My:Trip/ " becomes "Clips/My_Trip". Blank input becomes "Autonica".
     */
    private fun sanitizeFolder(source: String): String {
        val clean = source.trim()
            .replace('\\', '/')
            .trim('/')
        if (clean.isEmpty()) return "Autonica"
        return clean
            .split('/')
            .mapNotNull { part ->
                part.trim().replace(Regex("""[\\:*?"<>|]"""), "_").takeIf { it.isNotEmpty() }
            }
            .joinToString("/")
            .ifEmpty { "Autonica" }
    }

    /**
     * Slashes are replaced too, so a name cannot create subfolders: "a/b" becomes "a_b".
     */
    private fun sanitizeBaseName(source: String): String =
        source.trim()
            .ifEmpty { "Autonica" }
            .replace(Regex("""[\\/:*?"<>|]"""), "_")

    private data class VideoSize(
        val width: Int,
        val height: Int
    )

    /**
     * Returns the first size, scanning AVC encoders in list order and heights downward, that the
     * encoder accepts at the frame rate. Example: a 1080×2400 screen with an encoder limited to
     * 1920×2160 gives scale 0.9, height 2160, width 972.
     */
    private fun selectSupportedAvcSize(
        requestedWidth: Int,
        requestedHeight: Int,
        frameRate: Int
    ): VideoSize {
        // Keeping both sides at least 2 avoids division by zero in the aspect-ratio math below.
        val safeWidth = requestedWidth.coerceAtLeast(2)
        val safeHeight = requestedHeight.coerceAtLeast(2)

        val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        codecList.codecInfos.forEach { info ->
            if (!info.isEncoder) return@forEach
            val supportsAvc = info.supportedTypes.any { type ->
                type.equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true)
            }
            if (!supportsAvc) return@forEach

            val capabilities = try {
                info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).videoCapabilities
            } catch (_: Exception) {
                return@forEach
            }

            val widthAlign = capabilities.widthAlignment.coerceAtLeast(2)
            val heightAlign = capabilities.heightAlignment.coerceAtLeast(2)
            val maxWidth = capabilities.supportedWidths.upper
            val maxHeight = capabilities.supportedHeights.upper
            // Capped at 1.0, so the size is shrunk to fit but never enlarged.
            val scale = minOf(maxWidth.toDouble() / safeWidth.toDouble(), maxHeight.toDouble() / safeHeight.toDouble(), 1.0)

            // Step the height down by the encoder alignment, keeping the requested aspect ratio
            var height = alignDown((safeHeight * scale).toInt(), heightAlign)
            // Each step lowers the height by one alignment unit and recomputes an aligned width at
            // the same aspect ratio, until the encoder accepts the pair or the height passes its
            // lower bound.
            while (height >= capabilities.supportedHeights.lower) {
                val width = alignDown((height.toDouble() * safeWidth / safeHeight).toInt(), widthAlign)
                if (width >= capabilities.supportedWidths.lower) {
                    if (
                        runCatching {
                            capabilities.areSizeAndRateSupported(width, height, frameRate.toDouble())
                        }.getOrDefault(false)
                    ) {
                        return VideoSize(width, height)
                    }
                }
                height -= heightAlign
            }
        }

        // Used when no encoder accepts any size: height is capped at 1080 with the aspect ratio
        // kept, so 1440×3200 becomes 486×1080.
        val safeMaxHeight = alignDown(safeHeight.coerceAtMost(1080), 2)
        val safeMaxWidth = alignDown((safeWidth.toDouble() * safeMaxHeight / safeHeight).toInt(), 2)
        return VideoSize(
            width = safeMaxWidth.coerceAtLeast(2),
            height = safeMaxHeight.coerceAtLeast(2)
        )
    }

    /**
     * Rounds down to a multiple of alignment, but never below one alignment unit: alignDown(975,
     * 16) is 960 and alignDown(5, 16) is 16.
     */
    private fun alignDown(value: Int, alignment: Int): Int {
        val safeAlignment = alignment.coerceAtLeast(1)
        return (value.coerceAtLeast(safeAlignment) / safeAlignment) * safeAlignment
    }
}
