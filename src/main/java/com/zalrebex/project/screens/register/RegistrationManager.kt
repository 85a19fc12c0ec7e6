package com.zalrebex.project.screens.register

/** What a registration page asks of its host: the toolbar, the back arrow and the next page. */
interface RegistrationManager {
    fun setToolbarVisibility(visible: Boolean)
    fun setBackIconVisibility(visible: Boolean)
    fun show(stack: RegistrationActivity.StackEnum)
}
