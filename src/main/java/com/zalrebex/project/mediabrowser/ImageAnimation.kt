/*
 * Animates a full-size image view between a thumbnail's place on screen and a centred,
 * aspect-fitted place in the root view, in either direction. The constructor does all the setup.
 * It measures the delegate's thumbnail and root view, picks one action from the flags, sizes the
 * image view and sets its starting translation. It then queues translation, size and clip targets
 * on one ViewPropertyObjectAnimator, which start() runs. The instance listens to its own animator:
 * the start callback swaps the thumbnail for the image view and fades the delegate's background,
 * and the end callback either closes the browser or shows the view pager.
 */
package com.zalrebex.project.mediabrowser

import android.animation.Animator
import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.zalrebex.project.MainActivity
import com.zalrebex.project.R
import com.zalrebex.project.core.dp
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.screens.sIsAttachedToWindow
import java.lang.ref.WeakReference
import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator

private const val TAG = "ImageAnimation"

class ImageAnimation(
    private val delegate: WeakReference<ViewAnimationCallback>?,
    private var isRevert: Boolean, isMoved: Boolean, isReset: Boolean
) : Animator.AnimatorListener {

    /**
     * Resolved lazily, first during init; it is null when the delegate is null or has been
     * collected.
     */
    private val animatorView: AnimatorView? by lazy {
        delegate?.get()?.getCurrentThumbView()
    }

    private val startBounds = Rect()
    private val rootBounds = Rect()

    private var dstWidth = 1f
    private var dstHeight = 1f
    private var isThumbVisibleInRootView = true
    private var startAlpha = 1f
    private var action: ActionType = ActionType.OPEN
    private var animationDuration = 200L
    private val rootView: WeakReference<View?> = WeakReference(delegate?.get()?.getRootView())
    /**
     * Corner radius of the thumbnail in pixels, or 0 if the root view is gone; the clip lambdas
     * scale it to or from 0.
     */
    private val radios: Float = rootView.get()?.context?.resources?.getDimensionPixelOffset(R.dimen.video_photo_corner_radius)?.toFloat() ?: 0f
    private val activity: Activity? = MainActivity.getInstance()?.get()
    private val screenWidth: Int
    private val screenHeight: Int
    /**
     * Captured once at construction, so every later step acts on the view the delegate returned at
     * that moment.
     */
    private val fullView = delegate?.get()?.getAnimateImage()
    private var animatorBitmapLeft = 0
    private var animatorBitmapTop = 0
    private var animatorBitmapRight = 0
    private var animatorBitmapBottom = 0
    private val startViewHeight: Int
    private val startViewWidth: Int
    private val dstViewHeight: Int
    private val dstViewWidth: Int
    private val clipTop: Float
    private val clipBottom: Float
    private val animator: ViewPropertyObjectAnimator?

    init {
        action = ActionType.OPEN

        // Global bounds of the root view; rootBounds.top turns the thumbnail's screen Y into a
        // translation inside the root view.
        rootView.get()?.getGlobalVisibleRect(rootBounds)
        screenWidth = rootView.get()?.width ?: 0
        screenHeight = rootView.get()?.height ?: 0

        // startBounds is only filled when the thumbnail is attached and partly visible; a false
        // result steers closing towards the slide-down actions.
        isThumbVisibleInRootView = animatorView?.getView()?.let {
            (it.sIsAttachedToWindow && it.getGlobalVisibleRect(startBounds))
        } ?: false

        // With no bitmap the target size stays 1x1. For example, a root of 1080x1920 and a bitmap
        // of 2000x1000 give ratios 0.54 and 1.92, and the smaller one yields 1080x540.
        delegate?.get()?.getCurrentBitmap()?.let {
            fullView?.setImageBitmap(it)
            dstWidth = it.width.toFloat()
            dstHeight = it.height.toFloat()
            // Fit the bitmap into the root view while keeping its aspect ratio
            val widthRatio = (rootView.get()?.width ?: 0) / dstWidth
            val heightRatio = (rootView.get()?.height ?: 0) / dstHeight
            if (widthRatio > heightRatio) {
                dstWidth *= heightRatio
                dstHeight *= heightRatio
            } else {
                dstWidth *= widthRatio
                dstHeight *= widthRatio
            }
        }
        // Offsets of the drawn bitmap inside the thumbnail view, added to the view's screen
        // location so the image lines up with the picture and not the view edge.
        animatorBitmapLeft = animatorView?.getBounds()?.left ?: 0
        animatorBitmapTop = animatorView?.getBounds()?.top ?: 0
        animatorBitmapRight = animatorView?.getBounds()?.right ?: 0
        animatorBitmapBottom = animatorView?.getBounds()?.bottom ?: 0

        // Closing or resetting starts the background fade from the delegate's current alpha, for
        // example after a drag; opening always fades in from 0.
        startAlpha = if ((isRevert || isReset) && delegate != null) delegate.get()?.getViewAlpha() ?: 1f else 1f

        // Reset wins over every other case. When reverting, a moved gesture with a hidden
        // thumbnail slides down, a visible thumbnail shrinks back into it, and otherwise the view
        // slides down from the centre.
        if (isRevert || isReset) {
            action = if (isReset) {
                ActionType.RETURN
            } else if (isMoved && !isThumbVisibleInRootView) {
                ActionType.CLOSE_DOWN_AFTER_MOVE
            } else if (isThumbVisibleInRootView) {
                ActionType.CLOSE
            } else {
                ActionType.CLOSE_DOWN
            }
        } else {
            action = ActionType.OPEN
        }

        // OPEN grows from the thumbnail bitmap size to the fitted size; every other action starts
        // at the fitted size, though only CLOSE passes a target size to the animator.
        when (action) {
            ActionType.OPEN -> {
                startViewHeight = animatorView?.getBitmap()?.height ?: 0
                startViewWidth = animatorView?.getBitmap()?.width ?: 0
                dstViewHeight = dstHeight.toInt()
                dstViewWidth = dstWidth.toInt()
            }
            else -> {
                startViewHeight = dstHeight.toInt()
                startViewWidth = dstWidth.toInt()
                dstViewHeight = animatorView?.getBitmap()?.height ?: 0
                dstViewWidth = animatorView?.getBitmap()?.width ?: 0
            }
        }
        val location = intArrayOf(0,0)
        animatorView?.getView()?.getLocationOnScreen(location)
        // When the thumbnail's visible top sits exactly 56dp below the root top and the view
        // starts above that line, the hidden strip is clipped. For example, a visible top of 150
        // and a view top of 100 give clipTop = 50.
        clipTop =
            if (rootBounds.top + 56.dp == startBounds.top && location[1] < startBounds.top)
                (startBounds.top - location[1]).toFloat()
            else 0f
        // The bottom is clipped only when there is no top clip, e.g. a bitmap 300 high with 220
        // visible gives 80.
        clipBottom =
            if (clipTop == 0f && startBounds.height() < (animatorView?.getBitmap()?.height ?: 0)) ((animatorView?.getBitmap()?.height ?: 0) - startBounds.height()).toFloat()
            else 0f

        fullView?.let {
            it.layoutParams?.let { params ->
                params.width = startViewWidth
                params.height = startViewHeight
            }
        }
        // The duration is 200 ms, and this class is the listener, so onAnimationStart and
        // onAnimationEnd drive visibility and the fade.
        animator = ViewPropertyObjectAnimator.animate(fullView).setDuration(animationDuration).addListener(this)

        when (action) {
            ActionType.OPEN -> {
                // The start position matches the thumbnail's bitmap, in root-view coordinates.
                fullView?.translationX = location[0].toFloat() + animatorBitmapLeft
                fullView?.translationY = location[1].toFloat() - rootBounds.top + animatorBitmapTop
                // As the fraction goes from 0 to 1, the clips and corner radius fall to 0, so the
                // rounded, cropped thumbnail look gives way to the full image.
                setTranslationAndAnimate((screenWidth - dstWidth) / 2f, (screenHeight - dstHeight) / 2f, dstViewWidth, dstViewHeight) {
                    fullView?.setTopClip(clipTop * (1f - it))
                    fullView?.setBottomClip(clipBottom * (1f - it))
                    fullView?.setCornerRadius(radios * (1f - it))
                }
            }
            ActionType.CLOSE -> {
                // After a drag, the current translationY is kept so the shrink starts where the
                // finger left the image.
                if (!isMoved) {
                    fullView?.translationY = ((rootView.get()?.height ?: 0) - startViewHeight) / 2f
                }
                fullView?.translationX = (screenWidth - dstWidth) / 2f
                // The reverse of OPEN: clips and radius grow from 0 back to the thumbnail's values
                // as the view lands on it.
                setTranslationAndAnimate(location[0].toFloat() + animatorBitmapLeft, location[1].toFloat() - rootBounds.top + animatorBitmapTop, dstViewWidth, dstViewHeight) {
                    fullView?.setTopClip(clipTop * (it))
                    fullView?.setBottomClip(clipBottom * (it))
                    fullView?.setCornerRadius(radios * (it))
                }
            }
            // No visible thumbnail to shrink into, so the view moves from the centre to the root
            // view's bottom edge without changing size.
            ActionType.CLOSE_DOWN -> {
                fullView?.scaleType = ImageView.ScaleType.FIT_CENTER
                fullView?.translationY = ((screenHeight - startViewHeight) / 2).toFloat()
                fullView?.translationX = (screenWidth - dstWidth) / 2f
                setTranslationAndAnimate((screenWidth - dstWidth) / 2f, rootView.get()?.bottom?.toFloat() ?: 0f)
            }
            // Same as CLOSE_DOWN, but it starts from the dragged translationY instead of
            // re-centring.
            ActionType.CLOSE_DOWN_AFTER_MOVE -> {
                fullView?.scaleType = ImageView.ScaleType.FIT_CENTER
                fullView?.translationX = (screenWidth - dstWidth) / 2f
                setTranslationAndAnimate((screenWidth - dstWidth) / 2f, rootView.get()?.bottom?.toFloat() ?: 0f)
            }
            // Slides back to vertical centre from wherever the drag left it; size and clips are
            // untouched.
            ActionType.RETURN -> {
                fullView?.translationX = (screenWidth - dstWidth) / 2f
                setTranslationAndAnimate((screenWidth - dstWidth) / 2f, (screenHeight - startViewHeight) / 2f)
            }
        }
    }
    /**
     * Linear mix of two colours. ratio = 0 returns from and ratio = 1 returns to, so black and white at 0.5
     * give 127 per channel.
     */
    private fun blandColor(from: Int, to: Int, ratio: Float): Int {
        val inverse = 1.0f - ratio
        return Color.rgb((Color.red(from) * inverse + Color.red(to) * ratio).toInt(),
            (Color.green(from) * inverse + Color.green(to) * ratio).toInt(),
            (Color.blue(from) * inverse + Color.blue(to) * ratio).toInt())
    }
    /**
     * Only queues targets and does not start the animation. Width and height are animated only
     * when given, and onUpdate receives the animated fraction from 0 to 1. It logs and does
     * nothing if the view or animator is null.
     */
    private fun setTranslationAndAnimate(translationX: Float, translationY: Float, width: Int? = null, height: Int? = null, onUpdate: ((Float) -> Unit)? = null) {
        if (fullView == null || animator == null) {
            Log.i(TAG, "Cannot start animation. fullView or animator is null.")
            return
        }
        animator.translationX(translationX)?.translationY(translationY)?.let {
            width?.let { int ->
                it.width(int)
            }
            height?.let { int ->
                it.height(int)
            }
            onUpdate?.let { listener ->
                it.addUpdateListener { listener(it.animatedFraction) }
            }
        }
    }

    /**
     * The constructor only configures, so each instance needs this call to run.
     */
    fun start() {
        animator?.start()
    }

    override fun onAnimationRepeat(animation: Animator) {}

    /**
     * When reverting, the browser is closed through the delegate and the end is announced.
     * Otherwise the pager is shown first and the overlay is hidden 600 ms later, so the pager is
     * already drawn beneath it. The thumbnail is made visible again in both cases.
     */
    override fun onAnimationEnd(animation: Animator) {
        if (isRevert) {
            delegate?.get()?.onBackPressed()
            fullView?.visibility = View.GONE
            animationStarted = false
            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.IMAGE_BROWSER_CLOSE_ANIMATION_END, null)
        } else {
            delegate?.get()?.setViewPagerVisibility(View.VISIBLE)
            fullView?.postDelayed({
                fullView?.visibility = View.GONE
                animationStarted = false
            }, 600)
        }
        animatorView?.getView()?.visibility = View.VISIBLE
    }

    override fun onAnimationCancel(animation: Animator) {}

    /**
     * When reverting, the pager is hidden so only the moving image shows. The thumbnail is hidden
     * because the image view now stands in for it.
     */
    override fun onAnimationStart(animation: Animator) {
        if (isRevert) {
            delegate?.get()?.setViewPagerVisibility(View.INVISIBLE)
        }
        fullView?.visibility = View.VISIBLE
        animatorView?.getView()?.visibility = View.INVISIBLE
        when (action) {
            ActionType.OPEN -> {
                delegate?.get()?.setBottomAndAppBarVisibility(View.VISIBLE)
                delegate?.get()?.startViewAlphaAnimator(0f, 1f, animationDuration)
                // Opening sets a black status bar. Closing actions restore the app colour, and
                // RETURN leaves the colour unchanged.
                activity?.window?.statusBarColor = Color.BLACK
            }
            ActionType.RETURN -> delegate?.get()?.startViewAlphaAnimator(startAlpha, 1f, animationDuration)
            else -> {
                delegate?.get()?.startViewAlphaAnimator(startAlpha, 0f, animationDuration)
                if (activity != null) {
                    activity.window.statusBarColor = ContextCompat.getColor(activity, R.color.status_bar_color)
                }
            }
        }
    }

    companion object {
        /**
         * isRevert is false, so the end shows the pager again instead of closing the browser.
         */
        fun resetImageBrowser(viewAnimationCallback: ViewAnimationCallback) {
            ImageAnimation(WeakReference(viewAnimationCallback), false, true, true).start()
        }
        /**
         * A null callback gives an empty reference, so every delegate call becomes a no-op.
         */
        fun closeImageBrowser(callback: ViewAnimationCallback?, isMoved: Boolean) {
            ImageAnimation(WeakReference<ViewAnimationCallback>(callback), true, isMoved, false).start()
        }
        /**
         * Only adds the browser fragment to the back stack. No animation is built here, and
         * nothing happens when the manager is null.
         */
        fun openImageBrowser(imageBrowser: ImageBrowser, manager: FragmentManager?, containerViewId: Int) {
            manager?.beginTransaction()?.let {
                val tag = ImageBrowser.TAG
                it.addToBackStack(tag)
                it.add(containerViewId, imageBrowser, tag)
                it.commitAllowingStateLoss()
            }
        }
    }
    enum class ActionType {
        OPEN, CLOSE, CLOSE_DOWN, CLOSE_DOWN_AFTER_MOVE, RETURN
    }
}
