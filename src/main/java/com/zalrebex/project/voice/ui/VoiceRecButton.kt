package com.zalrebex.project.voice.ui

import android.content.Context
import com.zalrebex.project.core.ZFramework.ZButton

/** The round record button of the voice panel: an image button with a frame and a layer. */
open class VoiceRecButton(context: Context) : ZButton(context)
