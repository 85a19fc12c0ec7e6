/*
 * Renders one text chat message as a bubble that draws its own StaticLayout and places a date view
 * and reaction view around it. updateItem must run first: it builds the Spannable text (emoji,
 * search highlight, Linkify links, group-member tags) and may start link-preview detection.
 * onMeasure then builds textLayout from that text and sizes the bubble so the date fits on the
 * last line or below it, and onLayout pins the date bottom-right and fixes the text origin.
 * onTouchEvent turns touches into taps, link highlights and a delayed long press, passing actions
 * to the delegate. Link detection writes its results to storage off the main thread and then asks
 * the delegate to rebind the item from the stored message.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.text.Html
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.util.Linkify
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

import androidx.core.content.ContextCompat

import com.zalrebex.project.bottomPanel.GroupMemberTagChooseViewController
import com.zalrebex.project.bottomPanel.GroupMemberTagModel
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.getSp
import com.zalrebex.project.core.emojies.Emoji
import com.zalrebex.project.core.gifs.CGPoint
import com.zalrebex.project.core.managers.ImpactFeedbackGeneratorManager
import com.zalrebex.project.core.managers.PaintManager
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.model.sms.info.ZangiMessageInfo
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiNetworkService
import com.zalrebex.project.core.dataaccess.dao.MessageDao
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.core.utils.onGlobalThread
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ReplyedView
import com.zalrebex.project.screens.sms.ZConversationOptionsMenuManager
import com.zalrebex.project.screens.utils.setCentredSpan
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ConversationAdapterHelper
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.UrlDetectItem
import com.zalrebex.project.utils.UrlDetectManager
import com.zalrebex.project.voice.managers.VoiceManager

import java.text.Bidi
import java.util.ArrayList
import java.util.regex.Pattern

import kotlin.math.abs
import kotlin.math.max

import res.ColorRes
import res.DimenRes
import res.IdRes

class TextItem(context: Context) : BaseItem(context) {
    val TAG = "TextItem"

    /**
     * Minimum bubble width set through setContactNameWith; onMeasure widens the bubble to it,
     * capped at maxBubbleWidth.
     */
    private var contactNameWith: Int = 0
    private var dateHeight: Int = 0
    private var dateWidth: Int = 0
    private var textHeight: Int = 0
    /**
     * mLeft and mTop are where textLayout's origin is drawn; onLayout sets them to the paddings,
     * and the touch hit tests pass them as the layout offset.
     */
    private var mLeft: Int = 0
    var mTop = 0
    var parentTop = 0
    private var parentLeft = 0
    private var textWidth: Int = 0

    /**
     * Assigned only in checkEmoji during updateItem, so measuring, drawing or touching before the
     * first updateItem throws UninitializedPropertyAccessException.
     */
    private lateinit var text: Spannable
    /**
     * Rebuilt by createLayout on every onMeasure; draw and touch code read whatever the last
     * measure produced.
     */
    private lateinit var textLayout: StaticLayout
    private var isLinkSelected = false
    private var currentItemWidth: Int = 0
    /**
     * checkEmoji passes the value still held from the previous bind (0 on the first one) to
     * replaceEmoji, and checkEmojiOnly then sets it and resizes every EmojiSpan.
     */
    private var emojiSize: Int = 0

    private val leftPadding: Int = getDp(8)
    private val topPadding: Int = getDp(6)
    private val rightPadding: Int = getDp(8)
    private val bottomPadding: Int = getDp(6)
    private var position: Int = 0

    /**
     * Paint for incoming messages; setLinkSelected switches its linkColor between the normal and
     * the selected link colors.
     */
    private var paint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * paint1 to paint3 serve the values 1, 2 and 3 in checkEmojiOnly's array, and paint4 serves
     * every other value.
     */
    private val paint1: TextPaint = PaintManager.getPaint1InTextItem()
    private val paint2: TextPaint = PaintManager.getPaint2InTextItem()
    private val paint3: TextPaint = PaintManager.getPaint3InTextItem()
    private val paint4: TextPaint = PaintManager.getPaint4InTextItem()
    private val paintOutGoing: TextPaint = PaintManager.getPaintStaticLayoutInTextItemOutGoing()
    private var mReplyView: ReplyedView? = null

    /**
     * Fixed once in init; onMeasure starts each pass from it and caps the width from the contact
     * name and the reply view at it.
     */
    private var maxBubbleWidth: Int = 0

    init {
        maxBubbleWidth = getBubbleMaxWith()
        paint.textSize = getSp(16f)
        paint.linkColor = ContextCompat.getColor(context, ColorRes.link_color)
        paint.color = ContextCompat.getColor(context, ColorRes.conversation_messages_text_color)
        id = IdRes.text_item_view_group
    }

    /**
     * Markers written into the link-preview fields: none for a field detection left empty, faild
     * for all three fields after a detection error. Because they are not empty, loadLinkInfo skips
     * detection on later binds.
     */
    private val none = "NONE"
    private val faild = "faild"

    /**
     * Registered in onAttachedToWindow and removed in onDetachedFromWindow, so only attached items
     * remeasure when emoji finish loading.
     */
    private fun addObservers() {
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.EMOJI_LOADED) {
            requestLayout()
        }
    }

    /**
     * Three passes over the same spannable: the built-in web-URL and phone matchers, then any
     * optional plus followed by 5 to 13 digits as a tel: link (for example +37412345678), then the
     * email pattern as mailto:.
     */
    private fun addRegextoTextForWebUrlAndPhoneNumbers(spannable: Spannable) {
        Linkify.addLinks(spannable, Linkify.WEB_URLS or Linkify.PHONE_NUMBERS)
        Linkify.addLinks(spannable, Pattern.compile("[+]?[0-9]{5,13}"), "tel:");
        Linkify.addLinks(spannable, ConversationAdapterHelper.emailPattern, "mailto:")
    }

    /**
     * Picks where the text comes from. On a cache miss with the smile flag set, the emoji markup
     * is parsed and rendered through Html with SmileGetterItem; a cache hit is copied; otherwise
     * Emoji.replaceEmoji is used. When searchText is set, the result is search-highlighted where
     * highlightText returns non-null.
     */
    private fun checkEmoji(message: ZangiMessage, searchText: String?) {
        val nonText = StringBuilder()
        // Single-slot array passed to Emoji.replaceEmoji and then read by checkEmojiOnly. On the
        // Html path with a non-null highlight it stays 0, which selects the default emoji size.
        val array = intArrayOf(0)
        val zangiMessageInfo = message.zangiMessageInfo
        val spannable = ConversationAdapterHelper.mSmileysMap?.get(message.msgId)
        val hasSmile: Boolean
        // Any hasSmile other than 0 counts, including the -1 that detectLink writes into a newly
        // created info row. A null info also gives true here, but the branch below requires
        // non-null info.
        val isContainsSmile = zangiMessageInfo?.hasSmile != 0
        if (spannable == null && zangiMessageInfo != null && isContainsSmile) {
            // Fills nonText with the markup and returns whether it found any emoji. When it
            // returns false, the plain replaceEmoji path runs instead.
            hasSmile = SmileGetterItem.parseEmojisResult(message.msg, nonText)
            if (hasSmile) {
                val smileGetter = SmileGetterItem(context.resources, false)
                val spanned = Html.fromHtml(nonText.toString(), smileGetter, null)
                val length = nonText.length
                setCentredSpan(length, spanned)
                // A null highlight result falls back to the replaceEmoji rendering of the raw
                // message.
                val s1 = ProjectUtils.highlightText(spanned, searchText)
                if (s1 != null) {
                    text = s1
                } else {
                    val s = SpannableString(Emoji.replaceEmoji(message.msg, paint.fontMetricsInt, false, emojiSize, array, true))
                    text = s
                }
            } else {
                val s = SpannableString(Emoji.replaceEmoji(message.msg, paint.fontMetricsInt, false, emojiSize, array, true))
                text = s
            }
        } else if (spannable != null) {
            // Copying into a new SpannableString keeps the Linkify and tag spans added later out
            // of the shared cache entry.
            text = SpannableString(spannable)
        } else {
            // This local Boolean shadows the text property, which is why the assignments below go
            // through this.text.
            val text = !TextUtils.isEmpty(searchText)
            if (text) {
                val s1 = ProjectUtils.highlightText(message.msg, searchText)
                if (s1 != null) {
                    this.text = s1
                } else {
                    val s = SpannableString(Emoji.replaceEmoji(message.msg, paint.fontMetricsInt, false, emojiSize, array, true))
                    this.text = s
                }
            } else {
                val s = SpannableString(Emoji.replaceEmoji(message.msg, paint.fontMetricsInt, false, emojiSize, array, true))
                this.text = s
            }
        }
        checkEmojiOnly(array)
    }

    /**
     * Maps array[0] to a paint and emoji size: 1 gives paint1 and 38sp, 2 gives paint2 and 32sp, 3
     * gives paint3 and 26sp, and 0, negatives, values above 3 or a null array give paint4 and
     * 20sp. For example, a value of 2 resizes every EmojiSpan to 32sp with paint2's metrics.
     */
    private fun checkEmojiOnly(array: IntArray?) {
        val currentPaint: Paint
        if (array != null) {
            val i = array[0]
            if (i < 1 || i > 3) {
                currentPaint = paint4
                emojiSize = getSp(20)
            } else {
                when (i) {
                    1 -> {
                        currentPaint = paint1
                        emojiSize = getSp(38)
                    }
                    2 -> {
                        currentPaint = paint2
                        emojiSize = getSp(32)
                    }
                    3 -> {
                        currentPaint = paint3
                        emojiSize = getSp(26)
                    }
                    else -> {
                        currentPaint = paint4
                        emojiSize = getSp(20)
                    }
                }
            }
        } else {
            currentPaint = paint4
            emojiSize = getSp(20)
        }

        // Every EmojiSpan already in the text gets the chosen font metrics and size; text without
        // such spans is left untouched.
        val spans = text.getSpans(0, text.length, Emoji.EmojiSpan::class.java)

        if (spans?.isNotEmpty() == true) {
            for (span in spans) {
                span.replaceFontMetrics(currentPaint.getFontMetricsInt(), emojiSize)
            }
        }
    }

    /**
     * The hit rectangle starts at the paddings and is as wide as the bubble and as tall as the
     * text layout. With no movementMethod the result is false, which makes the caller treat the
     * tap as a bubble click.
     */
    private fun checkLinkPreviewMotionEvent(event: MotionEvent): Boolean {
        val rect = Rect(leftPadding, topPadding, leftPadding + baseItemWidth, topPadding + textLayout.height)
        val screenPress = movementMethod?.onClickListener(mLeft, mTop, textLayout, text, event, rect)
        return false || screenPress == true
    }

    /**
     * Same rectangle as the tap check, for the long-press path; false lets makeLongPressIfNeeded
     * fall back to the item's long-press action.
     */
    private fun checkLinkPreviewOnLongClick(point: CGPoint): Boolean {
        val rect = Rect(leftPadding, topPadding, leftPadding + baseItemWidth, topPadding + textLayout.height)
        val screenPress = movementMethod?.onLongClickListener(mLeft, mTop, textLayout, text, point, rect)
        return false || screenPress == true
    }

    /**
     * Only text messages with a non-null, non-empty msgInfo get tag spans, which also satisfies
     * the msgInfo!! in setupGroupMembersTagsArrayIfNedded.
     */
    private fun checkTags(message: ZangiMessage) {
        if (message.messageType == MessageType.text && message.msgInfo != null && message.msgInfo != "") {
            setupGroupMembersTagsArrayIfNedded(message, text)
        }
    }

    /**
     * Picks the paint by direction (incoming uses paint; outgoing or a null message uses
     * paintOutGoing) and the alignment from Bidi's base level. Text with no strong characters,
     * such as "123", counts as left-to-right; text starting with Hebrew or Arabic letters gets
     * ALIGN_OPPOSITE and 1.1 line spacing. Below API 23 the StaticLayout constructor takes the
     * same settings.
     */
    private fun createLayout(width: Int) {
        val message = message
        val paint = if (message != null && message.isIncoming) paint else paintOutGoing
        val line = text.toString()
        val bidi = Bidi(line, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
        val isLTR = bidi.baseLevel == Bidi.DIRECTION_LEFT_TO_RIGHT
        if (isLTR) {
            textLayout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val builder = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setLineSpacing(0.0f, 1f)
                        .setIncludePad(false)
                        .setMaxLines(Integer.MAX_VALUE)
                builder.build()
            } else {
                StaticLayout(text, 0, text.length, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
            }
        } else {
            textLayout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val builder = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
                        .setAlignment(Layout.Alignment.ALIGN_OPPOSITE)
                        .setLineSpacing(0.0f, 1.1f)
                        .setIncludePad(false)
                        .setMaxLines(Integer.MAX_VALUE)

                builder.build()
            } else {
                StaticLayout(text, paint, width, Layout.Alignment.ALIGN_OPPOSITE, 1.1f, 0f, false)
            }
        }
    }

    private fun createLinkView(message: ZangiMessage, searchText: String?, pos: Int) {
        // Needs mSmileysMap to be non-null here; a null map throws before any text is replaced.
        val hasSmile = ConversationAdapterHelper.mSmileysMap!!.containsKey(message.msgId)
        if (hasSmile) {
            val spannable = ConversationAdapterHelper.mSmileysMap?.get(message.msgId)
            val sequence = ProjectUtils.highlightText(spannable, searchText)
            // A cached entry replaces checkEmoji's text only when highlightText returns non-null.
            sequence.let {
                if (it != null) {
                    text = it
                }
            }
        } else {
            val zangiMessageInfo = message.zangiMessageInfo
            val isHasSmile = zangiMessageInfo != null && zangiMessageInfo.hasSmile != 0
            // Without the smile flag the cache is still consulted; a null highlight result leaves
            // checkEmoji's text in place.
            if (!isHasSmile) {
                val spanned = ConversationAdapterHelper.mSmileysMap?.get(message.msgId)
                val sequence = ProjectUtils.highlightText(spanned, searchText)
                sequence.let {
                    if (it != null) {
                        text = it
                    }
                }
            }
        }
        val checkLink = message.zangiMessageInfo
        // hasLink 0 means the message is already known to have no link. A missing info row, 1, or
        // the in-progress -1 all go on to loadLinkInfo.
        if (checkLink == null || checkLink.hasLink != 0) {
            loadLinkInfo(message, pos)
        }
        // Runs after any text replacement above, so the final text always carries the URL, phone
        // and email spans.
        addRegextoTextForWebUrlAndPhoneNumbers(text)
    }

    /**
     * Returns at once when offline. Otherwise the detection callback runs on the global thread,
     * records the result in the message and its info row, and ends by reloading the message from
     * storage on the main thread and handing it with the bind-time pos to delegate.updateLinkItem.
     */
    private fun detectLink(message: ZangiMessage, pos: Int) {
        val online = ZangiNetworkService.isOnline()
        if (!online) return
        UrlDetectManager.detectAndGetUrl(context, text.toString(), message.msgId, false) { urlDetectItem: UrlDetectItem ->
            onGlobalThread {
                var messageInfo = message.zangiMessageInfo
                // With no info row yet, one is created with -1 in every field and stored; it
                // belongs to the message by its msgId (storing this copy of the whole message would
                // put back a status the server's answer changed meanwhile). hasLink = -1 marks
                // detection as started but not finished.
                if (messageInfo == null) {
                    messageInfo = ZangiMessageInfo()
                    messageInfo.hasSmile = -1
                    messageInfo.hasLink = -1
                    messageInfo.msgId = message.msgId
                    messageInfo.lWidth = -1f
                    messageInfo.width = -1f
                    StorageService.addMessageInfo(messageInfo)
                    message.zangiMessageInfo = messageInfo!!
                } else {
                    // An existing row is only flagged in memory here; it is stored by one of the
                    // updateMessageInfo calls below.
                    messageInfo.hasLink = -1
                }
                // No link found: hasLink 0 is stored and no refresh is requested, so isEvent
                // handles later taps on this text.
                if (!urlDetectItem.isLink) {
                    messageInfo!!.hasLink = 0
                    StorageService.updateMessageInfo(messageInfo)
                    return@onGlobalThread
                }

                // An empty canonical URL, title or description is stored as none. A non-empty
                // title and description keep loadLinkInfo from starting detection again on later
                // binds.
                if (TextUtils.isEmpty(urlDetectItem.cannonicalUrl)) {
                    message.setCannonicalUrl(none)
                } else {
                    message.setCannonicalUrl(urlDetectItem.cannonicalUrl)
                }
                if (TextUtils.isEmpty(urlDetectItem.title)) {
                    message.title = none
                } else {
                    message.title = urlDetectItem.title ?: ""
                }
                if (TextUtils.isEmpty(urlDetectItem.desctiprion)) {
                    message.description = none
                } else {
                    message.description = urlDetectItem.desctiprion
                }
                message.isVideoUrl = urlDetectItem.isVideoUrl
                message.isYouTubeVideoUrl = urlDetectItem.isYoutubeVideoUrl
                MessageDao.updateLinkInfo(message)
                // With a preview image, its aspect ratio and an imageUrl of LINK_IMAGE_DIR plus
                // msgId plus ".jpg" are stored.
                if (urlDetectItem.image != null) {
                    val aspectRatio = ZangiFileUtils.getAspectRatioFromBitmap(urlDetectItem.image)
                    message.aspectRatio = aspectRatio
                    StorageService.updateAspectRatio(message)
                    message.imageUrl = PathManager.LINK_IMAGE_DIR + message.msgId + ".jpg"
                    StorageService.updateImageUrl(message)
                } else {
                    val inProgress = urlDetectItem.isInProgress
                    // While detection is still in progress, the stored row keeps hasLink -1 and
                    // the item is refreshed early; the return skips the hasLink = 1 step below.
                    if (inProgress.get()) {
                        StorageService.updateImageUrl(message)
                        StorageService.updateMessageInfo(messageInfo)
                        mainThread {
                            val m1 = StorageService.getMessageById(message.msgId)
                            if (m1 != null) {
                                delegate?.updateLinkItem(m1, pos)
                            }
                        }
                        return@onGlobalThread
                    } else {
                        // On an error the three text fields become faild. With no image and no
                        // error, execution still reaches hasLink = 1.
                        if (urlDetectItem.error != null) {
                            message.description = faild
                            message.title = faild
                            message.setCannonicalUrl(faild)
                            StorageService.updateImageUrl(message)
                        }
                    }
                }

                messageInfo!!.hasLink = 1
                StorageService.updateMessageInfo(messageInfo)
                // The message is reloaded from storage so the delegate gets the persisted state,
                // not this in-memory copy.
                mainThread {
                    val m1 = StorageService.getMessageById(message.msgId)
                    if (m1 != null) {
                        delegate?.updateLinkItem(m1, pos)
                    }
                }
            }
        }
    }

    private fun isLinkPressed(event: MotionEvent, rect: Rect): Boolean {
        return this.movementMethod?.isLinkPressed(mLeft, mTop, textLayout, text, event, rect) == true
    }

    /**
     * Runs only when there is no image URL and the title or description is empty. If the text
     * looks like a link and the flag is not 1 yet, the flag is set to 1, stored, and a refresh is
     * posted through the activity; detection then runs in every case that passes the first check.
     */
    private fun loadLinkInfo(message: ZangiMessage, pos: Int) {
        if (TextUtils.isEmpty(message.imageUrl) && (TextUtils.isEmpty(message.description) || TextUtils.isEmpty(message.title))) {
            val extractedString = UrlDetectManager.checkIsLinkOrNo(text.toString())
            val zangiMessageInfo = message.zangiMessageInfo
            if (zangiMessageInfo != null && extractedString && zangiMessageInfo.hasLink != 1) {
                zangiMessageInfo.hasLink = 1
                StorageService.updateMessageInfo(zangiMessageInfo)
                mActivity?.get()?.runOnUiThread {
                    val msg = StorageService.getMessageById(message.msgId)
                    if (msg != null) {
                        delegate?.updateLinkItem(msg, pos)
                    }
                }
            }
            detectLink(message, pos)
        }
    }

    /**
     * This fires after defaultLongPressTimeout unless isLongPressed was cleared by movement, up or
     * cancel, or a new touch took its place. It does nothing outside the bounds or when the options
     * menu already exists. A long press on a link preview takes priority over the item's long-press action.
     */
    private fun makeLongPressIfNeeded(inBounds: Boolean, point: CGPoint) {
        longPressBean.isLongPressed = true
        // Cancels the timer from an earlier down, so only one long press can be pending.
        removeCallbacks(pendingLongPress)
        pendingLongPress = Runnable {
            if (longPressBean.isLongPressed) {
                if (!inBounds || ZConversationOptionsMenuManager.isMenuCreated) return@Runnable
                ImpactFeedbackGeneratorManager.playByDuration(48L)
                // Clears the link highlight set on touch down before the long-press action runs.
                setLinkSelected(false)
                val linkPressed = checkLinkPreviewOnLongClick(point)
                if (!linkPressed) {
                    delegate?.itemsOnLongClickFunctionality(position)
                }
                longPressBean.setLongPressed(false)
            }
        }
        postDelayed(pendingLongPress, longPressBean.defaultLongPressTimeout)
    }

    /**
     * Called on up and cancel: it clears any pending long press and sets isTouchDowned so the next
     * down records its position.
     */
    private fun restartTouchedPositionForLongPress(x: Float, y: Float) {
        longPressBean.set_x(x)
        longPressBean.set_y(y)
        longPressBean.isTouchDowned = true
        longPressBean.isLongPressed = false
    }

    /**
     * Records the down position as the origin for the 5dp move check; clearing isTouchDowned keeps
     * a second pointer-down from moving that origin.
     */
    private fun saveTouchedPositionForLongPress(x: Float, y: Float) {
        longPressBean.set_x(x)
        longPressBean.set_y(y)
        longPressBean.isTouchDowned = false
    }

    /**
     * Only the incoming-message paint changes color; requestLayout makes onMeasure rebuild
     * textLayout so the new link color is drawn.
     */
    private fun setLinkSelected(isLinkSelected: Boolean) {
        this.isLinkSelected = isLinkSelected
        if (isLinkSelected)
            paint.linkColor = ContextCompat.getColor(context, ColorRes.selected_link_color)
        else paint.linkColor = ContextCompat.getColor(context, ColorRes.link_color)
        requestLayout()
    }

    /**
     * Each tag whose range ends within the text gets the main blue color and a ClickableSpan. For
     * example, with text length 10, a tag with upperBound 12 is skipped. In selection mode a tag
     * tap selects the item instead of opening the member.
     */
    private fun setTagsAttributes(spannable: Spannable?, GroupMemberTagsArray: ArrayList<GroupMemberTagModel>) {
        if (spannable == null || spannable.isEmpty()) {
            return
        }

        for (tag in GroupMemberTagsArray) {
            if (tag.range.upperBound <= spannable.length) {
                spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, ColorRes.app_main_blue_color)), tag.range.startIndex, tag.range.endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannable.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        if (isItemInSelectedMode) {
                            delegate?.itemsOnClickFunctionality(position)
                            return
                        }
                        delegate?.onGroupTagMemberClick(tag)
                    }
                }, tag.range.startIndex, tag.range.endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }

    /**
     * The controller is looked up for the current conversation; when there is none, an empty list
     * is passed and no tag spans are added.
     */
    private fun setupGroupMembersTagsArrayIfNedded(message: ZangiMessage, spannable: Spannable?) {
        val groupMemberTagChooseViewController = GroupMemberTagChooseViewController.map[ConversationManager.currentConversation] as GroupMemberTagChooseViewController?
        val msgInfo = message.msgInfo
        val groupMembersTagsArray: ArrayList<GroupMemberTagModel>? = groupMemberTagChooseViewController?.getGroupMembersTagModels(msgInfo!!)
        setTagsAttributes(spannable, groupMembersTagsArray ?: ArrayList())
    }

    /**
     * Draws the text after the children, translated to the padding origin set in onLayout.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        canvas.save()
        canvas.translate(mLeft.toFloat(), mTop.toFloat())
        textLayout.draw(canvas)
        canvas.restore()
    }

    /**
     * Handles taps only on up events for messages whose info has hasLink 0; in that case it
     * returns false while an alert dialog is showing. For example, a touch at (50, 30) with
     * offsets (16, 12) reads line getLineForVertical(18) and the character at x 34, and clicks the
     * first ClickableSpan there. Every other event or message returns true without clicking.
     */
    fun isEvent(offsetX: Int, offsetY: Int, layout: Layout, buffer: Spannable, event: MotionEvent, textFrame: Rect): Boolean {
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_POINTER_UP) {
            val mess = message
            if (mess != null) {
                val messageInfo = mess.zangiMessageInfo
                if (messageInfo != null && messageInfo.hasLink == 0) {
                    if (AlertDialogUtils.getCurrentDialog() != null && AlertDialogUtils.getCurrentDialog().isShowing) {
                        return false
                    }

                    var x = event.x.toInt()
                    var y = event.y.toInt()
                    // off is the character under the touch; a touch outside textFrame, or above or
                    // left of the layout offset, clicks nothing.
                    var off = 1
                    if (textFrame.contains(x, y)) {
                        if (y < offsetY || x < offsetX) {
                            return false
                        }

                        val line = layout.getLineForVertical(y - offsetY)
                        off = layout.getOffsetForHorizontal(line, (x - offsetX).toFloat())
                    } else {
                        return false
                    }

                    val link = buffer.getSpans(off, off, ClickableSpan::class.java)
                    if (link.isNotEmpty()) {
                        link[0].onClick(this)
                        return true
                    }
                    return false
                }
            }
        }
        return true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        addObservers()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        NotificationCenter.removeObserver(this)
    }

    /**
     * Draws the text layout before the children, at the same translated origin as dispatchDraw.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        canvas.translate(mLeft.toFloat(), mTop.toFloat())
        textLayout.draw(canvas)
        canvas.restore()
    }

    /**
     * Pins the date to the bottom-right corner. For example, with a measuredWidth of 300, a date
     * width of 60 and a timeRightPadding of 10, the date's left edge is 230. The text origin is
     * fixed at the paddings.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val parentTop = t
        val parentLeft = l

        val top = measuredHeight - messageDate.measuredHeight - timeBottomPadding
        val left = measuredWidth - messageDate.measuredWidth - timeRightPadding
        val bottom = top + messageDate.measuredHeight
        val right = left + messageDate.measuredWidth
        messageDate.layout(left, top, right, bottom)

        layoutReactionView()

        mLeft = leftPadding
        mTop = topPadding
        this.parentTop = parentTop
        this.parentLeft = parentLeft
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        baseItemHeight = 0
        currentItemWidth = maxBubbleWidth

        val staticLayoutContentWidth = (currentItemWidth - rightPadding - leftPadding)

        createLayout(staticLayoutContentWidth)

        val dateWidthSpec = View.MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding, View.MeasureSpec.AT_MOST)
        val dateHeightSpec = View.MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, View.MeasureSpec.EXACTLY)

        messageDate.measure(dateWidthSpec, dateHeightSpec)
        dateWidth = messageDate.measuredWidth
        dateHeight = messageDate.measuredHeight
        textHeight = textLayout.height
        // Measured before the loop, so the date-placement check uses the width of the last visual
        // line.
        val lastLineWidth = textLayout.getLineWidth(textLayout.lineCount - 1)

        //Text width
        textWidth = 0
        // Visits every line (indices lineCount-1 down to 0) to find the widest, then caps it at
        // the content width.
        for (i in 1..textLayout.lineCount) {
            textWidth = max(textWidth, textLayout.getLineWidth(textLayout.lineCount - i).toInt())
        }
        if (textWidth > (currentItemWidth - rightPadding - leftPadding)) {
            textWidth = currentItemWidth - rightPadding - leftPadding
        }

        // Multi-line text shrinks the bubble from the maximum to the widest line plus paddings.
        if (textLayout.lineCount > 1) {
            currentItemWidth = textWidth + timeRightPadding + leftPadding
        }

        if (lastLineWidth + dateWidth + timeRightPadding * 2 + leftPadding * 2 > currentItemWidth &&
                currentItemWidth > dateWidth + timeRightPadding * 2 + leftPadding * 2) {
            baseItemHeight = textHeight + dateHeight + topPadding + bottomPadding
            if (textWidth + dateWidth + timeRightPadding * 2 + leftPadding * 2 <= maxBubbleWidth) {
                currentItemWidth = textWidth + dateWidth + timeRightPadding * 2 + leftPadding * 2
                baseItemHeight = textHeight + topPadding + bottomPadding
            }
            setBaseItemWidth(currentItemWidth)
        } else {
            if (textLayout.lineCount == 1) {
                setBaseItemWidth(textWidth + dateWidth + timeRightPadding + timeLeftPadding + leftPadding)
                baseItemHeight = textHeight + topPadding + bottomPadding
            } else {
                baseItemWidth = if (textWidth < dateWidth + timeRightPadding + timeLeftPadding)
                    textWidth + dateWidth + timeRightPadding + timeLeftPadding + rightPadding
                else textWidth + leftPadding * 2
                baseItemHeight = textHeight + topPadding + bottomPadding
            }
        }
        // The contact name and the visible reply view can widen the bubble, but never beyond
        // maxBubbleWidth.
        if (baseItemWidth < contactNameWith) {
            if (contactNameWith > maxBubbleWidth) {
                contactNameWith = maxBubbleWidth
            }
            baseItemWidth = contactNameWith
        }

        if (mReplyView?.visibility == View.VISIBLE) {
            val replyWidth = mReplyView?.getReplyWidth() ?: 0
            if (baseItemWidth < replyWidth) {
                baseItemWidth = if (replyWidth > maxBubbleWidth) {
                    maxBubbleWidth
                } else {
                    replyWidth
                }
            }
        }
        setMaxBaseItemWidth(maxBubbleWidth)

        measureReactionView()
        // Reaction margins are added after every width and height decision, so they are outside
        // the caps above.
        baseItemWidth = (baseItemWidth + reactionMarginWidth)
        baseItemHeight = (baseItemHeight + reactionMarginHeight)
        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Touches are ignored entirely while voice recording is in progress.
        val isRecording = VoiceManager.isRecording()
        if (isRecording) {
            return false
        }

        if (event == null) {
            return false
        }

        val rect = Rect(leftPadding, topPadding, leftPadding + baseItemWidth, topPadding + baseItemHeight)
        val rect1 = Rect(leftPadding, topPadding, leftPadding + baseItemWidth, topPadding + textLayout.height)
        // The touch point is shifted 5dp right and down before the test, so points up to 5dp left
        // of or above the rectangle still count as inside.
        val inBounds = rect.contains(event.x.toInt() + getDp(5), event.y.toInt() + getDp(5))
        // Up and cancel always reset the long-press state and the link highlight. A press shorter
        // than the system long-press timeout, landing in bounds, counts as a tap; cancel consumes
        // it without clicking.
        if (event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_POINTER_UP) {
            restartTouchedPositionForLongPress(0f, 0f)
            setLinkSelected(false)
            val timeDiff = event.eventTime - event.downTime
            if (timeDiff > 0 && timeDiff < ViewConfiguration.getLongPressTimeout() && inBounds) {
                if (event.action != MotionEvent.ACTION_CANCEL) {
                    val linkPressed = checkLinkPreviewMotionEvent(event)
                    if (!linkPressed) {
                        delegate?.bubbleClick(position, message!!)
                    }
                }
                return true
            }
        }

        // Moving 5dp or more from the recorded origin on either axis cancels the pending long
        // press; move events are never consumed.
        if (event.action == MotionEvent.ACTION_SCROLL || event.action == MotionEvent.ACTION_HOVER_MOVE || event.action == MotionEvent.ACTION_MOVE) {
            longPressBean.dx = abs(event.x - longPressBean.get_x())
            longPressBean.dy = abs(event.y - longPressBean.get_y())
            if ((longPressBean.dx < getDp(5f)) && (longPressBean.dy < getDp(5f))) {
                return false
            } else {
                longPressBean.isLongPressed = false
            }
            return false
        }

        // Down highlights a link under the finger (except in selection mode) and starts the
        // long-press timer; returning true keeps the following move and up events coming to this
        // view.
        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_POINTER_DOWN) {
            if (!isItemInSelectedMode && rect1.contains(event.x.toInt(), event.y.toInt())) {
                val isPressed = isLinkPressed(event, rect1)
                if (isPressed) {
                    setLinkSelected(true)
                }
            }

            if (longPressBean.isTouchDowned) {
                saveTouchedPositionForLongPress(event.x, event.y)
            }
            makeLongPressIfNeeded(inBounds, CGPoint(event.x, event.y))
            return true
        }
        return super.onTouchEvent(event)
    }

    fun setContactNameWith(contactNameWith: Int) {
        this.contactNameWith = contactNameWith
    }

    /**
     * The order matters: checkEmoji assigns text, createLinkView adds links to it and may start
     * detection, and checkTags adds tag spans. The message property is set only after these, so
     * they receive the message as a parameter. The date paddings depend on direction, and only
     * outgoing messages reserve space for the status drawable.
     */
    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: ConversationAdapterHelper, flag: Boolean, searchText: String?, mReplyView: ReplyedView?) {
        this.position = position
        this.mReplyView = mReplyView
        mConversationAdapterHelper = conversationAdapterHelper
        checkEmoji(message, searchText)
        createLinkView(message, searchText, position)
        checkTags(message)
        currentItemWidth = 0
        this.message = message
        if (!message.isIncoming) {
            timeRightDrawableLeftPadding = context.resources?.getDimension(DimenRes.conversation_messages_date_right_drawable_left_padding)?.toInt() ?: 0
            timeRightPadding = context.resources?.getDimension(DimenRes.conversation_outgoing_messages_date_right_end_padding)?.toInt() ?: 0
        } else {
            timeRightDrawableLeftPadding = 0
            timeRightPadding = context.resources?.getDimension(DimenRes.conversation_incoming_messages_date_right_end_padding)?.toInt() ?: 0
        }
        initReactionView()
    }
}
