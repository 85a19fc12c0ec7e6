/*
 * Plays add, remove and replace animations for the conference member grid, given the member lists
 * from before and after a change. initData stores weak references to both lists, the RecyclerView
 * and a position, and must run before either animation method, because the two lists are lateinit
 * and reading them sooner throws. leaveAndDeclineAnimations handles a member leaving, and
 * changeMembersAnimation handles same-size replacements and additions. Both methods compare
 * members by getFullNumber(), set animType on entries of the new list, and then notify the
 * adapter, mostly inside mainThread blocks. They share the stored state under one lock.
 */
package com.zalrebex.project.screens.groupcall

import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.Conference.ConferenceMemberPreview
import com.zalrebex.project.core.utils.mainThread
import java.lang.ref.WeakReference

object AnimateInCallItems {
    /**
     * Lock held by both animation methods, so two runs never interleave their reads of the stored
     * lists, view and position.
     */
    private val syncObj: Any = Any()
    /**
     * Weak references do not keep the lists alive; once a list is collected, get() returns null
     * and most branches skip their work through safe calls.
     */
    private lateinit var oldList: WeakReference<List<ConferenceMemberPreview>>
    internal lateinit var newList: WeakReference<List<ConferenceMemberPreview>>
    /**
     * Stays null until initData runs; after that it wraps the given view, which may itself be
     * null.
     */
    internal var recyclerView: WeakReference<RecyclerView>? = null
    /**
     * The adapter position passed to notifyItemRemoved when a member leaves; only
     * leaveAndDeclineAnimations reads it.
     */
    internal var position: Int = 0

    /**
     * Overwrites all four stored values on every call, so each animation pass uses only the most
     * recent pair of lists.
     */
    fun initData(oldList: List<ConferenceMemberPreview>, newList: List<ConferenceMemberPreview>, view: RecyclerView?, position: Int) {
        this.oldList = WeakReference(oldList)
        this.newList = WeakReference(newList)
        this.recyclerView = WeakReference(view)
        this.position = position
    }

    fun leaveAndDeclineAnimations() {
        synchronized(syncObj) {
            // Picks the animation from the member count before the change; a collected old list
            // (null size) or a count outside 1 to 4 does nothing.
            when (oldList.get()?.size) {
                1 -> {
                    // This refresh runs directly on the calling thread, not through mainThread.
                    recyclerView?.get()?.adapter?.notifyDataSetChanged()
                }
                // Two members become one, so the remaining member at index 0 gets TOP_ANIMATION.
                2 -> {
                    newList.get()?.get(0)?.animType = ConferenceMemberPreview.AnimationType.TOP_ANIMATION
                    mainThread {
                        recyclerView?.get()?.adapter?.notifyItemChanged(0)
                    }
                }
                3 -> {
                    // Only positions 0 and 2 are handled; a leaver at position 1 of three triggers
                    // no notification.
                    when (position) {
                        0 -> {
                            // The removal is reported at once, and the change to the new first
                            // item is posted afterwards.
                            recyclerView?.get()?.adapter?.notifyItemRemoved(position)
                            newList.get()?.get(0)?.animType = ConferenceMemberPreview.AnimationType.LEFT_ANIMATION
                            mainThread {
                                recyclerView?.get()?.adapter?.notifyItemChanged(0)
                            }
                        }
                        // Example: old [A,B,C] with C leaving gives new [A,B]; A slides LEFT, B
                        // slides RIGHT, and all three notifications are posted together.
                        2 -> {
                            newList.get()!!.get(0).animType = ConferenceMemberPreview.AnimationType.LEFT_ANIMATION
                            newList.get()!!.get(1).animType = ConferenceMemberPreview.AnimationType.RIGHT_ANIMATION
                            mainThread {
                                recyclerView?.get()?.adapter?.notifyItemRemoved(position)
                                recyclerView?.get()?.adapter?.notifyItemChanged(0)
                                recyclerView?.get()?.adapter?.notifyItemChanged(1)
                            }
                        }
                    }
                }
                4 -> {
                    when (position) {
                        0 -> {
                            // When the first of four leaves, the new first item animates from the
                            // bottom.
                            newList.get()?.get(position)?.animType = ConferenceMemberPreview.AnimationType.BOTTOM_ANIMATION
                            // The new third item was either the old third (it stays in place,
                            // RIGHT) or the old fourth (it moves up one slot, LEFT). Example: old
                            // [A,B,C,D] with A leaving gives new [B,C,D]; new[2] is D, which
                            // equals old[3], so D gets LEFT_ANIMATION.
                            if (newList.get()?.get(position + 2)?.getFullNumber() == oldList.get()?.get(position + 2)?.getFullNumber()) {
                                newList.get()?.get(position + 2)?.animType = ConferenceMemberPreview.AnimationType.RIGHT_ANIMATION
                            } else if (newList.get()?.get(position + 2)?.getFullNumber() == oldList.get()?.get(position + 3)?.getFullNumber()) {
                                newList.get()?.get(position + 2)?.animType = ConferenceMemberPreview.AnimationType.LEFT_ANIMATION
                            }
                            mainThread {
                                recyclerView?.get()?.adapter?.notifyItemChanged(position)
                                recyclerView?.get()?.adapter?.notifyItemChanged(position + 2)
                            }
                        }
                        2 -> {
                            val llm = recyclerView?.get()?.layoutManager
                            recyclerView?.get()?.adapter?.notifyItemRemoved(position)
                            // The item is flagged only when the layout manager still has a view
                            // bound at the removed index after the removal notice.
                            if (llm?.findViewByPosition(position) != null) {
                                newList.get()?.get(position)?.animType = ConferenceMemberPreview.AnimationType.LEFT_ANIMATION
                                mainThread {
                                    recyclerView?.get()?.adapter?.notifyItemChanged(position)
                                }
                            }
                        }
                        3 -> {
                            val llm = recyclerView?.get()?.layoutManager
                            // The last of four left, so the item just before it gets
                            // RIGHT_ANIMATION, but only when its view is laid out; either way the
                            // removal is posted.
                            if (llm?.findViewByPosition(position - 1) != null) {
                                newList.get()?.get(position - 1)?.animType = ConferenceMemberPreview.AnimationType.RIGHT_ANIMATION
                                mainThread {
                                    recyclerView?.get()?.adapter?.notifyItemRemoved(position)
                                    recyclerView?.get()?.adapter?.notifyItemChanged(position - 1)
                                }
                            } else {
                                mainThread {
                                    recyclerView?.get()?.adapter?.notifyItemRemoved(position)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    fun changeMembersAnimation() {
        synchronized(syncObj) {
            // Nothing happens when either list has been collected.
            if (oldList.get() == null) return
            if (newList.get() == null) return
            // Same size means members were replaced rather than added or removed.
            if (oldList.get()?.size == newList.get()?.size) {
                val indexes = ArrayList<Int>()
                var count = 0
                // For each new member, count records a match in the old list; indexes gets the
                // member's new index when the scan reaches the last old entry without a match.
                for (i in (0 until newList.get()?.size!!)) {
                    val member = newList.get()!!.get(i)
                    for (j in (0 until oldList.get()?.size!!)) {
                        if (oldList.get()!!.get(j).getFullNumber() == member.getFullNumber()) {
                            count++
                            break
                        } else if (j == oldList.get()!!.size - 1) {
                            indexes.add(i)
                        }
                    }
                }
                // Every new member was already present (order may differ), so nothing animates.
                // Two empty lists also end here, since count and size are both 0.
                if (count == newList.get()!!.size) {
                    return
                }
                if (indexes.isNotEmpty()) {
                    // Unlike the other branches, the animType is set inside the posted block, just
                    // before each item is refreshed. Example: old [A,B], new [A,C] gives indexes
                    // [1], so C gets RIGHT_ANIMATION.
                    mainThread {
                        for (i in indexes) {
                            newList.get()?.get(i)?.animType =
                                ConferenceMemberPreview.AnimationType.RIGHT_ANIMATION
                            recyclerView?.get()?.adapter?.notifyItemChanged(i)
                        }
                    }
                }
            } else {
                var index: Int
                // Only growth from a non-empty list is animated item by item; shrinking, or
                // growing from empty, falls through to the full refresh.
                if (newList.get()?.size!! > oldList.get()?.size!!) {
                    if (oldList.get()!!.size != 0) {
                        for (i in (0 until newList.get()?.size!!)) {
                            val member = newList.get()!!.get(i)
                            val oldSize = oldList.get()!!.size
                            // index ends equal to oldSize only when the member is missing from the
                            // old list.
                            index = 0
                            for (j in (0 until oldSize)) {
                                if (oldList.get()!!.get(j).getFullNumber() == member.getFullNumber()) {
                                    break
                                }
                                index++
                            }
                            // member was not found in the old list, so it has just been added
                            if (index >= oldSize) {
                                // The animation depends on the new size and the index of the added
                                // member; index 1 for size 3 or 4 sets no animation.
                                when (newList.get()!!.size) {
                                    2 -> {
                                        // With two members, index 1 gets BOTTOM_ANIMATION
                                        // whichever index the newcomer holds.
                                        newList.get()!!.get(1).animType = ConferenceMemberPreview.AnimationType.BOTTOM_ANIMATION
                                        mainThread {
                                            recyclerView?.get()?.adapter?.notifyItemInserted(1)
                                            recyclerView?.get()?.adapter?.notifyItemChanged(0)
                                        }
                                    }
                                    3 -> {
                                        when (i) {
                                            0 -> {
                                                newList.get()!!.get(0).animType = ConferenceMemberPreview.AnimationType.RIGHT_ANIMATION
                                                mainThread {
                                                    recyclerView?.get()?.adapter?.notifyItemInserted(0)
                                                    recyclerView?.get()?.adapter?.notifyItemChanged(1)
                                                }
                                            }
                                            2 -> {
                                                newList.get()!!.get(2).animType = ConferenceMemberPreview.AnimationType.LEFT_ANIMATION
                                                mainThread {
                                                    recyclerView?.get()?.adapter?.notifyItemInserted(2)
                                                    // Refreshes the two existing items at indexes 0 and
                                                    // 1 after the insert at 2.
                                                    recyclerView?.get()?.adapter?.notifyItemRangeChanged(0, 2)
                                                }
                                            }
                                        }
                                    }
                                    4 -> {
                                        when (i) {
                                            0 -> {
                                                newList.get()!!.get(0).animType = ConferenceMemberPreview.AnimationType.TOP_ANIMATION
                                                mainThread {
                                                    recyclerView?.get()?.adapter?.notifyItemInserted(0)
                                                    recyclerView?.get()?.adapter?.notifyItemChanged(1)
                                                    recyclerView?.get()?.adapter?.notifyItemChanged(2)
                                                    recyclerView?.get()?.adapter?.notifyItemChanged(3)
                                                }
                                            }
                                            2 -> {
                                                newList.get()!!.get(2).animType = ConferenceMemberPreview.AnimationType.RIGHT_ANIMATION
                                                mainThread {
                                                    recyclerView?.get()?.adapter?.notifyItemInserted(2)
                                                    recyclerView?.get()?.adapter?.notifyItemChanged(3)
                                                }
                                            }
                                            3 -> {
                                                newList.get()!!.get(3).animType = ConferenceMemberPreview.AnimationType.LEFT_ANIMATION
                                                mainThread {
                                                    recyclerView?.get()?.adapter?.notifyItemInserted(3)
                                                    recyclerView?.get()?.adapter?.notifyItemChanged(2)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Returns after every new member has been checked, so the full refresh
                        // below is skipped.
                        return
                    }
                }
                // Runs directly on the calling thread whenever the item-level animations above do
                // not apply.
                recyclerView?.get()?.adapter?.notifyDataSetChanged()
            }
        }
    }
}
