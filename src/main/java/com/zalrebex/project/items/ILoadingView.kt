package com.zalrebex.project.items

/** A view that shows that the job it started is under way (for example preparing an invitation). */
interface ILoadingView {
    fun showLoading()
    fun hideLoading()
}
