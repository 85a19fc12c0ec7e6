/*
 * Binds the home_activity_lollipop layout into a holder of typed references to its toolbar, tabs,
 * pager, search view, action buttons and containers. inflate creates the view tree without
 * attaching it, optionally adds it to parent, then passes it to bind. bind resolves each required
 * child by id in a fixed order. It throws NullPointerException naming the first absent one, and
 * otherwise constructs the binding. The root is held twice: as the private rootView and as the
 * public rootContainer.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.zalrebex.project.items.ZTabFloatingActionButton;
import com.zalrebex.project.screens.sms.search.simplesearchview.SimpleSearchView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import androidx.viewbinding.ViewBindings;
import res.IdRes;
import res.LayoutRes;

public final class HomeActivityBinding {
    private final RelativeLayout rootView;

    public final RelativeLayout containerExtendBar;

    public final CoordinatorLayout coordinator;

    public final RelativeLayout drawerLayout;

    /**
     * The same object as getRoot(). bind takes it from the root view instead of finding it by id.
     */
    public final RelativeLayout rootContainer;

    public final TextView enableFullScreenIntent;

    public final TextView enableNotification;

    public final ZTabFloatingActionButton fabButton;

    public final ZTabFloatingActionButton groupCallButton;

    public final AppBarLayout layoutTop;

    public final ViewPager pager;

    public final SimpleSearchView searchView;

    public final TabLayout tabLayout;

    public final Toolbar toolbar;

    public final FrameLayout topPanelContainer;

    /**
     * Private. bind passes the root view both as rootView and as rootContainer.
     */
    private HomeActivityBinding(RelativeLayout rootView, RelativeLayout containerExtendBar,
            CoordinatorLayout coordinator, RelativeLayout drawerLayout,
            RelativeLayout rootContainer, TextView enableFullScreenIntent,
            TextView enableNotification, ZTabFloatingActionButton fabButton,
            ZTabFloatingActionButton groupCallButton, AppBarLayout layoutTop,
            ViewPager pager, SimpleSearchView searchView, TabLayout tabLayout,
            Toolbar toolbar, FrameLayout topPanelContainer) {
        this.rootView = rootView;
        this.containerExtendBar = containerExtendBar;
        this.coordinator = coordinator;
        this.drawerLayout = drawerLayout;
        this.rootContainer = rootContainer;
        this.enableFullScreenIntent = enableFullScreenIntent;
        this.enableNotification = enableNotification;
        this.fabButton = fabButton;
        this.groupCallButton = groupCallButton;
        this.layoutTop = layoutTop;
        this.pager = pager;
        this.searchView = searchView;
        this.tabLayout = tabLayout;
        this.toolbar = toolbar;
        this.topPanelContainer = topPanelContainer;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Shorthand for inflate(inflater, null, false): nothing is attached and no parent supplies
     * layout params for the root.
     */
    public static HomeActivityBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static HomeActivityBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The inflater is always told not to attach, so the returned root is the layout's own root
        // and never the parent.
        View root = inflater.inflate(LayoutRes.home_activity_lollipop, parent, false);
        if (attachToParent) {
            // Requires a non-null parent whenever attachToParent is true, otherwise this call
            // throws NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each found view is held in a local and handed to the constructor only after every lookup has
     * passed, so no field is ever set to null.
     */
    public static HomeActivityBinding bind(View rootView) {
        // A missing view breaks out of the block with its id for the error below.
        int id;
        missingId: {
            id = IdRes.container_extend_bar;
            RelativeLayout containerExtendBar = ViewBindings.findChildViewById(rootView, id);
            if (containerExtendBar == null) {
                break missingId;
            }

            id = IdRes.coordinator;
            CoordinatorLayout coordinator = ViewBindings.findChildViewById(rootView, id);
            if (coordinator == null) {
                break missingId;
            }

            id = IdRes.drawer_layout;
            RelativeLayout drawerLayout = ViewBindings.findChildViewById(rootView, id);
            if (drawerLayout == null) {
                break missingId;
            }

            // The root needs no lookup and cannot be reported as missing. If it is not a
            // RelativeLayout, this cast throws ClassCastException rather than the missing-id
            // error. It sits between lookups, so a root of the wrong type fails only after
            // containerExtendBar, coordinator and drawerLayout were all found.
            RelativeLayout rootContainer = (RelativeLayout) rootView;

            id = IdRes.enable_full_screen_intent;
            TextView enableFullScreenIntent = ViewBindings.findChildViewById(rootView, id);
            if (enableFullScreenIntent == null) {
                break missingId;
            }

            id = IdRes.enablet_notification;
            TextView enableNotification = ViewBindings.findChildViewById(rootView, id);
            if (enableNotification == null) {
                break missingId;
            }

            id = IdRes.fabButton;
            ZTabFloatingActionButton fabButton = ViewBindings.findChildViewById(rootView, id);
            if (fabButton == null) {
                break missingId;
            }

            id = IdRes.group_call_button;
            ZTabFloatingActionButton groupCallButton = ViewBindings.findChildViewById(rootView, id);
            if (groupCallButton == null) {
                break missingId;
            }

            id = IdRes.layout_top;
            AppBarLayout layoutTop = ViewBindings.findChildViewById(rootView, id);
            if (layoutTop == null) {
                break missingId;
            }

            id = IdRes.pager;
            ViewPager pager = ViewBindings.findChildViewById(rootView, id);
            if (pager == null) {
                break missingId;
            }

            id = IdRes.searchView;
            SimpleSearchView searchView = ViewBindings.findChildViewById(rootView, id);
            if (searchView == null) {
                break missingId;
            }

            id = IdRes.tab_layout;
            TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
            if (tabLayout == null) {
                break missingId;
            }

            id = IdRes.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = IdRes.top_panel_container;
            FrameLayout topPanelContainer = ViewBindings.findChildViewById(rootView, id);
            if (topPanelContainer == null) {
                break missingId;
            }

            // rootView is cast a second time here. Both casts yield the same object as
            // rootContainer.
            return new HomeActivityBinding((RelativeLayout) rootView, containerExtendBar,
                    coordinator, drawerLayout, rootContainer, enableFullScreenIntent,
                    enableNotification, fabButton, groupCallButton, layoutTop, pager, searchView,
                    tabLayout, toolbar, topPanelContainer);
        }
        // Example: if toolbar is absent but every earlier view exists, id was last set to
        // IdRes.toolbar, so the message ends with that id's resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
