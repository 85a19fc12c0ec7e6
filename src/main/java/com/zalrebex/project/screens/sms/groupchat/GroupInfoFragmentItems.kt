/*
 * Defines the rows of a group info screen and the views that draw them. A screen builds
 * GroupInfoFragmentItemsModel rows and stores all of them in GroupInfoDataSourceManager. The
 * adapter shows the visible ones and picks a view by the row's GroupInfoFragmentItemsModelType:
 * the button strip, a settings row, the add-member row or a member row. Each view's configure
 * copies the model's current fields into it, so a change made through a model's setters shows only
 * after configure runs again.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.model.sms.GroupMember
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.utils.AvatarImageView
import res.DrawableRes

/** What a group info row shows and does. */
enum class GroupInfoFragmentItemsInfoType {
    /**
     * Says which row it is and so what a tap does, while GroupInfoFragmentItemsModelType says how
     * it is drawn. SHARED_MEDIA through CLEAR_CHAT are all drawn as settings rows.
     */
    CALL_BUTTONS_TYPE, SHARED_MEDIA, NOTIFICATIONS, STEALTH_MODE, SCREEN_SHOT, NOTIFICATION_PREVIEW, CHAT_BACKGROUND,
    CHAT_VISIBILITY, GROUP_SETTINGS, CLEAR_CHAT, ADD_MEMBER_TYPE, MEMBER_TYPE
}

/** The view of a group info row (the adapter's view types are these ordinals). */
enum class GroupInfoFragmentItemsModelType { CALL_BUTTONS_TYPE, SETTING_TYPE, ADD_MEMBER_TYPE, MEMBER_TYPE }

/**
 * Which of the four buttons a GroupInfoCallButtonsModel is. GroupInfoCallButtonsLayout keeps one
 * field for each.
 */
enum class GroupInfoCallButtonsModelType { CALL_BUTTON_TYPE, VIDEO_BUTTON_TYPE, CHAT_BUTTON_TYPE, ADD_MEMBER_BUTTON_TYPE }

/**
 * title is a string resource id, which the layout passes to Button.setText(int).
 */
class GroupInfoCallButtonsModel(val type: GroupInfoCallButtonsModelType, val title: Int) {
    var isEnabled = true
        private set

    /**
     * The button picks up a change only when GroupInfoCallButtonsLayout.configure runs again.
     */
    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }
}

/** A group info row: its title, the text or number on its right, its call buttons or its member. */
class GroupInfoFragmentItemsModel(
    val itemInfoType: GroupInfoFragmentItemsInfoType,
    val itemType: GroupInfoFragmentItemsModelType,
    title: String = "",
    val callButtonsList: List<GroupInfoCallButtonsModel>? = null,
    val member: GroupMember? = null,
) {
    var titleText = title
        private set
    /**
     * getAndFilterList drops a row when this is false.
     */
    var isVisible = true
        private set
    /**
     * The settings row's right-hand value, empty until set. Examples are an admins count such as
     * "3" or the on/off text.
     */
    var propertyTextOrDigit = ""
        private set

    fun setVisible(visible: Boolean) {
        isVisible = visible
    }

    fun setPropertyTextOrDigit(text: String) {
        propertyTextOrDigit = text
    }

    fun setTitleText(text: String) {
        titleText = text
    }
}

/** The rows of the group info on screen, hidden ones included; the adapter shows the visible ones. */
object GroupInfoDataSourceManager {
    /**
     * One list shared by everyone who uses the object, so the last screen to assign it replaces
     * what any other stored.
     */
    var list: List<GroupInfoFragmentItemsModel> = emptyList()

    /**
     * Returns a new filtered list on each call. A row hidden later stays in a list that was taken
     * earlier, until this is called again.
     */
    fun getAndFilterList(): List<GroupInfoFragmentItemsModel> = list.filter { it.isVisible }
}

interface GroupInfoCallButtonsDelegate {
    fun callButtonClick()
    fun videoButtonClick()
    fun chatButtonClick()
    fun addMemberButtonClick()
}

interface GroupInfoFragmentItemsAdapterDelegate {
    fun sharedMediaItemClick()
    fun notificationItemClick()
    fun stealthItemClick()
    fun screenShotItemClick()
    fun notificationPreviewItemClick()
    fun chatBackgroundItemClick()
    fun chatVisibilityClick()
    fun groupSettingsItemClick()
    fun clearChatItemClick()
    fun addMemberItemClick()
    fun memberItemClick(member: GroupMember?)
    fun memberItemLongClick(member: GroupMember?)
}

/** The call, video, chat and add-member buttons; a disabled one is greyed. */
class GroupInfoCallButtonsLayout(context: Context) : LinearLayout(context) {
    var callButton: Button? = null
    var videoCallButton: Button? = null
    var chatButton: Button? = null
    var addMemberButton: Button? = null

    fun configure(model: GroupInfoFragmentItemsModel) {
        // Drops the old buttons first, so configuring a recycled view again does not add a second
        // set.
        removeAllViews()
        for (buttonModel in model.callButtonsList.orEmpty()) {
            val button = Button(context).apply { setText(buttonModel.title); isEnabled = buttonModel.isEnabled }
            // When two models share a type, the field keeps the last button, though both buttons
            // are shown.
            when (buttonModel.type) {
                GroupInfoCallButtonsModelType.CALL_BUTTON_TYPE -> callButton = button
                GroupInfoCallButtonsModelType.VIDEO_BUTTON_TYPE -> videoCallButton = button
                GroupInfoCallButtonsModelType.CHAT_BUTTON_TYPE -> chatButton = button
                GroupInfoCallButtonsModelType.ADD_MEMBER_BUTTON_TYPE -> addMemberButton = button
            }
            // Width 0 with weight 1 shares the strip equally, so four buttons get a quarter each.
            addView(button, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }
}

/** A settings row: the title, and its value on the right. */
class GroupInfoFragmentItem(context: Context) : LinearLayout(context) {
    val title = TextView(context).apply { textSize = 16f }
    val property = TextView(context).apply { setTextColor(Color.GRAY) }

    init {
        setPadding(getDp(16), getDp(14), getDp(16), getDp(14))
        // The title takes all the width left over, and the property sits at the end at its own
        // width.
        addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(property)
    }

    fun configure(model: GroupInfoFragmentItemsModel) {
        title.text = model.titleText
        property.text = model.propertyTextOrDigit
    }
}

class GroupInfoAddMemberItem(context: Context, rtl: Boolean) : TextView(context) {
    init {
        textSize = 16f
        setTextColor(Color.BLUE)
        // With rtl the text aligns to the end edge, otherwise to the start edge.
        gravity = if (rtl) Gravity.END else Gravity.START
        setPadding(getDp(16), getDp(14), getDp(16), getDp(14))
    }

    fun configure(model: GroupInfoFragmentItemsModel) {
        text = model.titleText
    }
}

/** A member: the avatar (which opens the avatar menu), the name and the role. */
class GroupInfoMemberItem(context: Context, rtl: Boolean) : LinearLayout(context) {
    val avatarImage = AvatarImageView(context).apply { setDefaultImageResId(DrawableRes.ic_default_contact_avatar) }
    val name = TextView(context).apply { textSize = 16f }
    val role = TextView(context).apply { setTextColor(Color.GRAY) }

    init {
        // Set for each view from rtl, so the avatar comes first on the reading side.
        layoutDirection = if (rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
        gravity = Gravity.CENTER_VERTICAL
        setPadding(getDp(16), getDp(8), getDp(16), getDp(8))
        addView(avatarImage, LayoutParams(getDp(42), getDp(42)))
        addView(name, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = getDp(12) })
        addView(role)
    }

    fun configure(model: GroupInfoFragmentItemsModel) {
        val member = model.member
        name.text = model.titleText
        // A plain member shows no role, and an owner or admin shows the role's name in lower case,
        // such as OWNER as "owner". With no member the text is null, which shows as empty.
        role.text = if (member?.memberType == MemberRole.MEMBER) "" else member?.memberType?.name?.lowercase()
        avatarImage.loadAvatar(member?.memberJid)
    }
}
