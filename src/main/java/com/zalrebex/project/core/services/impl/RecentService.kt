/*
 * Stores call history entries, turns the stored history into display groups for the recents
 * screen, and keeps the missed-call badge count. addRecent writes an entry once per callId and
 * hands missed calls to showLocalMissedPush. getRecentGroupList walks the history in the order
 * StorageService returns it and merges consecutive entries into groups opened by createNewGroup.
 */
package com.zalrebex.project.core.services.impl

import android.content.Context
import android.content.Intent

import com.zalrebex.project.MainActivity
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.model.recent.RecentStatus
import com.zalrebex.project.core.model.recent.ZangiRecent
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.project.core.services.BadgeManager
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.ZangiDateTimeUtils
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.managers.SignalingManager

import java.util.ArrayList
import java.util.Date

object RecentService {

    var recents: List<ZangiRecent> = ArrayList()


    /**
     * The group's header fields come from the recent that opens it. The date string is formatted
     * with the live activity when one is held, and with the application context otherwise.
     */
    private fun createNewGroup(recent: ZangiRecent?): ZangiRecentGroup? {
        if (recent == null) {
            return null
        }
        val result = ZangiRecentGroup()
        result.displayNumber = recent.displayNumber
        result.displayEmail = recent.email
        result.status = recent.status
        result.date = recent.startTime
        result.networkId = recent.networkId
        result.networkCallName = recent.networkCallName
        var context: Context? = null
        if (MainActivity.getInstance() != null && MainActivity.getInstance()!!.get() != null) {
            context = MainActivity.getInstance()!!.get() as Context
        } else {
            context = MainApplication.mainContext
        }
        result.dateString = ZangiDateTimeUtils.getRecentInfoTDateAndTime(result.date, context)
        result.isBackTermination = recent.isBackTermination
        return result
    }

    /**
     * A duplicate callId is rejected before anything is written. e164Number is filled in before
     * storing because grouping later compares on it. The badge and push follow only a successful
     * insert of a MISSED or MISSED_GROUP_CALL entry. A null recent returns false.
     */
    fun addRecent(recent: ZangiRecent?, withPush: Boolean, sessionId: String?): Boolean {
        recent?.let {
            if (StorageService.isRecentExist(it.callId)) {
                return false
            }
            it.e164Number = ZangiEngineUtils.getE164(it.displayNumber, ZangiEngineUtils.getZipCode(), true)

            val result = StorageService.addRecent(it)
            if ((it.status == RecentStatus.MISSED || it.status == RecentStatus.MISSED_GROUP_CALL) && result) {
                showLocalMissedPush(it, withPush, sessionId)
            }
            return result
        }
        return false
    }

    fun getRecentGroupList(missedOnly: Boolean): List<ZangiRecentGroup> {
        var group: ZangiRecentGroup? = null
        var prevNumber: String? = null
        var recentList = arrayListOf<ZangiRecentGroup>()
        var prevStartDate: Date? = null
        var prevStatus: RecentStatus? = null
        val all =
            if (missedOnly) StorageService.getRecentMissedHistory() else getRecentHistory()
        for (recent in all) {
            // Conference calls are matched by display number, all others by E.164 number.
            var recentNumber = recent.e164Number
            if (recent.isConferenceCall) {
                recentNumber = recent.displayNumber
            }
            val listSize = recentList.size
            if (group == null) {
                group = createNewGroup(recent)
                if (group != null) {
                    recentList.add(group)
                    prevStartDate = Date(recent.startTime)
                }
            } else {
                // prevNumber is first taken from the opening group when the second recent arrives,
                // and afterwards it changes only when a new group starts.
                if (prevNumber == null) {
                    prevNumber = group.e164NumberOrConferenceId
                }
                var result = false
                var sameDay = false
                // prevStartDate holds the start time of the current group's first recent, so
                // sameDay compares against the group's opening call by local year, month and day.
                if (prevStartDate != null) {
                    val startTimeDate = Date(recent.startTime)
                    if (startTimeDate.year == prevStartDate.year
                        && startTimeDate.month == prevStartDate.month
                        && startTimeDate.date == prevStartDate.date) {
                        sameDay = true
                    }
                }
                // A recent carrying a non-empty group uid matches by that uid and an equal status
                // id instead of by number.
                if (recent.groupFiledUid != null && !recent.groupFiledUid.isNullOrEmpty()) {
                    if (group.group?.filedUid == recent.groupFiledUid && group.status?.id == recent.status?.id) {
                        result = true
                    }
                } else {
                    if (recentNumber != null && recentNumber == prevNumber) {
                        result = true
                    }
                }
                // Same party on the same day joins the last group, unless the call switches between missed and not missed
                if (result && sameDay
                    && !(recent.status == RecentStatus.MISSED && prevStatus != null && prevStatus != RecentStatus.MISSED)
                    && !(recent.status != null && recent.status != RecentStatus.MISSED && prevStatus != null && prevStatus == RecentStatus.MISSED)) {
                    // Example: one number, one day, statuses MISSED, MISSED, then another non-null
                    // status gives a group of two missed calls and a new group for the third,
                    // because the split happens whenever MISSED is entered or left.
                    group = recentList[listSize - 1]
                } else {
                    group = createNewGroup(recent)
                    if (group != null) {
                        recentList.add(group)
                        prevStartDate = Date(recent.startTime)
                        prevNumber = group.e164NumberOrConferenceId
                    }
                }
            }
            prevStatus = recent.status
            group?.addRecent(recent)
        }

        return recentList
    }

    fun getRecentHistory(): List<ZangiRecent> {
        return StorageService.getRecentHistory()
    }

    /**
     * The badge is reset and the broadcast sent before the stored recents are deleted.
     */
    fun removeAll() {
        BadgeManager.missedCallsCount = 0
        val broadcast: Intent = Intent("com.zalrebex.dial.ScreenRecent.badge")
        MainApplication.mainContext.sendBroadcast(broadcast)
        StorageService.removeAllRecents()
    }

    fun removeRecent(callId: String?){
        StorageService.removeRecent(callId)
    }

    /**
     * Every call routed here raises the badge count. A notification is sent only when withPush is
     * set and either no session exists for sessionId or its hangUpCallInScreen flag is false.
     */
    fun showLocalMissedPush(recent: ZangiRecent, withPush: Boolean, sessionId: String?) {
        BadgeManager.missedCallsCount++
        if (withPush) {
            val session =
                AVSession.getSession(sessionId)
            if (session == null || session != null && !session.hangUpCallInScreen) {
                SignalingManager.missedPushNotify(recent)
            }
        }
    }
}
