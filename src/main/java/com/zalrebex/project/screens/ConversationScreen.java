package com.zalrebex.project.screens;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** The chat screen as its message list sees it: the list, its layout manager and the bar shown once the user left the group. */
public abstract class ConversationScreen extends BaseScreen {

    /** A chat's wallpaper: the app's default, none (a plain colour), or a picture of the user's. */
    public enum BgType {
        DEF_BG,
        NO_BG,
        CUSTOM_BG
    }

    public RecyclerView recyclerView;
    public LinearLayoutManager linearLayoutManager;
    protected View mKickBottomLayout;

    public View getMKickBottomLayout() {
        return mKickBottomLayout;
    }
}
