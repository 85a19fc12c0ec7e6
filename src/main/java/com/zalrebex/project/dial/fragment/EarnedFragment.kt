/*
 * Shows the Earned page as a vertical RecyclerView of four fixed EarnedModel rows built in code.
 * onCreateView inflates the layout, and then createRecyclerView finds the list inside it. It fills
 * an EarnedAdapter with the rows from createDatasource and attaches a LinearLayoutManager. Taps on
 * a row are handled by EarnedAdapter, which opens TotalCallsFragment.
 */
package com.zalrebex.project.dial.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.dial.adapter.EarnedAdapter
import com.zalrebex.project.dial.model.EarnedModel
import res.DrawableRes
import res.IdRes
import res.LayoutRes

class EarnedFragment : Fragment() {
    private var screen: View? = null
    private var adapter: EarnedAdapter? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment framework attaches the returned view to
        // container. screen must be set before createRecyclerView runs, because that method
        // searches inside it.
        screen = inflater.inflate(
            LayoutRes.fragment_earned,
            container, false,
        )
        createRecyclerView()

        return screen
    }

    private fun createDatasource(): List<EarnedModel> {
        val data = ArrayList<EarnedModel>()
        // Each index from 0 to 3 picks its own icon and title, and all four rows carry the same
        // points text. Row order on screen follows the order of the when branches.
        for (i in 0 until 4) {
            when (i) {
                0 -> {
                    val model = EarnedModel().apply {
                        iconRes = DrawableRes.ic_calls_duration_icon_in_pints_svg
                        title = "Total calls duration"
                        points = "0.10pt"
                    }
                    data.add(model)
                }
                1 -> {
                    val model = EarnedModel().apply {
                        iconRes = DrawableRes.ic_number_calls_in_pints_svg
                        title = "The number of calls"
                        points = "0.10pt"
                    }
                    data.add(model)
                }
                2 -> {
                    val model = EarnedModel().apply {
                        iconRes = DrawableRes.ic_number_messages_in_pints_svg
                        title = "Number of messages sent"
                        points = "0.10pt"
                    }
                    data.add(model)

                }
                3 -> {
                    val model = EarnedModel().apply {
                        iconRes = DrawableRes.ic_online_duration_icon_in_pints_svg
                        title = "Total online duration"
                        points = "0.10pt"
                    }
                    data.add(model)

                }
            }
        }
        return data
    }

    private fun createRecyclerView() {
        // If the layout has no view with this id, recyclerView is null. The adapter is still built
        // but is never attached.
        val recyclerView: RecyclerView? =
            screen?.findViewById(IdRes.recycler_view)
        val datasource = createDatasource()
        adapter = EarnedAdapter(context!!, datasource)
        recyclerView?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView?.adapter = adapter
    }
}
