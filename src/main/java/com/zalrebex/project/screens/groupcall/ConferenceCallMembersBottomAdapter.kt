/*
 * Keeps the ordered list of conference member previews shown in a horizontal strip and tells the
 * RecyclerView exactly which positions changed. Members are matched by fullNumber for mute changes
 * and removal by id, and by equality for adding and removing a preview. Mute changes post their
 * change notice through mainThread, while adding and removing send it on the calling thread. Each
 * bound item gets the member at its position plus the service delegate.
 */
package com.zalrebex.project.screens.groupcall

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.Conference.ConferenceMemberMuteState
import com.zalrebex.project.core.Conference.ConferenceMemberPreview
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.items.ViewHolder
import java.lang.ref.WeakReference

class ConferenceCallMembersBottomAdapter
    : RecyclerView.Adapter<ViewHolder>(), MembersViewRecyclerItemView.MembersViewRecyclerItemViewDelegate {

    var delegate: WeakReference<IConferenceCallService>? = null
    private val conferenceMembers: ArrayList<ConferenceMemberPreview> = arrayListOf()

    // Only the first member whose fullNumber matches gets the new state and a redraw; if none
    // matches, nothing happens.
    private fun muteOrUnMute(fullNumber: String, state: ConferenceMemberMuteState) {
        val count = conferenceMembers.count()
        for (i in 0 until count) {
            if (conferenceMembers[i].fullNumber == fullNumber) {
                conferenceMembers[i].memberMuteState = state
                val index = i
                mainThread {
                    notifyItemChanged(index)
                }
                break
            }
        }
    }

    // Looks up the first preview with this fullNumber and removes it; an unknown id is ignored.
    fun removeMember(memberId: String) {
        val preview = conferenceMembers.find { it.fullNumber == memberId }
        preview?.let {
            removeMemberPreview(it)
        }
    }

    // Returns the adapter's own backing list rather than a copy, so it reflects later adds and
    // removals.
    fun getMembers(): List<ConferenceMemberPreview> {
        return conferenceMembers
    }

    fun muteMember(fullNumber: String) {
        muteOrUnMute(fullNumber, ConferenceMemberMuteState.memberMute)
    }

    fun unMuteMember(fullNumber: String) {
        muteOrUnMute(fullNumber, ConferenceMemberMuteState.memberUnmute)
    }

    fun addMemberPreview(memberPreview: ConferenceMemberPreview) {
        // Equality decides duplicates, so a preview already present is ignored; otherwise it goes
        // to the end, e.g. with three members it is inserted at index 3.
        if (!conferenceMembers.contains(memberPreview)) {
            conferenceMembers.add(memberPreview)
            notifyItemInserted(conferenceMembers.size - 1)
        }
    }

    fun removeMemberPreview(memberPreview: ConferenceMemberPreview) {
        // The index is read before removal so that notifyItemRemoved reports the position the item
        // held.
        val index = conferenceMembers.indexOf(memberPreview)
        if (index >= 0) {
            conferenceMembers.remove(memberPreview)
            notifyItemRemoved(index)
        }
    }

    override fun getItemCount() = conferenceMembers.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemCount = getItemCount()
        (holder.itemView as ConferenceCallMembersBottomItem).configItem(itemCount,position, conferenceMembers[position], delegate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Each item is a fixed 74 by 74 dp view.
        val item = ConferenceCallMembersBottomItem(parent.context, getDp(74), getDp(74))
        return ViewHolder(item)
    }

    override fun cancelButtonClick(padding: Int) {

    }

    override fun addButtonClick(position: Int) {

    }

    override fun muteUnMuteButtonClick(position: Int, isMute: Boolean) {

    }
}
