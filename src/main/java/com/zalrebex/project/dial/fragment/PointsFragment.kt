/*
 * Shows a two-tab points screen and keeps its tabs and ViewPager2 pages in step. initView adds the
 * tabs and attaches a PointFragmentStateAdapter, which hosts the pages as child fragments tied to
 * this fragment's lifecycle. It then wires one listener in each direction: a tab selection moves
 * the pager, and a page swipe selects the matching tab.
 */
package com.zalrebex.project.dial.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import com.zalrebex.project.dial.adapter.PointFragmentStateAdapter
import com.zalrebex.project.screens.BaseScreen
import com.google.android.material.tabs.TabLayout
import res.IdRes
import res.LayoutRes

class PointsFragment : BaseScreen() {
    private var screen: View? = null
    private var viewPager: ViewPager2? = null
    private var tabLayout: TabLayout? = null
    private var pointFragmentStateAdapter: PointFragmentStateAdapter? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        screen = inflater.inflate(
            LayoutRes.fragment_points,
            container, false,
        )
        initView()
        return screen
    }

    private fun initView() {
        tabLayout = screen?.findViewById(IdRes.tab_layout)
        tabLayout?.let {
            // Tabs are added as Redeemed first and Earned second. Tab positions 0 and 1 therefore
            // match the pages the adapter creates at those positions.
            it.addTab(it.newTab().setText("Redeemed"))
        }
        tabLayout?.apply {
            addTab(newTab().setText("Earned"))
        }
        viewPager = screen?.findViewById(IdRes.view_pager2)
        // The adapter is built only while an activity is attached. Otherwise it stays null and the
        // pager gets no adapter.
        activity?.let {
            pointFragmentStateAdapter = PointFragmentStateAdapter(childFragmentManager, lifecycle)
        }
        viewPager?.let {
            it.adapter = pointFragmentStateAdapter
        }
        tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let { viewPager?.currentItem = tab.position }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

        })
        viewPager?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Selecting a tab that is already selected goes to onTabReselected, which does
                // nothing. So this callback and the tab listener stop after one round instead of
                // calling each other again.
                tabLayout?.selectTab(tabLayout?.getTabAt(position))

            }
        })

    }
}
