package com.zalrebex.project.utils;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zalrebex.project.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * The app's alert dialogs: builders in the app's style, the usual message dialogs, and the one
 * current dialog, which screens set when they show a dialog and dismiss when they leave.
 */
public final class AlertDialogUtils {
    /** Alerts are this wide at most, in dp, and keep this margin to the screen's sides. */
    private static final int ALERT_MAX_WIDTH_DP = 310;
    private static final int ALERT_SIDE_MARGIN_DP = 24;

    private static WeakReference<Dialog> currentDialog;

    private AlertDialogUtils() {
    }

    public static AlertDialog.Builder getAlertDialog(Context context) {
        return new AlertDialog.Builder(context);
    }

    /** The dialog set last, while it is still alive. */
    public static Dialog getCurrentDialog() {
        return currentDialog == null ? null : currentDialog.get();
    }

    public static void setCurrentDialog(Dialog dialog) {
        currentDialog = dialog == null ? null : new WeakReference<>(dialog);
    }

    /** Dismisses the current dialog if it is showing, and forgets it. */
    public static void dismissCurrentDialog() {
        Dialog dialog = getCurrentDialog();
        currentDialog = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /** The width of an alert window in pixels. */
    public static int getAlertSize() {
        Point display = ProjectUtils.getDisplaySize();
        return Math.min(display.x - 2 * ProjectUtils.dpToPx(ALERT_SIDE_MARGIN_DP), ProjectUtils.dpToPx(ALERT_MAX_WIDTH_DP));
    }

    public static void showAlertWithMessage(Context context, int messageId, boolean cancelable) {
        if (context != null) {
            showAlertWithMessage(context, context.getString(messageId), cancelable);
        }
    }

    /** The message under the app's name, with an OK button. */
    public static void showAlertWithMessage(Context context, String message, boolean cancelable) {
        if (context != null) {
            show(context, context.getString(R.string.app_name), message,
                    context.getString(R.string.ok), null, null, null, cancelable);
        }
    }

    public static void showAlertWithMessage(Context context, int titleId, int messageId, int okId,
                                            DialogInterface.OnClickListener okListener, boolean cancelable) {
        if (context != null) {
            show(context, context.getString(titleId), context.getString(messageId),
                    context.getString(okId), okListener, null, null, cancelable);
        }
    }

    public static void showAlertWithMessage(Context context, int titleId, int messageId, int positiveId, int negativeId,
                                            DialogInterface.OnClickListener positiveListener,
                                            DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        if (context != null) {
            showAlertWithMessage(context, titleId, context.getString(messageId), positiveId, negativeId,
                    positiveListener, negativeListener, cancelable);
        }
    }

    public static void showAlertWithMessage(Context context, int titleId, String message, int positiveId, int negativeId,
                                            DialogInterface.OnClickListener positiveListener,
                                            DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        if (context != null) {
            show(context, context.getString(titleId), message, context.getString(positiveId), positiveListener,
                    context.getString(negativeId), negativeListener, cancelable);
        }
    }

    /** Like showAlertWithMessage, with the message read as HTML and its links tappable. */
    public static void showHtmlAlertWithMessage(Context context, int titleId, int messageId, int positiveId, int negativeId,
                                                DialogInterface.OnClickListener positiveListener,
                                                DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        if (context == null) {
            return;
        }
        AlertDialog dialog = show(context, context.getString(titleId),
                Html.fromHtml(context.getString(messageId), Html.FROM_HTML_MODE_LEGACY),
                context.getString(positiveId), positiveListener, context.getString(negativeId), negativeListener, cancelable);
        TextView messageView = dialog.findViewById(android.R.id.message);
        if (messageView != null) {
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /** Shows the text with a button that copies it to the clipboard. */
    public static void showAlertWithMessageForCopy(Context context, String text, boolean cancelable) {
        if (context == null) {
            return;
        }
        show(context, context.getString(R.string.app_name), text, context.getString(R.string.copy), (dialog, which) -> {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), text));
            Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
        }, context.getString(R.string.cancel), null, cancelable);
    }

    /** Asks before something is shared with other users: agree or decline. */
    public static void createContactPermissionDialog(Context context, int titleId, int messageId, int agreeId, int declineId,
                                                     DialogInterface.OnClickListener agreeListener,
                                                     DialogInterface.OnClickListener declineListener, boolean cancelable) {
        showAlertWithMessage(context, titleId, messageId, agreeId, declineId, agreeListener, declineListener, cancelable);
    }

    /** A list to choose one row from; the delegate gets the tapped row's text. */
    public static void showDialogList(Context context, Object item, AlertObject.FOR_WHICH_DIALOG_ENUM forWhich,
                                      AlertObject.DialogListItemClickDelegate delegate) {
        if (context == null) {
            return;
        }
        String[] rows;
        switch (forWhich) {
            case DELETE_USER_HISTORE:
            default:
                rows = new String[]{
                        context.getString(R.string.delete_history).toUpperCase(Locale.getDefault()),
                        context.getString(R.string.keep_history).toUpperCase(Locale.getDefault())
                };
                break;
        }
        AlertDialog dialog = getAlertDialog(context)
                .setItems(rows, (d, which) -> delegate.dialogItemClick(rows[which]))
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        setLayout(dialog);
        setCurrentDialog(dialog);
    }

    private static AlertDialog show(Context context, CharSequence title, CharSequence message,
                                     CharSequence positive, DialogInterface.OnClickListener positiveListener,
                                     CharSequence negative, DialogInterface.OnClickListener negativeListener,
                                     boolean cancelable) {
        AlertDialog.Builder builder = getAlertDialog(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(cancelable);
        builder.setPositiveButton(positive, positiveListener);
        if (negative != null) {
            builder.setNegativeButton(negative, negativeListener);
        }
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
        setLayout(dialog);
        setCurrentDialog(dialog);
        return dialog;
    }

    private static void setLayout(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
