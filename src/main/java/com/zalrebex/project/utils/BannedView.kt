/*
 * Builds a full-screen banned-account screen from code: a centred vertical column holding an
 * image, a title and an info text with a clickable terms link. The title comes from
 * ZBannedManager.ban: -1 selects a fixed message, and any other value is treated as an end time
 * and shown as remaining hours or days. The terms link fires an ACTION_VIEW intent, first from the
 * application context and, if that throws, from a live activity. A weak companion reference points
 * at the most recently constructed view, and the companion isVisible reports whether that view is
 * still attached.
 */
package com.zalrebex.project.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.MainActivity
import com.zalrebex.project.Engine
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.setHorizontalPaddings
import com.zalrebex.project.core.setVerticalPaddings
import com.zalrebex.project.core.managers.DrawableManager
import com.zalrebex.project.custom.NonScrollingTextView
import com.zalrebex.project.screens.SpannableBuilderManager
import res.ColorRes
import res.StringRes
import java.lang.ref.WeakReference

/**
 * JvmOverloads generates both the (Context) and (Context, AttributeSet) constructors, so the view
 * can be created from Java code or inflated.
 */
class BannedView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var backgroundLayout: LinearLayout? = null
    private var titleTextView : TextView? = null
    private var iconImageView: ImageView? = null
    private var infoTextView : NonScrollingTextView? = null

    /**
     * Set true on construction and on attach, false on detach; read from outside only through the
     * companion property.
     */
    private var isVisible = false

    companion object {
        /**
         * Weak, so the static holder does not keep the view or its context alive; each new view
         * overwrites it.
         */
        var instance: WeakReference<BannedView>? = null

        val isVisible: Boolean
            get() {
                // Returns false when no view was registered or the registered view has already
                // been collected.
                if (instance?.get() == null) {
                    return false
                }
                val view = instance?.get()
                return view?.isVisible ?: false
            }
    }

    init {
        this.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        this.setBackgroundColor(ContextCompat.getColor(context, ColorRes.background_color))
        initialize()
    }

    // banTime is the ban end time in milliseconds; shown in days above 24 remaining hours
    private fun convertTime(banTime: Long) : String {
        // Integer division by 3600000 ms truncates to whole hours: 50.5 hours left gives 50, which
        // is above 24, so 50 / 24 = 2 days. With 20 hours left, the hours string shows 20, and
        // exactly 24 hours still uses the hours string.
        val buff = ((banTime - System.currentTimeMillis().toLong()) / 3600000)
        if (buff > 24) {
            return context.resources.getString(StringRes.this_account_cannot_use_zangi_for_days, (buff / 24).toString())
        } else {
            return context.resources.getString(StringRes.this_account_cannot_use_zangi_for_hours, buff.toString())
        }
    }

    private fun createBackgroundLayout() {
        backgroundLayout = LinearLayout(context)
        backgroundLayout?.orientation = LinearLayout.VERTICAL
        backgroundLayout?.setVerticalPaddings((2.getDp()))
        backgroundLayout?.setHorizontalPaddings((16.getDp()))
        val layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER
        layoutParams.bottomMargin = (42.getDp())
        backgroundLayout?.layoutParams = layoutParams
        this.addView(backgroundLayout)

        // The call order sets the vertical order inside the column: image, then title, then info
        // text.
        createIconImageView()
        createTextView()
        createInfoTextView()
    }

    private fun createIconImageView() {
        iconImageView = ImageView(context)

        val layoutParams = LinearLayout.LayoutParams(150.getDp(), 150.getDp())
        layoutParams.gravity = Gravity.CENTER
        iconImageView?.layoutParams = layoutParams
        // The margin is set on the same params object already assigned, so it still applies when
        // the view is laid out.
        layoutParams.bottomMargin = (16.getDp())
        iconImageView?.setImageResource(DrawableManager.getBanned_account_image())
        backgroundLayout?.addView(iconImageView)
    }

    private fun createInfoTextView() {
        infoTextView = NonScrollingTextView(context).apply {
            val text = context.getString(StringRes.we_completed_our_review_and_found_this_account)
            // Tapping the terms span inside the text calls termsOfUseClick.
            val spannableBuilder = SpannableBuilderManager.getTermsSpannableBuilder(text) {
                termsOfUseClick()
            }
            this.text = spannableBuilder
        }

        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER
        infoTextView?.gravity = Gravity.CENTER
        infoTextView?.setVerticalPaddings(4.getDp())
        // Without LinkMovementMethod the clickable span would not receive taps.
        infoTextView?.movementMethod = LinkMovementMethod.getInstance()
        infoTextView?.layoutParams = layoutParams
        infoTextView?.setTextColor(ContextCompat.getColor(context, ColorRes.color_black_text_color))
        infoTextView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f)

        backgroundLayout?.addView(infoTextView)
    }

    private fun createTextView() {
        titleTextView = TextView(context)
        // -1 picks the open-ended message; every other value goes to convertTime as a ban end time
        // in milliseconds.
        if (ZBannedManager.ban == -1.toLong()) {
            titleTextView?.text = context.resources.getString(StringRes.this_account_cannot_use_zangi)

        } else {
            titleTextView?.text = convertTime(ZBannedManager.ban)
        }

        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER
        titleTextView?.gravity = Gravity.CENTER
        titleTextView?.setVerticalPaddings(8.getDp())
        titleTextView?.layoutParams = layoutParams
        titleTextView?.setTextColor(ContextCompat.getColor(context, ColorRes.color_black_text_color))
        titleTextView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f)
        titleTextView?.setTypeface(Typeface.DEFAULT_BOLD)

        backgroundLayout?.addView(titleTextView)
    }

    private fun initialize() {
        isVisible = true
        // Registration happens at construction, before the view is attached to any window.
        instance = WeakReference(this)
        createBackgroundLayout()
    }

    private fun termsOfUseClick() {
        val i = Intent(Intent.ACTION_VIEW)
        i.data =
            Uri.parse(context.getString(StringRes.terms_of_use_link))
        val packageManager = context.packageManager
        if (packageManager != null) {
            // The intent is launched only when some activity can handle it; otherwise the tap does
            // nothing.
            if (i.resolveActivity(packageManager) != null) {
                // NEW_TASK is needed because the first attempt starts from the application
                // context, not an activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    context.applicationContext.startActivity(i)
                } catch (e: Exception) {
                    Log.d("BannedView", e.message.toString())
                    // Fall back to starting from a live activity
                    var activity: Activity? = Engine.getCurrentActivity()
                    if (activity == null) {
                        activity = MainActivity.getInstance()?.get() as? MainActivity
                        if (activity == null) {
                            return
                        }
                    }

                    // A finishing or destroyed activity cannot start another, so it is skipped.
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        try {
                            activity.startActivity(i)
                        } catch (e1: Exception) {
                            Log.d("BannedView", e1.message.toString())
                        }
                    }
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Re-attaching after a detach marks the view visible again, but does not restore the
        // companion reference.
        isVisible = true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        isVisible = false
        // The reference is cleared only if it still points at this view, so a newer BannedView's
        // registration survives when an older one is detached.
        if (instance?.get() === this) {
            instance = null
        }
    }
}
