package com.zalrebex.project.custom

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A text view that stays put: tapping a link in it does not scroll its text. */
class NonScrollingTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    override fun scrollTo(x: Int, y: Int) {
        // The text is laid out in full; a link tap must not move it.
    }
}
