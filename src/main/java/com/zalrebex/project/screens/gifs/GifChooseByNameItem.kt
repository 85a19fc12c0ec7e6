/*
 * A chip in the GIF panel's row of names. configure() fills it from a model, showing the name and
 * colouring the chip by whether it is the chosen one.
 */
package com.zalrebex.project.screens.gifs

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.setHorizontalPaddings

/** A name chip: the name, on a blue ground when chosen, else on grey. */
class GifChooseByNameItem(context: Context) : AppCompatTextView(context) {
    init {
        // Height is fixed at 32dp and width follows the name. The 3dp side margins and 6dp top and
        // bottom margins space the chips in the list.
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 32.getDp()).apply { setMargins(3.getDp(), 6.getDp(), 3.getDp(), 6.getDp()) }
        gravity = Gravity.CENTER
        setHorizontalPaddings(12.getDp())
    }

    fun configure(model: GifChooseByNameModel) {
        text = model.name
        isSelected = model.isItemSelected
        setBackgroundColor(ContextCompat.getColor(context, if (model.isItemSelected) R.color.gif_chip_selected_bg else R.color.gif_chip_bg))
        setTextColor(if (model.isItemSelected) Color.WHITE else Color.BLACK)
    }
}
