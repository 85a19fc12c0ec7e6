/*
 * Binds the screen_sms layout into a holder of typed references to its message list, empty-state
 * views, progress indicators and private-number panel. inflate builds the view tree, attaches it
 * to parent only on request, and passes the root to bind. bind checks each required child by id in
 * a fixed order. It throws NullPointerException naming the first one not found, and otherwise
 * builds the binding. The public rootContainer and the private root refer to the same view.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zalrebex.project.recyclerview.ZScreenSmsRecyclerView;
import com.zalrebex.project.utils.ZProgressBar;

import androidx.viewbinding.ViewBindings;
import res.IdRes;
import res.LayoutRes;

public final class SmsScreenBinding {
    /**
     * Private root, exposed through getRoot. The public rootContainer below refers to the same
     * view.
     */
    private final RelativeLayout rootView;

    public final ConstraintLayout appPrivateNumberLayout;

    public final View dividerLine;

    public final TextView noMessageText;

    public final LinearLayout noMessagesLayout;

    public final TextView noMessagesTitleText;

    public final ImageView privateNumberCallImage;

    public final TextView privateNumberDescription;

    public final TextView privateNumberInfoTitle;

    /**
     * A second progress bar, separate from progressBar. This one is found by
     * private_number_progress, the other by progress_bar.
     */
    public final ZProgressBar privateNumberProgress;

    public final ImageView privateNumberShareButton;

    public final ZProgressBar progressBar;

    /**
     * Not looked up by id. bind assigns the root view here, so it equals getRoot().
     */
    public final RelativeLayout rootContainer;

    public final TextView shareMethod;

    public final ZScreenSmsRecyclerView smsRecyclerView;

    public final TextView textHint;

    /**
     * Private, so bind is the only way to build a binding, and every argument has been checked
     * non-null or is the root itself.
     */
    private SmsScreenBinding(RelativeLayout rootView,
            ConstraintLayout appPrivateNumberLayout, View dividerLine,
            TextView noMessageText, LinearLayout noMessagesLayout,
            TextView noMessagesTitleText, ImageView privateNumberCallImage,
            TextView privateNumberDescription, TextView privateNumberInfoTitle,
            ZProgressBar privateNumberProgress,
            ImageView privateNumberShareButton, ZProgressBar progressBar,
            RelativeLayout rootContainer, TextView shareMethod,
            ZScreenSmsRecyclerView smsRecyclerView, TextView textHint) {
        this.rootView = rootView;
        this.appPrivateNumberLayout = appPrivateNumberLayout;
        this.dividerLine = dividerLine;
        this.noMessageText = noMessageText;
        this.noMessagesLayout = noMessagesLayout;
        this.noMessagesTitleText = noMessagesTitleText;
        this.privateNumberCallImage = privateNumberCallImage;
        this.privateNumberDescription = privateNumberDescription;
        this.privateNumberInfoTitle = privateNumberInfoTitle;
        this.privateNumberProgress = privateNumberProgress;
        this.privateNumberShareButton = privateNumberShareButton;
        this.progressBar = progressBar;
        this.rootContainer = rootContainer;
        this.shareMethod = shareMethod;
        this.smsRecyclerView = smsRecyclerView;
        this.textHint = textHint;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * The only inflate overload here. A null parent works only with attachToParent false, since
     * addView is called on parent otherwise.
     */
    public static SmsScreenBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The inflater is never asked to attach, so the root it returns is the layout root and can
        // be handed to bind directly.
        View root = inflater.inflate(LayoutRes.screen_sms, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups run in the order below, and the first missing view decides the reported id. For
     * example, if both divider_line and text_hint are absent, only divider_line is named.
     */
    public static SmsScreenBinding bind(View rootView) {
        // A missing view breaks out of the block with its id for the error below.
        int id;
        missingId: {
            id = IdRes.app_private_number_layout;
            ConstraintLayout appPrivateNumberLayout = ViewBindings.findChildViewById(rootView, id);
            if (appPrivateNumberLayout == null) {
                break missingId;
            }

            id = IdRes.divider_line;
            View dividerLine = ViewBindings.findChildViewById(rootView, id);
            if (dividerLine == null) {
                break missingId;
            }

            id = IdRes.no_message_text;
            TextView noMessageText = ViewBindings.findChildViewById(rootView, id);
            if (noMessageText == null) {
                break missingId;
            }

            id = IdRes.no_messages_layout;
            LinearLayout noMessagesLayout = ViewBindings.findChildViewById(rootView, id);
            if (noMessagesLayout == null) {
                break missingId;
            }

            id = IdRes.no_messages_title_text;
            TextView noMessagesTitleText = ViewBindings.findChildViewById(rootView, id);
            if (noMessagesTitleText == null) {
                break missingId;
            }

            id = IdRes.private_number_call_image;
            ImageView privateNumberCallImage = ViewBindings.findChildViewById(rootView, id);
            if (privateNumberCallImage == null) {
                break missingId;
            }

            id = IdRes.private_number_description;
            TextView privateNumberDescription = ViewBindings.findChildViewById(rootView, id);
            if (privateNumberDescription == null) {
                break missingId;
            }

            id = IdRes.private_number_info_title;
            TextView privateNumberInfoTitle = ViewBindings.findChildViewById(rootView, id);
            if (privateNumberInfoTitle == null) {
                break missingId;
            }

            id = IdRes.private_number_progress;
            ZProgressBar privateNumberProgress = ViewBindings.findChildViewById(rootView, id);
            if (privateNumberProgress == null) {
                break missingId;
            }

            id = IdRes.private_number_share_button;
            ImageView privateNumberShareButton = ViewBindings.findChildViewById(rootView, id);
            if (privateNumberShareButton == null) {
                break missingId;
            }

            id = IdRes.progress_bar;
            ZProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            // This cast runs between lookups. If the root is not a RelativeLayout,
            // ClassCastException is thrown after the earlier views were found but before
            // share_method is checked.
            RelativeLayout rootContainer = (RelativeLayout) rootView;

            id = IdRes.share_method;
            TextView shareMethod = ViewBindings.findChildViewById(rootView, id);
            if (shareMethod == null) {
                break missingId;
            }

            // The field name differs from its id, tab_sms_recycler_view. Renaming the id in the
            // layout requires changing this line.
            id = IdRes.tab_sms_recycler_view;
            ZScreenSmsRecyclerView smsRecyclerView = ViewBindings.findChildViewById(rootView, id);
            if (smsRecyclerView == null) {
                break missingId;
            }

            id = IdRes.text_hint;
            TextView textHint = ViewBindings.findChildViewById(rootView, id);
            if (textHint == null) {
                break missingId;
            }

            // Reached only when every lookup succeeded. The root is cast once more, giving the
            // same object as rootContainer.
            return new SmsScreenBinding((RelativeLayout) rootView, appPrivateNumberLayout,
                    dividerLine, noMessageText, noMessagesLayout, noMessagesTitleText,
                    privateNumberCallImage, privateNumberDescription, privateNumberInfoTitle,
                    privateNumberProgress, privateNumberShareButton, progressBar, rootContainer,
                    shareMethod, smsRecyclerView, textHint);
        }
        // Example: if only text_hint is absent, id was last set to IdRes.text_hint, and that id's
        // resource name is appended to the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
