package com.zalrebex.project.services;

import com.zalrebex.project.PassCodeViewModelFactory;
import com.zalrebex.project.core.data.conversationVisibilityData.ConversationVisibilityData;
import com.zalrebex.project.core.data.conversationVisibilityData.ConversationVisibilityRepository;
import com.zalrebex.project.core.data.passCodeData.PassCodeData;
import com.zalrebex.project.core.data.passCodeData.PassCodeRepository;

/**
 * The pass code lock's and the hidden chats' stores as the screens reach them: made once by
 * injectPassCodeData, when the app starts.
 */
public class PassCodeDataFacade {
    private PassCodeViewModelFactory passCodeViewModelFactory;
    private ConversationVisibilityRepository conversationConfRepository;

    public void injectPassCodeData() {
        passCodeViewModelFactory = new PassCodeViewModelFactory(new PassCodeRepository(new PassCodeData()));
        conversationConfRepository = new ConversationVisibilityRepository(new ConversationVisibilityData());
    }

    public PassCodeViewModelFactory getPassCodeViewModelFactory() {
        return passCodeViewModelFactory;
    }

    public ConversationVisibilityRepository getConversationConfRepository() {
        return conversationConfRepository;
    }
}
