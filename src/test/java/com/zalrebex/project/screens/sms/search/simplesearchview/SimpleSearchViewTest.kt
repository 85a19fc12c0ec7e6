/*
 * Tests SimpleSearchView as MainActivity hosts it. The activity is built fresh in setUp for each
 * test, and child views are reached by walking the view tree with views. The first test hooks
 * every listener and opens the search through a toolbar menu item. It then types, picks a filter,
 * submits, clears and closes, records each callback as a string, and compares the whole sequence
 * at the end. The second test checks that setDontClose(true) keeps the search open through one
 * window hide only.
 */
package com.zalrebex.project.screens.sms.search.simplesearchview

import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.zalrebex.project.MainActivity
import com.zalrebex.project.screens.sms.search.enums.FilterType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SimpleSearchViewTest {
    private lateinit var home: MainActivity
    private lateinit var search: SimpleSearchView

    @Before
    fun setUp() {
        home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        search = home.searchView
    }

    @Test
    fun theMenuItemOpensTheSearchAndTypingFilteringClearingAndClosingReachTheListeners() {
        val events = mutableListOf<String>()
        // Once the tab layout is set, opening the search hides the tabs and closing it shows them
        // again, as the asserts below check.
        search.setTabLayout(home.tabLayout)
        search.setOnSearchViewListener(object : SimpleSearchView.SearchViewListener {
            override fun onSearchViewShown() {
                events += "shown"
            }

            override fun onSearchViewClosed() {
                events += "closed"
            }
        })
        search.setOnQueryTextListener(object : SimpleSearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                events += "submit $query"
                return false
            }

            override fun onQueryTextChange(newText: String, filterType: FilterType): Boolean {
                events += "change $newText $filterType"
                return false
            }

            override fun onQueryTextCleared(): Boolean {
                // This callback reads filterType from the view at the moment the clear is
                // reported. So the event records PHOTOS, while the assert after the click finds
                // NONE.
                events += "cleared ${search.filterType}"
                return false
            }
        })
        search.setOnSelectFilterListener(object : SimpleSearchView.SelectFilterListener {
            override fun selectFilter(filterType: FilterType, searchKey: String) {
                events += "filter $filterType $searchKey"
            }
        })
        val menu = home.toolbar.menu
        // The item is added with id 1 and handed to the view, and performIdentifierAction(1, 0)
        // clicks it.
        search.setMenuItem(menu.add(0, 1, 0, "Search"))

        menu.performIdentifierAction(1, 0)
        assertTrue(search.isSearchOpen)
        assertEquals(View.VISIBLE, search.visibility)
        assertEquals(View.GONE, home.tabLayout.visibility)

        // The search must hold exactly one EditText, because single throws otherwise.
        val field = views(search).filterIsInstance<EditText>().single()
        field.setText("ann")
        // The filter is found by its text. Its click reports filter PHOTOS with the text typed so
        // far, and it adds no change event.
        views(search).filterIsInstance<TextView>().single { it.text.toString() == "Photos" }.performClick()
        // Sending IME_ACTION_SEARCH is what produces the submit ann event in the expected list.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        views(search).filterIsInstance<ImageButton>().single { it.contentDescription == "Clear" }.performClick()
        assertEquals(FilterType.NONE, search.filterType)
        assertEquals("", field.text.toString())

        search.closeSearch(false)
        assertFalse(search.isSearchOpen)
        assertEquals(View.GONE, search.visibility)
        assertEquals(View.VISIBLE, home.tabLayout.visibility)
        // Setting the text once gives a single change event, and that event has filter NONE
        // because no filter was picked yet.
        assertEquals(listOf("shown", "change ann NONE", "filter PHOTOS ann", "submit ann", "cleared PHOTOS", "closed"), events)
    }

    @Test
    fun hidingTheWindowClosesTheSearchUnlessAskedOnceToStayOpen() {
        search.showSearch()
        // The first GONE leaves the search open. After a VISIBLE, a second GONE closes it, so the
        // flag covers a single hide.
        search.setDontClose(true)
        search.dispatchWindowVisibilityChanged(View.GONE)
        assertTrue(search.isSearchOpen)

        search.dispatchWindowVisibilityChanged(View.VISIBLE)
        search.dispatchWindowVisibilityChanged(View.GONE)
        assertFalse(search.isSearchOpen)
    }

    /**
     * Returns a depth-first list of the view and all its descendants, with the view first. A view
     * that is not a ViewGroup gives a list of one.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
}
