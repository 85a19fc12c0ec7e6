package com.zalrebex.project.core.ZFramework

import android.graphics.Typeface

/** The app's typefaces. */
object FontManager {

    /** The regular text face. */
    fun fontDisplayRegular(): Typeface = Typeface.create("sans-serif", Typeface.NORMAL)
}
