package com.zalrebex.project.screens.register

import com.zalrebex.project.core.model.contact.Profile

/** What SignInViewModel asks of the sign-in page; it may call from a background thread. */
interface SignInListener {
    fun goToPasswordScreen()
    fun goToPinScreen()
    fun showToast(res: Int)
    fun setUserData(regionCode: String, countryCode: String, countryName: String, number: String?, email: String?)
    fun setLoginBy(loginBy: Int)
    fun setRegisterObject(registrationObjact: RegistrationObjact)
    fun showAlert(message: String?, cancelable: Boolean)
    fun setUserDataWithGoogleSignIn(profile: Profile?, number: String, email: String)
    fun signInOk()
    fun showNotExistUserPopup()
}
