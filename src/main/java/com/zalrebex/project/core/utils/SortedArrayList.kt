package com.zalrebex.project.core.utils

/** A list kept in its elements' order by insertSorted. */
class SortedArrayList<T : Comparable<T>> : ArrayList<T>() {
    /** Inserts item after the elements not greater than it. */
    fun insertSorted(item: T) {
        var index = size
        while (index > 0 && get(index - 1) > item) index--
        add(index, item)
    }
}
