/*
 * A search bar built in code: a back button, a query field and a clear button, over a row of
 * filter chips that scrolls sideways. showSearch and closeSearch flip isSearchOpen, the bar's and
 * the tabs' visibility and the keyboard, and tell the SearchViewListener. Typed text goes through
 * onQueryChanged to the OnQueryTextListener together with the current filter. Chip taps go to the
 * SelectFilterListener with the current query. The settingQuery flag keeps the view's own resets
 * from reaching listeners, and a window hide closes the search unless setDontClose(true) came
 * first.
 */
package com.zalrebex.project.screens.sms.search.simplesearchview

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import com.zalrebex.project.screens.sms.search.enums.FilterType
import java.lang.ref.WeakReference

/**
 * The home search bar shared by the tab screens, laid over the toolbar. It stays hidden until its
 * menu item is tapped; then it shows a query field and a row of filters and hides the tabs. Query
 * changes, submits, clears and filter choices go to the listeners; the back button closes it.
 */
class SimpleSearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    /**
     * Told after the bar opens and after it closes.
     */
    interface SearchViewListener {
        fun onSearchViewShown()
        fun onSearchViewClosed()
    }

    /**
     * This view ignores the Boolean each method returns.
     */
    interface OnQueryTextListener {
        fun onQueryTextSubmit(query: String): Boolean
        fun onQueryTextChange(newText: String, filterType: FilterType): Boolean
        fun onQueryTextCleared(): Boolean
    }

    /**
     * Gets the newly chosen filter (NONE when the selected chip is tapped again) and the current
     * query text.
     */
    interface SelectFilterListener {
        fun selectFilter(filterType: FilterType, searchKey: String)
    }

    /**
     * True between showSearch and closeSearch; it guards both against repeat calls and gates the
     * query-change callbacks.
     */
    var isSearchOpen = false
        private set

    /** The filter chosen in the filter row; NONE when none is. */
    var filterType = FilterType.NONE
        private set

    private var searchViewListener: SearchViewListener? = null
    private var queryTextListener: OnQueryTextListener? = null
    private var selectFilterListener: SelectFilterListener? = null
    private var tabLayout: TabLayout? = null
    private var underView: WeakReference<RecyclerView>? = null
    /**
     * Works once: the next window hide while the search is open clears it, and closeSearch clears
     * it too.
     */
    private var dontClose = false
    /** Set while the view changes the query itself, so the listener hears only the user's typing. */
    private var settingQuery = false

    private val queryText: EditText
    private val clearButton: ImageButton
    /**
     * Insertion order follows FILTER_TITLES; NONE has no chip, so showFilter(NONE) shows every
     * chip unselected.
     */
    private val filterViews = LinkedHashMap<FilterType, TextView>()

    private val hideKeyboardOnScroll = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Only the start of a drag while the search is open hides the keyboard; settling
            // scrolls do not.
            if (isSearchOpen && newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                hideKeyboard()
            }
        }
    }

    init {
        // The bar stays hidden until showSearch.
        visibility = View.GONE
        setBackgroundColor(ContextCompat.getColor(context, R.color.color_white))
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        // The back button closes the search with the fade.
        row.addView(iconButton(R.drawable.ic_search_back, R.string.close) { closeSearch(true) })
        queryText = EditText(context).apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            setHint(R.string.search_hint)
            setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            background = null
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // afterTextChanged fires for typing and for setText alike, so onQueryChanged
                    // decides which changes to report.
                    onQueryChanged(s?.toString() ?: "")
                }
            })
            // Only the keyboard's search action submits, after hiding the keyboard; other actions
            // return false and get default handling.
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard()
                    queryTextListener?.onQueryTextSubmit(query)
                    true
                } else {
                    false
                }
            }
        }
        row.addView(queryText)
        clearButton = iconButton(R.drawable.ic_search_clear, R.string.clear) { clearQuery() }
        // onQueryChanged shows the clear button while the field has text.
        clearButton.visibility = View.GONE
        row.addView(clearButton)
        column.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 56.getDp()))

        val filters = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(8.getDp(), 0, 8.getDp(), 8.getDp())
        }
        // One chip per FILTER_TITLES entry; tapping the selected chip chooses NONE. For example,
        // with UNREAD selected, tapping UNREAD gives NONE and tapping PHOTOS gives PHOTOS.
        for ((type, title) in FILTER_TITLES) {
            val chip = TextView(context).apply {
                setText(title)
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                setPadding(12.getDp(), 6.getDp(), 12.getDp(), 6.getDp())
                setOnClickListener { chooseFilter(if (filterType == type) FilterType.NONE else type) }
            }
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.marginEnd = 8.getDp()
            filters.addView(chip, params)
            filterViews[type] = chip
        }
        // Colours every chip as unselected before the first show.
        showFilter(FilterType.NONE)
        column.addView(HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            addView(filters)
        })
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /** The text in the query field. */
    val query: String
        get() = queryText.text.toString()

    /** Makes a tap on the menu item open the search. */
    fun setMenuItem(menuItem: MenuItem) {
        // Replaces any click listener already on the item; returning true consumes the click.
        menuItem.setOnMenuItemClickListener {
            showSearch()
            true
        }
    }

    /** The tabs, hidden while the search is open. */
    fun setTabLayout(tabLayout: TabLayout) {
        this.tabLayout = tabLayout
    }

    /** The list under the search: dragging it while the search is open hides the keyboard. */
    fun setSearchViewUnderView(view: RecyclerView) {
        // The listener is taken off the previous list before it goes on the new one, so only the
        // latest list carries it.
        underView?.get()?.removeOnScrollListener(hideKeyboardOnScroll)
        view.addOnScrollListener(hideKeyboardOnScroll)
        underView = WeakReference(view)
    }

    fun setOnSearchViewListener(listener: SearchViewListener) {
        searchViewListener = listener
    }

    fun setOnQueryTextListener(listener: OnQueryTextListener) {
        queryTextListener = listener
    }

    fun setOnSelectFilterListener(listener: SelectFilterListener) {
        selectFilterListener = listener
    }

    /** With true, the search stays open the next time the app's window is hidden. */
    fun setDontClose(dontClose: Boolean) {
        this.dontClose = dontClose
    }

    fun showSearch() {
        // A second call while the search is open does nothing, so the listener is not told twice.
        if (isSearchOpen) return
        isSearchOpen = true
        // Cancels a close fade still running, whose end action would otherwise set GONE after the
        // reopen; alpha is reset because the fade may have stopped midway.
        animate().cancel()
        alpha = 1f
        visibility = View.VISIBLE
        tabLayout?.visibility = View.GONE
        queryText.requestFocus()
        inputMethodManager().showSoftInput(queryText, InputMethodManager.SHOW_IMPLICIT)
        searchViewListener?.onSearchViewShown()
    }

    /** Closes the search: the query and the filter are reset and the tabs come back. */
    fun closeSearch(animate: Boolean) {
        if (!isSearchOpen) return
        isSearchOpen = false
        // A pending dontClose does not carry over to the next opening.
        dontClose = false
        hideKeyboard()
        // isSearchOpen is already false and setQuery raises settingQuery, so this reset is not
        // reported; showFilter does not tell the SelectFilterListener either.
        setQuery("")
        showFilter(FilterType.NONE)
        tabLayout?.visibility = View.VISIBLE
        // With animate, the tabs show at once while the bar fades over CLOSE_DURATION (200 ms); it
        // then goes GONE with alpha back at 1 for the next show.
        if (animate) {
            animate().alpha(0f).setDuration(CLOSE_DURATION).withEndAction {
                visibility = View.GONE
                alpha = 1f
            }
        } else {
            visibility = View.GONE
        }
        // The listener is told at once, before any fade ends.
        searchViewListener?.onSearchViewClosed()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Only a hide while open counts: with dontClose set, the search survives that one hide and
        // the flag is cleared.
        if (visibility != View.VISIBLE && isSearchOpen) {
            if (dontClose) {
                dontClose = false
            } else {
                closeSearch(false)
            }
        }
    }

    private fun onQueryChanged(text: String) {
        // The clear button follows the text even during the view's own resets.
        clearButton.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        // Changes are reported only when typed while open, and always with the current filter.
        if (!settingQuery && isSearchOpen) {
            queryTextListener?.onQueryTextChange(text, filterType)
        }
    }

    /** Empties the query; the listener hears of it before the filter goes back to none. */
    private fun clearQuery() {
        // The emptied field is not reported as a change; the listener gets onQueryTextCleared, and
        // then the filter is reset without a selectFilter call.
        setQuery("")
        queryTextListener?.onQueryTextCleared()
        showFilter(FilterType.NONE)
    }

    private fun chooseFilter(type: FilterType) {
        // The filter is set first, so filterType already holds the new value when the listener
        // runs.
        showFilter(type)
        selectFilterListener?.selectFilter(type, query)
    }

    private fun showFilter(type: FilterType) {
        filterType = type
        for ((filter, chip) in filterViews) {
            val selected = filter == type
            chip.setBackgroundResource(if (selected) R.drawable.search_filter_selected_bg else R.drawable.search_filter_bg)
            chip.setTextColor(ContextCompat.getColor(context, if (selected) R.color.color_white else R.color.app_main_color))
        }
    }

    private fun setQuery(text: String) {
        // The text watcher runs inside setText, so the flag is true only for that call.
        settingQuery = true
        queryText.setText(text)
        settingQuery = false
    }

    private fun hideKeyboard() {
        inputMethodManager().hideSoftInputFromWindow(queryText.windowToken, 0)
    }

    private fun inputMethodManager() =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    /**
     * A 48dp square button with no background and its content description from a string resource.
     */
    private fun iconButton(icon: Int, description: Int, onClick: () -> Unit) = ImageButton(context).apply {
        setImageResource(icon)
        contentDescription = context.getString(description)
        background = null
        layoutParams = LinearLayout.LayoutParams(48.getDp(), 48.getDp())
        setOnClickListener { onClick() }
    }

    private companion object {
        /**
         * The fade length of an animated close, in milliseconds.
         */
        const val CLOSE_DURATION = 200L

        /** The filters offered, in the order shown, with their titles. */
        val FILTER_TITLES = listOf(
            FilterType.UNREAD to R.string.search_filter_unread,
            FilterType.PHOTOS to R.string.search_filter_photos,
            FilterType.VIDEOS to R.string.search_filter_videos,
            FilterType.GIF to R.string.search_filter_gifs,
            FilterType.LINKS to R.string.search_filter_links,
            FilterType.DOCUMENT to R.string.search_filter_documents,
            FilterType.AUDIO to R.string.search_filter_audio
        )
    }
}
