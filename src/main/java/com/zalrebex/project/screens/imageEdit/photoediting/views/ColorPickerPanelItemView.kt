/*
 * Draws one colour swatch for a RecyclerView row. configure stores the model, copies its colour
 * into the fill paint and asks for a redraw. onDraw then paints a filled circle, and a white ring
 * over it when the model says the swatch is chosen.
 */
package com.zalrebex.project.screens.imageEdit.photoediting.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.getDp
import com.zalrebex.project.screens.imageEdit.photoediting.models.ColorPickerPanelModel

/** A swatch of the colour picker: a dot of its colour, ringed when chosen. */
class ColorPickerPanelItemView(context: Context) : View(context) {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 3.getDp().toFloat(); color = Color.WHITE }
    var model: ColorPickerPanelModel? = null

    init {
        layoutParams = RecyclerView.LayoutParams(40.getDp(), ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun configure(model: ColorPickerPanelModel) {
        this.model = model
        fill.color = model.color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // The dot sits 6.getDp() inside half the shorter side. For example, a 120 by 200 px view
        // with getDp(6) of 18 px gets a radius of 60 − 18 = 42 px.
        val radius = minOf(width, height) / 2f - 6.getDp()
        canvas.drawCircle(width / 2f, height / 2f, radius, fill)
        // The ring uses the same radius as the dot, so its stroke straddles the dot's edge; a null
        // model draws no ring.
        if (model?.isSelected == true) canvas.drawCircle(width / 2f, height / 2f, radius, ring)
    }
}
