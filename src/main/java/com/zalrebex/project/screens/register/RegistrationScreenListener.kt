package com.zalrebex.project.screens.register

import com.zalrebex.project.core.model.contact.Profile

/** What RegistrationScreenViewModel asks of the register page; it may call from a background thread. */
interface RegistrationScreenListener {
    fun goToPinScreen()
    fun showToast(res: Int)
    fun setUserData(regionCode: String, countryCode: String, countryName: String, number: String?, email: String?)
    fun setLoginBy()
    fun setRegisterObject(registrationObjact: RegistrationObjact)
    fun showAlertDialog(message: String?, cancelable: Boolean)
    fun showUserExistAlertDialog()
    fun setUserDataWithGoogleSignIn(profile: Profile?, number: String, email: String)
    fun registerOk()
    fun getCurrentLanguage(): String
}
