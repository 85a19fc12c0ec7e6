package com.zalrebex.project.screens.register

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.zalrebex.project.core.model.contact.Profile
import com.zalrebex.project.core.model.http.VirtualNetwork
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.core.utils.asyncThread
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.managers.LoginManager
import com.zalrebex.project.managers.RegistrationAnalyticManager
import java.io.IOException

/**
 * The first run's host, started by the home screen for a result: the welcome page, sign in and
 * register. The PIN and profile pages run in RegistrationActivity, started for a result; once it
 * reports the flow done, the invite page follows, and this activity finishes with RESULT_OK.
 */
class LoginActivity : AppCompatActivity(), LoginPagesListener {

    enum class ScreenEnum {
        REGISTER_OR_SIGN_IN,
        SIGN_IN,
        REGISTER,
        REGISTER_OK,
        FINISH_ACTIVITY_WITH_RESULT
    }

    private lateinit var container: FrameLayout
    private var current = ScreenEnum.REGISTER_OR_SIGN_IN
    /** The account the welcome page registered. */
    private var registered: RegistrationObjact? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        container = FrameLayout(this)
        container.id = savedInstanceState?.getInt(CONTAINER_ID_KEY) ?: View.generateViewId()
        setContentView(container)
        supportActionBar?.hide()
        if (savedInstanceState == null) showScreen(ScreenEnum.REGISTER_OR_SIGN_IN)
    }

    override fun showScreen(screen: ScreenEnum) {
        when (screen) {
            ScreenEnum.REGISTER_OR_SIGN_IN -> showPage(RegisterOrSignIn(), false)
            ScreenEnum.SIGN_IN -> showPage(SignInScreen(), true)
            ScreenEnum.REGISTER -> showPage(RegistrationScreen(), true)
            ScreenEnum.REGISTER_OK -> startRegistration(RegistrationActivity.StackEnum.HTTP_REGISTRATION_OK, registered)
            ScreenEnum.FINISH_ACTIVITY_WITH_RESULT -> {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(CONTAINER_ID_KEY, container.id)
    }

    override fun setCurrentScreen(screen: ScreenEnum) {
        current = screen
    }

    override fun makeAnalyticRequest(type: RegistrationAnalyticManager.RegisterAnalyticType) {
        Log.i(TAG, "registration step " + type.name)
    }

    /** The account the welcome page registered: it is kept as the signed-in user. */
    override fun setUserData(regionCode: String, countryCode: String, countryName: String, userId: String, email: String,
                             profile: Profile?, networks: List<VirtualNetwork>?) {
        LoginManager.signedIn(userId, email, countryCode)
        if (profile != null) ZangiProfileServiceImpl.getInstance().setMyProfile(profile)
        registered = RegistrationObjact(userId, email, userId, countryCode, regionCode, true, countryName)
    }

    /** The password page, for an account (the number, or the e-mail address) that has a password. */
    fun showPassword(login: String, isEmail: Boolean, countryCode: String) {
        showPage(PasswordScreen().apply {
            arguments = Bundle().apply {
                putString(PasswordScreen.LOGIN, login)
                putBoolean(PasswordScreen.IS_EMAIL, isEmail)
                putString(PasswordScreen.COUNTRY_CODE, countryCode)
            }
        }, true)
    }

    /**
     * Starts RegistrationActivity at page for user (null: the signed-in user); its RESULT_OK means
     * the user is signed in and passed the registration pages.
     */
    fun startRegistration(page: RegistrationActivity.StackEnum, user: RegistrationObjact?) {
        val intent = Intent(this, RegistrationActivity::class.java)
        intent.putExtra("BUNDLE_REGISTRATION_ENUM_KEY", page.ordinal)
        if (user != null) intent.putExtra(RegistrationActivity.REGISTRATION_OBJACT, Gson().toJson(user))
        startActivityForResult(intent, REGISTRATION_REQUEST)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REGISTRATION_REQUEST && resultCode == Activity.RESULT_OK) showInvitePage()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        ZangiPermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /** Leaving the invite page (the last one) ends the flow as its FAB does; the user is signed in. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (supportFragmentManager.findFragmentById(container.id) is InviteContactsFragment) {
            showScreen(ScreenEnum.FINISH_ACTIVITY_WITH_RESULT)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The invite page, the last one before home, with the user's invitation link from the server;
     * without an answer it opens without one.
     */
    private fun showInvitePage() {
        asyncThread {
            val deepLink = try {
                ZangiHTTPServices.getInstance().getDeepLink(false).takeIf { it.isOk }?.body
            } catch (e: IOException) {
                null
            }
            mainThread {
                if (!isFinishing) showPage(InviteContactsFragment().apply { arguments = Bundle().apply { putString("deepLink", deepLink) } }, false)
            }
        }
    }

    /** Shows page; back comes back to the page before it. */
    private fun showPage(page: Fragment, back: Boolean) {
        val transaction = supportFragmentManager.beginTransaction().replace(container.id, page)
        if (back) transaction.addToBackStack(null)
        transaction.commitAllowingStateLoss()
    }

    companion object {
        private const val TAG = "LoginActivity"
        private const val REGISTRATION_REQUEST = 4101
        private const val CONTAINER_ID_KEY = "container_id"
    }
}
