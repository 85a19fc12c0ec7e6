/*
 * Renders one row of the message search results as a RelativeLayout that measures and positions
 * its own children. fillMessages is the entry point: it stores the delegate and message, sets the
 * date, picks the preview text by message type, resolves the conversation name, and then
 * configureLink shows or hides the link-preview block. onMeasure sizes the children and the row
 * height, and onLayout stacks them top to bottom, recording the link block's rectangle in
 * backFrame. onTouchEvent uses that rectangle to choose between opening the link and a normal
 * click. Preview text with smiles is built on a background executor and applied on the main
 * handler only if the text view's tag still matches the message id, because the row may have been
 * rebound in the meantime.
 */
package com.zalrebex.project.screens.sms.search.searchViewItems

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrebex.project.MainActivity
import com.zalrebex.project.MainApplication
import com.zalrebex.project.adapter.ChatSearchAdapter
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.enums.FileExtensionType
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.utils.CacheManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiDateTimeUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.screens.utils.setCentredSpan
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.SearchUtils

import java.net.URI
import java.net.URISyntaxException

import kotlin.math.max

import res.ColorRes
import res.DrawableRes
import res.StringRes

class SearchMessageItemView @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    private val TAG = "SearchMessageItemView"
    /**
     * Side of the square link image in pixels and the height of the link background block;
     * onMeasure also subtracts it from the widths available to the message and description texts.
     */
    private val ICON_SIZE = getDp(70)

    private val dateTextView: TextView
    private val dysplayName: TextView
    private val fromtext: TextView
    private val messageTextView: TextView
    private val linkSimpleDraweeView: ImageView
    private val linkDescription: TextView
    private val linkDomain: TextView
    /**
     * URI of the message's first link. configureLink clears it on every call, and onTouchEvent
     * opens it only when it is non-empty and the tap falls inside backFrame.
     */
    var msgUrl: String? = null
    private val backView: View

    private val mContext: Context

    var delegate: ChatSearchAdapter.ChatSearchAdapterDelegate? = null

    /**
     * Filled in onLayout only while the link image is visible, in this view's own coordinates, so
     * it can be compared directly with MotionEvent x and y.
     */
    var backFrame: Rect

    var zMessage: ZangiMessage? = null

    init {
        backFrame = Rect()

        // A null context falls back to MainApplication.mainContext for resources, while the
        // children are still created with the context as passed.
        mContext = context ?: MainApplication.mainContext
        background = ContextCompat.getDrawable(mContext!!, DrawableRes.list_item_or_button_click_riple_hover)

        dateTextView = TextView(context)
        dateTextView.setId(generateViewId())
        dateTextView.setTextSize(14f)
        dateTextView.setIncludeFontPadding(false)

        dysplayName = TextView(context)
        dysplayName.setId(generateViewId())
        dysplayName.setTextSize(16f)
        dysplayName.setTypeface(null, Typeface.BOLD)
        dysplayName.setMaxLines(1)
        dysplayName.setEllipsize(TextUtils.TruncateAt.END)
        dysplayName.setIncludeFontPadding(false)

        fromtext = TextView(context)
        fromtext.setId(generateViewId())
        fromtext.setTextSize(14f)
        fromtext.setMaxLines(1)
        fromtext.setEllipsize(TextUtils.TruncateAt.END)
        fromtext.setIncludeFontPadding(false)

        messageTextView = TextView(context)
        messageTextView.setId(generateViewId())
        messageTextView.setTextSize(14f)
        messageTextView.setMaxLines(3)
        messageTextView.setEllipsize(TextUtils.TruncateAt.END)
        messageTextView.setIncludeFontPadding(false)

        linkSimpleDraweeView = ImageView(context)
        linkSimpleDraweeView.setId(generateViewId())
        linkSimpleDraweeView.setScaleType(ImageView.ScaleType.CENTER_CROP)
        linkSimpleDraweeView.setVisibility(GONE)

        linkDescription = TextView(context)
        linkDescription.setId(generateViewId())
        linkDescription.setTextColor(ContextCompat.getColor(mContext!!, ColorRes.black))
        linkDescription.setTypeface(null, Typeface.BOLD)
        linkDescription.setSingleLine(true)
        linkDescription.setMaxLines(1)
        linkDescription.setEllipsize(TextUtils.TruncateAt.END)
        linkDescription.setTextSize(13f)
        linkDescription.setVisibility(GONE)


        linkDomain = TextView(context)
        linkDomain.setId(generateViewId())
        linkDomain.setTextColor(ContextCompat.getColor(mContext!!, ColorRes.black))
        linkDomain.setMaxLines(1)
        linkDomain.setSingleLine(true)
        linkDomain.setTextSize(13f)
        linkDomain.setEllipsize(TextUtils.TruncateAt.END)
        linkDomain.setVisibility(GONE)


        backView = View(context)
        backView.setId(generateViewId())
        backView.background = ContextCompat.getDrawable(context ?: MainApplication.mainContext, DrawableRes.search_result_item_back)

        // The order of addView sets the drawing order: backView is added after the text rows and
        // before the link views, so it is drawn beneath the link image and link texts.
        addView(dysplayName)
        addView(fromtext)
        addView(messageTextView)
        addView(dateTextView)
        addView(backView)
        addView(linkSimpleDraweeView)
        addView(linkDescription)
        addView(linkDomain)

    }

    /**
     * Switches all four link-block views together between VISIBLE and GONE. onMeasure and onLayout
     * check only the image's visibility, so the other three must always match it.
     */
    private fun isVisiblity(visibility: Boolean) {
        if (visibility) {
            linkSimpleDraweeView.visibility = View.VISIBLE
            linkDomain.visibility = View.VISIBLE
            linkDescription.visibility = View.VISIBLE
            backView.visibility = View.VISIBLE
        } else {
            linkSimpleDraweeView.visibility = View.GONE
            linkDomain.visibility = View.GONE
            linkDescription.visibility = View.GONE
            backView.visibility = View.GONE
        }
    }

    /**
     * Builds an ACTION_VIEW intent with FLAG_ACTIVITY_NEW_TASK and starts it from the live
     * MainActivity. If no activity is available, it only logs. The resolveActivity result is only
     * logged, and ActivityNotFoundException and SecurityException from startActivity are caught
     * and logged.
     */
    private fun linkClick(uri: String?) {
        val intentLk = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        intentLk.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        val ctx = MainActivity.getInstance()?.get()
        try {
            if (ctx == null) {
                Log.i(TAG, "LK -> ctx == null")
            } else if (intentLk.resolveActivity(ctx.packageManager) == null) {
                Log.i(TAG, "LK -> intent.resolveActivity(ctx.getPackageManager()) == null")
            }
            if (ctx != null) {
                Log.i(TAG, "LK -> ctx != null && intent.resolveActivity(ctx.getPackageManager()) != null")
                Log.i(TAG, "LK -> startActivity")
                ctx.startActivity(intentLk)
            }
        } catch (ex: ActivityNotFoundException) {
            Log.i(TAG, "" + ex)
        } catch (ex: SecurityException) {
            Log.i(TAG, "" + ex)
        }
    }

    /**
     * Clears the preview and the sender prefix, then fills the preview according to msgType. A
     * message without msgId leaves the row unchanged. The position parameter is not read here.
     */
    private fun setLastMsg(message: ZangiMessage, msgType: MessageType?, searchText: String?, position: Int) {
        if (message?.msgId == null) return


        messageTextView.text = ""
        fromtext.text = ""
        // setLastMessageText compares this tag when its background result arrives, so a recycled
        // row does not show another message's text.
        messageTextView.tag = message.msgId

        when (msgType) {
            MessageType.image, MessageType.thumb_image -> {
                messageTextView.setText(if (message.isGif()) StringRes.gif_message else StringRes.image_message)
            }

            MessageType.sticker -> messageTextView.setText(StringRes.sticker_message)

            MessageType.voice -> messageTextView.setText(StringRes.voice_message)

            MessageType.video, MessageType.thumb_video -> messageTextView.setText(StringRes.video_message)

            // A location that carries text is shown like a text message; without text, the generic
            // location string is used.
            MessageType.location -> if (TextUtils.isEmpty(message.msg)) {
                messageTextView.setText(StringRes.location_message)
            } else {
                setLastMessageText(message, message.msg, messageTextView, searchText)
            }

            MessageType.file -> {
                // Without file info the preview stays blank. Otherwise an AUDIO extension shows
                // the audio string, an empty name shows the generic file string, and any other
                // case shows the file name.
                val fileInfo = message.zangiFileInfo ?: return
                val fileType = ZangiFileUtils.getFileExtensionType(fileInfo.fileType)
                val fileName = message.fileName
                if (fileType === FileExtensionType.AUDIO) {
                    messageTextView.setText(StringRes.audio_message)
                } else if (TextUtils.isEmpty(fileName)) {
                    messageTextView.setText(StringRes.file_message)
                } else {
                    messageTextView.text = fileName
                }
            }

            MessageType.text -> {
                setLastMessageText(message, message.msg, messageTextView, searchText)
            }

            // For membership and rename events, SearchUtils writes the info text first. The
            // highlight is posted to the main handler, so it runs on a later loop pass and reads
            // the text setInfoText left behind.
            MessageType.join, MessageType.kick, MessageType.leave, MessageType.changename, MessageType.change_avatar, MessageType.delete -> {
                SearchUtils.setInfoText(this.mContext, messageTextView, message)
                if (!TextUtils.isEmpty(searchText)) {
                    MainApplication.mainHandler.post(Runnable {
                        ProjectUtils.highlightText(
                            messageTextView,
                            messageTextView.text.toString(),
                            searchText,
                            TextView.BufferType.SPANNABLE
                        )
                    })
                }
            }

            else -> {
                // Any other type shows the raw msg, or stays empty when msg is null.
                messageTextView.text = ""
                message.msg?.let { messageTextView.text = it }
            }
        }
    }

    /**
     * Starts by hiding the link block and clearing msgUrl, so a reused row keeps no earlier link.
     * It returns there when there is no message, no links, or an empty first URI. Only
     * messageLinks[0] is shown. When a link is shown, the title row is set again from
     * zangiMessage.conversation's name, replacing what fillMessages wrote.
     */
    fun configureLink(zangiMessage: ZangiMessage?, searchText: String?) {
        isVisiblity(false)
        msgUrl = null
        if (zangiMessage == null) return
        if (zangiMessage.messageLinks.isEmpty()) return
        if (TextUtils.isEmpty(zangiMessage.messageLinks[0].uri)) return

        if (TextUtils.isEmpty(searchText)) {
            dysplayName.text = zangiMessage.conversation?.name
        } else {
            ProjectUtils.highlightText(dysplayName, zangiMessage.conversation?.name, searchText, TextView.BufferType.SPANNABLE)
        }

        isVisiblity(true)
        val link = zangiMessage.messageLinks[0]
        // The title falls back to the URI text, then to an empty string. For example, a null title
        // with a non-empty URI shows the URI itself as the description.
        val linkTitle = link.title ?: (if (link.uri != null && !TextUtils.isEmpty(link.uri)) link.uri else "")
        try {
            msgUrl = link.uri
            val uri: URI?
            uri = URI(link.uri)
            val domain = uri.host
            linkDomain.setText(domain)
            linkDescription.setText(linkTitle)
        } catch (_: URISyntaxException) {
            linkDomain.text = ""
            linkDescription.text = linkTitle
        }
        PathManager.LINK_IMAGE_DIR
        zangiMessage.msgId
        var image: Bitmap? = null
        // Only the in-memory bitmap cache is checked, keyed by msgId as a string. On a miss, the
        // generic link icon is shown.
        val cacheImage = CacheManager.getBitmapFromMemCache(zangiMessage.msgId.toString())
        if (cacheImage != null) {
            image = cacheImage.bitmap
        }
        if (image != null) {
            linkSimpleDraweeView.setImageBitmap(image)
        } else {
            linkSimpleDraweeView.setImageResource(DrawableRes.ic_link_icon)
        }
        // A non-empty extra other than "NONE" replaces the title or URI as the description.
        if (!TextUtils.isEmpty(zangiMessage.extra) && zangiMessage.extra != "NONE") {
            linkDescription.text = zangiMessage.extra
        }

        // Showing or hiding the link block changes the height computed in onMeasure, so a new
        // layout pass is needed.
        requestLayout()
    }

    /**
     * A null message returns before anything is touched, so the row keeps its previous content.
     * The steps run in a fixed order: date, preview text, name, then link block.
     */
    fun fillMessages(
        position: Int,
        zMessage: ZangiMessage?,
        searchText: String?,
        delegate: ChatSearchAdapter.ChatSearchAdapterDelegate? = null
    ) {
        if (zMessage == null) return
        this.delegate = delegate
        this.zMessage = zMessage
        dateTextView.setText(ZangiDateTimeUtils.getDateForConversationHistory(zMessage.time, mContext))
        setLastMsg(zMessage, zMessage.messageType, searchText, position)
        var conversation = zMessage.conversation
        // A message without an attached conversation is resolved through storage by its chat; if
        // none is found, the name is cleared and only the link views are configured.
        if (conversation == null) {
            conversation = StorageService.getConversationItemByChat(zMessage.getChat())
            if (conversation == null) {
                dysplayName.text = ""
                configureLink(zMessage, searchText)
                return
            }


        }
        // Conversations marked as from the server show their display number; all others show their
        // name.
        if (conversation.isFromServer()) {
            dysplayName.setText(conversation.displayNumber)
        } else {
            dysplayName.setText(conversation.name)
        }
        configureLink(zMessage, searchText)
    }

    /**
     * Hides the soft keyboard using the window token of the view that currently has focus in
     * MainActivity. It does nothing when the activity is gone or no view has focus.
     */
    fun hideKeyPad() {
        val activity = MainActivity.getInstance()?.get()
        if (activity == null) {
            return
        }
        val view: View = MainActivity.getInstance()?.get()?.currentFocus ?: return

        MainActivity.getInstance()?.get()?.getSystemService(Context.INPUT_METHOD_SERVICE).let {
            val imm = it as InputMethodManager

            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Lays out three bands: a first row with the name on the left and the date on the right, a
     * second row with the sender prefix followed by the message text, and the link block. Each row
     * starts 8dp below the previous one. With zero top padding, a name 50px tall and 16dp equal to
     * 48px, the second row starts at 48 + 50 + 24 = 122px at 3x density.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val lmarginsize: Int = getDp(16)
        var top: Int = getPaddingTop()
        top += getDp(16)

        // Right edge of the content area in local coordinates, because l and r are in parent
        // coordinates.
        val right: Int = r - l - getPaddingRight()

        dateTextView.layout(
            right - dateTextView.getMeasuredWidth() - getDp(16),
            top,
            right,
            top + dateTextView.getMeasuredHeight()
        )

        dysplayName.layout(
            lmarginsize,
            top,
            (right - dateTextView.getMeasuredWidth() - getDp(16)),
            top + dysplayName.getMeasuredHeight()
        )

        top += dysplayName.getMeasuredHeight() + getDp(8)

        fromtext.layout(
            lmarginsize,
            top,
            lmarginsize + fromtext.getMeasuredWidth(),
            top + fromtext.getMeasuredHeight()
        )

        // The message starts at fromtext's right edge, so an empty prefix puts the message at the
        // left margin.
        messageTextView.layout(
            fromtext.getRight(),
            top,
            right - getDp(16),
            top + messageTextView.getMeasuredHeight()
        )

        // The link band starts 8dp below the taller of the prefix and the message.
        top += max(
            fromtext.getMeasuredHeight(), messageTextView
                .getMeasuredHeight()
        ) + getDp(8)


        // backFrame and backView use r rather than the padded right edge; the link views below are
        // laid out either way, but GONE views are not drawn.
        if (linkSimpleDraweeView.getVisibility() == VISIBLE) {
            backFrame.left = getDp(16)
            backFrame.top = top
            backFrame.right = r - getDp(16)
            backFrame.bottom = top + ICON_SIZE
            backView.layout(
                getDp(16),
                top,
                r - getDp(16),
                top + ICON_SIZE
            )
        }

        linkSimpleDraweeView.layout(
            lmarginsize,
            top,
            lmarginsize + ICON_SIZE,
            top + ICON_SIZE
        )

        linkDescription.layout(
            linkSimpleDraweeView.getRight() + getDp(8),
            top + getDp(3),
            right - getDp(16),
            top + getDp(3) + linkDescription.getMeasuredHeight()
        )


        // The domain sits 5dp (3dp + 2dp) below the bottom of the description.
        top = top + linkDescription.getMeasuredHeight() + getDp(2) + getDp(3)

        linkDomain.layout(
            linkSimpleDraweeView.getRight() + getDp(8),
            top,
            right - getDp(16),
            top + linkDomain.getMeasuredHeight()
        )


    }

    /**
     * Measures each child with its own limits, then replaces the size from super.onMeasure with a
     * height computed from those children. The message text may take at most the full width minus
     * the prefix width and ICON_SIZE. For example, a width of 1080px, a prefix of 120px and
     * ICON_SIZE of 210px give a message width of at most 750px.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val w = View.MeasureSpec.getSize(widthMeasureSpec)

        measureChild(dysplayName, widthMeasureSpec, heightMeasureSpec)
        measureChild(fromtext, widthMeasureSpec, heightMeasureSpec)

        var measureSpec: Int = MeasureSpec.makeMeasureSpec(
            w - fromtext.getMeasuredWidth() - ICON_SIZE,
            MeasureSpec.AT_MOST
        )
        measureChild(messageTextView, measureSpec, heightMeasureSpec)

        measureChild(dateTextView, widthMeasureSpec, heightMeasureSpec)

        measureSpec = MeasureSpec.makeMeasureSpec(ICON_SIZE, MeasureSpec.EXACTLY)

        linkSimpleDraweeView.measure(measureSpec, measureSpec)

        measureSpec = MeasureSpec.makeMeasureSpec(
            w - linkSimpleDraweeView.getMeasuredWidth() - ICON_SIZE,
            MeasureSpec.AT_MOST
        )

        measureChild(linkDescription, measureSpec, heightMeasureSpec)

        measureChild(linkDomain, widthMeasureSpec, heightMeasureSpec)

        val width = View.MeasureSpec.getSize(widthMeasureSpec)


        // The height is the padding plus the name plus the taller second-row child. A visible link
        // adds the image, description and domain heights; otherwise a fixed 32dp is added. For
        // example, padding 0, a 50px name and a 60px message with no link give 110 + 96 = 206px at
        // 3x density.
        var height = paddingTop + paddingBottom

        height += dysplayName.getMeasuredHeight() + max(
            fromtext.getMeasuredHeight(),
            messageTextView.getMeasuredHeight()
        )

        if (linkSimpleDraweeView.getVisibility() == VISIBLE) {
            height += linkSimpleDraweeView.getMeasuredHeight() + linkDescription.getMeasuredHeight() + linkDomain
                .getMeasuredHeight()
            // backView spans the full width and is measured only when the link block is shown.
            backView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
            )
        } else {
            height += getDp(32)
        }
        setMeasuredDimension(width, height)
    }

    /**
     * Treats an up, pointer-up or cancel event as a tap only when the press lasted longer than
     * 100ms for cancel or 50ms otherwise, and less than the long-press timeout. For example, an up
     * after 200ms counts and an up after 30ms is ignored. Returning true for every event keeps the
     * whole gesture on this row.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if ((event?.action == MotionEvent.ACTION_CANCEL) || (event?.action == MotionEvent.ACTION_UP) || (event?.action == MotionEvent.ACTION_POINTER_UP)) {
            val duration = (event.eventTime - event.downTime)
            if (duration > (if (event.action == MotionEvent.ACTION_CANCEL) 100 else 50) && duration < ViewConfiguration.getLongPressTimeout()) {
                if (delegate != null) {
                    // Tells the delegate to keep the search view open before handling the tap.
                    delegate!!.dontCloseSearchView(true)
                }
                // A tap inside the link rectangle with a URL opens the link and hides the keyboard
                // instead of performing the row click.
                if (backFrame.contains(event.x.toInt(), event.y.toInt()) && !TextUtils.isEmpty(msgUrl)) {
                    linkClick(msgUrl)
                    hideKeyPad()
                    return true
                }
                super.performClick()
            }
        }
        return true
    }

    /**
     * A null text leaves the view unchanged. When the message info shows hasSmile is neither 1 nor
     * -1, the text is set on the calling thread, parsed into HTML spans only when highlighting is
     * needed. Otherwise parsing runs on mainExecutor2 and the result is posted back. The sender
     * prefix is set right away in both cases.
     */
    fun setLastMessageText(message: ZangiMessage, text: String?, textView: TextView, searchText: String?) {
        if (text == null) {
            return
        }
        // Text known to have no smiles is set directly; otherwise smiles are parsed in the background
        if (message.getZangiMessageInfo() != null && message.getZangiMessageInfo()!!.hasSmile != 1 && message.getZangiMessageInfo()!!.hasSmile != -1) {
            if (!TextUtils.isEmpty(searchText)) {
                val builder = StringBuilder()
                SmileGetterItem.parseEmojisResult(text, builder)
                val span: Spanned = Html.fromHtml(
                    (builder).toString(),
                    SmileGetterItem(mContext.resources, false),
                    null
                )
                setCentredSpan(builder.length, span)
                ProjectUtils.highlightText(textView, span, searchText, TextView.BufferType.SPANNABLE)
            } else {
                textView.setText(text)
            }
        } else {
            MainApplication.mainExecutor2.execute(Runnable {
                val builder = StringBuilder()
                SmileGetterItem.parseEmojisResult(text, builder)
                val span: Spanned = Html.fromHtml(
                    builder.toString(),
                    SmileGetterItem(this.mContext.resources, false),
                    null
                )
                setCentredSpan(builder.length, span)
                MainApplication.mainHandler.post(Runnable {
                    // Drops a stale result: if the row was rebound from message 5 to message 9
                    // before parsing finished, the tag 9 does not equal 5 and nothing is applied.
                    if (textView.getTag() != null && textView.getTag() == message.getMsgId()) {
                        ProjectUtils.highlightText(textView, span, searchText, TextView.BufferType.SPANNABLE)
                    }
                })
            })
        }
        // Outgoing messages get the "you" string followed by ": " as a prefix, and incoming ones
        // get none.
        if (!message.isIncoming()) {
            fromtext.text = this.getContext().getString(StringRes.you) + ": "
        } else {
            fromtext.text = ""
        }
    }
}
