/*
 * Builds a full-screen scrolling help page from a fixed list of text and image rows. init paints
 * the background, then createRecyclerView asks createDataSource for the rows and hands them to a
 * HowToUseAppAdapter shown in a vertical list. createDataSource turns string, color and drawable
 * resources into HowToUseAppModel objects in display order. The rows are resolved against the
 * context's resources when the view is constructed and are not rebuilt afterward.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.widget.FrameLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.ZFramework.AnimationManager
import com.zalrebex.project.core.ZFramework.UIColor
import com.zalrebex.project.core.ZFramework.UIImage
import com.zalrebex.project.core.ZFramework.ZButton
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.managers.DrawableManager
import com.zalrebex.project.core.utils.ColorsManger
import com.zalrebex.project.recyclerview.ZHowToUseAppRecyclerView
import com.zalrebex.project.voice.ui.VoiceRecButton

import res.ColorRes
import res.DrawableRes
import res.IdRes
import res.StringRes

class HowToUseAppScreen(context: Context) : FrameLayout(context) {
    /**
     * recyclerView and adapter are public and nullable, but createRecyclerView assigns both during
     * init, so after construction they hold the list and its adapter.
     */
    var recyclerView: RecyclerView? = null
    var adapter: HowToUseAppAdapter? = null
    private lateinit var secButton: ZButton
    private lateinit var button: VoiceRecButton

    init {
        setBackgroundColor(ContextCompat.getColor(context, ColorsManger.background_color))
        // createRecyclerView must run here, after the background is set, because it reads
        // context.resources through createDataSource, and this view has no other point where the
        // rows are built.
        createRecyclerView()
    }

    /**
     * Returns 14 rows in the order they are shown: a bold heading, then four methods. Each method
     * has a colored bold 20F title, plain 17F explanation text and one image. Method 3 also has an
     * extra bold line between its title and its explanation. Each row is a fresh model, so no two
     * list positions share an object.
     */
    private fun createDataSource(): List<HowToUseAppModel> {
        val howToUseAppList = ArrayList<HowToUseAppModel>()

        // A text row sets type, isBold, textSize and text. Only the four method titles also set
        // textColor, so every other row keeps the model's default color.
        var question = HowToUseAppModel()
        question.type = HowToUseAppEnum.TEXT_TYPE
        question.isBold = true
        question.textSize = 20F
        question.text = context.resources.getString(StringRes.how_to_connect_with_friends_text)
        howToUseAppList.add(question)

        var shareNumber = HowToUseAppModel()
        shareNumber.type = HowToUseAppEnum.TEXT_TYPE
        shareNumber.isBold = true
        shareNumber.textSize = 20F
        // The method label and its topic are joined with one space into a single string, so they
        // form one row, not two.
        shareNumber.text = context.resources.getString(StringRes.method_1_text) + " " + context.resources.getString(StringRes.how_to_share_zangi_number_text)
        shareNumber.textColor = ColorRes.method_1
        howToUseAppList.add(shareNumber)

        var shareNumberDesc = HowToUseAppModel()
        shareNumberDesc.type = HowToUseAppEnum.TEXT_TYPE
        shareNumberDesc.isBold = false
        shareNumberDesc.textSize = 17F
        shareNumberDesc.text = context.resources.getString(StringRes.go_to_settings_your_zangi_number_text)

        howToUseAppList.add(shareNumberDesc)
        var image3 = HowToUseAppModel()
        // An image row sets only type and imageId and leaves the text fields at the model's
        // defaults.
        image3.type = HowToUseAppEnum.IMAGE_TYPE
        image3.imageId = DrawableManager.how_to_use_app_image_3
        howToUseAppList.add(image3)

        var invite = HowToUseAppModel()
        invite.type = HowToUseAppEnum.TEXT_TYPE
        invite.isBold = true
        invite.textSize = 20F
        invite.text = context.resources.getString(StringRes.method_2_text) + " " + context.resources.getString(StringRes.title_invite_to_zangi)
        invite.textColor = ColorRes.method_2
        howToUseAppList.add(invite)

        var inviteDesc = HowToUseAppModel()
        inviteDesc.type = HowToUseAppEnum.TEXT_TYPE
        inviteDesc.isBold = false
        inviteDesc.textSize = 17F
        inviteDesc.text = context.resources.getString(StringRes.go_to_contacts_tap_on_invite_friends_text)
        howToUseAppList.add(inviteDesc)

        var image4 = HowToUseAppModel()
        image4.type = HowToUseAppEnum.IMAGE_TYPE
        image4.imageId = DrawableManager.how_to_use_app_image_4
        howToUseAppList.add(image4)

        var dialNumberQuestion = HowToUseAppModel()
        dialNumberQuestion.type = HowToUseAppEnum.TEXT_TYPE
        dialNumberQuestion.isBold = true
        dialNumberQuestion.textSize = 20F
        // Unlike the other method titles, this one has no topic appended. The topic follows as its
        // own bold 20F row, with no textColor set.
        dialNumberQuestion.text = context.resources.getString(StringRes.method_3_text)
        dialNumberQuestion.textColor = ColorRes.method_3
        howToUseAppList.add(dialNumberQuestion)

        var dialNumberQuestionText = HowToUseAppModel()
        dialNumberQuestionText.type = HowToUseAppEnum.TEXT_TYPE
        dialNumberQuestionText.text = context.resources.getString(StringRes.how_to_call_your_friend_by_dialing_their_zangi_number_text)
        dialNumberQuestionText.isBold = true
        dialNumberQuestionText.textSize = 20F
        // The answer and image below belong to method 3. Moving rows changes what the reader sees
        // under each colored title.
        howToUseAppList.add(dialNumberQuestionText)

        var dialNumberAnswer = HowToUseAppModel()
        dialNumberAnswer.type = HowToUseAppEnum.TEXT_TYPE
        dialNumberAnswer.isBold = false
        dialNumberAnswer.textSize = 17F
        dialNumberAnswer.text = context.resources.getString(StringRes.if_you_know_your_friends_zangi_number_text)
        howToUseAppList.add(dialNumberAnswer)

        var image5 = HowToUseAppModel()
        image5.type = HowToUseAppEnum.IMAGE_TYPE
        image5.imageId = DrawableManager.how_to_use_app_image_5
        howToUseAppList.add(image5)

        var phoneNumber = HowToUseAppModel()
        phoneNumber.type = HowToUseAppEnum.TEXT_TYPE
        phoneNumber.isBold = true
        phoneNumber.textSize = 20F
        phoneNumber.text = context.resources.getString(StringRes.method_4_text) + " " + context.resources.getString(StringRes.how_to_call_a_zangi_number_by_adding_the_number_text)
        phoneNumber.textColor = ColorRes.method_4
        howToUseAppList.add(phoneNumber)

        var phoneNumberDesc = HowToUseAppModel()
        phoneNumberDesc.type = HowToUseAppEnum.TEXT_TYPE
        phoneNumberDesc.isBold = false
        phoneNumberDesc.textSize = 17F
        phoneNumberDesc.text = context.resources.getString(StringRes.go_to_contacts_tap_on_the_contacts_name_to_open_their_contact_info_text)
        howToUseAppList.add(phoneNumberDesc)

        var image1 = HowToUseAppModel()
        image1.type = HowToUseAppEnum.IMAGE_TYPE
        image1.imageId = DrawableManager.how_to_use_app_image_1
        // The images appear in the order 3, 4, 5, 1. Their position in this list decides where
        // they show, not the number in their name.
        howToUseAppList.add(image1)

        return howToUseAppList
    }

    private fun createRecyclerView() {
        recyclerView = ZHowToUseAppRecyclerView(context)
        recyclerView?.id = IdRes.how_to_use_recycler_id
        // The adapter gets the whole list once, when it is constructed. This class has no later
        // path that replaces or refreshes the rows, so any content change has to be made in
        // createDataSource.
        adapter = HowToUseAppAdapter(context, createDataSource())
        recyclerView?.adapter = adapter
        // A LinearLayoutManager built with only a context lays out rows vertically, which turns
        // the list into a single scrolling column.
        recyclerView?.layoutManager = LinearLayoutManager(context)
        // MATCH_PARENT in both directions makes the list fill this FrameLayout. It is the only
        // child this setup adds, so it covers the whole screen area.
        recyclerView?.layoutParams = RecyclerView.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        addView(recyclerView)
    }

    private fun createSecondTestButton() {
        val uiColor = UIColor.white
        val secButtonFrame = getSecondButtonFrame()
        secButton = ZButton(secButtonFrame, context)
        secButton.setBackgroundColor(uiColor)
        secButton.addTarget {
            button.layer.cornerRadius = button.frame.size.height / 2
            AnimationManager.animate(2f, 0f, .6f, 6f, {
                button.frame = getButtonAnimatedFrame()
                button.layer.cornerRadius = button.frame.size.height / 2
            })
        }

        addView(secButton)
    }

    private fun createTestButton() {
        button = VoiceRecButton(context)
        val image = UIImage(DrawableRes.keyboard_mic_active)
        button.setImage(image)
        val buttonFrame = getButtonFrame()
        button.frame = buttonFrame

        addView(button)
    }

    private fun getButtonFrame(): CGRect {
        val rect = CGRect()
        rect.origin.x = getDp(0f)
        rect.origin.y = getDp(0f)
        rect.size.width = getDp(0f)
        rect.size.height = getDp(0f)
        return rect
    }

    private fun getSecondButtonFrame(): CGRect {
        val rect = CGRect()
        rect.origin.x = getDp( 100f)
        rect.origin.y = getDp( 4.5f)
        rect.size.width = getDp(50f)
        rect.size.height = getDp(50f)
        return rect
    }


    private fun getButtonAnimatedFrame(): CGRect {
        val rect = CGRect()
        rect.origin.x = getDp(100f)
        rect.origin.y = getDp(100f)
        rect.size.width = getDp(150f)
        rect.size.height = getDp(150f)
        return rect
    }

    private fun getButtonAnimatedFrame1(): CGRect {
        val rect = CGRect()
        rect.origin.x = getDp(200f)
        rect.origin.y = getDp( 300f)
        rect.size.width = getDp(300f)
        rect.size.height = getDp( 300f)
        return rect
    }
}
