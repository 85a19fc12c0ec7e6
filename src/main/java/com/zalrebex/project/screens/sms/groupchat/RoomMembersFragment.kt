/*
 * Builds the room-members screen around a RoomMembersModel and serves as that model's screen
 * delegate. When the view is created, the model gets weak references to the activity and this
 * fragment, loads, and only then gets the view. The options menu adds a collapsible search whose
 * typing goes to the model. The model may hide or show that search before the menu exists, so the
 * wanted visibility is stored and applied when the item is built. On destroy the model is told
 * before the fragment itself goes.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import com.zalrebex.project.screens.BaseScreen
import resources.StringRes
import java.lang.ref.WeakReference

/** The room-members screen of RoomManager's group: who is an admin, all admins, search. */
class RoomMembersFragment : BaseScreen(), RoomMembersModelDelegate {
    val model = RoomMembersModel()
    private var searchItem: MenuItem? = null
    /**
     * Starts true and holds the last value from changeMenuItemsVisability, so a menu built later
     * still starts with the right visibility.
     */
    private var searchVisible = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Without this the fragment's onCreateOptionsMenu is not called, and the search item is
        // never added.
        setHasOptionsMenu(true)
        val view = RoomMembersView(inflater.context)
        // The model holds only weak references to the activity and this fragment.
        model.activity = WeakReference(requireActivity() as AppCompatActivity)
        model.delegate = WeakReference(this)
        // model.view is assigned only after this call returns, so the view reference is not yet
        // there while loadModel runs.
        model.loadModel(context)
        model.view = WeakReference(view)
        return view
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        searchItem = menu.add(StringRes.room_members_search).apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
            actionView = SearchView(requireContext()).apply {
                setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    // Submit adds nothing, because results follow each keystroke; returning true
                    // marks the event as handled.
                    override fun onQueryTextSubmit(query: String?): Boolean = true
                    override fun onQueryTextChange(newText: String?): Boolean {
                        // Every change goes to the model, including an emptied field; newText may
                        // be null.
                        model.onSearchTextChanged(newText)
                        return true
                    }
                })
            }
            isVisible = searchVisible
        }
    }

    override fun changeMenuItemsVisability(visible: Boolean) {
        searchVisible = visible
        // searchItem stays null until the menu is built; until then only searchVisible records the
        // wish.
        searchItem?.isVisible = visible
    }

    override fun onDestroy() {
        // The model is shut down before the fragment's own teardown.
        model.onDestroy()
        super.onDestroy()
    }
}
