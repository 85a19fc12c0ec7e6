/*
 * Shows a vertical list of one hundred identical call rows and reports the visible range to a
 * PagingItem while the user scrolls. onCreateView inflates the layout, builds the list and its
 * scroll listener, and then looks up the PagingItem. The listener reads the pagingItem field each
 * time it fires, so finding the PagingItem after the listener is registered still works.
 */
package com.zalrebex.project.dial.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.dial.adapter.TotalCallsAdapter
import com.zalrebex.project.dial.item.PagingItem
import com.zalrebex.project.dial.model.EarnedModel
import res.IdRes
import res.LayoutRes

class TotalCallsFragment : Fragment() {
    private var screen: View? = null
    private var adapter: TotalCallsAdapter? = null
    private var pagingItem: PagingItem? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        screen = inflater.inflate(
            LayoutRes.fragment_total_cals,
            container, false,
        )
        createRecyclerView()
        createPagingItem()
        return screen
    }

    private fun createDatasource(): List<EarnedModel> {
        val data = ArrayList<EarnedModel>()
        // Every row has the same title, points and date, so rows differ only by position.
        for (i in 0 until 100) {
            val model = EarnedModel().apply {
                title = "Call duration"
                points = "+0.12pt"
                pointsDate = "10.12.2022"
            }
            data.add(model)
        }
        return data
    }

    private fun createPagingItem() {
        pagingItem = screen?.findViewById(IdRes.paging_item_id)
    }

    private fun createRecyclerView() {
        val recyclerView: RecyclerView? = screen?.findViewById(IdRes.recycler_view)
        val datasource = createDatasource()
        adapter = TotalCallsAdapter(context!!, datasource)
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView?.layoutManager = layoutManager
        recyclerView?.adapter = adapter
        // The listener uses the layoutManager local from above, so it reports positions from the
        // manager attached on the line before.
        val scrollListener = object :RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                // Passes the first and last visible positions and the row count. For example, with
                // rows 0 to 7 on screen it calls changeCount(0, 7, 100). When nothing is visible,
                // both positions are RecyclerView.NO_POSITION (-1), and a null adapter gives a
                // count of 0.
                pagingItem?.changeCount(firstVisibleItemPosition,lastVisibleItemPosition,adapter?.itemCount?:0)
            }
        }
        recyclerView?.addOnScrollListener(scrollListener)
    }
}
