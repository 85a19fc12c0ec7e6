package com.zalrebex.project.core.ZFramework

import android.graphics.Typeface

/** A typeface with a size in dp. */
class Font(val typeface: Typeface, val size: Float)
