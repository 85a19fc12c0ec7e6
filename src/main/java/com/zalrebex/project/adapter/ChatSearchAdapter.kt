/*
 * Shows a mixed search-result list of section titles, conversation rows, contacts, messages,
 * documents, media, audio and a chat-filter header in one RecyclerView. update() replaces the
 * whole list, sorts each run of adjacent conversations and redraws, while addItemToListIfNeeded()
 * loads one conversation from storage, filters it and inserts or moves it in place.
 * getItemViewType() turns each item's ObjectType into a view type, and onCreateViewHolder() and
 * onBindViewHolder() build and fill the matching view for it. Selection state lives in the
 * SelectedListListener: while it reports any selected item, clicks and avatar taps on chat rows
 * toggle selection instead of opening them.
 */
package com.zalrebex.project.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.getLocationOnScreen
import com.zalrebex.project.core.enums.ObjTypesEnum
import com.zalrebex.project.core.managers.RecordingManager
import com.zalrebex.project.core.managers.TypingManager
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.Profile
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ObjectType
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.interfaces.BaseClickListeners
import com.zalrebex.project.interfaces.SelectedListListener
import com.zalrebex.project.items.ConversationListItem
import com.zalrebex.project.items.conversationAdapterItems.ZChatAvatarMenuController
import com.zalrebex.project.screens.sms.search.enums.SearchSmsType
import com.zalrebex.project.screens.sms.search.searchViewHolder.SearchViewHolder
import com.zalrebex.project.screens.sms.search.searchViewItems.SearchAudioItemView
import com.zalrebex.project.screens.sms.search.searchViewItems.SearchContactItemView
import com.zalrebex.project.screens.sms.search.searchViewItems.SearchDocumentsItem
import com.zalrebex.project.screens.sms.search.searchViewItems.SearchMediaItemView
import com.zalrebex.project.screens.sms.search.searchViewItems.SearchMessageItemView
import com.zalrebex.project.screens.viewholders.BaseChatHistoryViewHolder
import com.zalrebex.project.screens.viewholders.ChatHeaderView
import com.zalrebex.project.screens.viewholders.ChatHeaderViewHolder
import com.zalrebex.project.screens.viewholders.ChatHistoryViewHolder
import com.zalrebex.project.screens.viewholders.SectionViewHolder
import com.zalrebex.project.services.PassCodeController
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.voice.managers.MediaAutoPlayNextManager
import com.zalrebex.project.voice.managers.TopPanelManager
import resources.ColorRes
import resources.DrawableRes
import resources.LayoutRes
import resources.StringRes
import java.util.ArrayList
import java.util.Collections

/**
 * The constructor takes its Context from the fragment, or from MainApplication.mainContext when
 * the fragment has none yet. Two conversation rows are also built ahead of time.
 */
class ChatSearchAdapter(_fragment: Fragment, listeners: BaseClickListeners?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val TAG = ChatSearchAdapter::class.java.canonicalName
    /**
     * Holds items of several kinds. getItemViewType casts each one to ObjectType, so every entry
     * must implement it. sortList and getItemPosition(String) lock the list explicitly while they
     * walk it.
     */
    private val mItems = Collections.synchronizedList(ArrayList<Any>())
    private var mBaseClickListeners: BaseClickListeners? = null
    private var mContext: Context? = null
    private var mSelectedListListener: SelectedListListener? = null
    private var mZipCode: String? = null
    /**
     * Stays false until viewDidAppear() is called. Until then, onCreateViewHolder builds fresh
     * conversation rows and leaves the prebuilt ones unused.
     */
    private var isViewDidAppear = false
    /**
     * Passed to row views for highlighting, and it also decides dividers in chat rows. Contact and
     * document rows apply !! to it, so it must be non-null whenever such rows are bound.
     */
    var searchKey: String? = null
    /**
     * Receives the long-click and update callbacks. Message and media rows are also given it when
     * they bind.
     */
    var delegate: ChatSearchAdapterDelegate? = null
    /**
     * Filled with two ConversationListItem views in init. onCreateViewHolder removes one each time
     * it uses one, so at most two holders are served from here.
     */
    private var performanceItems: ArrayList<ConversationListItem>? = null
    /**
     * Result of the most recent long-click toggle: true when that click selected the chat.
     */
    var added = false

    init {
        mContext = if (_fragment.context != null) {
            _fragment.context
        } else {
            MainApplication.mainContext
        }
        setBaseClickListeners(listeners)
        mZipCode = ZangiEngineUtils.getZipCode()
        performanceItems = ArrayList()
        performanceItems!!.add(ConversationListItem(mContext))
        performanceItems!!.add(ConversationListItem(mContext))
    }

    /**
     * Places a conversation by jid. When no entry matches, it goes right after the leading pinned
     * run. Example: [P0 pinned, P1 pinned, A, B] and a new C. Indexes 0 and 1 raise shiftPosition
     * to 2. A is not last, so the walk goes on. B is last, so C is inserted at 2, giving [P0, P1,
     * C, A, B].
     */
    private fun addItemToList(conversation: Conversation, needsReload: Boolean) {
        // position right after the pinned conversations seen so far
        var shiftPosition = 0
        if (mItems.size != 0) {
            val iterator = mItems.iterator()
            var index = -1
            while (iterator.hasNext()) {
                index++
                val o = iterator.next() as? Conversation ?: continue
                // Match found. With needsReload, a pinned entry goes back to its own index (a move
                // onto itself), and an unpinned one moves to the slot after the pinned entries
                // seen before it. The passed (newly loaded) chat takes the stored one's place.
                // Without needsReload it stays in place and is only redrawn.
                if (o.conversationJid == conversation.conversationJid) {
                    if (needsReload) {
                        iterator.remove()
                        if (conversation.isPinned) {
                            shiftPosition = index
                        }
                        mItems.add(shiftPosition, conversation)
                        notifyItemMoved(index, shiftPosition)
                    } else {
                        shiftPosition = index
                        mItems[index] = conversation
                    }
                    // Fires for both the move and the in-place branch, so the row at its final
                    // slot redraws with the new conversation's data.
                    notifyItemChanged(shiftPosition)
                    break
                }
                if (o.isPinned) {
                    shiftPosition++
                    continue
                }
                // Only fires when the last item is itself a non-pinned Conversation. Pinned
                // entries and non-Conversation items skip this check.
                if (mItems.size - 1 == index) {
                    mItems.add(shiftPosition, conversation)
                    notifyItemInserted(shiftPosition)
                    notifyItemChanged(shiftPosition)
                    break
                }
            }
            // Covers a walk that ran out on pinned entries. For [P0 pinned, P1 pinned] and a new
            // C, shiftPosition ends at 2, which is greater than size-1 = 1, so C is appended at
            // index 2.
            if (shiftPosition > mItems.size - 1) {
                mItems.add(shiftPosition, conversation)
                notifyItemInserted(shiftPosition)
                notifyItemChanged(shiftPosition)
            }
        } else {
            // An empty list simply gets the conversation at the top.
            mItems.add(0, conversation)
            notifyItemInserted(0)
            notifyItemChanged(0)
        }
    }

    /**
     * placeItem becomes needsReload in addItemToList: true moves a matching row, false only
     * replaces and redraws it. Nothing is added for a null jid, for a conversation absent from
     * storage, or for one that fails the filters below.
     */
    fun addItemToListIfNeeded(conversationJid: String?, placeItem: Boolean) {
        if (conversationJid == null) return
        val item = StorageService.getConversationItemByChat(conversationJid) ?: return
        // While conversationHideFutureIsEnable() returns true, conversations with visibilityStatus
        // 1 are left out of the list.
        if (PassCodeController.conversationHideFutureIsEnable() && item.visibilityStatus == 1) {
            return
        }
        // Skips a chat that has no zangiMessages, no last-message text (null or "") and no last
        // reaction.
        if (item.zangiMessages == null && (item.lastMessage == null || item.lastMessage == "") && item.lastReactionId == null) {
            return
        }
        if (isNotShowEmptyConversation(item)) return
        addItemToList(item, placeItem)
    }

    /**
     * Returns the live synchronized list itself, so callers see later changes and must not change
     * it behind the adapter's back.
     */
    val items: List<Any>
        get() = mItems

    /**
     * True only when all four hold: no zangiMessages, no incompleteText (TextUtils.isEmpty treats
     * null and "" alike), not a group, and no last reaction. So an empty group, or a chat holding
     * only a draft, is still shown.
     */
    fun isNotShowEmptyConversation(conversation: Conversation): Boolean {
        if (conversation.zangiMessages == null && TextUtils.isEmpty(conversation.incompleteText) && !conversation.isGroup && conversation.lastReactionId == null) {
            return true
        }
        return false
    }

    fun setBaseClickListeners(listeners: BaseClickListeners?) {
        mBaseClickListeners = listeners
    }

    /**
     * A null listener is ignored and the previous one is kept.
     */
    fun setSelectedListListener(listener: SelectedListListener?) {
        if (listener != null) {
            mSelectedListListener = listener
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Guards against a bind request beyond the list. The item is then read at
        // holder.adapterPosition, while position is still used for dividers and for message and
        // media rows.
        if (position > mItems.size - 1) return
        val obj = mItems[holder.adapterPosition]
        val type: Int = holder.itemViewType
        // Hands touches to the row's own delegate, which is installed further down during the same
        // bind. Returning false lets the view go on to run its click and long-click handling.
        holder.itemView.setOnTouchListener { v, event ->
            if (v is ConversationListItem) {
                return@setOnTouchListener v.delegate != null && v.delegate!!.onTouch(v, event, v)
            }
            false
        }
        // While any item is selected, a tap on a chat row toggles that row's selection and a tap
        // on any other row does nothing. Otherwise the tap goes to mBaseClickListeners, which must
        // be set by then.
        holder.itemView.setOnClickListener { v: View ->
            if (mSelectedListListener != null && mSelectedListListener!!.isAnySelectedItems) {
                if (type == ObjTypesEnum.CHAT_CONTACTS.getOrdinal()) {
                    val item = v as ConversationListItem
                    item.isItemSelected = addOrRemove(item.conversation!!.conversationJid)
                }
                return@setOnClickListener
            }
            if (v is ConversationListItem) {
                val conversation = v.conversation
                // The position comes from the conversation object, through the
                // getItemPosition(Any) overload, rather than from the holder.
                mBaseClickListeners!!.OnClickListener(v, getItemPosition(conversation!!))
            } else {
                if (v is SearchAudioItemView) {
                    // Before an audio result opens, voice auto-play is stopped, and the top panel
                    // is shown again if a call session is active.
                    MediaAutoPlayNextManager.cancelVoice()
                    if (AVSession.hasActiveSession()) {
                        TopPanelManager.show()
                    }
                }
                // NO_POSITION means the holder is being removed or re-laid out, so the click is
                // dropped.
                val currentPosition = holder.adapterPosition
                if (currentPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                mBaseClickListeners!!.OnClickListener(v, currentPosition)
            }
        }
        // Each title type takes its caption from a string resource. The holder is always a
        // SectionViewHolder, because onCreateViewHolder builds one for every title type.
        if (type == ObjTypesEnum.TITLE_CHAT_CONTACTS.getOrdinal()) {
            (holder as SectionViewHolder).sectionName.setText(mContext!!.getString(StringRes.chat_contacts))
        } else if (type == ObjTypesEnum.CHAT_CONTACTS.getOrdinal()) {
            val item: Conversation = obj as Conversation
            (holder.itemView as ConversationListItem).run {

                // The search key is set before configureItem so that the row can highlight matches
                // while it fills itself.
                searchKey = this@ChatSearchAdapter.searchKey
                // Uses !! here, so a selected-list listener must be set before any chat row is
                // bound, even though the next lines check it for null.
                isItemSelected = mSelectedListListener!!.contains(item.conversationJid)
                // Snapshots the current typing and recording state so the row can show those
                // indicators instead of its last message.
                mTypingObjectInfo = TypingManager.typingObject
                mRecordingObjectInfo = RecordingManager.recordingObject
                configureItem(item)
                isInSelectedMode = if (mSelectedListListener == null) false else mSelectedListListener!!.isAnySelectedItems
                // Without a search key every chat row has a divider. While one is set, a divider
                // shows only if the next item is a chat too: types [chat, chat, title] give a
                // divider at 0 and none at 1, and the last item never gets one.
                val dividerShown = TextUtils.isEmpty(this@ChatSearchAdapter.searchKey) || position < mItems.size - 1 && (mItems[position + 1] as ObjectType).type.getOrdinal() == ObjTypesEnum.CHAT_CONTACTS.getOrdinal()
                if (dividerShown) {
                    dividerView!!.visibility = View.VISIBLE
                } else {
                    dividerView!!.visibility = View.GONE
                }
                // A new delegate is installed on every bind. A recycled row therefore always
                // reports to this adapter with the current row's data.
                delegate = object : ConversationListItem.ConversationListItemDelegate {
                    override fun onTouch(v: View, event: MotionEvent, conversationListItem: ConversationListItem): Boolean {
                        // Only presses refresh the row's selection mode, so it matches the
                        // listener just before a click or long click is decided. Returning false
                        // never consumes the touch.
                        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_POINTER_DOWN) {
                            val isAnySelectedItems = mSelectedListListener != null && mSelectedListListener!!.isAnySelectedItems
                            conversationListItem.isInSelectedMode = isAnySelectedItems
                        }
                        return false
                    }

                    // addOrRemove returns whether the jid is now selected, and that result drives
                    // the checkmark. The adapter delegate hears about it only when the chat became
                    // selected, not when it was deselected. Without a selection listener, nothing
                    // can be selected.
                    override fun onLongClick(conversationListItem: ConversationListItem) {
                        val jid = conversationListItem.conversation!!.conversationJid
                        this@ChatSearchAdapter.added = addOrRemove(jid)
                        conversationListItem.isItemSelected = this@ChatSearchAdapter.added
                        if (this@ChatSearchAdapter.delegate != null && this@ChatSearchAdapter.added == true) {
                            this@ChatSearchAdapter.delegate!!.onItemLongClicked(conversationListItem)
                        }
                    }

                    // In selection mode, tapping the avatar toggles selection just like a long
                    // click. Otherwise the avatar menu opens at the avatar's on-screen location.
                    override fun onAvatarClick(v: View, item: ConversationListItem) {
                        if (mSelectedListListener != null && mSelectedListListener!!.isAnySelectedItems) {
                            onLongClick(item)
                            return
                        }
                        ZChatAvatarMenuController.show(item.conversation, item.avatarImageView.getLocationOnScreen(), null)
                    }
                }
            }
        } else if (type == ObjTypesEnum.TITLE_OTHER_CONTACTS.getOrdinal()) {
            (holder as SectionViewHolder).sectionName.setText(mContext!!.getString(StringRes.other_contacts))
        } else if (type == ObjTypesEnum.ZANGI_CONTACT.getOrdinal()) {
            // Contact results need a non-null searchKey, because the view highlights it.
            val c: Contact = obj as Contact
            (holder.itemView as SearchContactItemView).fillContactView(c, searchKey!!)
        } else if (type == ObjTypesEnum.TITLE_MESSAGES.getOrdinal()) {
            (holder as SectionViewHolder).sectionName.setText(mContext!!.getString(StringRes.messages))
        } else if (type == ObjTypesEnum.DOCUMENT_TITLE.getOrdinal()) {
            (holder as SectionViewHolder).sectionName.setText(mContext!!.getString(StringRes.file_message))
        } else if (type == ObjTypesEnum.AUDIO_TITLE.getOrdinal()) {
            (holder as SectionViewHolder).sectionName.setText(mContext!!.getString(StringRes.audio_message))
        } else if (type == ObjTypesEnum.UNREAD_TITLE.getOrdinal()) {
            (holder as SectionViewHolder).sectionName.setText(mContext!!.getString(StringRes.unread))
        } else if (type == ObjTypesEnum.PHOTOS_TITLE.getOrdinal()) {
            (holder as SectionViewHolder).sectionName.setText(mContext!!.getString(StringRes.image_message))
        } else if (type == ObjTypesEnum.VIDEOS_TITLE.getOrdinal()) {
            (holder as SectionViewHolder).sectionName.setText(mContext!!.getString(StringRes.video_message))
        } else if (type == ObjTypesEnum.GIF_TITLE.getOrdinal()) {
            (holder as SectionViewHolder).sectionName.setText(mContext!!.getString(StringRes.gif_message))
        } else if (type == ObjTypesEnum.LINK_TITLE.getOrdinal()) {
            (holder as SectionViewHolder).sectionName.setText(mContext!!.getString(StringRes.shared_media_tab_links))
        } else if (type == ObjTypesEnum.ZANGI_MESSAGE.getOrdinal()) {
            // Reached only when msgTypeBySearch equals ZANGI_MESSAGE's ordinal. Other search types
            // fall through to the SearchSmsType branches below.
            val message: ZangiMessage = obj as ZangiMessage
            (holder.itemView as SearchMessageItemView).fillMessages(position, message, searchKey, delegate)
        } else if (type == SearchSmsType.DOCUMENT_TYPE.getValue()) {
            val message: ZangiMessage = obj as ZangiMessage
            (holder.itemView as SearchDocumentsItem).configureItem(message, searchKey!!)
        } else if (type == SearchSmsType.MEDIA_ITEM.getValue()) {
            (holder.itemView as SearchMediaItemView).configure(obj as ZangiMessage, searchKey, position, delegate)
        } else if (type == SearchSmsType.AUDIO_TYPE.getValue()) {
            (holder.itemView as SearchAudioItemView).configureItem(obj as ZangiMessage, searchKey)
        } else if (type == ObjTypesEnum.LIST_HEADER.getOrdinal()) {
            // The header wraps its own all-chats and group-chats listeners. The toggle colors are
            // updated first, and then the original listener runs.
            val sectionView: ChatHeaderView = obj as ChatHeaderView
            val allChatsListener: View.OnClickListener = sectionView.getAllChatsListener()
            val groupChatsListener: View.OnClickListener = sectionView.getGroupChatsListener()
            (holder as ChatHeaderViewHolder).allChats.setOnClickListener(View.OnClickListener({ v: View? ->
                setSectionTextColor(holder, true)
                allChatsListener.onClick(v)
            }))
            holder.groupChats.setOnClickListener(View.OnClickListener({ v: View? ->
                setSectionTextColor(holder, false)
                groupChatsListener.onClick(v)
            }))
        }
    }

    /**
     * Each view type built here must match a branch in onBindViewHolder, because the holder casts
     * there assume these exact classes.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == ObjTypesEnum.TITLE_CHAT_CONTACTS.getOrdinal()) {
            val v = LayoutInflater.from(viewGroup.context).inflate(LayoutRes.section_list_tiem, viewGroup, false)
            return SectionViewHolder(v)
        } else if (viewType == ObjTypesEnum.CHAT_CONTACTS.getOrdinal()) {
            var cli: View
            // Prebuilt rows are used only after viewDidAppear(). Each one is removed once it is
            // handed out, and after that new rows are built.
            if (performanceItems!!.size > 0 && isViewDidAppear) {
                cli = performanceItems!![0]
                performanceItems!!.removeAt(0)
            } else {
                cli = ConversationListItem(mContext)
            }
            return ChatHistoryViewHolder(cli)
        } else if (viewType == ObjTypesEnum.TITLE_OTHER_CONTACTS.getOrdinal() || viewType == ObjTypesEnum.LINK_TITLE.getOrdinal() || viewType == ObjTypesEnum.DOCUMENT_TITLE.getOrdinal() || viewType == ObjTypesEnum.PHOTOS_TITLE.getOrdinal() || viewType == ObjTypesEnum.VIDEOS_TITLE.getOrdinal() || viewType == ObjTypesEnum.GIF_TITLE.getOrdinal() || viewType == ObjTypesEnum.AUDIO_TITLE.getOrdinal() || viewType == ObjTypesEnum.UNREAD_TITLE.getOrdinal() || viewType == ObjTypesEnum.TITLE_MESSAGES.getOrdinal()) {
            val v = LayoutInflater.from(mContext).inflate(LayoutRes.section_list_tiem, viewGroup, false)
            return SectionViewHolder(v)
        } else if (viewType == ObjTypesEnum.ZANGI_CONTACT.getOrdinal()) {
            return SearchViewHolder(SearchContactItemView(mContext))
        } else if (viewType == ObjTypesEnum.ZANGI_MESSAGE.getOrdinal()) {
            return SearchViewHolder(SearchMessageItemView(mContext))
        } else if (viewType == SearchSmsType.DOCUMENT_TYPE.getValue()) {
            return SearchViewHolder(SearchDocumentsItem(mContext))
        } else if (viewType == SearchSmsType.MEDIA_ITEM.getValue()) {
            return SearchViewHolder(SearchMediaItemView(mContext))
        } else if (viewType == SearchSmsType.AUDIO_TYPE.getValue()) {
            return SearchViewHolder(SearchAudioItemView(mContext!!))
        } else if (viewType == ObjTypesEnum.LIST_HEADER.getOrdinal()) {
            val v = LayoutInflater.from(mContext).inflate(LayoutRes.chat_tab_list_header, viewGroup, false)
            return ChatHeaderViewHolder(v)
        }
        // unknown view type
        throw NullPointerException()
    }

    /**
     * Message items do not use their ObjectType ordinal. They return msgTypeBySearch, so one
     * message class spreads over the plain, document, media and audio row types.
     */
    override fun getItemViewType(position: Int): Int {
        val type = (mItems[position] as ObjectType).type
        return if (type.getOrdinal() == ObjTypesEnum.ZANGI_MESSAGE.getOrdinal()) {
            (mItems[position] as ZangiMessage).msgTypeBySearch
        } else {
            type.getOrdinal()
        }
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    /**
     * Returns null past the end of the list instead of throwing.
     */
    fun getItem(position: Int): Any? {
        return if (position >= count) {
            null
        } else mItems[position]
    }

    /**
     * A null list fails at the !!. The order matters here: sortList runs before
     * notifyDataSetChanged, so the first layout already sees the sorted order, and the delegate is
     * told on every update.
     */
    fun update(list: List<Any>?, searchKey: String?) {
        mItems.clear()
        mItems.addAll(list!!)
        this.searchKey = searchKey
        delegate?.hideShoePrivateNumberUi()
        sortList()
        notifyDataSetChanged()
    }

    /**
     * Collects every index whose conversation's displayNumber, once turned into E.164 without the
     * plus using the current zip code, equals number. number must therefore already be in that
     * form. Numbers that normalize to empty are skipped.
     */
    fun getItemPosition(number: String): List<Int> {
        val result: MutableList<Int> = ArrayList()
        synchronized(mItems) {
            for (i in mItems.indices) {
                val conversation = mItems[i]
                if (conversation is Conversation) {
                    val name = ZangiEngineUtils.getE164WithoutPlus(conversation.displayNumber, ZangiEngineUtils.getZipCode(), true)
                    if (!TextUtils.isEmpty(name)) {
                        if (name == number) {
                            result.add(i)
                        }
                    }
                }
            }
        }
        return result
    }

    /**
     * The listener's return value means the jid is now selected. Without a listener, this always
     * reports false and changes nothing.
     */
    fun addOrRemove(conversationJid: String): Boolean {
        return if (mSelectedListListener != null) {
            mSelectedListListener!!.addOrRemove(conversationJid)
        } else false
    }

    /**
     * Full redraw. Every visible row re-reads its name, selection and divider on the next bind.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun updateContactNames() {
        notifyDataSetChanged()
    }

    /**
     * Acts only when the holder still sits at position, so a holder already rebound to another row
     * is left alone. It uses the contact's name if there is a contact, and otherwise a name from
     * the profile and name. Errors are logged, not thrown.
     */
    fun updateItem(position: Int, contact: Contact?, profile: Profile?, holder: BaseChatHistoryViewHolder, name: String?) {
        try {
            if (holder.getLayoutPosition() == position) {
                val _name = if (contact != null) contact.name else ZangiProfileServiceImpl.setNameByProfile(profile, name)
                ProjectUtils.highlightText(holder.conversation_history_item_name, _name, searchKey, TextView.BufferType.SPANNABLE)
            }
        } catch (ex: Exception) {
            Log.e(TAG, ex.message)
        }
    }

    /**
     * Same value as getItemCount. getItem uses it for its bound check.
     */
    val count: Int
        get() = mItems.size

    /**
     * position counts every item, not just conversations, so it stays equal to the adapter index
     * passed to notifyItemRemoved. Only the first match is removed.
     */
    fun deleteSingleItem(key: String?) {
        var position = 0
        val iter = mItems.iterator()
        while (iter.hasNext()) {
            val o = iter.next()
            if (o is Conversation) {
                if (o.conversationJid == key) {
                    iter.remove()
                    notifyItemRemoved(position)
                    break
                }
            }
            position++
        }
    }

    /**
     * Needs a selected-list listener. The full redraw drops the checkmarks and selection mode from
     * every row.
     */
    fun clearSelectedItems() {
        mSelectedListListener!!.selectedItems.clear()
        updateContactNames()
    }

    fun deleteAllItems() {
        mItems.clear()
        notifyDataSetChanged()
    }

    /**
     * true marks "all chats" as active (white text, enabled background) and dims "group chats";
     * false does the reverse.
     */
    fun setSectionTextColor(holder: ChatHeaderViewHolder, check: Boolean) {
        if (check) {
            holder.allChats.setTextColor(mContext!!.getResources().getColor(ColorRes.color_white))
            holder.groupChats.setTextColor(mContext!!.getResources().getColor(ColorRes.app_gray_2))
            holder.groupChats.setBackgroundResource(DrawableRes.rounded_corners_disabled)
            holder.allChats.setBackgroundResource(DrawableRes.rounded_corners_enabled)
        } else {
            holder.allChats.setTextColor(mContext!!.getResources().getColor(ColorRes.app_gray_2))
            holder.groupChats.setTextColor(mContext!!.getResources().getColor(ColorRes.color_white))
            holder.groupChats.setBackgroundResource(DrawableRes.rounded_corners_enabled)
            holder.allChats.setBackgroundResource(DrawableRes.rounded_corners_disabled)
        }
    }

    fun sortList() {
        // Pinned conversations come first, newest pinnedDate first, with ties broken by newest
        // lastUpdateDate. Unpinned ones are ordered by newest lastUpdateDate. Only runs of adjacent
        // conversations are sorted; other items keep their places.
        synchronized(mItems) {
            var start = 0
            while (start < mItems.size) {
                var end = start
                // Example: [Title, C1, C2, Title2, C3]. Start 0 finds no conversation and moves to
                // 1. The run 1..3 is sorted, start jumps to 3, Title2 moves it to 4, and the run
                // 4..5 is sorted.
                while (end < mItems.size && mItems[end] is Conversation) end++
                if (end == start) {
                    start++
                    continue
                }
                // Sorting a subList reorders the backing list in place. Example: pinned chats with
                // pinnedDate 5 and 3 come out as 5 then 3. Two unpinned chats with lastUpdateDate
                // 9 and 4 come out as 9 then 4.
                mItems.subList(start, end).sortWith { o1, o2 ->
                    if (o1 is Conversation && o2 is Conversation) {
                        if (o1.isPinned && o2.isPinned) {
                            if (o1.pinnedDate > o2.pinnedDate) return@sortWith -1
                            else if (o1.pinnedDate < o2.pinnedDate) return@sortWith 1
                            else if (o1.lastUpdateDate > o2.lastUpdateDate) return@sortWith -1
                            else if (o1.lastUpdateDate < o2.lastUpdateDate) return@sortWith 1
                            return@sortWith 0
                        } else if (!o1.isPinned && !o2.isPinned) {
                            if (o1.lastUpdateDate > o2.lastUpdateDate) return@sortWith -1
                            else if (o1.lastUpdateDate < o2.lastUpdateDate) return@sortWith 1
                            return@sortWith 0
                        }
                        if (o1.isPinned && !o2.isPinned) {
                            return@sortWith -1
                        } else if (!o1.isPinned && o2.isPinned) {
                            return@sortWith 1
                        }
                    }
                    return@sortWith 0
                }
                start = end
            }
        }
    }

    /**
     * Tries equals first, then falls back to the first conversation with the same jid, in which
     * case item must be a Conversation. If nothing matches, the result is 0, the same as for the
     * first row.
     */
    fun getItemPosition(item: Any): Int {
        var position = mItems.indexOf(item)
        if (position < 0) {
            position = 0
            for (i in mItems.indices) {
                val loop = mItems[i]
                if (loop is Conversation && loop.conversationJid == (item as Conversation).conversationJid) return i
            }
        }
        return position
    }

    /**
     * Lets onCreateViewHolder start using the prebuilt conversation rows.
     */
    fun viewDidAppear() {
        isViewDidAppear = true
    }

    /**
     * Callbacks from the adapter to its screen. onItemLongClicked fires only when a long click
     * selects a chat, and hideShoePrivateNumberUi fires on every update().
     */
    open interface ChatSearchAdapterDelegate {
        fun onItemLongClicked(conversationListItem: ConversationListItem?)
        fun selectAll(performanceItems: List<Conversation>)
        fun onSearchFinished(result: List<Any>, key: String?)
        fun dontCloseSearchView(dontClose: Boolean)
        fun hideShoePrivateNumberUi()
    }
}
