/*
 * Shows a chat's picture messages full screen in a pager laid over the chat. newInstance takes the
 * chat, the tapped thumbnail and its message. onViewCreated fills the pager through reload() and
 * starts the open animation once the root is laid out. reload() runs again whenever the chat's
 * adapter reports changed or removed rows, so a deletion made from the browser shows at once. The
 * bottom bar's actions all act on adapter.currentMessage, which onPageSelected and reload() keep
 * in step with the pager.
 */
package com.zalrebex.project.mediabrowser

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.view.doOnLayout
import androidx.core.view.drawToBitmap
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.mediabrowser.adapter.ApplicationGalleryBrowserAdapter
import com.zalrebex.project.screens.sms.ConversationView
import res.StringRes
import java.lang.ref.WeakReference

/** Whether the browser's open or close animation is running (a second one doesn't start meanwhile). */
var animationStarted = false

/**
 * The image browser: the chat's pictures full screen over the chat, opened from the tapped one
 * with the open animation, swiped between; share, save, forward, edit and delete the one shown.
 * Back closes it with the close animation into the chat's thumbnail.
 */
class ImageBrowser : Fragment(), ViewAnimationCallback {
    /**
     * Weak, so the browser does not keep the chat's view alive. Once the chat is gone, reload()
     * finds no pictures and closes the browser.
     */
    private var chat: WeakReference<ConversationView>? = null
    private var thumb: WeakReference<View?>? = null
    /**
     * Identifies the picture opened first. reload() looks for it while nothing is current yet, and
     * getCurrentThumbView() offers the thumbnail only while this message is shown.
     */
    private var openedMsgId: String? = null
    val adapter = ApplicationGalleryBrowserAdapter()
    lateinit var pager: ViewPager2
    private lateinit var background: View
    private lateinit var animateImage: AnimateImageView
    private lateinit var topBar: TextView
    private lateinit var bottomBar: LinearLayout
    /**
     * Enabled from the start, so back runs close() with its animation instead of popping the
     * fragment at once.
     */
    private val back = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() = close()
    }
    /**
     * Inserted and moved rows cause no reload, because only these three notices are overridden.
     */
    private val chatObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = reload()
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = reload()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = reload()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // Clickable, so touches on the browser stop here instead of reaching the chat beneath.
        val root = FrameLayout(context).apply { isClickable = true }
        background = View(context).apply { setBackgroundColor(Color.BLACK) }
        root.addView(background)
        // Starts invisible; in this class only setViewPagerVisibility shows it, and the bars are
        // shown only through setBottomAndAppBarVisibility.
        pager = ViewPager2(context).apply { visibility = View.INVISIBLE }
        pager.adapter = adapter
        root.addView(pager)
        animateImage = AnimateImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP; visibility = View.GONE }
        root.addView(animateImage, FrameLayout.LayoutParams(0, 0, Gravity.TOP or Gravity.START))
        topBar = TextView(context).apply { setTextColor(Color.WHITE); setPadding(16.getDp(), 16.getDp(), 16.getDp(), 16.getDp()) }
        root.addView(topBar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        bottomBar = LinearLayout(context)
        root.addView(bottomBar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        for (bar in listOf(topBar, bottomBar)) {
            // Black at about 60% opacity, so the picture shows through the bars.
            bar.setBackgroundColor(0x99000000.toInt())
            bar.visibility = View.INVISIBLE
        }
        // The buttons appear left to right in this order, each taking an equal share of the bar's
        // width.
        action(StringRes.share) { ImageBrowserManager.shareFromPhotoBrowser(activity, context, it) }
        action(StringRes.save) { ImageBrowserManager.saveToGallery(activity, context, it, adapter) }
        action(StringRes.forward) { ImageBrowserManager.forwardMessageFromImagePhotoBrowser(activity, context, it, WeakReference<BrowserCloseListener?>(chat?.get())) }
        action(StringRes.edit) { ImageBrowserManager.onEditImage(activity, it, it.filePath) }
        // Deleting for everyone is offered only for outgoing messages. Nothing happens when the
        // chat or its adapter is gone.
        action(StringRes.delete) { chat?.get()?.conversationAdapter?.showDeleteDialog(activity, it, !it.isIncoming, ShowDeleteDialogEnum.IS_FROM_IMAGE_BROWSER) }
        return root
    }

    /**
     * A tap passes the current page's message to onTap, and does nothing while the pager has no
     * message.
     */
    private fun action(title: Int, onTap: (ZangiMessage) -> Unit) {
        val button = TextView(requireContext()).apply {
            setText(title)
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setPadding(0, 16.getDp(), 0, 16.getDp())
            setOnClickListener { adapter.currentMessage?.let(onTap) }
        }
        bottomBar.addView(button, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Tied to the view's lifecycle, so the callback is removed along with the view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, back)
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                adapter.currentPosition = position
                topBar.text = "${position + 1} / ${adapter.itemCount}"
            }
        })
        // Registered before the first reload(), so every later change to the chat reaches the
        // browser; onDestroyView unregisters it.
        chat?.get()?.conversationAdapter?.registerAdapterDataObserver(chatObserver)
        // First fill: adapter.currentMessage is still null here, so reload() positions the pager
        // on openedMsgId.
        reload()
        // Set before the animation starts, so close() ignores back until the flag is cleared
        // again.
        animationStarted = true
        // Waits for layout, so the animation's views already have their sizes.
        view.doOnLayout { ImageAnimation(WeakReference(this), false, false, false).start() }
    }

    override fun onDestroyView() {
        // Without this, later changes to the chat would call reload() on views that no longer
        // exist.
        chat?.get()?.conversationAdapter?.unregisterAdapterDataObserver(chatObserver)
        super.onDestroyView()
    }

    /** The chat's pictures, in its order; the one shown stays, or its neighbour when it went; none left closes the browser. */
    private fun reload() {
        // The message to stay on: the current page's, or the opened one on the first fill.
        val shown = adapter.currentMessage?.msgId ?: openedMsgId
        val old = adapter.currentPosition
        // Keeps picture messages that have a file, in the chat adapter's order. A missing chat or
        // adapter gives an empty list.
        val pictures = chat?.get()?.conversationAdapter?.items.orEmpty().filter { it.isImageMessage && it.filePath != null }
        if (pictures.isEmpty()) {
            // Nothing is left to show, so the browser leaves without the close animation; this is
            // skipped if the fragment is no longer attached.
            if (isAdded) parentFragmentManager.popBackStack()
            return
        }
        adapter.messages = pictures
        // Example: pictures A, B, C with B shown at 1. Deleting B leaves A, C; B is not found, so
        // min(1, 1) = 1 shows C. Deleting C while it is shown gives min(2, 1) = 1, which shows B.
        val position = pictures.indexOfFirst { it.msgId == shown }.takeIf { it >= 0 } ?: minOf(old, pictures.size - 1)
        adapter.currentPosition = position
        pager.setCurrentItem(position, false)
        // Set here too, because the pager may report no page change when the position stays the
        // same.
        topBar.text = "${position + 1} / ${pictures.size}"
    }

    /** Closes with the animation into the chat's thumbnail (or down off the screen). */
    fun close() {
        // Back is ignored while the open or close animation runs.
        if (animationStarted) return
        animationStarted = true
        ImageAnimation.closeImageBrowser(this, false)
    }

    override fun getCurrentThumbView(): AnimatorView? {
        // No thumbnail while another picture is shown, or while the thumbnail is detached, not
        // laid out or of zero size. The layout check also matters because drawToBitmap needs a
        // laid-out view.
        val view = thumb?.get()?.takeIf { adapter.currentMessage?.msgId == openedMsgId && it.isLaidOut && it.width > 0 && it.height > 0 } ?: return null
        return object : AnimatorView {
            override fun getView(): View = view
            override fun getBounds(): Rect = Rect(0, 0, view.width, view.height)
            override fun getBitmap(): Bitmap = view.drawToBitmap()
        }
    }

    override fun getRootView(): View? = view

    /**
     * Decodes the current page's picture again from its file, rather than taking the bitmap the
     * pager shows.
     */
    override fun getCurrentBitmap(): Bitmap? = ApplicationGalleryBrowserAdapter.bitmap(adapter.currentMessage)

    override fun getViewAlpha(): Float = background.alpha

    override fun getAnimateImage(): AnimateImageView = animateImage

    override fun onBackPressed() {
        // Turned off first, so back no longer reaches close() while the fragment is being popped.
        back.isEnabled = false
        if (isAdded) parentFragmentManager.popBackStack()
    }

    override fun setViewPagerVisibility(visibility: Int) {
        pager.visibility = visibility
    }

    override fun setBottomAndAppBarVisibility(visibility: Int) {
        topBar.visibility = visibility
        bottomBar.visibility = visibility
    }

    override fun startViewAlphaAnimator(from: Float, to: Float, duration: Long) {
        // Jumps to from before animating, so the fade starts there whatever the current alpha is.
        background.alpha = from
        background.animate().alpha(to).setDuration(duration).start()
    }

    companion object {
        const val TAG = "ImageBrowser"

        /** The browser over chat, opened on message from its thumbnail thumb. */
        fun newInstance(chat: ConversationView, thumb: View?, message: ZangiMessage): ImageBrowser = ImageBrowser().apply {
            this.chat = WeakReference(chat)
            this.thumb = WeakReference(thumb)
            openedMsgId = message.msgId
        }
    }
}
