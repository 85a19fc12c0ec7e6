package com.zalrebex.project.screens;

import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.sms.GroupMember;
import com.zalrebex.project.core.model.sms.MemberRole;
import com.zalrebex.project.core.model.sms.ZangiMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages selected in the open chat (a long press starts the selection) and the rows they
 * stand at. The listener hears the count and whether incoming or one-time messages are in it.
 */
public class ConversationSelectionManager {

    public interface SelectionListener {
        void selectionSizeChanged(int size);

        void messagesTypesChanged(boolean haveIncoming);

        void hideButtonIfNeeded(boolean isGroup);
    }

    private final boolean group;
    private final List<ZangiMessage> selectedMessages = new ArrayList<>();
    private final List<Integer> positionsList = new ArrayList<>();
    private SelectionListener delegate;

    public ConversationSelectionManager(boolean isGroup) {
        this.group = isGroup;
    }

    public void setDelegate(SelectionListener delegate) {
        this.delegate = delegate;
    }

    public boolean isGroup() {
        return group;
    }

    public List<ZangiMessage> getSelectedMessages() {
        return selectedMessages;
    }

    public List<Integer> getPositionsList() {
        return positionsList;
    }

    public boolean isEmpty() {
        return selectedMessages.isEmpty();
    }

    /** Selects message at position (-1 when the row is not known). */
    public void addItem(ZangiMessage message, int position) {
        if (!selectedMessages.contains(message)) {
            selectedMessages.add(message);
        }
        if (position != -1 && !positionsList.contains(position)) {
            positionsList.add(position);
        }
        changed();
    }

    public void removeItem(ZangiMessage message, int position) {
        selectedMessages.remove(message);
        positionsList.remove(Integer.valueOf(position));
        changed();
    }

    public void clearSelectedMessages() {
        selectedMessages.clear();
        changed();
    }

    public void clearPositionsList() {
        positionsList.clear();
    }

    /**
     * Delete for everyone: never in the user's own chat; in a group, incoming messages only for
     * its admins and owner.
     */
    public boolean canDeleteEverywhereSelectedMessages(boolean haveIncoming) {
        Conversation conversation = ConversationManager.INSTANCE.getCurrentConversation();
        if (conversation == null || conversation.isPersonal()) {
            return false;
        }
        if (group && haveIncoming) {
            GroupMember me = conversation.getMe();
            return me != null && (me.getMemberType() == MemberRole.ADMIN || me.getMemberType() == MemberRole.OWNER);
        }
        return true;
    }

    private void changed() {
        if (delegate == null) {
            return;
        }
        boolean haveIncoming = false;
        boolean haveOneTime = false;
        for (ZangiMessage message : selectedMessages) {
            haveIncoming |= message.isIncoming();
            haveOneTime |= message.isOneTimeMedia();
        }
        delegate.selectionSizeChanged(selectedMessages.size());
        delegate.messagesTypesChanged(haveIncoming);
        // One-time media is neither copied nor forwarded.
        if (haveOneTime) {
            delegate.hideButtonIfNeeded(false);
        }
    }
}
