/*
 * Turns a single message's delete, through the dialog or directly, into a call on the listener's
 * list methods. An album (combined message) is replaced by its parts.
 */
package com.zalrebex.project.mediabrowser;

import android.app.Activity;

import com.zalrebex.project.core.model.sms.ZangiMessage;

import java.util.ArrayList;
import java.util.List;

/** Takes one message's delete to the listener's list forms: an album stands for all its parts. */
public final class MediaBrowserDeleteHelper {
    private MediaBrowserDeleteHelper() {
    }

    public static void showDeleteDialog(ShowDeleteDialogListener listener, Activity activity, ZangiMessage item,
                                        boolean isCanFofEveryware, ShowDeleteDialogEnum from) {
        // Only the list overload is called, even when there is just one message.
        listener.showDeleteDialog(activity, parts(item), isCanFofEveryware, from);
    }

    public static void deleteEverywhere(ShowDeleteDialogListener listener, ZangiMessage message, ShowDeleteDialogEnum from) {
        listener.deleteEverywhere(parts(message), from);
    }

    public static void deleteForMe(ShowDeleteDialogListener listener, ZangiMessage message, ShowDeleteDialogEnum from) {
        listener.deleteForMe(parts(message), from);
    }

    /**
     * Builds a fresh list on each call: the combined message's parts, or the message alone. A
     * combined message with no parts gives an empty list.
     */
    private static List<ZangiMessage> parts(ZangiMessage message) {
        List<ZangiMessage> list = new ArrayList<>();
        if (message.isCombinedMessage()) {
            list.addAll(message.getCombinedMessages());
        } else {
            list.add(message);
        }
        return list;
    }
}
