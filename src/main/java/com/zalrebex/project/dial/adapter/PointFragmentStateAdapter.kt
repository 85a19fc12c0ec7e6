/*
 * Supplies the two pages of a ViewPager2. Position 0 builds a RedeemedFragment and position 1 an
 * EarnedFragment, and each fragment is created new when the pager asks for it.
 */
package com.zalrebex.project.dial.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.zalrebex.project.dial.fragment.EarnedFragment
import com.zalrebex.project.dial.fragment.RedeemedFragment

open class PointFragmentStateAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle) : FragmentStateAdapter(fragmentManager, lifecycle) {
    override fun getItemCount(): Int {
        // This count must match the branches in createFragment, because any other position throws
        // IllegalStateException.
        return 2
    }

    override fun createFragment(position: Int): Fragment {
        return when(position){
            0->{
                RedeemedFragment()
            }
            1->{
                EarnedFragment()
            }
            else -> throw IllegalStateException("Fragment with this position not found !!!")
        }
    }

}
