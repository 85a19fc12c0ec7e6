package com.zalrebex.project.core.utils

/** List helpers. */
object ZangiListUtils {

    /**
     * The items for which test gives 1, in order; 0 leaves an item out, and -1 stops the walk
     * (what was found so far is returned).
     */
    fun <T> filterBreakable(list: List<T>, test: (T) -> Int): List<T>? {
        val result = ArrayList<T>()
        for (item in list) {
            when (test(item)) {
                -1 -> break
                1 -> result.add(item)
            }
        }
        return result
    }
}
