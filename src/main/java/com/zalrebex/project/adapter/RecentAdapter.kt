/*
 * Shows the recent-calls list in a RecyclerView and lets the user search it by number, email,
 * contact name or cached profile name. update stores the full list and re-runs SearchFilter, which
 * builds the shown subset from that full list; setSearchedList swaps it in, and binding then reads
 * only the shown list. updateItem binds one-to-one calls and hands group calls to
 * configGroupCallItem. Clicks go through itemClick, and most actions are passed to
 * RecentAdapterDelegate. Both lists are guarded by one lock object because filtering runs off the
 * main thread while binding runs on it.
 */
package com.zalrebex.project.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.getLocationOnScreen
import com.zalrebex.project.items.conversationAdapterItems.ZChatAvatarMenuController
import com.zalrebex.project.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.project.core.managers.ConferenceManager
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.recent.RecentStatus
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.project.core.model.sms.Group
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.AvatarImageView
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.VirtualNetworkManager
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.screens.recent.RecentItemView
import com.zalrebex.project.screens.utils.setUITextDirection
import com.zalrebex.project.utils.ProjectUtils

import java.util.Locale

/**
 * Adapter for the recent-calls screen, and also the Filterable whose filter decides which rows are
 * shown.
 */
class RecentAdapter(context: Context) : RecyclerView.Adapter<RecentAdapter.RecentViewHolder>(), Filterable {
    var context: Context = context
    var delegate: RecentAdapterDelegate? = null
    /**
     * The rows currently shown, possibly a filtered subset. Binding, item lookups and removals all
     * index into this list.
     */
    private var recentGroups = ArrayList<ZangiRecentGroup>()
    /**
     * The full list from the last update call. Every filter pass starts again from this list, so
     * rows taken out of recentGroups come back on the next pass.
     */
    private var originalRecents: List<ZangiRecentGroup> = ArrayList()
    /**
     * Lock shared by binding, filtering and the list accessors, so the two lists are not replaced
     * while another thread reads them.
     */
    private val itemsSyncObject = Object()
    /**
     * Overwritten with the holder's adapter position on every bind, so it holds the most recently
     * bound row.
     */
    var itemPosition: Int? = null
    /**
     * When true, every click on a row or avatar goes to the delegate's long-click callback instead
     * of calling or opening the menu.
     */
    var isInSelectedMode = false
    /**
     * A non-empty list puts every newly bound holder into selection look.
     */
    var selectedItems: ArrayList<ZangiRecentGroup> = ArrayList()

    private var zangiOutTextColor: Int = 0
    private var missedTextColor: Int = 0
    private var outgoingIncomingColor: Int = 0

    private var searchKey: String? = null
    private var zipCode: String? = null

    init {
        initColors()
    }

    /**
     * Resolves the colours once from the constructor's context. They are not resolved again if
     * context is reassigned later.
     */
    private fun initColors() {
        val context = context
        missedTextColor =
            ContextCompat.getColor(context, R.color.screen_recent_missed_text_color)
        outgoingIncomingColor =
            ContextCompat.getColor(context, R.color.screen_recent_outgoing_incoming_color)
        zangiOutTextColor = ContextCompat.getColor(context, R.color.zangi_out_text_color_in_recent_list)

    }

    /**
     * Copies the new list into the shown list and keeps the original as the filter source. It then
     * re-applies the last search so an active query stays in effect, and tells the delegate with
     * isFiltered set to true.
     */
    @Synchronized
    fun update(zangiRecentGroups: List<ZangiRecentGroup>) {
        synchronized(itemsSyncObject) {
            recentGroups = ArrayList<ZangiRecentGroup>(zangiRecentGroups)
            this.originalRecents = zangiRecentGroups
        }
        // Filter.filter runs performFiltering on a worker thread and publishResults on the main
        // thread. The shown list is therefore replaced, and the view refreshed, only after this
        // call returns.
        filter.filter(searchKey ?: "")
        delegate?.backgroundTask(zangiRecentGroups, true)
    }

    /**
     * Time of the last accepted click, shared by all rows, so the 500 ms guard applies across the
     * whole list and not per item.
     */
    private var mLastClickTime: Long = 0

    @SuppressLint("SetTextI18n")
    private fun updateItem(holder: RecentViewHolder, position: Int) {
        synchronized(itemsSyncObject) {
            itemPosition = holder.adapterPosition
            val group = recentGroups[position]
            // Holders are recycled, so the call button, join layout, drawables and any earlier
            // call-name observer are reset here. Without this, a row would keep the look or live
            // label of the row it showed before.
            holder.recent_display_number.setUITextDirection()
            holder.recent_date_and_time.text = group.getDateString()
            holder.recent_call_button.visibility = View.VISIBLE
            holder.joinLayout.visibility = View.GONE
            holder.recent_display_number.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            // Detaches the observer from the holder's previous CALL_OUT binding so it no longer
            // writes into this row.
            holder.callNameObserver?.let { VirtualNetworkManager.networkCallName.removeObserver(it) }
            holder.callNameObserver = null
            var status = ""
            when (group.getStatus()) {
                // All three group statuses return right after configGroupCallItem. The contact
                // lookup and listener setup below never run for group rows, because that method
                // sets its own.
                RecentStatus.GROUP_INCOMING -> {
                    configGroupCallItem(holder, group, position)
                    return
                }
                RecentStatus.GROUP_OUTGOING -> {
                    configGroupCallItem(holder, group, position)
                    return
                }
                RecentStatus.MISSED_GROUP_CALL -> {
                    configGroupCallItem(holder, group, position)
                    return
                }
                RecentStatus.MISSED -> {
                    status = context.getResources().getString(R.string.status_missed)
                    holder.recent_call_count.setTextColor(missedTextColor)
                    holder.recent_call_count.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_missing,
                        0,
                        0,
                        0
                    )
                }
                RecentStatus.OUTGOING -> {
                    status = context.getResources().getString(R.string.status_outgoing)
                    holder.recent_call_count.setTextColor(outgoingIncomingColor)
                    holder.recent_call_count.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_outgoing,
                        0,
                        0,
                        0
                    )
                }
                RecentStatus.INCOMING -> {
                    status = context.getResources().getString(R.string.status_incoming)
                    holder.recent_call_count.setTextColor(outgoingIncomingColor)
                    holder.recent_call_count.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_incoming,
                        0,
                        0,
                        0
                    )
                }

                // The label comes from the live network call name when the call belongs to the
                // current network. Otherwise it uses the name stored with the call, and then the
                // default out-call text.
                RecentStatus.CALL_OUT -> {
                    val ctx = holder.recent_call_count.context
                    val networkManager = VirtualNetworkManager
                    // The current network's call name wins over the one stored with the call
                    status = if (networkManager.virtualNetworkData.value != null && networkManager.virtualNetworkData.value?.networkId == group.networkId) {
                        networkManager.networkCallName.value
                            ?: context.getResources().getString(R.string.out_call)
                    } else if (!TextUtils.isEmpty(group.getNetworkCallName())) {
                        group.getNetworkCallName()
                    } else {
                        context.getResources().getString(R.string.out_call)
                    }

                    holder.recent_call_count.setTextColor(zangiOutTextColor)
                    holder.recent_call_count.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_outgoing,
                        0,
                        0,
                        0
                    )

                    // Keep the label in sync while the network's call name changes
                    if (ctx is AppCompatActivity) {
                        // A live observer is attached only when the context is an activity and the
                        // call's network is current with a positive id. It is tied to the
                        // activity's lifecycle and is removed on the holder's next bind.
                        if (networkManager.virtualNetworkData.value != null && networkManager.virtualNetworkData.value?.networkId == group.networkId && group.networkId > 0) {
                            val callNameObserver = Observer<String> { value ->

                                    status =
                                        if (!TextUtils.isEmpty(value)) value
                                        else if (group.networkId > 0 && !TextUtils.isEmpty(group.networkCallName)) group.networkCallName
                                        else context.getResources().getString(R.string.out_call)

                                    // Same count suffix as the static label below. For example,
                                    // count 4 shows the name followed by " (4)".
                                    if (group.count > 1) {
                                        holder.recent_call_count.text = status + String.format(
                                            Locale.ENGLISH,
                                            " (%d)",
                                            group.count
                                        )
                                    } else {
                                        holder.recent_call_count.text = status
                                    }

                                }
                            holder.callNameObserver = callNameObserver
                            networkManager.networkCallName.observe(ctx as LifecycleOwner, callNameObserver)
                        }
                    }
                }
                else -> {}
            }
            // The count is appended only above one. For count 3 the text is the status followed by
            // " (3)", and for count 1 it is the status alone. Locale.ENGLISH keeps the digits
            // ASCII in every locale.
            if (group.getCount() > 1) {
                holder.recent_call_count.text =
                    status + String.format(Locale.ENGLISH, " (%d)", group.getCount())
            } else {
                holder.recent_call_count.text = status
            }
            var contact: Contact? = null
            // Looks the caller up by email when an email is present and email display is on.
            // Otherwise it looks up by number with every '+' removed.
            if (group.getDisplayEmail() != null && group.getDisplayEmail() != "" && Constants.IS_DISPLAY_EMAIL_TURN_ON) {
                contact =
                    ContactList.getContactByFullNumberOrEmail(null, group.displayEmail)
            } else {
                contact =
                    ContactList.getContactByFullNumberOrEmail(
                        group.getDisplayNumber().replace("+", ""),
                        null
                    )
            }
            val callerIdentifier: String
            val name: String?
            if (contact != null) {
                name = contact.getDisplayName()
                val t: String? = contact.getPpUriSuffix()
                // Uses the contact's picture suffix as the avatar key when it is non-empty, and
                // otherwise the number without '+'.
                callerIdentifier =
                    if (t == null || t.length == 0) group.getDisplayNumber()
                        .replace("+", "") else t
            } else {
                callerIdentifier = group.getDisplayNumber().replace("+", "")
                // Without a contact, the name comes from the profile cache keyed by display
                // number. On a miss, the profile is fetched by the plus-less identifier and stored
                // back under the display number.
                var profile =
                    ZangiProfileServiceImpl.getInstance().getProfileFromMap(
                        group.getDisplayNumber()
                    )
                if (profile == null) {
                    profile =
                        ZangiProfileServiceImpl.getInstance().getUserProfile(callerIdentifier)
                    ZangiProfileServiceImpl.getInstance().putProfileInMap(
                        group.getDisplayNumber(),
                        profile
                    )
                }
                val profileName = ZangiProfileServiceImpl.setNameByProfile(
                    profile,
                    group.getDisplayNumber()
                )
                // The email replaces the profile name only when that name is just digits once '+'
                // is removed, the profile has no display name, and email display is on. For
                // example, profile name "+12345" gives "12345", which is numeric, so the email is
                // shown.
                name = if (group.getDisplayEmail() != null && group.getDisplayEmail() != "" &&
                    ZangiFileUtils.isNumeric(profileName.replace("+", "")) && TextUtils.isEmpty(
                        profile?.getDisplayName()
                    ) && Constants.IS_DISPLAY_EMAIL_TURN_ON
                ) {
                    group.getDisplayEmail()
                } else {
                    profileName
                }
            }
            if (contact != null) {
                holder.callerAvatar.loadAvatar(contact.getIdentifire())
            } else {
                // With no contact and an empty identifier, no avatar load is started for this row.
                if (callerIdentifier.length != 0) {
                    holder.callerAvatar.loadAvatar(callerIdentifier, false)
                }
            }
            val formatNumber = ProjectUtils.localeFormatNumber(name)
            holder.recent_display_number.text = formatNumber
            val contactNumber = ContactNumberDao.getContactNumber(callerIdentifier)
            // The premium icon is set up only when a stored contact-number record exists for the
            // identifier.
            if (contactNumber != null) {
                val isPremiumUser = contactNumber.isPremium()
                holder.configurePremiumUserIconIfNeeded(isPremiumUser, formatNumber)
            }
            var finalContact: Contact? = contact
            // The avatar opens the chat menu. In selection mode it acts like a row click, which
            // toggles selection through the delegate.
            holder.callerAvatar.setOnClickListener {
                if (isInSelectedMode) {
                    itemClick(holder.callerAvatar, position)
                    return@setOnClickListener
                }
                var idendifire = callerIdentifier
                // Normalises the identifier to E.164 without '+' using the current zip code, which
                // is the form the conversation lookup is given.
                idendifire = ZangiEngineUtils.getE164WithoutPlus(
                    idendifire,
                    ZangiEngineUtils.getZipCode(),
                    false
                )
                val conversation = StorageService.getConversationItemByChat(idendifire)
                // With no existing conversation, a contact is built, or fetched, so the menu still
                // has a contact to show for this number.
                if (conversation == null) {
                    finalContact = createContact(contactNumber, idendifire)
                }
                ContactsManagerHelper.isRecentInfo = true
                ZChatAvatarMenuController.show(
                    conversation,
                    holder.callerAvatar.getLocationOnScreen(),
                    finalContact
                )
            }
            holder.itemView.setOnLongClickListener {
                // Long-clicks read the holder's position at click time, while the click listeners
                // below use the position captured at bind time.
                delegate?.onItemLongClickFunctional(holder.adapterPosition)
                true
            }
            holder.callerAvatar.setOnLongClickListener {
                delegate?.onItemLongClickFunctional(holder.adapterPosition)
                true
            }

            holder.itemView.setOnClickListener { v -> itemClick(v, position) }
            holder.recent_call_button.setOnClickListener { v -> itemClick(v, position) }
            holder.isItemSelected = group.getIsSelected()
            // Selection look is driven by whether selectedItems is non-empty, not by the
            // isInSelectedMode flag.
            holder.isInSelectedMode = selectedItems.size > 0
        }
    }

    /**
     * Routes a row or call-button click. Selection mode toggles through the delegate; otherwise
     * the call button dials and any other view opens the info screen.
     */
    private fun itemClick(v: View, position: Int) {
        if (isInSelectedMode) {
            delegate?.onItemLongClickFunctional(position)
            return
        }
        // Ignore clicks that follow the previous one within 500 ms
        if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
            return
        }
        // Guards the bind-time position against a list that has shrunk since the row was bound.
        if (position >= recentGroups.size) return

        mLastClickTime = SystemClock.elapsedRealtime()
        val group = recentGroups[position]
        if (v.id == R.id.recent_call_button) {
            // Dials now when hasPermission returns true. When the permission is granted later, the
            // callback dials instead.
            val canDial: Boolean =
                ZangiPermissionUtils.hasPermission(
                    context,
                    1001,
                    true
                ) { _, granted ->
                    if (granted) {
                        delegate?.calItemFunctional(group)
                    }
                }

            if (canDial) {
                delegate?.calItemFunctional(group)
            }

        } else {
            delegate?.onItemInfoClickFunctional(position)
        }
    }

    /**
     * Binds a group-call row. The count always shows, even when it is 1, as a leading-space " (n)"
     * with no status word. The status sets the icon and colour, and the listeners use group-call
     * delegate methods.
     */
    @SuppressLint("SetTextI18n")
    private fun configGroupCallItem(
        holder: RecentViewHolder,
        group: ZangiRecentGroup,
        position: Int
    ) {
        if (group.getStatus() === RecentStatus.GROUP_INCOMING) {
            holder.recent_call_count.text = "" + String.format(
                Locale.ENGLISH,
                " (%d)",
                group.getCount()
            )
            holder.recent_call_count.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_incoming,
                0,
                0,
                0
            )
            holder.recent_call_count.setTextColor(outgoingIncomingColor)
        } else if (group.getStatus() === RecentStatus.GROUP_OUTGOING) {
            holder.recent_call_count.text = "" + String.format(
                Locale.ENGLISH,
                " (%d)",
                group.count
            )
            holder.recent_call_count.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_outgoing,
                0,
                0,
                0
            )
            holder.recent_call_count.setTextColor(outgoingIncomingColor)
        } else {
            holder.recent_call_count.text = "" + String.format(
                Locale.ENGLISH,
                " (%d)",
                group.count
            )
            holder.recent_call_count.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_missing,
                0,
                0,
                0
            )
            holder.recent_call_count.setTextColor(missedTextColor)
        }
        // If the active session is this call and already joined, the normal call button shows.
        // Otherwise a joinable conference shows the join layout in place of the call button.
        val activeSession: AVSession? = AVSession.getActiveSession()
        if (activeSession != null && activeSession.getId() ==
                group.getCallId() && activeSession.isJoin()
        ) {
            holder.recent_call_button.visibility = View.VISIBLE
            holder.joinLayout.visibility = View.GONE
        } else if (group.isJoinConferenceCall()) {
            holder.recent_call_button.visibility = View.GONE
            holder.joinLayout.visibility = View.VISIBLE
        } else {
            holder.recent_call_button.visibility = View.VISIBLE
            holder.joinLayout.visibility = View.GONE
        }
        // With no group attached, the row shows the literal "Group" and a default avatar
        // background instead of loading an avatar.
        val group1: Group? = group.getGroup()
        if (group1 != null) {
            holder.recent_display_number.text = group1.getFiledName()
            holder.callerAvatar.loadAvatar(group1.filedUid, true)
        } else {
            holder.recent_display_number.text = "Group"
            holder.callerAvatar.setBackgroundResource(R.drawable.default_contact_avatar)
        }
        // Puts the group icon on the trailing side for right-to-left layouts and on the leading
        // side otherwise.
        if (OrientationManager.isRtl()) holder.recent_display_number.setCompoundDrawablesWithIntrinsicBounds(
            0,
            0,
            R.drawable.ic_group_icon,
            0
        ) else holder.recent_display_number.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_group_icon,
            0,
            0,
            0
        )
        holder.recent_display_number.compoundDrawablePadding = getDp(2)
        holder.itemView.setOnLongClickListener {
            delegate?.onItemLongClickFunctional(position)
            true
        }
        holder.callerAvatar.setOnLongClickListener {
            delegate?.onItemLongClickFunctional(position)
            true
        }
        holder.callerAvatar.setOnClickListener { v ->
            if (isInSelectedMode) {
                itemClick(
                    v,
                    position
                )
                return@setOnClickListener
            }
            // Stores the group and its position in ContactsManagerHelper before showing the menu,
            // so code reached from the menu can read which recent row it came from.
            val conversation =
                StorageService.createOrGetConversationForGroup(group1?.filedUid)
            val contactsManagerHelper = ContactsManagerHelper
            contactsManagerHelper.zangiRecentGroup = group
            contactsManagerHelper.zangiRecentGroupPosition = position
            contactsManagerHelper.isRecentInfo = true
            ZChatAvatarMenuController.show(
                conversation,
                holder.callerAvatar.getLocationOnScreen()
            )
        }
        holder.itemView.setOnClickListener { v ->
            if (isInSelectedMode) {
                delegate?.onItemLongClickFunctional(position)
                return@setOnClickListener
            }
            delegate?.infoButtonFunctionalInGroupCall(group, position)
        }
        // Unlike the row and avatar, the call button here does not check selection mode.
        holder.recent_call_button.setOnClickListener { v ->
            delegate?.onItemClickFunctionalInGroupCall(
                position
            )
        }
        holder.joinLayout.setOnClickListener { delegate?.joinFunctional(group) }
        holder.isItemSelected = group.getIsSelected()
        holder.isInSelectedMode = selectedItems.size > 0
    }

    override fun getItemCount(): Int {
        // Reads the size under the lock because a filter pass may swap the list from another
        // thread.
        synchronized(itemsSyncObject) { return recentGroups.size }
    }

    override fun onBindViewHolder(holder: RecentViewHolder, position: Int) {
        updateItem(holder, position)
    }

    /**
     * Every row uses the same RecentItemView, so viewType is ignored.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecentViewHolder {
        val context = parent.getContext()
        val recentItemView = RecentItemView(context)
        return RecentViewHolder(recentItemView)
    }

    override fun getFilter(): Filter {
        // A new SearchFilter is created on every call, including each update.
        return SearchFilter()
    }

    inner class SearchFilter : Filter() {
        /**
         * Builds the shown subset from originalRecents. Rows with both number and email null are
         * skipped. For each other row the checks run in order: number, number without a leading
         * "0" or "+", email, contact name, then cached profile names. The first match adds the row
         * once.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            var query = constraint.toString().lowercase(Locale.getDefault())
            val recentList = ArrayList<ZangiRecentGroup>()
            var onlyDigit = true
            // An empty query shows the full list unchanged and records an empty search key.
            if (constraint == "") {
                searchKey = query
                val filterResults = FilterResults()
                filterResults.values = originalRecents
                filterResults.count = originalRecents.size
                return filterResults
            }
            // A query made only of digits, '-' and ' ' counts as a number. For example, "055-12
            // 34" becomes "0551234" before matching.
            for (i in 0 until query.length) {
                if (!Character.isDigit(query[i]) && query[i] != '-' && query[i] != ' ') {
                    onlyDigit = false
                    break
                }
            }

            if (onlyDigit) {
                if (query.contains("-") || query.contains(" ")) {
                    query = query.replace("[- ]".toRegex(), "")
                }
            }

            synchronized(itemsSyncObject) {
                for (group in originalRecents) {
                    if (group.getDisplayNumber() == null && group.getDisplayEmail() == null) {
                        continue
                    }
                    // The number, email and profile checks run only once searchKey is non-null,
                    // that is, after an earlier filter pass has stored it.
                    if (searchKey != null) {
                        // The raw number is matched only for rows with no email.
                        if (group.getDisplayNumber().lowercase(Locale.getDefault())
                                .contains(query.lowercase(Locale.getDefault()))
                            && (group.getDisplayEmail() == null || group.getDisplayEmail()
                                .equals(""))
                        ) {
                            recentList.add(group)
                            continue
                        }
                    }
                    // Also match the number without its leading "0" or "+"
                    if ((query.startsWith("0") || query.startsWith("+")) && (group.getDisplayEmail() == null || group.getDisplayEmail()
                            .equals(""))
                    ) {
                        // For "0551234" this also tries "551234" against the number.
                        val withoutPrefix = query.substring(1)
                        if (searchKey != null) {
                            if (group.getDisplayNumber()
                                    .lowercase(Locale.getDefault())
                                    .contains(withoutPrefix.lowercase(Locale.getDefault()))
                            ) {
                                recentList.add(group)
                                continue
                            }
                        }
                    }
                    if (searchKey != null && group.getDisplayEmail() != null) {
                        if (group.getDisplayEmail().lowercase(Locale.getDefault())
                                .contains(query.lowercase(Locale.getDefault()))
                        ) {
                            recentList.add(group)
                            continue
                        }
                    }
                    val contact = ContactList.getContactByFullNumberOrEmail(
                        group.getDisplayNumber().replace("+", ""),
                        group.getDisplayEmail()
                    )

                    // The query is already lower-cased, so only the contact name needs
                    // lower-casing here.
                    if (contact != null && contact.getName() != null) {
                        if (contact.getName().lowercase(Locale.getDefault())
                                .contains(query)
                        ) {
                            recentList.add(group)
                            continue
                        }
                    }

                    // Reads the profile cache only, with no fetch, so a row whose profile was
                    // never cached cannot match by profile name.
                    var userProfile =
                        ZangiProfileServiceImpl.getInstance().getProfileFromMap(group.getDisplayNumber())
                    if (userProfile != null) {
                        val displayName: String? = userProfile.getDisplayName()
                        val firstName: String? = userProfile.getFirstName()
                        val lastName: String? = userProfile.getLastName()
                        if (searchKey != null) {
                            if ((displayName != null && displayName.lowercase(Locale.getDefault())
                                    .contains(
                                        query.lowercase(
                                            Locale.getDefault()
                                        )
                                    )) || (firstName != null && firstName.lowercase(Locale.getDefault())
                                    .contains(
                                        query.lowercase(
                                            Locale.getDefault()
                                        )
                                    )) || (lastName != null && lastName.lowercase(Locale.getDefault())
                                    .contains(
                                        query.lowercase(
                                            Locale.getDefault()
                                        )
                                    ))
                            ) {
                                recentList.add(group)
                            }
                        }
                    }
                }
            }
            // Stored after matching, so the next update re-applies this query.
            searchKey = query
            val filterResults = FilterResults()
            filterResults.values = recentList
            filterResults.count = recentList.size
            return filterResults
        }

        override fun publishResults(
            charSequence: CharSequence,
            filterResults: FilterResults
        ) {
            // A result that is not an ArrayList casts to null, which setSearchedList turns into an
            // empty list.
            setSearchedList(filterResults.values as? ArrayList<ZangiRecentGroup>)
            notifyDataSetChanged()
        }
    }

    /**
     * Returns null for any position outside the shown list instead of throwing.
     */
    fun getItem(position: Int): ZangiRecentGroup? {
        var wrapper: ZangiRecentGroup? = null
        synchronized(itemsSyncObject) {
            if (position < recentGroups.size && position >= 0) wrapper =
                recentGroups[position]
        }
        return wrapper
    }

    /**
     * Returns the stored contact for the identifier if there is one. Otherwise it builds a new
     * contact in the conference group, attached to the given number record or to a new record
     * whose number and full number are the identifier.
     */
    private fun createContact(number: ContactNumber?, identifier: String?): Contact {
        var contact = ContactsManager.getContactByNumber(identifier)
        if (contact == null) {
            contact = Contact()
            contact.setFirstName(number?.getDisplayName())
            contact.setDisplayNumber(identifier)
            contact.setGroup(ConferenceManager.groupId)
            if (number != null) {
                contact.addContactNumberObject(number)
            } else {
                val contactNumber = ContactNumber()
                contactNumber.setNumber(identifier)
                contactNumber.setZangi(1)
                contactNumber.setFullNumber(identifier)

                contact.addContactNumberObject(contactNumber)
            }
        }
        return contact
    }

    /**
     * Finds the row by equality under the lock, then posts the change notice to the main thread. A
     * group not in the shown list is ignored.
     */
    fun notifyItem(zangiRecentGroup: ZangiRecentGroup) {
        var index = -1
        synchronized(itemsSyncObject) { index = recentGroups.indexOf(zangiRecentGroup) }
        if (index != -1) {
            val i = index
            mainThread {
                notifyItemChanged(i)
            }
        }
    }

    /**
     * Removes the row from the shown list only. originalRecents keeps it, so the next filter pass
     * or update brings it back. An index at or past the end is ignored.
     */
    fun removeItem(position: Int) {
        synchronized(itemsSyncObject) {
            if (position < recentGroups.size) {
                recentGroups.removeAt(position)
                notifyItemRemoved(position)
            }
        }
    }

    /**
     * Refreshes the row whose call id matches. If several match, the last one found is refreshed.
     */
    fun updateConfereneceItem(callId: String) {
        var recentGroup: ZangiRecentGroup? = null
        synchronized(itemsSyncObject) {
            for (ConferenceItem in recentGroups) {
                if (ConferenceItem.callId == callId) {
                    recentGroup = ConferenceItem
                }
            }
        }
        if (recentGroup != null) {
            notifyItem(recentGroup!!)
        }
    }

    /**
     * Returns every index in the shown list whose chat id equals displayNumber. One-to-one rows
     * are normalised to E.164 without '+', while group rows compare their raw display number.
     */
    fun getItemPosition(displayNumber: String): List<Int> {
        val result = ArrayList<Int>()
        synchronized(itemsSyncObject) {
            var i = 0
            while (i < recentGroups.size) {
                val item = recentGroups[i]
                var chat: String?
                if (item.group == null) {
                    chat = ZangiEngineUtils.getE164WithoutPlus(
                        item.displayNumber,
                        ZangiEngineUtils.getZipCode(),
                        true
                    )
                } else {
                    chat = item.displayNumber
                }
                if (!chat.isNullOrEmpty() && chat == displayNumber) {
                    result.add(i)
                }
                i++
            }
        }
        return result
    }

    /**
     * Replaces the shown list without notifying the view. Callers such as publishResults refresh
     * it themselves.
     */
    fun setSearchedList(recentGroups: ArrayList<ZangiRecentGroup>?) {
        synchronized(itemsSyncObject) {
            if (recentGroups != null) {
                this.recentGroups = recentGroups
            } else {
                this.recentGroups = ArrayList<ZangiRecentGroup>()
            }
        }
    }

    /**
     * Holds the row's views plus the call-name observer, so a later bind can detach it.
     */
    class RecentViewHolder(val recentItemView: RecentItemView) :
        RecyclerView.ViewHolder(recentItemView) {
        var recent_display_number: TextView = recentItemView.getTvDisplayNumber()
        var recent_call_count: TextView = recentItemView.getTvRecentCallCount()
        var recent_date_and_time: TextView = recentItemView.getTvRecentDateAndTime()
        var recent_call_button: ImageView = recentItemView.getRecentCallButton()
        var callerAvatar: AvatarImageView = recentItemView.getAvatarImg()
        var joinLayout: FrameLayout = recentItemView.getJoinLayout()
        var callNameObserver: Observer<String>? = null
        /**
         * Setting these flags also pushes the state into the row view, so the view always matches
         * them.
         */
        var isInSelectedMode = false
            set(value) {
                field = value
                recentItemView.setInSelectedMode(value)
            }
        var isItemSelected: Boolean = false
            set(value) {
                field = value
                recentItemView.setItemSelected(value)
            }

        fun configurePremiumUserIconIfNeeded(isPremiumUser: Boolean, callerDisplayNumber: String?) {
            recentItemView.configurePremiumUserIconIfNeeded(isPremiumUser, callerDisplayNumber)
        }
    }

    /**
     * Callbacks through which the adapter hands off calling, joining, info screens, selection
     * toggling and list updates.
     */
    interface RecentAdapterDelegate {
        fun calItemFunctional(recentGroup: ZangiRecentGroup)
        fun joinFunctional(recentGroup: ZangiRecentGroup)
        fun onItemInfoClickFunctional(position: Int)
        fun onItemClickFunctionalInGroupCall(position: Int)
        fun infoButtonFunctionalInGroupCall(recentGroup: ZangiRecentGroup, position: Int)
        fun onItemLongClickFunctional(position: Int)
        /**
         * Receives the full list given to update, not the filtered one.
         */
        fun backgroundTask(newRecntGroupList: List<ZangiRecentGroup>, isFiltered: Boolean)
    }

}
