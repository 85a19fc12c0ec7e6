/*
 * Keeps the rows of the current menu and a weak reference to its dim layer, which it adds over the
 * window's decor view. show() first removes any earlier menu and then builds the card: a divider
 * becomes a 1 px line, and any other model becomes a row of getDp(45) height with an optional
 * icon. The card is getDp(240) wide, centred across the screen and placed at the y of xy, kept
 * within the screen. hide() detaches the layer, and isMenuCreated checks that the layer is still
 * attached.
 */
package com.zalrebex.project.screens.sms

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.removeFromSuperview
import java.lang.ref.WeakReference
import res.ColorRes

/**
 * A message's options menu: its rows in a card over the chat, near the message (at x, y on the
 * screen), on a dimmed layer that closes it when tapped. A tapped row closes it and goes to the
 * delegate.
 */
object ZConversationOptionsMenuManager {
    /** The rows of the menu shown last. */
    val list = ArrayList<ZConversationOptionsMenuModel>()
    /**
     * The reference is weak, so the object does not hold an activity's view after that activity is
     * gone.
     */
    private var layer: WeakReference<View>? = null

    /** Whether the menu is showing. */
    val isMenuCreated: Boolean
        get() = layer?.get()?.parent != null

    fun show(activity: Activity, models: List<ZConversationOptionsMenuModel>, xy: IntArray, delegate: ZConversationOptionsMenuDelegate) {
        hide()
        list.clear()
        list.addAll(models)
        val root = activity.window.decorView as ViewGroup
        val dim = FrameLayout(activity)
        dim.setBackgroundColor(ContextCompat.getColor(activity, ColorRes.conversation_menu_dim))
        dim.setOnClickListener { hide() }
        val card = LinearLayout(activity)
        card.orientation = LinearLayout.VERTICAL
        card.background = ColorDrawable(ContextCompat.getColor(activity, ColorRes.background_color))
        card.elevation = getDp(8).toFloat()
        for (model in models) {
            if (model.type == ZOptionsMenuModelType.DIVIDER) {
                card.addView(View(activity).apply { setBackgroundColor(ContextCompat.getColor(activity, ColorRes.conversation_menu_divider)) },
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1))
                continue
            }
            val row = TextView(activity)
            row.text = model.title
            row.gravity = Gravity.CENTER_VERTICAL
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            row.setTextColor(ContextCompat.getColor(activity, ColorRes.conversation_messages_text_color))
            row.setPadding(getDp(16), 0, getDp(24), 0)
            row.compoundDrawablePadding = getDp(16)
            // An icon of 0 or less means no icon.
            if (model.icon > 0) row.setCompoundDrawablesRelativeWithIntrinsicBounds(model.icon, 0, 0, 0)
            row.setOnClickListener {
                // The menu is closed before the delegate runs, so it is gone whatever the delegate
                // does.
                hide()
                delegate.onItemClick(model)
            }
            card.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getDp(ROW_HEIGHT)))
        }
        // Only rows count toward the height, not the 1 px dividers: four rows and a divider give 4
        // × getDp(45).
        val height = models.count { it.type != ZOptionsMenuModelType.DIVIDER } * getDp(ROW_HEIGHT)
        val screen = activity.resources.displayMetrics
        val params = FrameLayout.LayoutParams(getDp(WIDTH), FrameLayout.LayoutParams.WRAP_CONTENT)
        // If getDp(WIDTH) is 720 px on a 1080 px wide screen, the left margin is 180 px.
        params.leftMargin = (screen.widthPixels - getDp(WIDTH)) / 2
        // Only the y of xy is used. On a 2000 px tall screen with a 540 px card, y 1800 becomes
        // 1460; a card taller than the screen goes to 0.
        params.topMargin = xy[1].coerceIn(0, maxOf(0, screen.heightPixels - height))
        dim.addView(card, params)
        root.addView(dim, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        layer = WeakReference(dim)
    }

    fun hide() {
        layer?.get()?.removeFromSuperview()
        layer = null
    }

    private const val ROW_HEIGHT = 45
    private const val WIDTH = 240
}
