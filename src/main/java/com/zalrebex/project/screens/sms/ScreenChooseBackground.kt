/*
 * Looks the chat up by the jid in its arguments and offers three choices that all end in choose():
 * the gallery's result, NO_BACKGROUND, or ConversationManager's default path. choose() saves the
 * path on the stored chat, and also on the open chat when it is the same one, then goes back.
 */
package com.zalrebex.project.screens.sms

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.ui.binding.ChooseBackgroundBinding
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.sms.gallery.enums.DestinationType

/**
 * A chat's wallpaper (the chat's jid in the arguments): a picture from the gallery, none (a plain
 * colour) or the app's default. It is kept with the chat (backgroundPath).
 */
class ScreenChooseBackground : BaseScreen() {
    /**
     * This is null when the arguments give no jid or no chat is stored for it; every choice is
     * then ignored.
     */
    private var conversation: Conversation? = null
    private lateinit var binding: ChooseBackgroundBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = ChooseBackgroundBinding.inflate(inflater, container, false)
        conversation = StorageService.getConversationItemByChat(arguments?.getString(ConversationManager.JID))
        binding.layoutTop.visibility = View.GONE
        binding.toolbarShadow.visibility = View.GONE
        binding.progressLayout.visibility = View.GONE
        binding.openGalleryButton.setOnClickListener {
            // The picked picture comes back through onActivityResult under GALLERY_REQUEST.
            screenService.openZangiFileGalleryActivityForResult(this, DestinationType.CHAT_BACKGROUND, GALLERY_REQUEST, null)
        }
        binding.noneButton.setOnClickListener { choose(NO_BACKGROUND) }
        binding.setAppDefaultButton.setOnClickListener { choose(ConversationManager.defaultBackgroundPath) }
        showChecked()
        return binding.root
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val path = data?.getStringExtra("com.zalrebex.dial.PHOTO_URI")
        // A cancelled pick, another request code or a missing path leaves the wallpaper as it was.
        if (requestCode == GALLERY_REQUEST && resultCode == Activity.RESULT_OK && path != null) choose(path)
    }

    private fun choose(path: String) {
        val chat = conversation ?: return
        chat.backgroundPath = path
        StorageService.updateConversation(chat)
        // The open chat's object gets the path too when it is the same chat, so it shows the new
        // wallpaper.
        ConversationManager.currentConversation?.takeIf { it.conversationJid == chat.conversationJid }?.backgroundPath = path
        showChecked()
        back()
    }

    private fun showChecked() {
        // Only NO_BACKGROUND shows a check; the default path or a gallery picture shows none.
        binding.noneBackCheck.visibility = if (conversation?.backgroundPath == NO_BACKGROUND) View.VISIBLE else View.GONE
    }

    companion object {
        /** The wallpaper of a chat that has none: a plain colour. */
        const val NO_BACKGROUND = "def_no_background"
        private const val GALLERY_REQUEST = 1010
    }
}
