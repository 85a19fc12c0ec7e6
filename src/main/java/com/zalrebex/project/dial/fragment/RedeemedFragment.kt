/*
 * Shows the Redeemed page as a vertical RecyclerView of four fixed EarnedModel rows drawn by
 * RedeemedAdapter. onCreateView inflates the layout and only then calls createRecyclerView. That
 * method looks up the list inside the inflated view, fills the adapter from createDatasource and
 * sets a LinearLayoutManager. Rows have no click handling.
 */
package com.zalrebex.project.dial.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.dial.adapter.RedeemedAdapter
import com.zalrebex.project.dial.model.EarnedModel
import res.DrawableRes
import res.IdRes
import res.LayoutRes

class RedeemedFragment : Fragment() {
    private var screen: View? = null
    private var adapter: RedeemedAdapter? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The view is not attached to container here, because the fragment manager attaches the
        // returned view.
        screen = inflater.inflate(
            LayoutRes.fragment_redeemed,
            container, false,
        )
        createRecyclerView()
        return screen
    }

    private fun createDatasource(): List<EarnedModel> {
        val data = ArrayList<EarnedModel>()
        // The fields set differ by index. Row 0 sets only a title and points, with no date. Row 1
        // adds a date and the top-container flag, icon and title. Row 2 has a date only. Row 3 has
        // a date string that also holds a time.
        for (i in 0 until 4) {
            when (i) {
                0 -> {
                    val model = EarnedModel().apply {
                        title = "Rate"
                        points = "0.10*=0.10$"

                    }
                    data.add(model)
                }
                1 -> {
                    val model = EarnedModel().apply {
                        title = "Credit Purchase"
                        points = "0.10* - 0.10$"
                        pointsDate = "10.12.2022"
                        // Only this row sets hasTopContainer, together with topIconRes and
                        // topTitle. How they are drawn is left to RedeemedActivityItem.
                        hasTopContainer = true
                        topIconRes = DrawableRes.ic_date_fill
                        topTitle = "History"
                    }
                    data.add(model)
                }
                2 -> {
                    val model = EarnedModel().apply {
                        title = "Credit Purchase"
                        points = "0.10* - 0.10$"
                        pointsDate = "10.12.2022"
                    }
                    data.add(model)
                }
                3 -> {
                    val model = EarnedModel().apply {
                        title = "Credit Purchase"
                        points = "0.10* - 0.10$"
                        pointsDate = "10.12.2022 , 10:45"
                    }
                    data.add(model)
                }
            }
        }
        return data
    }

    private fun createRecyclerView() {
        val recyclerView: RecyclerView? = screen?.findViewById(IdRes.recycler_view)
        val datasource = createDatasource()
        adapter = RedeemedAdapter(context!!, datasource)
        recyclerView?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView?.adapter = adapter
    }
}
