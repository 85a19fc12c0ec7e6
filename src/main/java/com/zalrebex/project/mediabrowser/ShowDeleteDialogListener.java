/*
 * Each action has a one-message overload and a list overload. from tells the implementation where
 * the request started, and isCanFofEveryware whether the dialog may offer deletion for everyone.
 */
package com.zalrebex.project.mediabrowser;

import android.app.Activity;

import com.zalrebex.project.core.model.sms.ZangiMessage;

import java.util.List;

/** Deletes messages for the user only or for everyone, after asking in the delete dialog. */
public interface ShowDeleteDialogListener {
    void showDeleteDialog(Activity activity, ZangiMessage item, boolean isCanFofEveryware, ShowDeleteDialogEnum from);

    void showDeleteDialog(Activity activity, List<ZangiMessage> items, boolean isCanFofEveryware, ShowDeleteDialogEnum from);

    /**
     * Deletes without the dialog, as the deleteForMe methods do.
     */
    void deleteEverywhere(ZangiMessage message, ShowDeleteDialogEnum from);

    void deleteEverywhere(List<ZangiMessage> list, ShowDeleteDialogEnum from);

    void deleteForMe(ZangiMessage message, ShowDeleteDialogEnum from);

    void deleteForMe(List<ZangiMessage> list, ShowDeleteDialogEnum from);
}
