package com.zalrebex.project.bottomPanel

import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.zalrebex.project.core.model.sms.Conversation

/**
 * The member tags of a group chat's messages. A group chat whose input offers members to tag keeps
 * its controller in map.
 */
class GroupMemberTagChooseViewController {

    /**
     * The tags a message's msgInfo holds: {"tags":[{"number":"...","start":0,"end":5}]}; none when
     * it holds no tags.
     */
    fun getGroupMembersTagModels(msgInfo: String): ArrayList<GroupMemberTagModel> {
        val tags = ArrayList<GroupMemberTagModel>()
        try {
            val array = JsonParser.parseString(msgInfo).takeIf { it.isJsonObject }?.asJsonObject?.getAsJsonArray("tags") ?: return tags
            for (tag in array) {
                val json = tag.asJsonObject
                tags.add(GroupMemberTagModel(json.get("number")?.asString,
                    GroupMemberTagModel.Range(json.get("start").asInt, json.get("end").asInt)))
            }
        } catch (e: JsonParseException) {
        } catch (e: IllegalStateException) {
        }
        return tags
    }

    companion object {
        /** Each group chat's controller. */
        val map = HashMap<Conversation?, Any?>()
    }
}
