package com.zalrebex.project.items.conversationAdapterItems;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.project.core.model.sms.MessageReaction;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.services.impl.ZangiMessagingService;
import com.zalrebex.project.utils.ConversationAdapterHelper;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import res.StringRes;

import static com.zalrebex.project.core.ViewExtensionsKt.getDp;

/**
 * The content of a message bubble (text, picture, file...): it measures itself within the bubble's
 * maximum width, places the time (messageDate) and the reactions line below the content, and
 * passes taps, long presses and links to the row's delegate.
 */
public abstract class BaseItem extends ViewGroup {
    public ConversationAdapterHelper mConversationAdapterHelper;
    public WeakReference<Activity> mActivity;

    private final LongPressBean longPressBean = new LongPressBean();
    /** The long press that the touch under way waits for; a new touch takes its place. */
    protected Runnable pendingLongPress;
    private final ItemLinkMovementMethod movementMethod = new ItemLinkMovementMethod(this);
    private final MessageDateView messageDate;
    private final TextView reactionView;
    private ConversationItemViewDelegate delegate;
    private ZangiMessage message;

    private int baseItemWidth;
    private int baseItemHeight;
    private int maxBaseItemWidth;
    private int timeBottomPadding = getDp(4);
    private int timeRightPadding = getDp(8);
    private int timeLeftPadding = getDp(6);
    private int timeRightDrawableLeftPadding;
    private int reactionMarginWidth;
    private int reactionMarginHeight;

    public BaseItem(Context context) {
        super(context);
        setWillNotDraw(false);
        messageDate = new MessageDateView(context);
        addView(messageDate);
        reactionView = new TextView(context);
        reactionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        reactionView.setVisibility(GONE);
        addView(reactionView);
    }

    /** The widest a bubble may be: seven tenths of the screen. */
    public int getBubbleMaxWith() {
        return (int) (getResources().getDisplayMetrics().widthPixels * 0.7f);
    }

    /** Each reaction once, with how many gave it: "👍 2  ❤️". */
    public void initReactionView() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        if (message != null) {
            for (MessageReaction reaction : message.getReactions()) {
                Integer count = counts.get(reaction.getReaction());
                counts.put(reaction.getReaction(), count == null ? 1 : count + 1);
            }
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            text.append(text.length() == 0 ? "" : "  ").append(entry.getKey());
            if (entry.getValue() > 1) {
                text.append(' ').append(entry.getValue());
            }
        }
        reactionView.setText(text);
        reactionView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    /** Measures the reactions line; the bubble grows by its height and, past the content's width, by the rest of its width. */
    public void measureReactionView() {
        if (reactionView.getVisibility() != VISIBLE) {
            reactionMarginWidth = 0;
            reactionMarginHeight = 0;
            return;
        }
        reactionView.measure(MeasureSpec.makeMeasureSpec(getBubbleMaxWith(), MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
        reactionMarginHeight = reactionView.getMeasuredHeight();
        reactionMarginWidth = Math.max(0, reactionView.getMeasuredWidth() + timeLeftPadding * 2 - baseItemWidth);
    }

    /** Puts the reactions line at the bubble's bottom left. */
    public void layoutReactionView() {
        if (reactionView.getVisibility() != VISIBLE) {
            return;
        }
        int top = getMeasuredHeight() - reactionView.getMeasuredHeight();
        reactionView.layout(timeLeftPadding, top, timeLeftPadding + reactionView.getMeasuredWidth(), getMeasuredHeight());
    }

    public boolean isItemInSelectedMode() {
        return delegate != null && delegate.isItemInSelectionMode();
    }

    /**
     * What a file, voice or picture bubble shows while its file is still to come from the file
     * store: loading while it is fetched, else (the fetch failed) a tap to try again; null once it is here.
     */
    protected String fileState() {
        if (message == null || message.getFileUrl() == null || message.getFilePath() != null) {
            return null;
        }
        return getContext().getString(ZangiMessagingService.getInstance().isFetching(message)
                ? StringRes.conversation_file_loading : StringRes.conversation_file_retry);
    }

    /** A tap on a bubble whose file failed to come fetches it again; true when it did. */
    protected boolean fetchFileAgain() {
        if (fileState() == null) {
            return false;
        }
        ZangiMessagingService.getInstance().fetchFile(message);
        invalidate();
        return true;
    }

    /**
     * A file, voice or picture bubble's touch: held for the long-press time it is a long press, else
     * on release a tap (a selection toggle while the list selects; a fetch again while its file
     * failed to come). It takes every touch.
     */
    protected boolean onBubbleTouch(MotionEvent event, int position, Runnable tap) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                longPressBean.setLongPressed(true);
                removeCallbacks(pendingLongPress);
                pendingLongPress = () -> {
                    if (longPressBean.isLongPressed()) {
                        longPressBean.setLongPressed(false);
                        if (delegate != null) {
                            delegate.itemsOnLongClickFunctionality(position);
                        }
                    }
                };
                postDelayed(pendingLongPress, longPressBean.getDefaultLongPressTimeout());
                break;
            case MotionEvent.ACTION_UP:
                if (!longPressBean.isLongPressed()) {
                    return true;
                }
                longPressBean.setLongPressed(false);
                if (!isItemInSelectedMode()) {
                    if (!fetchFileAgain()) {
                        tap.run();
                    }
                } else if (delegate != null) {
                    delegate.itemsOnClickFunctionality(position);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                longPressBean.setLongPressed(false);
                break;
        }
        return true;
    }

    public LongPressBean getLongPressBean() {
        return longPressBean;
    }

    public ItemLinkMovementMethod getMovementMethod() {
        return movementMethod;
    }

    public MessageDateView getMessageDate() {
        return messageDate;
    }

    public ConversationItemViewDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(ConversationItemViewDelegate delegate) {
        this.delegate = delegate;
    }

    public ZangiMessage getMessage() {
        return message;
    }

    /** Also shows the message's time and status. */
    public void setMessage(ZangiMessage message) {
        this.message = message;
        messageDate.setMessage(message);
    }

    public int getBaseItemWidth() {
        return baseItemWidth;
    }

    public void setBaseItemWidth(int baseItemWidth) {
        this.baseItemWidth = baseItemWidth;
    }

    public int getBaseItemHeight() {
        return baseItemHeight;
    }

    public void setBaseItemHeight(int baseItemHeight) {
        this.baseItemHeight = baseItemHeight;
    }

    public int getMaxBaseItemWidth() {
        return maxBaseItemWidth;
    }

    public void setMaxBaseItemWidth(int maxBaseItemWidth) {
        this.maxBaseItemWidth = maxBaseItemWidth;
    }

    public int getTimeBottomPadding() {
        return timeBottomPadding;
    }

    public int getTimeRightPadding() {
        return timeRightPadding;
    }

    public void setTimeRightPadding(int timeRightPadding) {
        this.timeRightPadding = timeRightPadding;
    }

    public int getTimeLeftPadding() {
        return timeLeftPadding;
    }

    public int getTimeRightDrawableLeftPadding() {
        return timeRightDrawableLeftPadding;
    }

    public void setTimeRightDrawableLeftPadding(int timeRightDrawableLeftPadding) {
        this.timeRightDrawableLeftPadding = timeRightDrawableLeftPadding;
    }

    public int getReactionMarginWidth() {
        return reactionMarginWidth;
    }

    public int getReactionMarginHeight() {
        return reactionMarginHeight;
    }
}
