/*
 * Turns presses and taps on the video button into border feedback and recording actions. Each
 * press widens the border to activeBorder. A completed press keeps that width and increments
 * resetCounter, and a cancelled press restores border.width. On a tap, the current VideoManager
 * state picks the action: asking for permissions, starting a recording or stopping one.
 */
package com.example.autonica.ui.elements

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.core.content.ContextCompat
import com.example.autonica.media.VideoManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class VideoButtonPressHandler (
	private val activeBorder: Float,
	private val border: VideoBorder,
	private var borderWidth: MutableState<Float>,
	private var resetCounter: MutableLongState,
	private val context: Context,
	private val permissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
	private val audioPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
	private val coroutineScope: CoroutineScope,
	private val audioStartPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
	private val videoState: State<VideoManager.State>,
	private val videoFolder: String,
	private val videoName: String
): PointerInputEventHandler {
	override suspend fun PointerInputScope.invoke () {
		// detectTapGestures calls onPress at the start of every press, but calls onTap only after
		// a press that ends as a tap, so the border always changes before any recording action.
		detectTapGestures(
			onPress = {
				borderWidth.value = activeBorder

				// A completed press bumps the reset counter; a cancelled one restores the border at once
				if (tryAwaitRelease ()) {
					resetCounter.value ++
				} else {
					borderWidth.value = border.width
				}
			},
			onTap = { _ ->
				when (videoState.value) {
					VideoManager.State.PERMISSION -> {
						// RECORD_AUDIO must be granted first. Only then does a tap launch the
						// intent from createPermissionIntent.
						if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
							permissionLauncher.launch(VideoManager.createPermissionIntent(context))
						} else {
							audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
						}
					}

					VideoManager.State.READY -> {
						if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
							// The recording starts in coroutineScope, not inside the gesture
							// callback.
							coroutineScope.launch {
								VideoManager.startRecording(context, videoFolder, videoName)
							}
						} else {
							// This launcher is separate from audioPermissionLauncher, so a grant
							// asked for here goes to a different result callback than one asked
							// for in the PERMISSION branch.
							audioStartPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
						}
					}

					VideoManager.State.RECORDING -> {
						// Stopping needs no permission check and runs in coroutineScope, the same
						// way starting does.
						coroutineScope.launch {
							VideoManager.stopRecording()
						}
					}
				}
			}
		)
	}
}
