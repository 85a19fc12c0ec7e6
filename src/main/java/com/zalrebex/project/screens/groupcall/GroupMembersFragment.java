/*
 * Builds the picker page in code: a title giving how many can be picked, a scrolling list with one
 * check box per member, and a Call button. Members without a number and this user get no box.
 * Checking and unchecking add and remove numbers in picked. The button is enabled only while
 * something is picked; it starts the call with those numbers and closes the page. onCreateView
 * reads members once, so setList must come before the view is made.
 */
package com.zalrebex.project.screens.groupcall;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalrebex.project.R;
import com.zalrebex.project.core.managers.ConferenceManager;
import com.zalrebex.project.core.managers.PremiumManager;
import com.zalrebex.project.core.model.sms.GroupMember;
import com.zalrebex.project.core.utils.AppUserManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks whom to call in a group too big for one group call: the group's members, of whom up to the
 * call's limit (4 people with this user, 1000 with premium) can be picked; Call calls them together.
 */
public class GroupMembersFragment extends Fragment {
    public static final String TAG = "GroupMembersFragment";

    private boolean parentIsHome;
    private List<GroupMember> members = new ArrayList<>();
    /**
     * Numbers of the checked members, in the order they were checked.
     */
    private final List<String> picked = new ArrayList<>();

    /** Opened over the home screen (going back closes it), rather than from a chat. */
    public boolean getParentIsHome() {
        return parentIsHome;
    }

    public void setParentIsHome(boolean parentIsHome) {
        this.parentIsHome = parentIsHome;
    }

    public void setList(List<GroupMember> members) {
        // A null list becomes an empty one, leaving only the title and a disabled Call button.
        this.members = members != null ? members : new ArrayList<>();
    }

    /** How many others can be picked: the call's limit less this user. */
    private int limit() {
        // For example, 4 - 1 = 3 others without premium, and 1000 - 1 = 999 with it.
        return (PremiumManager.INSTANCE.isPremium() ? 1000 : 4) - 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = new LinearLayout(getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(getResources().getColor(R.color.app_background));
        page.setClickable(true);
        TextView title = new TextView(getContext());
        title.setText(getString(R.string.calls_pick_members, limit()));
        title.setPadding(32, 32, 32, 16);
        page.addView(title);
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        Button call = new Button(getContext());
        call.setText(R.string.titel_call);
        call.setEnabled(false);
        for (GroupMember member : members) {
            String number = member.getMemberJid();
            // Members without a number get no check box, and neither does this user's own number,
            // matched as an exact string.
            if (number == null || number.equals(AppUserManager.INSTANCE.getUserNumber())) {
                continue;
            }
            CheckBox box = new CheckBox(getContext());
            box.setText(member.getDisplayName());
            box.setOnCheckedChangeListener((button, checked) -> {
                // At the limit, a new check is undone: with 3 picked and no premium, a fourth box
                // springs back. setChecked(false) calls this listener again with checked false;
                // that call's remove finds nothing, so picked stays as it was.
                if (checked && picked.size() >= limit()) {
                    button.setChecked(false);
                    return;
                }
                if (checked) {
                    picked.add(number);
                } else {
                    picked.remove(number);
                }
                call.setEnabled(!picked.isEmpty());
            });
            list.addView(box);
        }
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(list);
        // Height 0 with weight 1 gives the list the space left between the title and the Call
        // button, which keeps the button on screen.
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        call.setOnClickListener(v -> {
            // The call gets a copy, so the list it holds doesn't share later changes to picked.
            // Popping the back stack then closes this page.
            ConferenceManager.INSTANCE.startCall(null, new ArrayList<>(picked));
            getParentFragmentManager().popBackStack();
        });
        page.addView(call);
        return page;
    }
}
