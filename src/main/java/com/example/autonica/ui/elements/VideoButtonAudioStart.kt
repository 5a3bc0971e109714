/*
 * Bundles a folder, a name and a context, and passes them to VideoManager.startRecording each time
 * the object is invoked as a suspend function.
 */
package com.example.autonica.ui.elements

import android.content.Context
import com.example.autonica.media.VideoManager
import kotlinx.coroutines.CoroutineScope

class VideoButtonAudioStart(
	private val context: Context,
	private val videoFolder: String,
	private val videoName: String
) {
	suspend operator fun invoke (coroutineScope: CoroutineScope) {
		VideoManager.startRecording(context, videoFolder, videoName)
	}
}
