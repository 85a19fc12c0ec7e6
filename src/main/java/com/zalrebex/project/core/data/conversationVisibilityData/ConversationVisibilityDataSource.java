/*
 * Stores a code and an enabled flag for hiding conversations, plus a visibility status kept per
 * id. The suspending writes and reads have blocking counterparts such as readCode and readEnable
 * for callers outside coroutines.
 */
package com.zalrebex.project.core.data.conversationVisibilityData;

import kotlin.coroutines.Continuation;

public interface ConversationVisibilityDataSource {
    Object writeCode(String code, Continuation continuation);

    Object readCodeAsync(Continuation continuation);

    Object writeEnabled(boolean enabled, Continuation continuation);

    Object readEnabledAsync(Continuation continuation);

    String readCode();

    boolean readEnable();

    Object addVisibilityStatus(String id, Continuation continuation);

    /**
     * A blocking check of one id, unlike the suspending add, delete and clear.
     */
    boolean getVisibilityStatus(String id);

    Object deleteVisibilityStatus(String id, Continuation continuation);

    Object clearVisibilityStatus(Continuation continuation);

    Object resetHideConversationOldData(Continuation continuation);
}
