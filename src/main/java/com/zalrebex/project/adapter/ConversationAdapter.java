/*
 * Feeds a RecyclerView with one conversation's messages and turns taps on rows into menus,
 * selection changes, deletions and navigation. The list `items` is shared by reference with
 * ConversationAdapterHelper. setItems, addItems, addItem and updateItem change it, mostly while
 * holding its monitor, and onBindViewHolder reads it by position to decide date headers, avatar
 * visibility and first-in-group flags from the neighbouring rows. A single synthetic unread marker
 * message can be inserted into `items` and is later found again with indexOf. Taps build
 * option-menu models that go to the MessageClickHandler set through setMessageClickHandler, and
 * screen-level actions go through the weak `delegate`. Notify calls made off the main looper are
 * posted to MainApplication's main handler, because RecyclerView notifications must run on the
 * main thread.
 */
package com.zalrebex.project.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.bottomPanel.GroupMemberTagModel;
import com.zalrebex.project.call.CallHelper;
import com.zalrebex.project.core.dataaccess.dao.MessageDao;
import com.zalrebex.project.core.enums.SearchBy;
import com.zalrebex.project.core.fileWorker.MessageStatus;
import com.zalrebex.project.core.fileWorker.TransferModelMessageHelper;
import com.zalrebex.project.core.managers.MessageReactionSignalingManager;
import com.zalrebex.project.core.managers.OrientationManager;
import com.zalrebex.project.core.managers.StealthManager;
import com.zalrebex.project.core.model.MessageCalculation;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.sms.MemberRole;
import com.zalrebex.project.core.model.sms.MessageHiddenType;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.services.BadgeManager;
import com.zalrebex.project.core.services.impl.MessagingService;
import com.zalrebex.project.core.services.impl.PathManager;
import com.zalrebex.project.core.services.impl.RegistrationService;
import com.zalrebex.project.core.services.impl.SoundService;
import com.zalrebex.project.core.services.impl.StorageService;
import com.zalrebex.project.core.services.impl.ZangiNetworkService;
import com.zalrebex.project.core.services.impl.ZangiStickerServiceImpl;
import com.zalrebex.project.core.utils.AvatarImageView;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiPermissionUtils;
import com.zalrebex.project.interfaces.LinkMovementMethodClickListener;
import com.zalrebex.project.interfaces.MessageClickHandler;
import com.zalrebex.project.items.conversationAdapterItems.BuildViewSystemInvite;
import com.zalrebex.project.items.conversationAdapterItems.ConversationItemView;
import com.zalrebex.project.items.conversationAdapterItems.ConversationItemViewDelegate;
import com.zalrebex.project.items.conversationAdapterItems.EventItem;
import com.zalrebex.project.items.conversationAdapterItems.EventItemDelegate;
import com.zalrebex.project.items.conversationAdapterItems.IncomingMessagesContainer;
import com.zalrebex.project.items.conversationAdapterItems.UnreadInfoItem;
import com.zalrebex.project.items.conversationAdapterItems.ZReactionMenuManager;
import com.zalrebex.project.mediabrowser.MediaBrowserDeleteHelper;
import com.zalrebex.project.mediabrowser.ShowDeleteDialogEnum;
import com.zalrebex.project.mediabrowser.ShowDeleteDialogListener;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.ClearChatManager;
import com.zalrebex.project.screens.ConversationManager;
import com.zalrebex.project.screens.ConversationScreen;
import com.zalrebex.project.screens.ConversationSelectionManager;
import com.zalrebex.project.screens.ReplyedView;
import com.zalrebex.project.screens.settings.free.minutes.ScreenMyFreeMinutes;
import com.zalrebex.project.screens.sms.GroupMsgStatusInfoScreen;
import com.zalrebex.project.screens.sms.ZConversationOptionsMenuManager;
import com.zalrebex.project.screens.sms.ZConversationOptionsMenuModel;
import com.zalrebex.project.screens.sms.ZMessagePinManager;
import com.zalrebex.project.screens.sms.ZOptionsMenuModelType;
import com.zalrebex.project.screens.sms.ZPinnedMessageType;
import com.zalrebex.project.screens.sms.ZReactionsMembersListScreen;
import com.zalrebex.project.screens.utils.UiUtilKt;
import com.zalrebex.project.utils.AlertDialogUtils;
import com.zalrebex.project.utils.ConversationAdapterHelper;
import com.zalrebex.project.utils.CustomClearChatDialogLayout;
import com.zalrebex.project.utils.CustomDeleteDialogLayout;
import com.zalrebex.project.utils.DateTimeUtils;
import com.zalrebex.project.utils.link.LinkWebView;
import com.zalrebex.project.voice.managers.MediaAutoPlayNextManager;
import com.zalrebex.project.voice.managers.VoiceManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import resources.ColorRes;
import resources.DrawableRes;
import resources.IdRes;
import resources.RawRes;
import resources.StringRes;

/**
 * Implements the helper, delete-dialog, item-view and event-item callback interfaces, so item
 * views, ConversationAdapterHelper, MediaBrowserDeleteHelper and event rows all call back into
 * this one adapter instance.
 */
public class ConversationAdapter extends RecyclerView.Adapter implements ConversationAdapterHelper.AdapterHelperDelegate,
        ShowDeleteDialogListener, ConversationItemViewDelegate, EventItemDelegate {
    private static final String TAG = "ConversationAdapter";
    /**
     * Rows in display order, oldest first. The same list object is handed to
     * conversationAdapterHelper, so it must be changed in place and never reassigned. Most writers
     * synchronize on it, and background tasks read it.
     */
    private List<ZangiMessage> items = new ArrayList();
    /**
     * Incoming messages that arrived below the visible area while the new-message banner is shown.
     * They are kept sorted through sortedAdd and cleared when the banner is tapped or the unread
     * marker is removed.
     */
    private List<ZangiMessage> unreaditems = new ArrayList();
    /**
     * The unread message whose binding hides the new-message banner. onBindViewHolder compares
     * each bound row's msgId against it.
     */
    private ZangiMessage unreedmessage = null;
    /**
     * Created lazily by getSelectionManager. Code that only reads selection state checks the field
     * for null first, so that it does not create the manager as a side effect.
     */
    private ConversationSelectionManager _selectionManager;
    private WeakReference<Activity> mActivity;

    private final Object smilesDynWidthSync = new Object();
    private boolean isUnreadMessage = false;
    /**
     * Count of unread messages from the caller. setItems reads it to place the unread marker and
     * then resets it to 0, so it must be set before setItems runs.
     */
    private int unreadMessagesCount;
    /**
     * The one unread-marker row, built once in createUnreadMessageType and reused. It is located
     * in `items` with indexOf and removed with remove(Object), so the same instance must be the
     * one inserted.
     */
    private ZangiMessage unreadMsg = new ZangiMessage();
    /**
     * Background applied to selected rows. It is loaded once in the constructor from
     * color_blue_trans_22.
     */
    private int black_20_percent_opacity;
    /**
     * Set by linkClickFunctional when the last handled link was a mailto link.
     * _menuDialogForTextMessage then offers the extended email menu for system messages.
     */
    private boolean isEmailText = false;
    /**
     * One-shot flag. animateTransparentLayout sets it, and the next onBindViewHolder of any row
     * clears it and runs the highlight animation on that row.
     */
    private boolean isScrolledByMsgId = false;
    /**
     * Formats a time as a calendar date string, so two times compare equal only on the same local
     * day. For example, 23:59 and 00:01 of the next day give different strings.
     */
    static SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
    /**
     * Maps each adapter position to the holder most recently bound there. Entries are replaced on
     * rebind and never removed. getViewHolder reads it to find the view to anchor menus to.
     */
    private Map<Integer, RecyclerView.ViewHolder> viewHolderMap = new HashMap<>();

    /**
     * Screen that owns recyclerView and linearLayoutManager. Scrolling, visible-range lookups and
     * the delete animation go through it.
     */
    private ConversationScreen conversationScreen;

    /**
     * Callbacks the hosting screen implements. The adapter reaches it only through the weak
     * `delegate`, normally after checkDelegateToNullSafety.
     */
    public interface ConversationAdapterDelegate {
        boolean canHandleClickListeners();

        boolean isKeyboardOrSmilesViewsOpen();

        boolean isLoading();

        TextView getInfoNewMessage();

        void hideNotStoredInfo();

        void showNotStoredInfo(boolean isPersonal);

        void setupInfoNewMessage(View.OnClickListener infoClickListener);

        void scrollToReplyedMessageById(long replyedMsgId);

        void hideConversatonScrollButton();

        void removeUnreadInfoMessage();

        void stopAudioMessage();

        void editMessage(ZangiMessage message);

        void updateOrAddZangiMessageInfo(ZangiMessage message);

        boolean isValidConversation();

        void onAvatarClick(ZangiMessage message);

        void playYoutubeVideo(ZangiMessage message);

        void onEventItemClick(ZangiMessage message);

        void openForwardMessageFragment(List<String> ids);

        void onReplyMenuButtonClick(boolean isEnable, ZangiMessage message);

        void showTransparentLayerOnBackground(Boolean isShow);

        void loadMap(ZangiMessage message);

        void onItemClick(View parent);

        void onGroupMemberTagClick(GroupMemberTagModel item);

        void hideKeyboard();

        void hideOpened();

        void openImageBrowser(View clickedItem, ZangiMessage zangiMessage, String way);
    }

    /**
     * Public so the host can assign it after construction. It is held weakly, so a cleared
     * reference makes every delegate-dependent step a no-op where it is checked.
     */
    public WeakReference<ConversationAdapterDelegate> delegate;

    /**
     * Handed to the host through setupInfoNewMessage in _addItem. Tapping the banner forgets the
     * pending unread messages, smooth-scrolls to the end of the list and hides the banner.
     */
    private View.OnClickListener infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            synchronized (items) {
                unreaditems.clear();
                if (conversationScreen != null) {
                    final int position = items.indexOf(unreadMsg);
                    if (position == -1) {
                        conversationScreen.recyclerView.smoothScrollToPosition(items.size());
                    } else {
                        conversationScreen.recyclerView.smoothScrollToPosition(items.size());
                    }
                }
                view.setVisibility(View.GONE);
            }

        }
    };
    /**
     * Public helper that reads the same `items` list and calls back through the
     * AdapterHelperDelegate methods implemented below.
     */
    public ConversationAdapterHelper conversationAdapterHelper;

    /**
     * Cached chat-sound setting with three states: -1 means not read yet, 1 means on, 0 means off.
     * See getIsTurnChatSounds.
     */
    private int isTurnChatSounds = -1;

    /**
     * Ids are positions, so they change whenever rows are inserted above. They cannot serve as
     * stable ids.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    private Context context;
    /**
     * Shared by every ConversationItemView and system-invite view. `pos` is the adapter position
     * of the row that was touched and is used to index `items` directly.
     */
    private LinkMovementMethodClickListener mLinkMovementMethodClickListener = new LinkMovementMethodClickListener() {
        @Override
        public void onClickListener(View v, final String link, int pos) {
            // In selection mode a tap on text or a link toggles the row's selection instead of
            // following the link.
            if (isInSelectedMode()) {
                SelectedItemsOnClickFunctionality(pos);
            } else {
                if (link != null) {
                    Log.i(TAG, "LK -> link != null");
                    // Links are opened only when the network service reports online. Otherwise a
                    // not-connected toast is shown and nothing else happens.
                    if (ZangiNetworkService.INSTANCE.isOnline()) {
                        Log.i(TAG, "LK -> ZangiNetworkService.INSTANCE.isOnline()");
                        // Guards against a stale position. For example, with 5 items and pos 5 the
                        // click is logged and dropped.
                        if (pos > items.size() - 1) {
                            Log.e(TAG, "LK -> Invalid index, size is " + items.size() + " index is" + pos);
                            return;
                        }
                        ZangiMessage zangiMessage = items.get(pos);
                        // YouTube URLs go to the host's player instead of the generic link
                        // handling.
                        if (zangiMessage.isYouTubeVideoUrl()) {
                            playYoutubeVideo(zangiMessage);
                            return;
                        }
                        Log.i(TAG, "LK -> linkClickFunctional");
                        linkClickFunctional(link, zangiMessage);
                    } else {
                        Log.i(TAG, "LK -> !ZangiNetworkService.INSTANCE.isOnline()");
                        Log.i(TAG, "LK -> ctx != null");
                        BaseScreen.showCustomToast(context, StringRes.not_connected);
                    }
                } else {
                    Log.i(TAG, "LK -> link == null");
                    if (pos > items.size() - 1) {
                        Log.e(TAG, "LK -> Invalid index, size is " +  items.size() + " index is" + pos);
                        return;
                    }
                    ZangiMessage zangiMessage = items.get(pos);
                    menuDialogForMessages(zangiMessage.getMsg(), context, zangiMessage, v);
                }
            }
        }

        @Override
        public void onLongClickListener(View v, String link, int pos) {
            if (isInSelectedMode()) {
                SelectedItemsOnClickFunctionality(pos);
            } else {
                if (link == null) {
                    return;
                }
                CallHelper.CopyToClipboard(mActivity.get(), "conversation_text", link);
            }
        }
    };

    /**
     * Reads the highlight colour, keeps conversationScreen only when one is passed, and wires the
     * helper to the same `items` list. The unread marker is prepared and the RTL flag is read
     * once, so item views created later all use that flag.
     */
    public ConversationAdapter(Context _ctx, WeakReference<Activity> activity, ConversationScreen conversationScreen) {
        context = _ctx;
        mActivity = activity;
        // From API 23 the colour is resolved against the context theme. Older levels use the
        // theme-less overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            black_20_percent_opacity = context.getResources().getColor(ColorRes.color_blue_trans_22, context.getTheme());
        } else {
            //noinspection deprecation
            black_20_percent_opacity = context.getResources().getColor(ColorRes.color_blue_trans_22);
        }
        if (conversationScreen != null) {
            this.conversationScreen = conversationScreen;
        }
        conversationAdapterHelper = new ConversationAdapterHelper(context);
        conversationAdapterHelper.setItems(items);
        conversationAdapterHelper.setDelegate(new WeakReference<>(this));
        createUnreadMessageType();
        isRTL = OrientationManager.INSTANCE.isRtl();
        addObservers();
    }

    private void addObservers() {
    }

    /**
     * Gives the marker a time from MessagingService and a msgId derived from that time. The marker
     * then carries the same identity fields that other code reads from real messages.
     */
    private void createUnreadMessageType() {
        unreadMsg.setMessageType(MessageType.unread);
        long time = MessagingService.INSTANCE.timeForMessage();
        unreadMsg.setTime(time);
        unreadMsg.setMsgId(MessagingService.INSTANCE.msgIdForMessage(time));
    }

    /**
     * Reads the screen from ConversationManager rather than the field. The user counts as kicked
     * while the kick bottom layout is visible, and any exception, such as a cleared screen
     * reference, yields false.
     */
    private boolean isKicked() {
        try {
            final ConversationScreen conversationScreen = ConversationManager.INSTANCE.getConversationScreenRef().get();
            boolean isKicked = conversationScreen.getMKickBottomLayout().getVisibility() == View.VISIBLE;
            return isKicked;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Decides whether the delete dialog shows the everywhere option. The result is false with no
     * current conversation and false for personal chats, and starts true for other chats. In a
     * group an incoming message additionally needs the current member to be ADMIN or OWNER. For
     * example, an incoming group message viewed by a plain member gives false, and an outgoing one
     * gives true.
     */
    private static boolean isCanDeleteForEveryware(final ZangiMessage message) {
        if (ConversationManager.INSTANCE.getCurrentConversation() == null) {
            return false;
        }
        boolean isConversation = !ConversationManager.INSTANCE.getCurrentConversation().isPersonal();

        if (ConversationManager.INSTANCE.getCurrentConversation().isGroup() && message.isIncoming()) {
            isConversation = isConversation &
                    ((ConversationManager.INSTANCE.getCurrentConversation().getMe() != null) &&
                    ((ConversationManager.INSTANCE.getCurrentConversation().getMe().getMemberType() == MemberRole.ADMIN) ||
                            (ConversationManager.INSTANCE.getCurrentConversation().getMe().getMemberType() == MemberRole.OWNER)));
        }

        return isConversation;

    }

    /**
     * Only plain text rows get the single-message Copy entry in the full menu.
     */
    private boolean canCopyMessage(ZangiMessage currentMessage) {
        return currentMessage.getMessageType() == MessageType.text;
    }

    /**
     * Reactions are listed only in groups, and only for a message that already has at least one
     * reaction.
     */
    private boolean canShowReactions(ZangiMessage currentMessage, boolean isGroup) {
        if (currentMessage == null) {
            return false;
        }
        return isGroup && !currentMessage.getReactions().isEmpty();
    }

    /**
     * Delivery info exists only for outgoing group messages whose status value is past `pending`,
     * meaning the message has left the pending state.
     */
    private boolean canShowInfo(ZangiMessage currentMessage, boolean isGroup) {
        if (currentMessage == null) {
            return false;
        }
        return isGroup && !currentMessage.isIncoming() && currentMessage.getStatus().getValue() > MessageStatus.pending.getValue();
    }

    /**
     * Toolbar variant: info is offered only when exactly one message is selected, it is a group
     * message, and it is outgoing past `pending`.
     */
    private boolean canShowInfo(List<ZangiMessage> currentMessages, boolean isGroup) {
        if (currentMessages != null && (currentMessages.size() == 1)) {
            if (currentMessages.size() > 0) {
                if (currentMessages.get(0).isGroup()) {
                    return isGroup && !currentMessages.get(0).isIncoming() && currentMessages.get(0).getStatus().getValue() > MessageStatus.pending.getValue();
                }
                return false;
            }
        }
        return false;
    }

    private boolean isRTL;

    /**
     * Position -1 means the target was not found and is ignored. The animation is skipped while it
     * has already started on that message or while selecting. Otherwise the one-shot flag is set
     * and the row is rebound, and that bind plays the animation.
     */
    public void animateTransparentLayout(int position, boolean isScrolledByMsgId) {
        if (position == -1) {
            return;
        }
        ZangiMessage message = getItem(position);
        if (message.isStartCreatingTopLayoutAnimation() || isInSelectedMode()) {
            return;
        }
        this.isScrolledByMsgId = isScrolledByMsgId;
        notifyAdapterByPosition(position);
    }

    /**
     * Wraps either a ConversationItemView, where `holder` is null, or a system-invite layout,
     * where `holder` carries the looked-up child views.
     */
    public static class ConversationItemViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder holder;

        private ConversationItemViewHolder(View itemView, BaseViewHolder holder) {
            super(itemView);
            this.holder = holder;
        }
    }

    /**
     * Plain container for the child views of the system-invite layout; it is not a RecyclerView
     * holder itself. mId records the msgId last bound into it.
     */
    public class BaseViewHolder {
        public AvatarImageView avatarImage;
        TextView messageTime;
        public View mainCardView;
        public TextView groupText;
        public View smallBubble;
        public RelativeLayout cardRl;
        public RelativeLayout layoutCloudView;
        public View bubbleContainer;

        private String mId;

        public String getId() {
            return mId;
        }

        void setId(String id) {
            mId = id;
        }
    }

    public class SystemInviteViewHolder extends BaseViewHolder {
        TextView contactName;
        TextView incomingMessage;
        TextView btnInvite;
        TextView linckDescription;
        TextView thankTextView;
    }

    /**
     * Picks the view class from the value getItemViewType returned, which is the message's strict
     * type. 122 builds an EventItem, 126 an UnreadInfoItem, 131 and 133 the system-invite layout,
     * and every other value a ConversationItemView.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View v = null;
        RecyclerView.ViewHolder h = null;
        if (viewType == 122) {
            final EventItem item = new EventItem(parent.getContext());
            h = new EventItemHolder(item);
        } else if (viewType == 126) {
            final UnreadInfoItem item = new UnreadInfoItem(parent.getContext(), conversationAdapterHelper);
            // Tapping the unread marker row removes the marker from the list.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeUnreadInfoMessage();
                }
            });
            h = new UnreadInfoItemHolder(item);
        } else if (viewType == 131 || viewType == 133) {
            SystemInviteViewHolder holder = new SystemInviteViewHolder();
            v = buildViewSystemInvite(holder, parent.getContext());
            h = new ConversationItemViewHolder(v, holder);
        } else {
            // Item views get the activity, RTL flag, helper and this adapter as delegate. Their
            // click handlers read the message and position from the view at click time, which
            // onBindViewHolder keeps current, rather than values captured when the view was
            // created.
            final ConversationItemView item = new ConversationItemView(parent.getContext(), mActivity, isRTL, conversationAdapterHelper, this);
            item.setMSelectionManager(getSelectionManager());
            final ConversationItemViewHolder finalH = new ConversationItemViewHolder(item, null);
            h = finalH;
            item.setOnClickListener(view -> itemClickListener(item.getMessage(), finalH, item.getPosition()));
            // The long-press result is returned to the framework, so the press counts as consumed
            // only when it started selection mode.
            item.setOnLongClickListener(view -> SelectedItemsOnLongClickFunctionality(item.getPosition(), item));
            item.setLinkMovementMethodClickListener(mLinkMovementMethodClickListener);
        }
        return h;
    }

    public Map<String, Float> getDynamicWidthMap() {
        return conversationAdapterHelper.getDynamicWidthMap();
    }

    /**
     * Scrolls on a runnable posted to the recycler view, so it runs later in the main queue after
     * setItems has finished and the full refresh has been requested. It does nothing while the
     * recycler has no layout manager.
     */
    private void scrollToFirstUnreadMessageIfNeeded(int firstUnreadIndex) {
        RecyclerView.LayoutManager layoutManager = conversationScreen.recyclerView.getLayoutManager();
        if (layoutManager != null) {
            conversationScreen.recyclerView.postDelayed(() -> layoutManager.scrollToPosition(firstUnreadIndex), 9);
        }
    }

    /**
     * Builds the incoming-message container and adds the invite view into its main card, then
     * fills the holder by id lookup. fillViewSystemInvite and updateViewSystemInvite later cast
     * bubbleContainer to BuildViewSystemInvite, so the view found by that id must be that
     * instance.
     */
    private View buildViewSystemInvite(SystemInviteViewHolder holder, Context ctx) {
        final IncomingMessagesContainer builderView = new IncomingMessagesContainer(ctx, isRTL);
        BuildViewSystemInvite upgradeInvite = new BuildViewSystemInvite(ctx, conversationAdapterHelper);
        holder.groupText = (TextView) builderView.findViewById(IdRes.incoming_messages_group_text);
        holder.layoutCloudView = builderView.findViewById(IdRes.incoming_messages_cloud_layout);
        holder.avatarImage = builderView.findViewById(IdRes.incoming_messages_contact_avatar);
        holder.cardRl = builderView.findViewById(IdRes.incoming_messages_card_relative);
        holder.smallBubble = builderView.findViewById(IdRes.incoming_messages_small_bubble);
        holder.mainCardView = builderView.findViewById(IdRes.incoming_messages_main_card);
        CardView card = (CardView) holder.mainCardView;
        card.addView(upgradeInvite);
        holder.bubbleContainer = builderView.findViewById(IdRes.system_message_container);
        holder.contactName = builderView.findViewById(IdRes.system_contact_name);
        holder.incomingMessage = builderView.findViewById(IdRes.system_incoming_message);
        holder.linckDescription = builderView.findViewById(IdRes.system_link_description);
        holder.btnInvite = builderView.findViewById(IdRes.system_invite_button);
        holder.thankTextView = builderView.findViewById(IdRes.system_thank_text_view);
        holder.messageTime = builderView.findViewById(IdRes.system_message_date);
        return builderView;
    }

    /**
     * Configures the invite view with the current search key and the shared link listener.
     * `isUpgrade` is true for view type 131 and false for 133.
     */
    private void fillViewSystemInvite(ZangiMessage message, SystemInviteViewHolder holder, int i, boolean isUpgrade) {
        BuildViewSystemInvite inviteView = (BuildViewSystemInvite) holder.bubbleContainer;
        inviteView.configureView(message, getSearchKey(), i, holder, mLinkMovementMethodClickListener, isUpgrade);
    }

    /**
     * Refreshes the invite content and then the date header from the BaseViewHolder overload of
     * setDate.
     */
    private void updateViewSystemInvite(ZangiMessage message, SystemInviteViewHolder holder, int i, boolean isUpgrade, boolean isShowContactName) {
        BuildViewSystemInvite inviteView = (BuildViewSystemInvite) holder.bubbleContainer;
        inviteView.updateItem(message, holder, i, isUpgrade, isShowContactName);
        setDate(message, holder, i);
    }

    /**
     * Removes the entry with the selected msgId from a combined row. When fewer than 4 entries
     * remain, the combined row at index i is dropped and each remaining message is re-added as its
     * own row. For example, deleting one of 4 combined images leaves 3 separate rows. The group
     * counter is reset to 0 first, so addItem skips its combine step for these messages.
     */
    private void deleteMessageFromCombinedMessage(ZangiMessage selectedMessage, ZangiMessage message, int i) {

        for (ZangiMessage z : message.getCombinedMessages()) {
            if (!selectedMessage.getMsgId().equals(z.getMsgId())) {
                continue;
            }
            message.getCombinedMessages().remove(z);

            if (message.getCombinedMessages().size() < 4) {
                items.remove(i);
                TransferModelMessageHelper.INSTANCE.setGroupMessagesCount(0);
                for (ZangiMessage message1 : message.getCombinedMessages()) {
                    addItem(message1);
                }
            }

            // A full refresh is posted to the main handler because the row count may have changed
            // in several places. The loop then breaks straight after the removal, so the for-each
            // iterator is not advanced over the modified list.
            MainApplication.Companion.getMainHandler().post(() -> notifyDataSetChanged());
            break;
        }
    }

    /**
     * Binds one row. It records the holder, decides avatar visibility from the next row, stores a
     * missing display email for one-to-one chats, and hides the new-message banner once the
     * tracked unread message is bound. It then dispatches on the view type and finally applies the
     * selection highlight.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        viewHolderMap.put(position, holder);

        final ZangiMessage item = getItem(position);

        boolean isAvatarVisibility = setAvatarsVisibilityByMessage(position, item);

        Conversation currentConversation = ConversationManager.INSTANCE.getCurrentConversation();
        // In a non-group chat whose conversation has no display email yet, the first bound
        // incoming message that carries an email fills it in, and the conversation is persisted.
        if (currentConversation != null && !currentConversation.isGroup()
                && TextUtils.isEmpty(currentConversation.getDisplayEmail()) && !TextUtils.isEmpty(item.getEmail())
                && item.isIncoming()) {
            currentConversation.setDisplayEmail(item.getEmail());
            StorageService.INSTANCE.updateConversation(currentConversation);
        }

        // The banner is hidden and the pending unread list cleared as soon as the tracked message
        // is bound, which means it has scrolled into view. This is skipped while the host reports
        // it is still loading.
        if ((checkDelegateToNullSafety()) && (delegate.get().getInfoNewMessage() != null) && (unreedmessage != null) && (item.getMsgId() != null && item.getMsgId().equals(unreedmessage.getMsgId())) && delegate.get().getInfoNewMessage().getVisibility() == View.VISIBLE && !delegate.get().isLoading()) {
            delegate.get().getInfoNewMessage().setVisibility(View.GONE);
            unreaditems.clear();
        }

        boolean shouldSetOnclickListener = true;
        boolean updateViewSystem = false;
        // Recomputes first-in-group flags across the whole list each time a group message is
        // bound, so each bind of a group row walks all rows.
        if (item.isGroup()) {
            setItemsContactNameVisibility();
        }
        switch (holder.getItemViewType()) {
            case 100:
                ConversationItemView itemView = (ConversationItemView) holder.itemView;
                setDate(item, itemView, position);
                // Calculation data is fetched by msgId from MessageCalculation and passed with the
                // item, the avatar flag, the position and the search key.
                final MessageCalculation calculationObject = MessageCalculation.Companion.getCalculationObject(item.getMsgId(), item, true);
                itemView.updateItem(item, isAvatarVisibility, holder.getItemViewType(), position, getSearchKey(), calculationObject);
                break;
            // The unread marker row configures itself for its position and can carry the date
            // header, since isShowGroup suppresses the header on the row right after it.
            case 126:
                ((UnreadInfoItem) holder.itemView).configure(position);
                setDate(item, (UnreadInfoItem) holder.itemView, position);
                shouldSetOnclickListener = false;
                break;
            // Upgrade invites (131) and downgrade invites (133) share the same holder layout and
            // differ only in the `isUpgrade` flag.
            case 131:
                SystemInviteViewHolder upgradeHolder = (SystemInviteViewHolder) ((ConversationItemViewHolder) holder).holder;
                upgradeHolder.setId(item.getMsgId());
                fillViewSystemInvite(item, upgradeHolder, position, true);
                updateViewSystemInvite(item, upgradeHolder, position, true, isAvatarVisibility);
                updateViewSystem = true;
                shouldSetOnclickListener = false;
                break;
            case 133:
                SystemInviteViewHolder downgradeHolder = (SystemInviteViewHolder) ((ConversationItemViewHolder) holder).holder;
                downgradeHolder.setId(item.getMsgId());
                fillViewSystemInvite(item, downgradeHolder, position, false);
                updateViewSystem = true;
                updateViewSystemInvite(item, downgradeHolder, position, false, isAvatarVisibility);
                shouldSetOnclickListener = false;
                break;
            case 122:
                EventItemHolder holderInfo = (EventItemHolder) holder;
                setEventDate(item, (EventItem) holderInfo.itemView, position);
                ((EventItem) holderInfo.itemView).updateItem(item);
                ((EventItem) holderInfo.itemView).setDelegate(new WeakReference<>(this));
                shouldSetOnclickListener = false;
                break;
            // View types other than those listed reach here. They were created as
            // ConversationItemView, whose wrapped holder is null, so the block below only checks
            // that null holder.
            default:
                updateViewSystem = true;
                break;
        }

        // Cloud-layout listeners are attached only when the case above left
        // shouldSetOnclickListener true. The invite cases clear it, so for them only the selection
        // background is applied.
        if (updateViewSystem) {
            BaseViewHolder _holder = ((ConversationItemViewHolder) holder).holder;
            if (_holder != null) {
                if (shouldSetOnclickListener) {
                    if (_holder.layoutCloudView != null) {
                        _holder.layoutCloudView.setOnClickListener(view1 -> oldItemClickListener(item, _holder, position));
                        _holder.layoutCloudView.setOnLongClickListener(view12 -> SelectedItemsOnLongClickFunctionality(position, _holder.layoutCloudView));
                    }
                }
                if (_holder.layoutCloudView != null) {
                    // A row is highlighted only when a selection manager already exists and holds
                    // this message. The field is checked first, so binding never creates the
                    // manager.
                    if (_selectionManager == null || !getSelectionManager().getSelectedMessages().contains(item)) {
                        _holder.layoutCloudView.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        _holder.layoutCloudView.setBackgroundColor(black_20_percent_opacity);
                    }
                }
            }
        } else {
            // Only type 100 leaves shouldSetOnclickListener true here. The view is given its
            // calculation object, message and position, which its click lambdas read. Marker and
            // event rows leave `view` null and skip the highlight.
            ConversationItemView view = null;
            if (shouldSetOnclickListener) {
                final MessageCalculation calculationObject = MessageCalculation.Companion.getCalculationObject(item.getMsgId(), item, true);
                view = (ConversationItemView) holder.itemView;
                view.setCalculationObj(calculationObject);
                view.setMessage(item);
                view.setPosition(position);
            }
            if (view != null) {
                if (_selectionManager == null || !getSelectionManager().getSelectedMessages().contains(item)) {
                    view.setBgColor(Color.TRANSPARENT);
                } else {
                    view.setBgColor(black_20_percent_opacity);
                }
            }
        }

        // The one-shot animation flag is consumed by whichever row binds first after it was set,
        // and only item views animate.
        if (isScrolledByMsgId) {
            isScrolledByMsgId = false;
            if (holder.itemView instanceof ConversationItemView) {
                ((ConversationItemView) holder.itemView).createAnimationAlphaTopLayoutWithAnimation(item);
            }
        }

        // The holder's outer background is always reset. Selection colour for item views is
        // applied through setBgColor on the inner view instead.
        holder.itemView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Holder type for the unread marker row, identified only by its class.
     */
    private static class UnreadInfoItemHolder extends RecyclerView.ViewHolder {
        private UnreadInfoItemHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder type for event rows, identified only by its class.
     */
    private static class EventItemHolder extends RecyclerView.ViewHolder {
        private EventItemHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Reads under the list monitor. An out-of-range position throws IndexOutOfBoundsException, as
     * for any List.
     */
    public ZangiMessage getItem(int position) {
        synchronized (items) {
            return items.get(position);
        }
    }

    /**
     * Returns the live list itself, so callers that change it bypass the adapter's locking and
     * notifications.
     */
    public List<ZangiMessage> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Computes emoji widths from the newest message to the oldest while holding
     * smilesDynWidthSync, so batch and single computations never overlap.
     */
    private void calculateEmojisAndWidths(List<ZangiMessage> messages) {

        if (messages == null) {
            return;
        }
        if (messages.isEmpty()) {
            return;
        }
        synchronized (smilesDynWidthSync) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                ZangiMessage zm = messages.get(i);
                conversationAdapterHelper.calculateEmojiWidthIfNeeded(zm);
            }
        }
    }

    /**
     * Runs the batch computation on MainExecutor2. A null or empty list submits nothing.
     */
    private void calculateEmojisAndWidthsAsync(final List<ZangiMessage> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        MainApplication.Companion.getMainExecutor2().submit(() -> calculateEmojisAndWidths(messages));
    }

    /**
     * Single-message variant used for new arrivals. It runs on the global executor but takes the
     * same lock as the batch variant.
     */
    private void calculateEmojiAndWidth(final ZangiMessage message) {
        MainApplication.Companion.getGlobalExecutor().submit(() -> {
            synchronized (smilesDynWidthSync) {
                conversationAdapterHelper.calculateEmojiWidthIfNeeded(message);
            }
        });
    }

    /**
     * Scans from the end, so recent messages are found quickly. Rows without a msgId are skipped,
     * and -1 means no row has that msgId.
     */
    public int getPosition(String msgId) {
        synchronized (items) {
            for (int i = items.size() - 1; i >= 0; i--) {
                ZangiMessage zangiMessage = items.get(i);
                if (zangiMessage.getMsgId() != null && zangiMessage.getMsgId().equals(msgId)) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Matches on database id from the start of the list. With no match it returns the last index
     * rather than -1, and it returns -1 only when the list is empty. For example, with 10 rows and
     * an unknown id the result is 9.
     */
    public int getPositionById(long id) {
        for (int i = 0; i < items.size(); i++) {
            ZangiMessage zangiMessage = items.get(i);
            if (zangiMessage.getId() == id) {
                return i;
            }
        }
        return items.size() - 1;
    }

    /**
     * Scans from the end. Combined rows are matched only through their inner messages, and the
     * bean then also carries the inner message and its index. Plain rows are matched by their own
     * msgId. Returns null when nothing matches. The method takes no lock; addItem and updateItem
     * call it while holding the list monitor.
     */
    public ConversationAdapterMessageFinderBean isMessageExist(ZangiMessage message) {
        for (int i = items.size() - 1; i >= 0; i--) {
            ZangiMessage zangiMessage = items.get(i);
            if (zangiMessage.isCombinedMessage()) {
                if (zangiMessage.getCombinedMessages() != null) {
                    for (int j = zangiMessage.getCombinedMessages().size() - 1; j >= 0; j--) {
                        ZangiMessage z = zangiMessage.getCombinedMessages().get(j);
                        if (z.getMsgId() == null) {
                            continue;
                        }
                        if (z.getMsgId().equals(message.getMsgId())) {
                            ConversationAdapterMessageFinderBean bean = new ConversationAdapterMessageFinderBean();
                            bean.setMessage(zangiMessage);
                            bean.setPositionInList(i);
                            bean.setCombinedMessage(z);
                            bean.setCombinedPosition(j);
                            return bean;
                        }
                    }
                }
            } else {
                if (zangiMessage.getMsgId() == null) {
                    continue;
                }

                if (zangiMessage.getMsgId().equals(message.getMsgId())) {
                    ConversationAdapterMessageFinderBean bean = new ConversationAdapterMessageFinderBean();
                    bean.setMessage(zangiMessage);
                    bean.setPositionInList(i);

                    return bean;
                }
            }
        }
        return null;
    }

    /**
     * Inserts one message and updates everything that depends on it: grouping into combined rows,
     * the new-message banner and unread marker, the date header flag, sounds, notifications and
     * scrolling. The insert and the combine check run under the list monitor, and the rest runs
     * after it is released.
     */
    public void _addItem(ZangiMessage item) {
        int index;
        synchronized (items) {
            // Only group_create messages may go to the top when they are older than every row. Any
            // other message that would sort before all rows is dropped, signalled by -1.
            index = sortedAdd(items, item, item.getMessageType() == MessageType.group_create);
            if (index == -1) {
                return;
            }

            // Outgoing non-GIF images and videos may be folded into the combined row right before
            // them. The index != 0 test guarantees there is a row before the new one.
            if (!item.isGif() && (item.getMessageType() == MessageType.image ||
                    item.getMessageType() == MessageType.video) && !item.isIncoming()) {
                if (items.size() > index - 1 && index != 0) {
                    ZangiMessage z1 = items.get(index - 1);

                    // Folding requires the previous row to be an outgoing combined row created
                    // within MessageDao's allowed window. For example, with a window of 60000 ms,
                    // a photo 30000 ms after the combined row joins it, and one 90000 ms after
                    // stays separate.
                    if (z1.isCombinedMessage() && !z1.isIncoming() &&
                            (item.getTime() - z1.getTime() < MessageDao.INSTANCE.getGroupMessagesAllowedTime())) {

                        // The just-inserted row is taken out again and its content moved into the
                        // combined row. Only that combined row is rebound, and no insert is
                        // reported.
                        items.remove(index);
                        if (item.isCombinedMessage()) {
                            z1.addToCombinedMessages(item.getCombinedMessages());
                        } else {
                            z1.addToCombinedMessages(item);
                        }

                        notifyAdapterByPosition(index - 1);

                        return;
                    }
                }
            }
        }

        // Incoming rows announce themselves with the sender's number so observers elsewhere can
        // react.
        if (item.isIncoming()) {
            Intent intent = new Intent();
            intent.putExtra("number", item.getFrom());
            NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.ADD__INCOMMIG_MESSAGE_ITEM_IN_CONVERSATION, intent);
        }

        // Without a screen both positions stay 0, which later counts as being at the top of the
        // list.
        int firstVisible = 0;
        int lastVisible = 0;
        if (conversationScreen != null) {
            lastVisible = conversationScreen.linearLayoutManager.findLastVisibleItemPosition();
            firstVisible = conversationScreen.linearLayoutManager.findFirstVisibleItemPosition();
        }

        // A first visible position of 0, or -1 when nothing is laid out, hides the
        // empty-conversation info once a message arrives.
        if (firstVisible == 0 || firstVisible == -1) {
            if (delegate != null && ConversationManager.INSTANCE.getCurrentConversation() != null) {
                if (checkDelegateToNullSafety()) {
                    delegate.get().hideNotStoredInfo();
                }
            }
        }
        int position = items.indexOf(item);

        boolean shouldShowUnreadMessage;
        int unreadIndex = -1;
        // `diff` is how far below the last visible row the new message landed. In the background
        // one row below is enough to show the banner; in the foreground it must be at least two.
        // For example, with lastVisible 10 a message at 11 triggers only in the background, and
        // one at 12 triggers in both cases.
        int diff = position - lastVisible;

        boolean isEnable = RegistrationService.INSTANCE.getOnBackground();
        if (isEnable) {
            shouldShowUnreadMessage = diff >= 1;
        } else {
            shouldShowUnreadMessage = diff > 1;
        }

        if (item.isIncoming() && !items.isEmpty()) {
            if (shouldShowUnreadMessage) {

                if (checkDelegateToNullSafety()) {
                    delegate.get().setupInfoNewMessage(infoClickListener);
                }
                // Pending unread messages are kept sorted, with a fallback to the top so they are
                // never dropped.
                sortedAdd(unreaditems, item, true);

                // The marker is inserted only once per unread run, just before the last
                // unreaditems.size() rows. For example, with 20 rows including the new one and 1
                // pending, the marker goes to index 19 and the new message moves to 20.
                if (!isUnreadMessage) {
                    synchronized (items) {
                        unreadIndex = items.size() - unreaditems.size();
                        items.add(unreadIndex, unreadMsg);
                    }
                    isUnreadMessage = true;
                }

                // When the new message lies at or below the last visible row, the newest pending
                // message is tracked; otherwise the oldest one is.
                if (position >= lastVisible) {
                    unreedmessage = unreaditems.get(unreaditems.size() - 1);
                } else {
                    unreedmessage = unreaditems.get(0);
                }
            }
        }
        calculateEmojiAndWidth(item);
        // The header test runs on the last row of the list, which is the new item when it was
        // appended at the end. group_create rows always show a header.
        if (isShowGroup(items.size() - 1, getConversationGroup(item))) {
            item.setShowDate(true);
        } else if (item.getMessageType() == MessageType.group_create) {
            item.setShowDate(true);
        } else {
            item.setShowDate(false);
        }
        // The setting is read once per adapter. Every incoming message plays the receive sound,
        // and outgoing messages play a sound only for voice and file rows.
        if (getIsTurnChatSounds()) {
            if (item.isIncoming()) {
                SoundService.INSTANCE.initReceiveMessageSound(RawRes.receive_message);
                SoundService.INSTANCE.startReceiveMessageSound();
            } else {
                if (item.getMessageType() == MessageType.voice || item.getMessageType() == MessageType.file) {
                    SoundService.INSTANCE.initSendFileSound(RawRes.send_voice_message);
                    SoundService.INSTANCE.startSendFileSound();
                }
            }
        }
        // Reports the insert first. If the marker was inserted at or before the message, the
        // message index is shifted by one. The row before it is then rebound, because its avatar
        // visibility depends on the row that follows it.
        notifyItemInserted(index);
        if (unreadIndex != -1) {
            notifyItemInserted(unreadIndex);
            if (unreadIndex <= index) {
                index++;
            }
        }
        notifyAdapterByPosition(index - 1);
        scrollIfNeeded(item);
    }

    /**
     * Public entry for new or updated messages. Hidden messages are ignored. While
     * TransferModelMessageHelper is counting a group, outgoing non-GIF images and videos are
     * replaced by their combined message, and a null result means the message was absorbed and
     * there is nothing to add. Any msgId already present, including inside combined rows, is
     * skipped. The insert itself runs in _addItem, which takes the list monitor again.
     */
    public void addItem(ZangiMessage item) {

        if (item.getHidden() == MessageHiddenType.yes) {
            return;
        }
        synchronized (items) {
            if (TransferModelMessageHelper.INSTANCE.getGroupMessagesCount() != 0 && !item.isIncoming() &&
                    ((item.getMessageType() == MessageType.image && !item.isGif()) || (item.getMessageType() == MessageType.video))) {
                item = TransferModelMessageHelper.INSTANCE.addToCombinedMessage(item);
                if (item == null) {
                    return;
                }
            }
            ConversationAdapterMessageFinderBean bean = isMessageExist(item);
            if (bean != null) {
                return;
            }
        }

        _addItem(item);
    }

    // Inserts the message after the last item that is not newer; when none is found it is put at the top only if asked to.
    private synchronized int sortedAdd(List<ZangiMessage> list, ZangiMessage message, boolean addToTopIfNotPlaced) {
        // The method synchronizes on the adapter, not on the list. For `items`, callers also hold
        // the list monitor. An empty list always takes the message at index 0.
        if (list.isEmpty()) {
            list.add(message);
            return 0;
        }
        // Scanning from the end keeps appending the newest message quick. A tie goes after the
        // existing equal row, so equal messages keep their arrival order. For example, with times
        // [1, 3, 5], time 4 stops at 3 and is inserted at index 2.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (message.compareTo(list.get(i)) >= 0) {
                list.add(i + 1, message);
                return i + 1;
            }
        }
        if (addToTopIfNotPlaced) {
            list.add(0, message);
            return 0;
        }
        return -1;
    }

    /**
     * Compares two epoch-millisecond times by their yyyyMMdd strings in the default time zone.
     */
    private Boolean isSameDay(long time1, long time2) {
        return (fmt.format(time1).equals(fmt.format(time2)));
    }

    /**
     * Loads a page of messages. With `isclear` the rows are replaced; otherwise they are appended
     * at the end. A null argument counts as an empty list.
     */
    public void setItems(List<ZangiMessage> items, boolean isclear) {
        if (items == null) {
            items = new ArrayList<>();
        }
        synchronized (this.items) {
            if (isclear) {
                // The contents are replaced in the same list object, which the helper also reads.
                // The two must always share it.
                List<ZangiMessage> newItems = new ArrayList<>(items);
                this.items.clear();
                this.items.addAll(newItems);
                conversationAdapterHelper.setItems(this.items);
            } else {
                this.items.addAll(items);
            }

            // An empty list shows the not-stored info, whose wording depends on whether the chat
            // is personal. Any rows, or no current conversation, hide it.
            if (checkDelegateToNullSafety()) {
                if (this.items.size() == 0) {
                    if (ConversationManager.INSTANCE.getCurrentConversation() != null) {
                        delegate.get().showNotStoredInfo(ConversationManager.INSTANCE.getCurrentConversation().isPersonal());
                    } else {
                        delegate.get().hideNotStoredInfo();
                    }
                } else {
                    delegate.get().hideNotStoredInfo();
                }
            }

            // The marker goes before the last unreadMessagesCount rows, and only when that index
            // lies strictly inside the list. For example, 30 rows with 5 unread put it at 25. A
            // count of 0 or of at least 30 adds no marker.
            final int i = this.items.size() - unreadMessagesCount;
            if (i > 0 && i < this.items.size()) {
                this.items.add(i, unreadMsg);

                scrollToFirstUnreadMessageIfNeeded(i);

                if (this.items.size() >= unreadMessagesCount) {
                    isUnreadMessage = true;
                    unreadMessagesCount = 0;
                } else {
                    isUnreadMessage = true;
                    unreadMessagesCount = 0;
                }
            }
        }
        // Only the newly passed messages get background file-info parsing.
        fileInfoJsonParseThread(items);

        // Any selection from the previous content is dropped before the full refresh.
        if (_selectionManager != null) {
            getSelectionManager().clearSelectedMessages();
        }

        updateAllList();
    }

    /**
     * The handler receives the option-menu models built by _menuDialogForTextMessage, together
     * with the message and its on-screen coordinates.
     */
    public void setMessageClickHandler(WeakReference<MessageClickHandler> handler) {
        this.messageClickHandler = handler;
    }

    /**
     * Takes effect only for the next setItems call, which consumes it and resets it to 0.
     */
    public void setUnreadMessagesCount(int _unreadMessagesCount) {
        unreadMessagesCount = _unreadMessagesCount;
    }

    /**
     * On MainExecutor2, and while holding the monitor of the passed list, calls getZangiFileInfo
     * on each file message. The result is discarded, so only the call's own effect on the message
     * remains.
     */
    private void fileInfoJsonParseThread(final List<ZangiMessage> items) {
        MainApplication.Companion.getMainExecutor2().execute(() -> {
            synchronized (items) {
                for (ZangiMessage zangiMessage : items) {
                    if (zangiMessage.getMessageType() == MessageType.file) {
                        zangiMessage.getZangiFileInfo();
                    }
                }
            }
        });
    }

    /**
     * Reads the marker's index before removing it, then recomputes date flags for every row,
     * clears the pending unread list and resets the counters. The notification is posted to the
     * main handler: a removal at the old index, or a full refresh when the marker was not in the
     * list.
     */
    private void removeUnreadInfoMessage() {
        final int index;
        synchronized (items) {
            index = items.indexOf(unreadMsg);
            items.remove(unreadMsg);
        }

        setDateVisibility(items);

        unreaditems.clear();

        if (checkDelegateToNullSafety()) {
            delegate.get().removeUnreadInfoMessage();
        }

        isUnreadMessage = false;
        unreadMessagesCount = 0;
        MainApplication.Companion.getMainHandler().post(() -> {
            if (index == -1) {
                updateAllList();
            } else {
                notifyAdapterRemovedByPosition(index);
            }
        });
    }

    /**
     * The message's strict type doubles as the view type that onCreateViewHolder and
     * onBindViewHolder switch on.
     */
    @Override
    public int getItemViewType(int position) {
        ZangiMessage item = getItem(position);
        return item.getMsgStrictType(false);
    }

    /**
     * Row 0 always shows a header, and a row right after the unread marker never does. Otherwise a
     * header appears when the date label differs from the previous row's label. For example, a
     * previous row labelled with yesterday's date and this one with today's gives true.
     */
    private boolean isShowGroup(int position, String group) {
        if (position == 0) {
            return true;
        }
        ZangiMessage parentMessage = items.get(position - 1);
        if (parentMessage.getMessageType() == MessageType.unread) {
            return false;
        }
        if (!(items.size() > (position - 1))) {
            return false;
        }

        return !getConversationGroup(parentMessage).equals(group);
    }

    /**
     * Recomputes the header flag of every row in order, using the label comparison in isShowGroup.
     */
    private void setDateVisibility(List<ZangiMessage> items) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            if (isShowGroup(i, getConversationGroup(items.get(i)))) {
                items.get(i).setShowDate(true);
            } else {
                items.get(i).setShowDate(false);
            }
        }
    }

    /**
     * Item-view variant. It compares calendar days with the previous row rather than the labels,
     * and does not treat the unread marker specially. For example, a previous row at 23:50 and
     * this one at 00:10 the next day shows the header.
     */
    private void setDate(ZangiMessage zangiMessage, ConversationItemView holder, int position) {

        if (position == 0) {
            zangiMessage.setShowDate(true);
        } else {
            long time1 = items.get(position - 1).getTime();
            long time2 = zangiMessage.getTime();

            if (!isSameDay(time2, time1)) {
                zangiMessage.setShowDate(true);
            } else {
                zangiMessage.setShowDate(false);
            }
        }

        if (zangiMessage.isShowDate()) {
            holder.getSectionNameByDate().setVisibility(View.VISIBLE);
            holder.getSectionNameByDate().setText(getConversationGroup(zangiMessage));
        } else {
            if (holder.getMSectionNameByDate() != null) {
                holder.getSectionNameByDate().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Invite-view variant. It uses isShowGroup, so the label comparison and the marker rule apply.
     */
    private void setDate(ZangiMessage zangiMessage, BaseViewHolder holder, int position) {

        if (isShowGroup(position, getConversationGroup(zangiMessage))) {
            zangiMessage.setShowDate(true);
        } else {
            zangiMessage.setShowDate(false);
        }

        if (zangiMessage.isShowDate()) {
            holder.groupText.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(zangiMessage));
        } else {
            holder.groupText.setVisibility(View.GONE);
        }
    }

    /**
     * Marker-row variant. The same calendar-day rule applies, so the marker can carry the header
     * for the day it opens.
     */
    private void setDate(ZangiMessage zangiMessage, UnreadInfoItem holder, int position) {

        if (position == 0) {
            zangiMessage.setShowDate(true);
        } else {
            long time1 = items.get(position - 1).getTime();
            long time2 = zangiMessage.getTime();

            if (!isSameDay(time2, time1)) {
                zangiMessage.setShowDate(true);
            } else {
                zangiMessage.setShowDate(false);
            }
        }

        if (zangiMessage.isShowDate()) {
            holder.getSectionNameByDate().setVisibility(View.VISIBLE);
            holder.getSectionNameByDate().setText(getConversationGroup(zangiMessage));
        } else {
            if (holder.getSectionNameByDate() != null) {
                holder.getSectionNameByDate().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Event-row variant with the same calendar-day rule as the item views.
     */
    private void setEventDate(ZangiMessage zangiMessage, EventItem holder, int position) {

        if (position == 0) {
            zangiMessage.setShowDate(true);
        } else {
            long time1 = items.get(position - 1).getTime();
            long time2 = zangiMessage.getTime();

            if (!isSameDay(time2, time1)) {
                zangiMessage.setShowDate(true);
            } else {
                zangiMessage.setShowDate(false);
            }
        }

        if (zangiMessage.isShowDate()) {
            holder.getSectionNameByDate().setVisibility(View.VISIBLE);
            holder.getSectionNameByDate().setText(getConversationGroup(zangiMessage));
        } else {
            if (holder.get_sectionNameByDate() != null) {
                holder.getSectionNameByDate().setVisibility(View.GONE);
            }
        }
    }

    /**
     * The DateTimeUtils label for a message time. It serves both as header text and as the
     * grouping key compared in isShowGroup.
     */
    private String getConversationGroup(ZangiMessage item) {
        return DateTimeUtils.getDateForRecentHistory(context, item.getTime());
    }

    /**
     * Reads the stored setting once, with a default of on, and caches it. Changes made while this
     * adapter lives are not seen.
     */
    private Boolean getIsTurnChatSounds() {
        if (isTurnChatSounds == -1) {
            isTurnChatSounds = (StorageService.INSTANCE.getBooleanSetting("com.zalrebex.dial.CHAT_SOUND", true)) ? 1 : 0;
        }
        return isTurnChatSounds == 1;

    }

    /**
     * Handles a tap on an item view. It is ignored while a voice message is recording, in
     * server-side conversations, when the host refuses clicks, or with no message. Incoming
     * stickers go to the sticker handler. In selection mode the tap toggles selection, and while
     * the reaction menu waits for an emoji it only hides the keyboard. Otherwise it opens the
     * options menu.
     */
    private void itemClickListener(final ZangiMessage message, final ConversationItemViewHolder holder, int pos) {

        if (VoiceManager.INSTANCE.isRecording()) {
            return;

        }

        if (ConversationManager.INSTANCE.getCurrentConversation() != null && ConversationManager.INSTANCE.getCurrentConversation().isFromServer()) {
            return;
        }

        if (checkDelegateToNullSafety()) {
            if (!delegate.get().canHandleClickListeners()) {
                return;
            }
        }
        if (message == null) {
            return;
        }
        if (message.getMessageType() == MessageType.sticker && message.isIncoming()) {
            stickerClickHandler(message, holder.itemView, pos);
        } else {
            if (isInSelectedMode()) {
                SelectedItemsOnClickFunctionality(pos);
            } else {
                if (ZReactionMenuManager.INSTANCE.isWaitForEmojiFromChatSmileView()) {
                    delegate.get().hideKeyboard();
                } else {
                    menuDialogForMessages(message.getMsg(), context, message, holder.itemView);
                }
            }
        }
    }

    /**
     * The reaction menu appears only for a single selection in a non-personal chat. For one-time
     * media the manager is only told that a selection exists. Any other selection hides the menu.
     */
    private void showOrHideReaction(View parent, List<ZangiMessage> selectedMessages) {
        Conversation conversation = ConversationManager.INSTANCE.getCurrentConversation();
        if (selectedMessages.size() == 1 && conversation != null && !conversation.isPersonal()) {
            if (!selectedMessages.get(0).isOneTimeMedia()) {
                ZReactionMenuManager.INSTANCE.show(selectedMessages.get(0), parent);
            } else {
                ZReactionMenuManager.INSTANCE.setHasConversationSelectedItem(true);
            }
        } else {
            ZReactionMenuManager.INSTANCE.hide();
        }
    }

    /**
     * Opens the reactions member list for this message, identified by chat and msgId in the
     * bundle.
     */
    private void showReactionsMsgInfoScreen(ZangiMessage message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.zalrebex.dial.c_jid", message.getChat());
        bundle.putString("com.zalrebex.dial.msg_id", message.getMsgId());

        Engine.getInstance().getScreenService().showFragment(ZReactionsMembersListScreen.class, bundle);
    }

    /**
     * Opens delivery status info for this message, identified by chat and msgId in the bundle.
     */
    private void showGroupMsgInfoScreen(ZangiMessage message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.zalrebex.dial.c_jid", message.getChat());
        bundle.putString("com.zalrebex.dial.msg_id", message.getMsgId());
        Engine.getInstance().getScreenService().showFragment(GroupMsgStatusInfoScreen.class, bundle);
    }

    private WeakReference<MessageClickHandler> messageClickHandler;

    /**
     * Closes any open panels through the host first, then builds the menu 100 ms later. The
     * no-argument Handler binds to the calling thread's Looper, so this must be called on a Looper
     * thread, in practice the main thread.
     */
    private void menuDialogForMessages(String text, Context context, ZangiMessage message, View itemView) {

        if (checkDelegateToNullSafety()) {
            delegate.get().hideOpened();
        }

        new Handler().postDelayed(
                () -> _menuDialogForTextMessage(text, context, message, itemView), 100);
    }

    /**
     * Builds the option entries for one message in a fixed order and passes them, with the view's
     * screen coordinates, to the MessageClickHandler. No handler means no menu.
     */
    private void _menuDialogForTextMessage(final String text, Context context, final ZangiMessage message, View itemView) {
        int[] coordinates = new int[2];
        itemView.getLocationOnScreen(coordinates);

        List<ZConversationOptionsMenuModel> modelList = new ArrayList<>();

        if (message != null) {

            Boolean isGroup = false;
            if (ConversationManager.INSTANCE.getCurrentConversation() != null) {
                isGroup = ConversationManager.INSTANCE.getCurrentConversation().isGroup();
            }

            // The reactions entry shows the count through a format string, a different one for
            // more than one reaction, and is followed by a divider.
            if (canShowReactions(message, isGroup)) {
                String reactionText;
                if (message.getReactions().size() > 1) {
                    reactionText = context.getResources().getString(StringRes.more_reactions_count_text);
                    reactionText = String.format(reactionText, String.valueOf(message.getReactions().size()));
                } else {
                    reactionText = context.getResources().getString(StringRes.reaction_count_text);
                    reactionText = String.format(reactionText, String.valueOf(message.getReactions().size()));
                }

                modelList.add(new ZConversationOptionsMenuModel(DrawableRes.ic_emoji_emotions_outline, reactionText, ZOptionsMenuModelType.REACTIONS));
                modelList.add(new ZConversationOptionsMenuModel(-1, "", ZOptionsMenuModelType.DIVIDER));
            }

            if (checkDelegateToNullSafety()) {

                // When the host reports the conversation as not valid, a reduced menu is built and
                // the method returns early. Non-system rows get copy and info (unless one-time
                // media), pin or unpin, delete, and forward (unless a premium gift or one-time
                // media). System rows get only copy (unless one-time media) and delete.
                if (!delegate.get().isValidConversation()) {
                    if (MessageType.system != message.getMessageType()) {
                        if (!message.isOneTimeMedia()) {
                            modelList.add(new ZConversationOptionsMenuModel(DrawableRes.ic_action_copy, context.getResources().getString(StringRes.copy_title_message), ZOptionsMenuModelType.COPY));
                            if (canShowInfo(message, isGroup)) {
                                modelList.add(new ZConversationOptionsMenuModel(DrawableRes.ic_action_info, context.getResources().getString(StringRes.msg_status_info), ZOptionsMenuModelType.INFO));
                            }

                        }

                        // Any of the three UNPIN values offers Pin; every other pinned type offers
                        // Unpin.
                        if ((message.getPinnedType() == ZPinnedMessageType.UNPIN) || (message.getPinnedType() == ZPinnedMessageType.UNPIN_SENT) || (message.getPinnedType() == ZPinnedMessageType.UNPIN_RECEIVED)) {
                            modelList.add(new ZConversationOptionsMenuModel(DrawableRes.ic_action_pin, context.getResources().getString(StringRes.pin_text), ZOptionsMenuModelType.PIN_MESSAGE));
                        } else {
                            modelList.add(new ZConversationOptionsMenuModel(DrawableRes.ic_action_unpin, context.getResources().getString(StringRes.unpin_text), ZOptionsMenuModelType.UNPIN_MESSAGE));
                        }

                        modelList.add(new ZConversationOptionsMenuModel(DrawableRes.ic_action_delete, context.getResources().getString(StringRes.delete), ZOptionsMenuModelType.DELETE));

                        if ((message.getMessageType() != MessageType.premium_gift) && !message.isOneTimeMedia()) {
                            modelList.add(new ZConversationOptionsMenuModel(DrawableRes.ic_action_forward, context.getResources().getString(StringRes.forward_title), ZOptionsMenuModelType.FORWARD));
                        }
                    } else {
                        if (!message.isOneTimeMedia()) {
                            modelList.add(new ZConversationOptionsMenuModel(DrawableRes.ic_action_copy, context.getResources().getString(StringRes.copy_title_message), ZOptionsMenuModelType.COPY));
                        }
                        modelList.add(new ZConversationOptionsMenuModel(DrawableRes.ic_action_delete, context.getResources().getString(StringRes.delete), ZOptionsMenuModelType.DELETE));
                    }

                    if (messageClickHandler != null) {
                        if (messageClickHandler.get() != null) {
                            messageClickHandler.get().onMessageClick(modelList, message, coordinates, null, null);
                        }
                    }
                    return;
                }
            }

            // Full menu for non-system rows. The save entry depends on the content: images, videos
            // and GIFs go to the gallery, mp3 files and voice messages to music, and other files
            // to downloads. One-time media never get save, copy, info, edit, forward or share.
            if (MessageType.system != message.getMessageType()) {
                if (!message.isOneTimeMedia()) {
                    if (message.isVideoMessage() || message.isImageMessage() || message.isGif()) {
                        modelList.add(new ZConversationOptionsMenuModel(DrawableRes.ic_save_to_gallery, context.getResources().getString(StringRes.save_to_gallery), ZOptionsMenuModelType.SAVE_TO_GALLERY));
                    } else if ((Objects.equals(message.getExt(), "mp3") || (message.getMessageType() == MessageType.voice))) {
                        modelList.add(new ZConversationOptionsMenuModel(DrawableRes.ic_download_file, context.getResources().getString(StringRes.save_to_music), ZOptionsMenuModelType.SAVE_TO_GALLERY));
                    } else if (message.isFileMessage()) {
                        modelList.add(new ZConversationOptionsMenuModel(DrawableRes.ic_download_file, context.getResources().getString(StringRes.save_to_downloads), ZOptionsMenuModelType.SAVE_TO_GALLERY));
                    }
                }
                // Read once here, because only the Edit entry depends on it.
                final boolean kicked = isKicked();

                modelList.add(new ZConversationOptionsMenuModel(DrawableRes.ic_action_reply, context.getResources().getString(StringRes.reply), ZOptionsMenuModelType.REPLY));

                if (!message.isOneTimeMedia()) {
                    if (canCopyMessage(message)) {
                        modelList.add(new ZConversationOptionsMenuModel(DrawableRes.ic_action_copy, context.getResources().getString(StringRes.copy_title_message), ZOptionsMenuModelType.COPY));
                    }

                    if (canShowInfo(message, isGroup)) {
                        modelList.add(new ZConversationOptionsMenuModel(DrawableRes.ic_action_info, context.getResources().getString(StringRes.msg_status_info), ZOptionsMenuModelType.INFO));
                    }
                }

                if ((message.getPinnedType() == ZPinnedMessageType.UNPIN) || (message.getPinnedType() == ZPinnedMessageType.UNPIN_SENT) || (message.getPinnedType() == ZPinnedMessageType.UNPIN_RECEIVED)) {
                    modelList.add(new ZConversationOptionsMenuModel(DrawableRes.ic_action_pin, context.getResources().getString(StringRes.pin_text), ZOptionsMenuModelType.PIN_MESSAGE));
                } else {
                    modelList.add(new ZConversationOptionsMenuModel(DrawableRes.ic_action_unpin, context.getResources().getString(StringRes.unpin_text), ZOptionsMenuModelType.UNPIN_MESSAGE));
                }

                modelList.add(new ZConversationOptionsMenuModel(DrawableRes.ic_action_delete, context.getResources().getString(StringRes.delete), ZOptionsMenuModelType.DELETE));

                if (!message.isOneTimeMedia()) {
                    // Edit is offered only for outgoing text messages while the user is not
                    // kicked.
                    if (!message.isIncoming() && !kicked && (message.getMessageType() == MessageType.text)) {
                        modelList.add(new ZConversationOptionsMenuModel(DrawableRes.ic_action_edit, context.getResources().getString(StringRes.edit), ZOptionsMenuModelType.EDIT));
                    }

                    if (message.getMessageType() != MessageType.premium_gift) {
                        modelList.add(new ZConversationOptionsMenuModel(DrawableRes.ic_action_forward, context.getResources().getString(StringRes.forward_title), ZOptionsMenuModelType.FORWARD));
                    }

                    // Share is withheld from stickers, premium gifts and combined rows.
                    if (MessageType.sticker != message.getMessageType() &&
                            MessageType.premium_gift != message.getMessageType() &&
                            !message.isCombinedMessage()) {
                        modelList.add(new ZConversationOptionsMenuModel(DrawableRes.ic_share, context.getResources().getString(StringRes.share_media), ZOptionsMenuModelType.SHARE_MEDIA));
                    }
                }
            } else {
                // System rows get the extended email menu only when the last link tap was a mailto
                // link. Otherwise they get copy (unless one-time media) and delete.
                if (isEmailText) {
                    modelList.add(new ZConversationOptionsMenuModel(DrawableRes.send_email_icon_svg, context.getResources().getString(StringRes.send_email_btn), ZOptionsMenuModelType.SEND_EMAIL));
                    modelList.add(new ZConversationOptionsMenuModel(DrawableRes.ic_action_copy, context.getResources().getString(StringRes.copy_title_message), ZOptionsMenuModelType.COPY));
                    modelList.add(new ZConversationOptionsMenuModel(DrawableRes.ic_action_forward, context.getResources().getString(StringRes.forward_title), ZOptionsMenuModelType.FORWARD));
                    modelList.add(new ZConversationOptionsMenuModel(DrawableRes.ic_action_reply, context.getResources().getString(StringRes.reply), ZOptionsMenuModelType.REPLY));
                    modelList.add(new ZConversationOptionsMenuModel(DrawableRes.ic_action_edit, context.getResources().getString(StringRes.edit), ZOptionsMenuModelType.EDIT));
                    modelList.add(new ZConversationOptionsMenuModel(DrawableRes.ic_action_delete, context.getResources().getString(StringRes.delete), ZOptionsMenuModelType.DELETE));
                } else {
                    if (!message.isOneTimeMedia()) {
                        modelList.add(new ZConversationOptionsMenuModel(DrawableRes.ic_action_copy, context.getResources().getString(StringRes.copy_title_message), ZOptionsMenuModelType.COPY));
                    }
                    modelList.add(new ZConversationOptionsMenuModel(DrawableRes.ic_action_delete, context.getResources().getString(StringRes.delete), ZOptionsMenuModelType.DELETE));
                }
            }

            // Debug builds add an entry showing the msgId.
            if (Log.isDebugMode()) {
                modelList.add(new ZConversationOptionsMenuModel(DrawableRes.ic_action_invite, message.getMsgId(), ZOptionsMenuModelType.MSG_ID));
            }

            if (messageClickHandler != null) {
                if (messageClickHandler.get() != null) {
                    messageClickHandler.get().onMessageClick(modelList, message, coordinates, null, null);
                }
            }
        }

    }

    /**
     * Opens the dialer through a chooser, and only when some activity can handle ACTION_DIAL for
     * this number.
     */
    private void dialPhoneNumber(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL);

        intent.setData(Uri.parse("tel:" + phoneNumber));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(Intent.createChooser(intent, context.getResources().getString(StringRes.open_with_text)));
        }
    }

    /**
     * Tap handler for invite layouts. It follows itemClickListener's sticker and selection rules
     * but checks whether the keyboard or smiles view is open, and it passes a null anchor view to
     * the menu.
     */
    private void oldItemClickListener(final ZangiMessage message, final BaseViewHolder holder, int pos) {
        if (message.getMessageType() == MessageType.sticker && message.isIncoming()) {
            stickerClickHandler(message, holder, pos);
        } else {
            if (isInSelectedMode()) {
                SelectedItemsOnClickFunctionality(pos);
            } else {
                if (checkDelegateToNullSafety() && delegate.get().isKeyboardOrSmilesViewsOpen()) {
                    delegate.get().hideKeyboard();
                } else {
                    menuDialogForMessages(message.getMsg(), context, message, null);
                }
            }
        }
    }

    /**
     * Removes one message everywhere it is shown: from the list, from the screen, and from
     * storage, pins and badges. A message without a msgId is ignored. Voice messages first cancel
     * auto-play.
     */
    public void deleteMessage(final ZangiMessage message) {

        if (message.getMsgId() == null) {
            return;
        }
        if (message.isVoiceMessage()) {
            MediaAutoPlayNextManager.INSTANCE.whenDeleteMessageNeededCancelVoice(message.getMsgId(), message.getId());
        }
        // The index is taken before removal. It later locates the on-screen child and the row that
        // moves up into this slot.
        int index = items.indexOf(message);
        StealthManager.INSTANCE.removeFromQueue(message.getMsgId());
        synchronized (items) {
            if (items.size() >= 2) {
                // If the deleted row carried the date header, the row after it inherits it, so the
                // day label does not disappear.
                if ((index < (items.size() - 1)) && message.isShowDate()) {
                    items.get(index + 1).setShowDate(true);
                }
            }
        }
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                ZangiMessage item = items.get(i);

                // For a plain message, combined rows are searched inside through
                // deleteMessageFromCombinedMessage, without stopping. Other rows are matched by
                // msgId, and the first match is removed with the removal notify posted to the main
                // handler.
                if (!message.isCombinedMessage() &&
                        item.isCombinedMessage() &&
                        (item.getCombinedMessages() != null)) {
                    deleteMessageFromCombinedMessage(message, item, i);
                } else {
                    if (message.getMsgId().equals(item.getMsgId())) {
                        items.remove(i);
                        final int finalI = i;
                        MainApplication.Companion.getMainHandler().post(() -> notifyAdapterRemovedByPosition(finalI));
                        break;
                    }
                }
            }
        }
        View view = null;
        if (conversationScreen != null) {
            int firstVisible = conversationScreen.linearLayoutManager.findFirstVisibleItemPosition();
            // Child views are indexed relative to the first visible row. For example, index 12
            // with first visible 10 is child 2. That view is hidden at once and removed in a later
            // layout pass.
            view = conversationScreen.recyclerView.getChildAt(index - firstVisible);
        }
        if (view != null) {
            view.setVisibility(View.GONE);
            if (conversationScreen != null) {
                final View finalView = view;
                conversationScreen.recyclerView.post(() -> conversationScreen.recyclerView.removeViewInLayout(finalView));
            }
        }
        // The row that moved into the deleted slot is refreshed so its date header and grouping
        // follow the new neighbour.
        if (index < items.size() && index > -1) {
            final ZangiMessage zangiMessage = items.get(index);
            updateItem(zangiMessage);
        }

        final Conversation fromItem = StorageService.INSTANCE.getConversationItemByChat(message.getChat());
        StorageService.INSTANCE.deleteMessageAsync(message);

        ZMessagePinManager.INSTANCE.refreshDataForDeletedMessage(message, message.getPinnedType());

        if (fromItem != null) {
            // After deletion the conversation points at its latest remaining message. Its update
            // date is set to that message's time minus 1.
            ZangiMessage lastMsg = StorageService.INSTANCE.getLastMessage(fromItem.getConversationJid());

            if (lastMsg != null) {
                fromItem.setLastUpdateDate(lastMsg.getTime() - 1);
                StorageService.INSTANCE.setConversationLastMessage(fromItem, lastMsg, null);
            }
        }

        if (conversationScreen != null) {
            int lastVisible = conversationScreen.linearLayoutManager.findLastVisibleItemPosition();
            // If the unread marker now sits at the last visible row, it is removed.
            if (items.indexOf(unreadMsg) == lastVisible) {
                removeUnreadInfoMessage();
            }
        }

        if (fromItem != null) {
            BadgeManager.INSTANCE.calculateMessageBadges();
        }
        if (checkDelegateToNullSafety()) {
            // An empty list shows the not-stored info and hides the scroll button. Otherwise, or
            // with no current conversation, the info is hidden.
            if (items.size() == 0) {
                if (ConversationManager.INSTANCE.getCurrentConversation() != null) {
                    delegate.get().showNotStoredInfo(ConversationManager.INSTANCE.getCurrentConversation().isPersonal());
                    delegate.get().hideConversatonScrollButton();
                } else {
                    delegate.get().hideNotStoredInfo();
                }
            } else {
                delegate.get().hideNotStoredInfo();
            }
        }

        // Observers learn that the conversation changed and that the message's file was deleted.
        final Intent intent = new Intent();
        intent.putExtra("com.zalrebex.dial.c_jid", message.getChat());
        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_CHANGED, intent);
        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.FILE_DELETED, message.getMsgId());
    }

    private boolean checkActivityToNullSafety() {
        return (mActivity != null) && (mActivity.get() != null);
    }

    private boolean checkDelegateToNullSafety() {
        return (delegate != null) && (delegate.get() != null);
    }

    /**
     * Sticker tap outside selection mode. The sticker data is read from the message info, and none
     * means nothing happens. The menu opens only when the bucket name, parsed as an integer, is
     * below 2000 or the sticker file exists locally.
     */
    private void stickerClickHandler(ZangiMessage message, View itemView, int pos) {

        if (isInSelectedMode()) {
            SelectedItemsOnClickFunctionality(pos);
        } else {
            ZangiStickerServiceImpl.StickerMarketData sd = ZangiStickerServiceImpl.getInstance()
                    .getStickerDataFromInfo(message.getMsgInfo());
            if (sd == null) {
                return;
            }
            File sticker = ZangiStickerServiceImpl.getInstance()
                    .searchSingleSticker(sd.getStickName(true), context);
            if (Integer.parseInt(sd.getBuckName()) < 2000 || sticker.exists()) {
                menuDialogForMessages(message.getMsg(), context, message, itemView);
            }
        }
    }

    /**
     * Same rule for invite layouts, with no anchor view for the menu.
     */
    private void stickerClickHandler(ZangiMessage message, BaseViewHolder holder, int pos) {
        if (isInSelectedMode()) {
            SelectedItemsOnClickFunctionality(pos);
        } else {
            ZangiStickerServiceImpl.StickerMarketData sd = ZangiStickerServiceImpl.getInstance()
                    .getStickerDataFromInfo(message.getMsgInfo());
            if (sd == null) {
                return;
            }
            File sticker = ZangiStickerServiceImpl.getInstance()
                    .searchSingleSticker(sd.getStickName(true), context);
            if (Integer.parseInt(sd.getBuckName()) < 2000 || sticker.exists()) {
                menuDialogForMessages(message.getMsg(), context, message, null);
            }
        }
    }

    /**
     * Messages with a sender go through the delete dialog, which offers the everywhere option when
     * isCanDeleteForEveryware allows it, and only while the activity is alive. Messages without a
     * sender are deleted locally at once. Nothing happens without a current conversation.
     */
    public void deleteSelectedMessage(ZangiMessage selectedMessage, boolean showDialog) {
        List<ZangiMessage> rmList = new ArrayList<>();
        rmList.add(selectedMessage);
        ZangiEngineUtils.getCurrentRegisteredUserId();
        if (ConversationManager.INSTANCE.getCurrentConversation() == null) {
            return;
        }
        if (selectedMessage.getFrom() != null) {
            if (mActivity.get() != null) {
                boolean isCanDeleteForEveryware = isCanDeleteForEveryware(selectedMessage);

                showDeleteDialog(mActivity.get(), rmList, isCanDeleteForEveryware, ShowDeleteDialogEnum.NONE);
            }
        } else {
            deleteMessage(selectedMessage);
        }
    }

    public void editSelectedMessage(ZangiMessage currentMessage) {
        editMessage(currentMessage);
    }

    /**
     * During a video call the selection is left as it is.
     */
    public void finishEdit() {
        if (ConversationManager.INSTANCE.isInVideoCall()) {
            return;
        }
        getSelectionManager().clearSelectedMessages();
    }

    public void forwardSelectedMessage(ZangiMessage currentMessage) {
        // Clears the cached spanned HTML so the forwarded copy does not carry the rendered text.
        currentMessage.setmSpannedHtml(null);
        forwardMessage(currentMessage);
    }

    @Override
    public void deleteEverywhere(ZangiMessage currentMessage, ShowDeleteDialogEnum dialogEnum) {
        MediaBrowserDeleteHelper.deleteEverywhere(this, currentMessage, dialogEnum);
    }

    @Override
    public void deleteForMe(ZangiMessage currentMessage, ShowDeleteDialogEnum dialogEnum) {
        MediaBrowserDeleteHelper.deleteForMe(this, currentMessage, dialogEnum);
    }

    /**
     * Ignored in selection mode, where the toolbar forwards instead. A combined row forwards each
     * of its parts.
     */
    @Override
    public void forwardMessage(ZangiMessage currentMessage) {

        if (isInSelectedMode()) {
            return;
        }

        List<ZangiMessage> list = new ArrayList<>();

        if (currentMessage.isCombinedMessage() && currentMessage.getCombinedMessages() != null) {
            list.addAll(currentMessage.getCombinedMessages());
        } else {
            list.add(currentMessage);
        }
        onMenuForwardButtonClick(list);
    }

    public void copyToClipboard(String clipboard) {
        if (checkActivityToNullSafety()) {
            CallHelper.CopyToClipboard(mActivity.get(), "conversation_text", clipboard);
        }
    }

    /**
     * Shows the clear-history dialog. The "also for the other side" checkbox is hidden in personal
     * chats, and the wording names the conversation for non-group chats. OK calls clearChat with
     * the checkbox state.
     */
    public void showClearChatDialog() {

        Activity activity = mActivity.get();

        if (activity == null) {
            return;
        }

        Conversation conversation = ConversationManager.INSTANCE.getCurrentConversation();

        if (conversation == null) {
            return;
        }

        boolean group = conversation.isGroup();
        String number = conversation.getName();

        CustomClearChatDialogLayout customForwardMsgDialogLayout = new CustomClearChatDialogLayout(activity, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(customForwardMsgDialogLayout)
                .setCancelable(true);

        final AlertDialog dialog = builder.create();
        // The dialog window gets a transparent background and a 60% dim behind it, so the custom
        // layout draws its own frame.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setDimAmount(0.6f);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        if (conversation.isPersonal()) {
            customForwardMsgDialogLayout.getCheckBox().setVisibility(View.GONE);
        } else {
            customForwardMsgDialogLayout.getCheckBox().setVisibility(View.VISIBLE);
        }

        if (group) {
            customForwardMsgDialogLayout.getTextView1().setText(context.getString(StringRes.are_you_sure_you_want_to_permanently_clear_history_for_in_the_group_text));
            customForwardMsgDialogLayout.getCheckBox().setText(context.getString(StringRes.permanently_delete_also_for_all_members_text));
        } else {
            customForwardMsgDialogLayout.getTextView1().setText(String.format(context.getString(StringRes.are_you_sure_you_want_to_permanently_clear_history_text), number));
            customForwardMsgDialogLayout.getCheckBox().setText(String.format(context.getString(StringRes.permanently_delete_also_text), number));
        }

        dialog.show();

        customForwardMsgDialogLayout.getCancelButton().setOnClickListener(view -> dialog.dismiss());

        customForwardMsgDialogLayout.getOkButton().setOnClickListener(view -> {
            dialog.dismiss();
            clearChat(customForwardMsgDialogLayout.isChecked());
        });
    }

    /**
     * Clears the conversation of the first row. The rows are emptied under the list monitor before
     * storage is touched. All stored messages of the chat are deleted asynchronously, the
     * conversation's last message is cleared with its update time set to now, and badges and the
     * host UI are refreshed. With `isClearForOtherSide`, a clear message is also sent to the other
     * side.
     */
    public void clearChat(boolean isClearForOtherSide) {
        final String chatId;

        synchronized (items) {
            if (items.isEmpty()) {
                return;
            }

            chatId = items.get(0).getChat();
            if (chatId == null) {
                return;
            }
            items.clear();
        }
        final Conversation conversationItemByChat = StorageService.INSTANCE.getConversationItemByChat(chatId);

        if (conversationItemByChat == null) {
            return;
        }

        final List<ZangiMessage> allMessages = MessageDao.INSTANCE.getAllMessages(chatId);
        StorageService.INSTANCE.deleteMessagesAsync(allMessages);
        long time = MessagingService.INSTANCE.timeForMessage();
        conversationItemByChat.setLastUpdateDate(time);
        StorageService.INSTANCE.setConversationLastMessage(conversationItemByChat, null, null);
        BadgeManager.INSTANCE.calculateMessageBadges();

        if (checkDelegateToNullSafety()) {
            delegate.get().showNotStoredInfo(conversationItemByChat.isPersonal());
            delegate.get().hideConversatonScrollButton();
            delegate.get().stopAudioMessage();
        }

        final Intent intent = new Intent();
        intent.putExtra("com.zalrebex.dial.c_jid", chatId);
        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_CHANGED, intent);
        if (isClearForOtherSide) {

            MessagingService.INSTANCE.sendClearChatMessage(chatId);
        }

        ClearChatManager.INSTANCE.showToastMessageForClearChat(context, conversationItemByChat, isClearForOtherSide);
        notifyDataSetChanged();
    }

    /**
     * Single-message form, handled entirely by MediaBrowserDeleteHelper with this adapter as
     * callback.
     */
    @Override
    public void showDeleteDialog(Activity activity, final ZangiMessage item, boolean isCanFofEveryware, ShowDeleteDialogEnum isFromImageBrowser) {
        MediaBrowserDeleteHelper.showDeleteDialog(this, activity, item, isCanFofEveryware, isFromImageBrowser);
    }

    /**
     * List form of the delete dialog. The everywhere checkbox appears only when allowed. A checked
     * box deletes everywhere. Unchecked deletions from the image browser or with NONE delete the
     * given list for me. The toolbar case deletes a snapshot of the current selection, copied so
     * deleteMessage can run while the selection changes.
     */
    @Override
    public void showDeleteDialog(Activity activity, List<ZangiMessage> deletedItemList, boolean isCanFofEveryware, ShowDeleteDialogEnum isFromImageBrowser) {

        if (activity == null) {
            return;
        }

        CustomDeleteDialogLayout customForwardMsgDialogLayout = new CustomDeleteDialogLayout(activity, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setView(customForwardMsgDialogLayout)
                .setCancelable(true);

        final AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setDimAmount(0.6f);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        if (isCanFofEveryware) {
            customForwardMsgDialogLayout.getCheckBox().setVisibility(View.VISIBLE);
            customForwardMsgDialogLayout.getTextView1().setText(StringRes.delete_message);
        } else {
            customForwardMsgDialogLayout.getCheckBox().setVisibility(View.GONE);
            customForwardMsgDialogLayout.getTextView1().setText(StringRes.delete_this_message_for_me_text);
        }
        dialog.show();

        customForwardMsgDialogLayout.getCancelButton().setOnClickListener(view -> dialog.dismiss());

        customForwardMsgDialogLayout.getOkButton().setOnClickListener(view -> {
            dialog.dismiss();
            if (customForwardMsgDialogLayout.isChecked()) {
                deleteEverywhere(deletedItemList, isFromImageBrowser);
            } else {
                if (isFromImageBrowser == ShowDeleteDialogEnum.IS_FROM_IMAGE_BROWSER ||
                        isFromImageBrowser == ShowDeleteDialogEnum.NONE) {
                    deleteForMe(deletedItemList, isFromImageBrowser);
                } else {
                    List<ZangiMessage> list = new CopyOnWriteArrayList<>(getSelectionManager().getSelectedMessages());
                    for (ZangiMessage message : list) {
                        deleteMessage(message);
                    }

                    if (!ConversationManager.INSTANCE.isInVideoCall()) {
                        getSelectionManager().clearSelectedMessages();
                    }

                    if (checkDelegateToNullSafety()) {
                        delegate.get().stopAudioMessage();
                    }
                }
            }
        });
    }

    /**
     * Deletion for everyone goes through ConversationManager. The selection is cleared except
     * during a video call.
     */
    @Override
    public void deleteEverywhere(List<ZangiMessage> list, ShowDeleteDialogEnum isFromImageBrowser) {
        ConversationManager.INSTANCE.deleteMessagesEverywhere(list);
        if (!ConversationManager.INSTANCE.isInVideoCall()) {
            getSelectionManager().clearSelectedMessages();
        }
    }

    /**
     * Deletes each message locally. Voice messages also cancel auto-play and stop the host's
     * audio. Afterwards the selection is cleared (except during a video call) and any current
     * alert dialog is dismissed.
     */
    @Override
    public void deleteForMe(List<ZangiMessage> list, ShowDeleteDialogEnum isFromImageBrowser) {
        for (ZangiMessage zangiMessage : list) {
            if (zangiMessage.getMessageType() == MessageType.voice) {
                MediaAutoPlayNextManager.INSTANCE.whenDeleteMessageNeededCancelVoice(zangiMessage.getMsgId(), zangiMessage.getId());
                if (checkDelegateToNullSafety()) {
                    delegate.get().stopAudioMessage();
                }
            }
            deleteMessage(zangiMessage);
        }

        if (!ConversationManager.INSTANCE.isInVideoCall()) {
            getSelectionManager().clearSelectedMessages();
        }

        AlertDialogUtils.dismissCurrentDialog();
    }

    /**
     * Swaps the row with oldMsgId for newMessage, scanning from the end. A hidden replacement
     * removes the row without a removal notify. Outgoing thumbnail rows are replaced without a
     * rebind. A rebind happens only when the row's child view is on screen. A matching selected
     * entry is swapped too, so the selection holds the new object. Any exception falls back to a
     * full refresh. Returns the index, or -1 when there is no match or newMessage is null.
     */
    public int replaceMessage(String oldMsgId, ZangiMessage newMessage) {
        if (newMessage == null) {
            return -1;
        }
        synchronized (items) {
            Log.i(TAG, "!!!!!Replace message which=" + oldMsgId + " with " + newMessage.getMsgId());
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).getMsgId().equals(oldMsgId)) {

                    boolean isMessageVisible = true;
                    if (((items.get(i).getMessageType() == MessageType.thumb_image) ||
                            (items.get(i).getMessageType() == MessageType.thumb_video)) &&
                            !items.get(i).isIncoming()) {
                        isMessageVisible = false;
                    }

                    if (newMessage.getHidden() == MessageHiddenType.yes) {
                        items.remove(i);
                    } else {
                        items.set(i, newMessage);
                    }

                    try {
                        View childView = null;
                        if (conversationScreen != null) {
                            int firstVisible = conversationScreen.linearLayoutManager.findFirstVisibleItemPosition();
                            childView = conversationScreen.recyclerView.getChildAt(i - firstVisible);
                        }

                        if ((childView != null) && isMessageVisible) {
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                notifyItemChanged(i);
                            } else {
                                final int index = i;
                                MainApplication.Companion.getMainHandler().post(() -> notifyItemChanged(index));
                            }
                        }

                        if (!getSelectionManager().isEmpty()) {
                            for (int j = getSelectionManager().getSelectedMessages().size() - 1; j >= 0; j--) {
                                ZangiMessage sm = getSelectionManager().getSelectedMessages().get(j);
                                if (sm.getMsgId().equals(newMessage.getMsgId())) {
                                    getSelectionManager().getSelectedMessages().set(j, newMessage);
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        updateAllList();
                    }

                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    public void updateLinkItem(final ZangiMessage item, int index) {
        updateItem(item);

    }

    /**
     * Copies status and seen onto the message already in the list, keeping that object, and posts
     * a rebind of its row. The first match from the end wins.
     */
    public void updateItemStatus(ZangiMessage item) {
        if (item == null) {
            return;
        }
        if (items == null) {
            return;
        }
        synchronized (items) {
            for (int i = items.size() - 1; i >= 0; i--) {
                ZangiMessage zm = items.get(i);
                if (zm.getMsgId() == null) {
                    continue;
                }
                if (zm.getMsgId().equals(item.getMsgId())) {
                    zm.setStatus(item.getStatus());
                    zm.setSeen(item.isSeen());
                    final int index = i;
                    MainApplication.Companion.getMainHandler().post(() -> notifyAdapterByPosition(index));
                    break;
                }
            }

        }
    }

    /**
     * Applies an updated message. The old row's header and first-in-group flags are copied over
     * first, because they are computed per row and not stored. A hidden update removes the row. A
     * delete-type update of a combined part takes it out of the combined row, adds it as its own
     * row, and returns -1. Other combined parts are updated in place, and plain rows are replaced.
     * Selection entries are swapped or, for delete-type updates, dropped. A message not found is
     * added through addItem, and -1 is returned.
     */
    public int updateItem(final ZangiMessage item) {
        if (item == null) {
            return -1;
        }
        if (items == null) {
            return -1;
        }
        synchronized (items) {

            ConversationAdapterMessageFinderBean bean = isMessageExist(item);

            if (bean != null && bean.getMessage() != null) {

                item.setShowDate(bean.getMessage().isShowDate());
                item.setFirstInGroup(bean.getMessage().isFirstInGroup());

                if (item.getHidden() == MessageHiddenType.yes) {
                    items.remove(bean.getPositionInList());
                    final int removedPosition = bean.getPositionInList();
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        notifyAdapterRemovedByPosition(removedPosition);
                    } else {
                        MainApplication.Companion.getMainHandler().post(() -> notifyAdapterRemovedByPosition(removedPosition));
                    }
                    return removedPosition;
                } else if (bean.getCombinedMessage() != null) {

                    if (item.getMessageType() == MessageType.delete) {
                        deleteMessageFromCombinedMessage(item, bean.getMessage(), bean.getPositionInList());
                        addItem(item);
                        return -1;
                    } else {
                        bean.getMessage().updateCombinedMessage(item);
                    }
                } else {
                    items.set(bean.getPositionInList(), item);
                }

                try {
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        notifyItemChanged(bean.getPositionInList());
                    } else {
                        final ConversationAdapterMessageFinderBean finalBean = bean;
                        MainApplication.Companion.getMainHandler().post(() -> notifyItemChanged(finalBean.getPositionInList()));
                    }

                    if (!getSelectionManager().isEmpty()) {
                        for (int i = getSelectionManager().getSelectedMessages().size() - 1; i >= 0; i--) {
                            ZangiMessage sm = getSelectionManager().getSelectedMessages().get(i);
                            if (sm.getMsgId() == null) {
                                continue;
                            }
                            if (sm.getMsgId().equals(item.getMsgId())) {
                                if (item.getMessageType() == MessageType.delete) {
                                    if (getSelectionManager().getSelectedMessages().contains(sm)) {
                                        getSelectionManager().removeItem(sm, -1);
                                    }
                                    break;
                                }

                                getSelectionManager().getSelectedMessages().set(i, item);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                }
                return bean.getPositionInList();
            }

            addItem(item);

        }
        return -1;
    }

    /**
     * Delete, pin and premium-gift events open the delete dialog without the everywhere option.
     * Other events go to the host.
     */
    @Override
    public void eventItemClicked(ZangiMessage event) {
        if ((event.getMessageType() == MessageType.delete) || (event.getMessageType() == MessageType.pin) || (event.getMessageType() == MessageType.premium_gift_event)) {

            List<ZangiMessage> deletedItemList = new ArrayList<>(Collections.singleton(event));

            showDeleteDialog(mActivity.get(), deletedItemList, false, ShowDeleteDialogEnum.NONE);
        } else {
            if (checkDelegateToNullSafety()) {
                delegate.get().onEventItemClick(event);
            }
        }
    }

    public void updateAllList() {
        notifyDataSetChanged();
    }

    /**
     * Taps on media are ignored when the host refuses clicks. In selection mode they toggle
     * selection; otherwise the host opens the image browser.
     */
    @Override
    public void mediaImageClick(int position, ZangiMessage item, View v, String path) {
        if (checkDelegateToNullSafety()) {
            if (!delegate.get().canHandleClickListeners()) {
                return;
            }
        }
        if (isItemInSelectionMode()) {
            SelectedItemsOnClickFunctionality(position);
        } else {
            if (checkDelegateToNullSafety()) {
                delegate.get().openImageBrowser(v, item, path);
            }
        }
    }

    @Override
    public void notifyAdapter() {
        updateAllList();
    }

    /**
     * Rebinds one row, posting to the main handler when called from another thread.
     */
    @Override
    public void notifyAdapterByPosition(final int position) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyItemChanged(position);
        } else {
            MainApplication.Companion.getMainHandler().post(() -> notifyItemChanged(position));
        }
    }

    /**
     * Reports the removal, then rebinds from the row before it to the end, because neighbours'
     * headers and avatars depend on adjacent rows. The count is read after callers have already
     * shrunk the list. For example, 9 rows left and position 4 rebind range (3, 6), covering rows
     * 3 to 8.
     */
    @Override
    public void notifyAdapterRemovedByPosition(int position) {
        int count = getItemCount();
        notifyItemRemoved(position);
        if (position > 0) {
            position--;
        }
        count = count - position;
        notifyItemRangeChanged(position, count);
    }

    @Override
    public void playYoutubeVideo(final ZangiMessage message) {
        if (checkDelegateToNullSafety()) {
            delegate.get().playYoutubeVideo(message);
        }
    }

    @Override
    public void onAvatarTaped(ZangiMessage message) {
        if (checkDelegateToNullSafety()) {
            delegate.get().onAvatarClick(message);
        }
    }

    /**
     * Bubble taps follow the usual click rules. The menu is anchored to the holder last bound at
     * this position, and no holder means no menu.
     */
    @Override
    public void bubbleClick(int position, ZangiMessage message) {
        if (checkDelegateToNullSafety()) {
            if (!delegate.get().canHandleClickListeners()) return;
        }
        if (isItemInSelectionMode()) { itemsOnClickFunctionality(position); return; }
        if (ZReactionMenuManager.INSTANCE.isWaitForEmojiFromChatSmileView()) {
            delegate.get().hideKeyboard();
        } else {
            RecyclerView.ViewHolder holder = getViewHolder(position);
            if (holder != null) {
                menuDialogForMessages(message.getMsg(), context, message, holder.itemView);
            }
        }
    }

    /**
     * True only while a selection manager exists and holds at least one message.
     */
    @Override
    public boolean isItemInSelectionMode() {
        return _selectionManager != null && !getSelectionManager().getSelectedMessages().isEmpty();
    }

    @Override
    public void itemsOnClickFunctionality(int position) {
        SelectedItemsOnClickFunctionality(position);
    }

    @Override
    public void itemsOnLongClickFunctionality(int position) {
        RecyclerView.ViewHolder holder = getViewHolder(position);
        if (holder != null) {
            SelectedItemsOnLongClickFunctionality(position, holder.itemView);
        }
    }

    /**
     * Replies to the first selected message, then clears the selection.
     */
    public void onMenuReplyButtonClick() {
        if (!getSelectionManager().getSelectedMessages().isEmpty()) {
            ZangiMessage message = getSelectionManager().getSelectedMessages().get(0);
            if (checkDelegateToNullSafety()) {
                delegate.get().onReplyMenuButtonClick(true, message);
            }
            onMenuCloseButtonClick();
        }
    }

    /**
     * Replies to the row at the given position. An invalid position is logged instead of thrown.
     */
    public void onMenuReplyButtonClick(int position) {
        try {

            ZangiMessage message = getItems().get(position);
            if (checkDelegateToNullSafety()) {
                delegate.get().onReplyMenuButtonClick(true, message);
            }
            onMenuCloseButtonClick();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * A null list forwards the current selection, and sorting it reorders the selection list
     * itself. For each file message the storage permission is checked, and a missing permission
     * ends the call without forwarding. If a file exists neither at its expected incoming path nor
     * at its local path, an alert replaces the forward and the selection is cleared.
     */
    public void onMenuForwardButtonClick(List<ZangiMessage> forwardedList) {

        List<ZangiMessage> list;
        if (forwardedList == null) {
            list = getSelectionManager().getSelectedMessages();
        } else {
            list = forwardedList;
        }
        ArrayList<String> filterList = new ArrayList<String>(list.size());

        Collections.sort(list);

        boolean hasError = false;
        for (ZangiMessage message : list) {
            filterList.add(message.getMsgId());
            if (!message.isFileMessage()) {
                continue;
            }
            if (!checkActivityToNullSafety()) {
                continue;
            }

            if (!ZangiPermissionUtils.hasPermission(mActivity.get(), 1007, true, (permission, grantResults) -> {

            })) {
                return;
            }

            String filePath = null;
            if (message.getMessageType() == MessageType.file &&
                    message.isIncoming() &&
                    message.getZangiFileInfo() != null) {
                // For an incoming file the expected path is the incoming directory plus name, a
                // dot and type. For example, name "report" and type "pdf" give INCOMING_DIR +
                // "report.pdf".
                filePath = PathManager.INSTANCE.getINCOMING_DIR() + message.getZangiFileInfo().getFileName()
                        + "." + message.getZangiFileInfo().getFileType();
            }

            if (filePath == null) {
                filePath = "";
            }

            String localPath = "";
            if (message.getFilePath() != null) {
                localPath = message.getFilePath();
            }
            File f1 = new File(filePath);
            File f2 = new File(localPath);

            if (!f1.exists() && !f2.exists()) {
                hasError = true;
            }
        }

        if (hasError) {

            AlertDialogUtils.showAlertWithMessage(context, StringRes.deleted_item_forward, true);

            getSelectionManager().clearSelectedMessages();
            updateAllList();
        } else {
            forwardMessages(filterList);
        }
    }

    /**
     * Hands only the msgIds to the host's forward screen.
     */
    private void forwardMessages(ArrayList<String> messages) {
        delegate.get().openForwardMessageFragment(messages);
    }

    public void onMenuCloseButtonClick() {
        clearAndRefreshAllSelectedItems();
    }

    private void clearSelectedMessagesAndPositionList() {
        getSelectionManager().clearSelectedMessages();
        getSelectionManager().clearPositionsList();
    }

    /**
     * Clears the selection and rebinds each position recorded in the manager's positions list,
     * then empties that list.
     */
    private void clearAndRefreshAllSelectedItemsBySelectedPositionList() {
        getSelectionManager().clearSelectedMessages();
        if (!getSelectionManager().getPositionsList().isEmpty()) {
            for (int i = 0; i < getSelectionManager().getPositionsList().size(); i++) {
                notifyAdapterByPosition(getSelectionManager().getPositionsList().get(i));
            }
        }
        getSelectionManager().clearPositionsList();
    }

    /**
     * Deselects the rows around the visible range one by one, rebinding each, and then clears the
     * selection and positions list. With no layout manager it only clears.
     */
    public void clearAndRefreshAllSelectedItems() {
        LinearLayoutManager cModel = ((LinearLayoutManager) conversationScreen.recyclerView.getLayoutManager());
        if (cModel == null) {
            clearSelectedMessagesAndPositionList();
            return;
        }
        int firstElement = cModel.findFirstVisibleItemPosition();
        int lastElement = cModel.findLastVisibleItemPosition();

        // Widens the range by up to 4 rows above. For example, first 10 becomes 6 and first 2
        // becomes 0.
        if (firstElement > 3) {
            firstElement = firstElement - 4;
        } else if (firstElement > 2) {
            firstElement = firstElement - 3;
        } else if (firstElement > 1) {
            firstElement = firstElement - 2;
        } else if (firstElement > 0) {
            firstElement = firstElement - 1;
        }

        // Widens by up to 4 rows below, limited by the rows that remain. For example, with 30
        // rows, last 10 becomes 14; with 22 rows, last 20 becomes 21.
        int remindToEnd = items.size() - lastElement;
        if (remindToEnd > 4) {
            lastElement = lastElement + 4;
        } else if (remindToEnd > 3) {
            lastElement = lastElement + 3;
        } else if (remindToEnd > 2) {
            lastElement = lastElement + 2;
        } else if (remindToEnd > 1) {
            lastElement = lastElement + 1;
        }

        if (firstElement == -1 || lastElement == -1) {
            clearSelectedMessagesAndPositionList();
            return;
        }

        while (firstElement <= lastElement) {

            // If the range reaches past the list, the selection is cleared in bulk and the whole
            // list refreshed instead.
            if (lastElement >= items.size()) {
                clearSelectedMessagesAndPositionList();
                updateAllList();
                return;
            }
            getSelectionManager().removeItem(getItem(firstElement), -1);
            notifyAdapterByPosition(firstElement);
            firstElement = firstElement + 1;
        }

        clearSelectedMessagesAndPositionList();
    }

    public boolean isInSelectedMode() {
        return _selectionManager != null && !getSelectionManager().getSelectedMessages().isEmpty();
    }

    /**
     * Created on first use with the group flag of the conversation current at that moment. Its
     * listener keeps the toolbar in step: the count, the info button through the list overload of
     * canShowInfo, the copy button hidden when incoming messages are selected, and forward and
     * copy visibility from the group flag.
     */
    private ConversationSelectionManager getSelectionManager() {
        if (_selectionManager == null) {
            boolean isGroup = false;
            if (ConversationManager.INSTANCE.getCurrentConversation() != null) {
                isGroup = ConversationManager.INSTANCE.getCurrentConversation().isGroup();
            }
            _selectionManager = new ConversationSelectionManager(isGroup);
            _selectionManager.setDelegate(new ConversationSelectionManager.SelectionListener() {
                @Override
                public void selectionSizeChanged(int size) {
                    ConversationManager.INSTANCE.selectedMessagesCountChanged(size);
                    if (canShowInfo(_selectionManager.getSelectedMessages(), _selectionManager.isGroup())) {
                        ConversationManager.INSTANCE.isShowToolBarInfoButton(true);
                    } else {
                        ConversationManager.INSTANCE.isShowToolBarInfoButton(false);
                    }
                }

                @Override
                public void messagesTypesChanged(boolean haveIncoming) {
                    ConversationManager.INSTANCE.isShowToolBarCopyButton(!haveIncoming);
                }

                @Override
                public void hideButtonIfNeeded(boolean isGroup) {
                    ConversationManager.INSTANCE.isShowToolBarForwardButton(isGroup);
                    ConversationManager.INSTANCE.isShowToolBarCopyButton(isGroup);
                }
            });
        }
        return _selectionManager;
    }

    /**
     * Sorts the selection in place and joins the message texts with newlines, skipping premium
     * gifts, then drops the trailing newline. For example, "a" and "b" copy as "a\nb". The
     * selection is cleared afterwards.
     */
    public void onMenuCopyButtonClick() {
        String clipText = "";
        List<ZangiMessage> list = getSelectionManager().getSelectedMessages();
        Collections.sort(list);
        for (int i = 0; i < list.size(); i++) {
            ZangiMessage msg = list.get(i);
            if (msg.getMessageType() == MessageType.premium_gift) {
                continue;
            }
            clipText += msg.getMsg() + "\n";
        }

        clipText = UiUtilKt.removeLastCharacter(clipText, '\n');
        if (checkActivityToNullSafety()) {
            CallHelper.CopyToClipboard(mActivity.get(), "conversation_text", clipText);
        }
        clearAndRefreshAllSelectedItems();
    }

    /**
     * Opens info for the first selected message.
     */
    public void onMenuInfoButtonClick() {
        showGroupMsgInfoScreen(getSelectionManager().getSelectedMessages().get(0));
    }

    public void setCurrentSearchedMessageId(long mSearchedMessageId) {
        conversationAdapterHelper.setCurrentSearchedMessageId(mSearchedMessageId);
    }

    /**
     * Decides from the next row whether this row shows its avatar, which puts it on the last row
     * of a run. Info messages never do, and the last row always does. A following group-event or
     * delete row, a change of direction, or a different sender also shows it. For example, two
     * incoming rows from the same sender give false for the first and true for the second when it
     * is last.
     */
    private boolean setAvatarsVisibilityByMessage(int i, ZangiMessage message) {
        boolean isShowChatName = false;

        if (message.isInfoMessage()) {
            return false;
        }

        if ((items.size() > i + 1) && ((i + 1) >= 0)) {
            ZangiMessage m = items.get(i + 1);

            // Group-event types are recognised by a value range from group_create to kick, so
            // their enum values must stay contiguous.
            if (m.getMessageType().getValue() >= MessageType.group_create.getValue() && m.getMessageType().getValue() <= MessageType.kick.getValue()) {
                isShowChatName = true;
            } else if (m.getMessageType() == MessageType.delete || m.getMessageType() == MessageType.group_delete) {
                isShowChatName = true;
            } else {
                if (m.isIncoming() != message.isIncoming()) {
                    return true;
                }
                if (message.getFrom() != null && !message.getFrom().equals(m.getFrom())) {
                    isShowChatName = true;
                }
            }
        } else {
            isShowChatName = true;
        }

        return isShowChatName;
    }

    /**
     * Walks all rows in order and marks the first row of each run. `from` tracks the last side (-1
     * none, 0 outgoing, 1 incoming), and `f` tracks the last incoming sender in groups. Info
     * messages reset the run. A null row or no current conversation stops the walk. For example,
     * group rows A, A, B, out, out get true, false, true, true, false.
     */
    private void setItemsContactNameVisibility() {
        synchronized (items) {
            int from = -1;
            String f = null;
            for (int i = 0; i < items.size(); i++) {
                ZangiMessage m = items.get(i);
                if (m == null) {
                    return;
                }
                if (ConversationManager.INSTANCE.getCurrentConversation() == null) {
                    return;
                }
                if (!m.isInfoMessage()) {
                    if (ConversationManager.INSTANCE.getCurrentConversation().isGroup()) {
                        if (m.isIncoming()) {
                            String f1 = m.getFrom();
                            // In groups an incoming row with a null sender continues the current
                            // incoming run.
                            if ((f1 == null || f1.equals(f)) && from == 1) {
                                items.get(i).setFirstInGroup(false);
                            } else {
                                items.get(i).setFirstInGroup(true);
                                f = f1;
                                from = 1;
                            }

                        } else {
                            if (from == 0) {
                                items.get(i).setFirstInGroup(false);
                            } else {
                                items.get(i).setFirstInGroup(true);
                            }
                            from = 0;
                        }
                    } else {
                        if (m.isIncoming()) {
                            if (from == 1) {
                                items.get(i).setFirstInGroup(false);
                            } else {
                                items.get(i).setFirstInGroup(true);
                            }
                            from = 1;
                        } else {
                            if (from == 0) {
                                items.get(i).setFirstInGroup(false);
                            } else {
                                items.get(i).setFirstInGroup(true);
                            }
                            from = 0;
                        }
                    }
                } else {
                    from = -1;
                    f = null;
                }
            }

        }
    }


    public String getSearchKey() {
        return searchKey;
    }

    private String searchKey;

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public void setSearchBy(SearchBy searchBy) {
        this.searchBy = searchBy;
    }

    private SearchBy searchBy;

    /**
     * Changing the search key refreshes every row, because item views highlight it when bound.
     */
    public void setSearchKey(String searchKey, SearchBy searchBy) {
        setSearchKey(searchKey);
        setSearchBy(searchBy);
        updateAllList();
    }

    @Override
    public void updateOrAddZangiMessageInfo(ZangiMessage message) {

        if (checkDelegateToNullSafety()) {
            delegate.get().updateOrAddZangiMessageInfo(message);
        }
    }

    /**
     * Returns null when nothing is selected.
     */
    public ZangiMessage getFirstSelectedMessage() {
        if (getSelectionManager().getSelectedMessages().isEmpty()) {
            return null;
        } else {
            return getSelectionManager().getSelectedMessages().get(0);
        }
    }

    /**
     * Rebinds every voice and file row, newest first, each on the main thread.
     */
    public void updatePlayItems() {
        synchronized (items) {
            Log.i(TAG, "!!!!!Update all voiceMessages");
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).getMessageType() == MessageType.voice || items.get(i).getMessageType() == MessageType.file) {
                    try {
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            notifyItemChanged(i);
                        } else {
                            final int index = i;
                            MainApplication.Companion.getMainHandler().post(() -> notifyItemChanged(index));
                        }
                    } catch (Exception e) {
                        updateAllList();
                    }
                }
            }
        }
    }

    /**
     * Removes the unread marker only while one is in the list.
     */
    public void removeUnreadMessageFromForwardMessage() {
        if (isUnreadMessage) {
            removeUnreadInfoMessage();
        }
    }

    public void removeObservers() {
        NotificationCenter.INSTANCE.removeObserver(this);
    }

    /**
     * Positions come from getPositionById, which falls back to the last index. The marker is
     * removed when it lies before the deleted row and its index equals diff - 1. For example,
     * marker 14, deleted 15 and diff 15 remove it.
     */
    public void deleteUnreadInfoMessageIfLastMessageIsDeleted(long id, int diff) {
        int index = getPositionById(unreadMsg.getId());
        int deleteIndex = getPositionById(id);
        if ((index < deleteIndex) && (diff != -1) && (index == diff - 1)) {
            removeUnreadInfoMessage();
        }
    }

    @Override
    public void showTransparentLayer(boolean b) {
        if (checkDelegateToNullSafety()) {
            delegate.get().showTransparentLayerOnBackground(b);
        }
    }

    public void showReactionsMessageInfo(ZangiMessage message) {
        showReactionsMsgInfoScreen(message);
    }

    public void showGroupMessageInfo(ZangiMessage message) {
        showGroupMsgInfoScreen(message);
    }

    /**
     * Passes the live selection list to the dialog. The manager decides the everywhere option from
     * whether any incoming message is selected, and the extended-bar flag makes an unchecked OK
     * delete the current selection.
     */
    public void onMenuDeleteButtonClick() {
        boolean haveIncoming = false;
        for (ZangiMessage message : getSelectionManager().getSelectedMessages()) {
            if (message.isIncoming()) {
                haveIncoming = true;
                break;
            }
        }
        showDeleteDialog(mActivity.get(), getSelectionManager().getSelectedMessages(), getSelectionManager().canDeleteEverywhereSelectedMessages(haveIncoming), ShowDeleteDialogEnum.IS_CALLED_FROM_EXTENDED_BAR_DELETE_CLICK);
    }

    @Override
    public void onGroupTagMemberClick(GroupMemberTagModel item) {
        if (checkDelegateToNullSafety()) {
            delegate.get().onGroupMemberTagClick(item);
        }
    }

    /**
     * The menus are hidden at once. The reaction is sent on MainExecutor2 for the message the
     * reaction menu targets, or for each part of a combined row. The selection is then cleared on
     * the main handler. No target message means nothing is sent.
     */
    public void onReactionMenuButtonClick(String content) {
        MainApplication.Companion.getMainExecutor2().submit(() -> {
            ZangiMessage message = ZReactionMenuManager.INSTANCE.getMessage();
            if (message == null) {
                return;
            }
            List<ZangiMessage> selectedMessages = new ArrayList<>();

            if (message.isCombinedMessage() && message.getCombinedMessages() != null) {
                selectedMessages.addAll(message.getCombinedMessages());
            } else {
                selectedMessages.add(message);
            }
            MessageReactionSignalingManager.INSTANCE.sendReactionAndAdd(selectedMessages, content);
            MainApplication.Companion.getMainHandler().post(() -> clearSelectedMessagesAndPositionList());
        });
        ZConversationOptionsMenuManager.INSTANCE.hide();
        ZReactionMenuManager.INSTANCE.hide();
    }

    /**
     * A null list checks the current selection. The result is true as soon as one message exceeds
     * the maximum file size.
     */
    public boolean hasSelectedItemsMaxFileSize(List<ZangiMessage> cList) {

        boolean result = false;

        List<ZangiMessage> list = cList == null ? getSelectionManager().getSelectedMessages() : cList;

        for (ZangiMessage message : list) {
            if (message.isFileSizeLargeThanMaxSize()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the holder last bound at that position, or null if none has been bound there.
     */
    public RecyclerView.ViewHolder getViewHolder(int position) {
        RecyclerView.ViewHolder viewHolder = viewHolderMap.get(position);
        return viewHolder;
    }

    /**
     * Outgoing messages jump to the end. Incoming ones scroll only when the user was at the
     * previous last row. For example, with 20 rows and last visible 18, the list scrolls to 19.
     */
    private void scrollIfNeeded(ZangiMessage message) {


        if ((message != null) && !message.isIncoming()) {
            conversationScreen.recyclerView.scrollToPosition(getItemCount() - 1);
        } else {
            final int currentPosition = conversationScreen.linearLayoutManager.findLastVisibleItemPosition();
            if (currentPosition == getItemCount() - 2) {
                conversationScreen.recyclerView.scrollToPosition(getItemCount() - 1);
            }
        }
    }

    /**
     * Toggles the row in or out of the selection and rebinds it, only when a manager exists and
     * the host accepts clicks. With an empty selection it only rebinds. The reaction menu then
     * follows the live selection list.
     */
    private void SelectedItemsOnClickFunctionality(int position) {
        if (_selectionManager != null) {
            if (checkDelegateToNullSafety() && !delegate.get().canHandleClickListeners()) {
                return;
            }
            List<ZangiMessage> list = getSelectionManager().getSelectedMessages();

            if (list.size() > 0) {
                if (items.size() > position) {
                    ZangiMessage currentMessage = getItem(position);
                    if (list.contains(currentMessage)) {
                        getSelectionManager().removeItem(currentMessage, position);
                    } else {
                        getSelectionManager().addItem(currentMessage, position);
                    }
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        notifyItemChanged(position);
                    } else {
                        MainApplication.Companion.getMainHandler().post(() -> { notifyItemChanged(position); });
                    }
                }
            } else {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    notifyItemChanged(position);
                } else {
                    MainApplication.Companion.getMainHandler().post(() -> { notifyItemChanged(position); });
                }
            }
            RecyclerView.ViewHolder holder = getViewHolder(position);
            if (holder != null) {
                showOrHideReaction(holder.itemView, list);
            }
        }
    }

    /**
     * Starts selection mode on a long press. It is refused in server-side conversations, when the
     * host refuses clicks, or while an options menu exists. The result is true only when it
     * selected the first row; a full refresh follows so every row shows the selection state. Once
     * a selection exists, a long press only rebinds and returns false.
     */
    private boolean SelectedItemsOnLongClickFunctionality(int position, View view) {
        if (ConversationManager.INSTANCE.getCurrentConversation() != null && ConversationManager.INSTANCE.getCurrentConversation().isFromServer()) {
            return false;
        }

        if (checkDelegateToNullSafety() && !delegate.get().canHandleClickListeners()) {
            return false;
        }

        if (ZConversationOptionsMenuManager.INSTANCE.isMenuCreated()) {
            return false;
        }

        List<ZangiMessage> list = getSelectionManager().getSelectedMessages();

        if (list.size() == 0) {
            ZangiMessage currentMessage = null;

            if (!(position < getItemCount())) {
                Log.w(TAG, "Wrong position, size is " + getItemCount() + " position is" + position);
                return false;
            }
            try {
                currentMessage = getItem(position);
            } catch (Exception e) {
                Log.w(TAG, "Wrong position, error message = " + e.getMessage());
            }
            if (currentMessage != null) {
                getSelectionManager().addItem(currentMessage, position);

                // `list` is the manager's live list, so it already contains the new item when the
                // reaction menu is updated.
                showOrHideReaction(view, list);
                updateAllList();
                return true;
            } else {
                showOrHideReaction(view, list);
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    notifyItemChanged(position);
                } else {
                    MainApplication.Companion.getMainHandler().post(() -> { notifyItemChanged(position); });
                }
            }
        } else {
            showOrHideReaction(view, list);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                notifyItemChanged(position);
            } else {
                MainApplication.Companion.getMainHandler().post(() -> { notifyItemChanged(position); });
            }
        }
        return false;
    }

    @Override
    public void loadMap(ZangiMessage item) {
        if (item == null) {
            return;
        }
        delegate.get().loadMap(item);
    }

    /**
     * Routes a tapped link. http(s) links with the hard-coded maps prefix open in an external app;
     * other web links open in LinkWebView with the message. Phone links are normalised and
     * dialled. mailto links open a mail client. "minutes" links open the free-minutes screen when
     * that feature flag is on. isEmailText is reset first, so only mailto links set it.
     */
    public void linkClickFunctional(String url, ZangiMessage message) {
        Log.i(TAG, "LK -> linkClickFunctional " + url);
        isEmailText = false;
        if (url.startsWith("http")) {
            Log.i(TAG, "LK -> url.startsWith http");

            if (url.startsWith("https://maps.app.goo.gl/")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    if (context == null) {
                        Log.i(TAG, "LK -> ctx == null");
                    } else if (browserIntent.resolveActivity(context.getPackageManager()) == null) {
                        Log.i(TAG, "LK -> intent.resolveActivity(ctx.getPackageManager()) == null");
                    }
                    // The activity is started whenever a context exists, and
                    // ActivityNotFoundException or SecurityException is only logged.
                    if (context != null) {
                        Log.i(TAG, "LK -> ctx != null && intent.resolveActivity(ctx.getPackageManager()) != null");
                        Log.i(TAG, "LK -> startActivity");
                        context.startActivity(browserIntent);
                    }
                } catch (ActivityNotFoundException | SecurityException exception) {
                    Log.i(TAG, "" + exception);
                }
            } else {
                LinkWebView.Companion.setMessage(message);
                LinkWebView.Companion.setUrl(url);
                BaseScreen.getScreenService().showFragment(LinkWebView.class);
            }
        } else if (url.startsWith("tel:") && url.length() > 12) {
            Log.i(TAG, "LK -> url.startsWith(tel:) && url.length() > 12");
            // Takes the text after the first colon and converts it to E.164 with the user's zip
            // code. A null result shows the invalid-number toast.
            String number = ZangiEngineUtils.getE164(url.substring(url.indexOf(":") + 1, url.length()), ZangiEngineUtils.getZipCode(), false);
            Log.i(TAG, "valid number=" + number);
            if (number != null) {
                dialPhoneNumber(number);
            } else {
                Toast.makeText(context, StringRes.invalid_number, Toast.LENGTH_LONG).show();
            }
        } else if (url.startsWith("mailto:") && url.length() > 10) {
            Log.i(TAG, "LK -> url.startsWith(mailto:) && url.length() > 10");
            isEmailText = true;
            // Repeated mailto taps within 1500 ms are ignored. For example, a second tap 800 ms
            // after the first does nothing.
            if (System.currentTimeMillis() - emailMessageItemClickTime < 1500) {
                return;
            }
            emailMessageItemClickTime = System.currentTimeMillis();
            try {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{url.startsWith("mailto:") ? url.replace("mailto:", "").trim() : url});
                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                if (context != null) {
                    context.startActivity(intent);
                }
            } catch (android.content.ActivityNotFoundException ex) {
                Toast.makeText(context, "There are no email client installed on your device.", Toast.LENGTH_SHORT).show();
            }
        } else if (Constants.IS_MY_FREE_MINUTES_ENABLED && url.startsWith("minutes")) {
            Engine.getInstance().getScreenService().showFragment(ScreenMyFreeMinutes.class);
        }
    }

    /**
     * Time of the last handled mailto tap, used for the 1500 ms throttle.
     */
    private Long emailMessageItemClickTime = 0L;

    private void editMessage(ZangiMessage editingMessage) {
        if (checkDelegateToNullSafety()) {
            delegate.get().editMessage(editingMessage);
        }
    }

    /**
     * A reply reference of -1 means the message replies to nothing, so there is nothing to scroll
     * to.
     */
    @Override
    public void onReplyViewClick(ReplyedView itemView) {
        if (delegate != null && itemView != null) {
            long rel = itemView.getRel();
            if (rel != -1) {
                if ((checkDelegateToNullSafety())) {
                    delegate.get().scrollToReplyedMessageById(rel);
                }
            }
        }
    }

    /**
     * Prepends an older page at the top under the list monitor. Nothing happens for an empty page
     * or with no current conversation. Emoji widths and file info are computed in the background,
     * header flags are recomputed over all rows, and the new range is reported at position 0.
     */
    public void addItems(List<ZangiMessage> res) {
        if (res == null || res.size() == 0) {
            return;
        }
        if (ConversationManager.INSTANCE.getCurrentConversation() == null) {
            return;
        }
        synchronized (items) {
            items.addAll(0, res);
        }
        calculateEmojisAndWidthsAsync(res);
        fileInfoJsonParseThread(res);
        setDateVisibility(items);
        notifyItemRangeInserted(0, res.size());
    }
}
