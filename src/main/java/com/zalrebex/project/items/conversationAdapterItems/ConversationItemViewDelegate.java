/*
 * The list owner implements this and passes it to each ConversationItemView, which hands it to
 * every content item it binds. Rows pass the message and their adapter position so the owner can
 * act directly. isItemInSelectionMode is the only method that returns a value; every other method
 * is a void notification.
 */
package com.zalrebex.project.items.conversationAdapterItems;

import android.view.View;

import com.zalrebex.project.bottomPanel.GroupMemberTagModel;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.screens.ReplyedView;

/** What a message row asks of its list: taps on its bubble, media, links, reply and tags. */
public interface ConversationItemViewDelegate {
    void loadMap(ZangiMessage message);

    void playYoutubeVideo(ZangiMessage message);

    void updateLinkItem(ZangiMessage message, int position);

    void mediaImageClick(int position, ZangiMessage message, View view, String path);

    void bubbleClick(int position, ZangiMessage message);

    void itemsOnLongClickFunctionality(int position);

    void itemsOnClickFunctionality(int position);

    void forwardMessage(ZangiMessage message);

    void onReplyViewClick(ReplyedView replyedView);

    boolean isItemInSelectionMode();

    void onAvatarTaped(ZangiMessage message);

    void onGroupTagMemberClick(GroupMemberTagModel tag);
}
