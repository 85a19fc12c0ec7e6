package com.zalrebex.project.interfaces;

import android.view.View;

/** A tap or long press on a message's text at position: on a link (its url), or beside one (null). */
public interface LinkMovementMethodClickListener {
    void onClickListener(View view, String link, int position);

    void onLongClickListener(View view, String link, int position);
}
