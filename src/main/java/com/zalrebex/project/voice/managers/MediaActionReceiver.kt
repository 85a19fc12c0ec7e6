/*
 * Turns media-control broadcasts into playback calls on MediaAutoPlayNextManager. Each branch
 * refreshes the notification's media controls, then a pause request pauses, and a play request
 * resumes the held message or falls back to playNextVoiceIfNeeded.
 */
package com.zalrebex.project.voice.managers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.utils.Log

class MediaActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "ACTION_PAUSE" -> {
                MediaAutoPlayNextManager.showVoiceNotificationWithMediaControls(MainApplication.mainContext,true,false)
                Log.i("MediaActionReceiver", "Pause action triggered")
                MediaAutoPlayNextManager.pause()
            }
            "ACTION_PLAY" -> {
                Log.i("MediaActionReceiver", "Play action triggered")
                MediaAutoPlayNextManager.showVoiceNotificationWithMediaControls(MainApplication.mainContext,true,true)
                // Resumes the held message at getCurrentTime() truncated to Int, so playback
                // continues where it stopped; message.msgId must be non-null here.
                MediaAutoPlayNextManager.message?.let { message ->
                    MediaAutoPlayNextManager.play(MediaAutoPlayNextManager.getCurrentTime().toInt(), message, message.msgId!!)
                } ?: run {
                    // With no held message there is nothing to resume.
                    MediaAutoPlayNextManager.playNextVoiceIfNeeded()
                }
            }
            else -> {
                Log.i("MediaActionReceiver", "Unknown action: ${intent.action}")
            }
        }
    }
}
