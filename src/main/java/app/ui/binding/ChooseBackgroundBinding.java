/*
 * Builds a holder of typed references to the views of the screen_choose_background layout, so
 * callers do not need to look views up themselves. Both inflate overloads build the view tree and
 * pass its root to bind. bind finds each required child by id. It throws, naming the missing id,
 * when one is absent, and otherwise calls the private constructor. The references are final, so a
 * binding stays tied to the view tree it was built from.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.zalrebex.project.recyclerview.ZScreenChooseBackgroundRecyclerView;
import com.zalrebex.project.utils.ZProgressBar;
import com.google.android.material.appbar.AppBarLayout;

import androidx.viewbinding.ViewBindings;
import res.IdRes;
import res.LayoutRes;

public final class ChooseBackgroundBinding {
    /**
     * Kept private and exposed only through getRoot. It is typed as RelativeLayout because bind
     * casts the root to that type.
     */
    private final RelativeLayout rootView;

    public final LinearLayout buttons;

    public final ZScreenChooseBackgroundRecyclerView chooseBgGridView;

    public final AppBarLayout layoutTop;

    public final ImageView noneBackCheck;

    public final FrameLayout noneButton;

    public final TextView openGalleryButton;

    public final ZProgressBar progressBar;

    public final FrameLayout progressLayout;

    public final TextView setAppDefaultButton;

    public final TextView textView;

    public final Toolbar toolbar;

    public final View toolbarShadow;

    /**
     * Private, so bind is the only way to build a binding, and every reference passed here has
     * already been checked non-null.
     */
    private ChooseBackgroundBinding(RelativeLayout rootView, LinearLayout buttons,
            ZScreenChooseBackgroundRecyclerView chooseBgGridView, AppBarLayout layoutTop,
            ImageView noneBackCheck, FrameLayout noneButton,
            TextView openGalleryButton, ZProgressBar progressBar,
            FrameLayout progressLayout, TextView setAppDefaultButton,
            TextView textView, Toolbar toolbar, View toolbarShadow) {
        this.rootView = rootView;
        this.buttons = buttons;
        this.chooseBgGridView = chooseBgGridView;
        this.layoutTop = layoutTop;
        this.noneBackCheck = noneBackCheck;
        this.noneButton = noneButton;
        this.openGalleryButton = openGalleryButton;
        this.progressBar = progressBar;
        this.progressLayout = progressLayout;
        this.setAppDefaultButton = setAppDefaultButton;
        this.textView = textView;
        this.toolbar = toolbar;
        this.toolbarShadow = toolbarShadow;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Same as inflate(inflater, null, false). With no parent, nothing is attached and no container
     * supplies layout params for the root.
     */
    public static ChooseBackgroundBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ChooseBackgroundBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // attachToParent is never forwarded to the inflater, so the result is always the layout's
        // own root rather than the parent. Passing parent still lets the inflater build layout
        // params for the root.
        View root = inflater.inflate(LayoutRes.screen_choose_background, parent, false);
        if (attachToParent) {
            // parent must be non-null on this path. A null parent with attachToParent true throws
            // NullPointerException here.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Views are looked up in a fixed order and the method stops at the first one not found. If
     * several are missing, only the first in this order is reported.
     */
    public static ChooseBackgroundBinding bind(View rootView) {
        // A missing view breaks out of the block with its id for the error below.
        int id;
        missingId: {
            id = IdRes.buttons;
            LinearLayout buttons = ViewBindings.findChildViewById(rootView, id);
            if (buttons == null) {
                break missingId;
            }

            id = IdRes.chooseBgGridView;
            ZScreenChooseBackgroundRecyclerView chooseBgGridView = ViewBindings.findChildViewById(rootView, id);
            if (chooseBgGridView == null) {
                break missingId;
            }

            id = IdRes.layout_top;
            AppBarLayout layoutTop = ViewBindings.findChildViewById(rootView, id);
            if (layoutTop == null) {
                break missingId;
            }

            id = IdRes.noneBackCheck;
            ImageView noneBackCheck = ViewBindings.findChildViewById(rootView, id);
            if (noneBackCheck == null) {
                break missingId;
            }

            id = IdRes.noneButton;
            FrameLayout noneButton = ViewBindings.findChildViewById(rootView, id);
            if (noneButton == null) {
                break missingId;
            }

            id = IdRes.openGalleryButton;
            TextView openGalleryButton = ViewBindings.findChildViewById(rootView, id);
            if (openGalleryButton == null) {
                break missingId;
            }

            id = IdRes.progressBar;
            ZProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = IdRes.progressLayout;
            FrameLayout progressLayout = ViewBindings.findChildViewById(rootView, id);
            if (progressLayout == null) {
                break missingId;
            }

            id = IdRes.setAppDefaultButton;
            TextView setAppDefaultButton = ViewBindings.findChildViewById(rootView, id);
            if (setAppDefaultButton == null) {
                break missingId;
            }

            id = IdRes.textView;
            TextView textView = ViewBindings.findChildViewById(rootView, id);
            if (textView == null) {
                break missingId;
            }

            id = IdRes.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = IdRes.toolbar_shadow;
            View toolbarShadow = ViewBindings.findChildViewById(rootView, id);
            if (toolbarShadow == null) {
                break missingId;
            }

            // Reached only after every lookup succeeded. The cast throws ClassCastException if
            // rootView is not a RelativeLayout.
            return new ChooseBackgroundBinding((RelativeLayout) rootView, buttons, chooseBgGridView,
                    layoutTop, noneBackCheck, noneButton, openGalleryButton, progressBar,
                    progressLayout, setAppDefaultButton, textView, toolbar, toolbarShadow);
        }
        // id still holds the value assigned just before the failed lookup. The local named
        // missingId does not clash with the label of the same name, because labels have their own
        // namespace.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing instead of returning null means callers never receive a partly bound object.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
