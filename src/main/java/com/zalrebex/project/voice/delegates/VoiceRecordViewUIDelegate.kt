package com.zalrebex.project.voice.delegates

import com.zalrebex.project.core.ZFramework.ZButton
import com.zalrebex.project.core.ZFramework.ZView
import com.zalrebex.project.voice.ui.VoiceLockView
import com.zalrebex.project.voice.ui.VoiceMicrophoneView
import com.zalrebex.project.voice.ui.VoiceOneTimeView
import com.zalrebex.project.voice.ui.VoiceSliderLabel
import com.zalrebex.project.voice.ui.VoiceToggleTrashView

/** The recorder's views that the voice animations (open, lock, close) move, fade and play. */
interface VoiceRecordViewUIDelegate {
    val mainView: ZView?
    val containerView: ZView?
    val lockView: VoiceLockView?
    val oneTimeView: VoiceOneTimeView?
    val microphoneImageView: VoiceMicrophoneView?
    val timeLabel: ZView?
    val slideView: ZView?
    val sliderLabel: VoiceSliderLabel?
    val toggleTrashView: VoiceToggleTrashView?
    val cancelRecordButton: ZButton?
    /** The player of a stopped recording, closed with the recorder; null while none is shown. */
    val audioPlayer: RecordPlayer?

    interface RecordPlayer {
        fun close()
        fun closeWOAnimation()
    }
}
