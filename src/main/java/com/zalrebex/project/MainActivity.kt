package com.zalrebex.project

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import app.ui.binding.HomeActivityBinding
import com.google.android.material.tabs.TabLayout
import com.zalrebex.project.screens.sms.search.simplesearchview.SimpleSearchView
import com.zalrebex.project.utils.ZBannedManager
import java.lang.ref.WeakReference
import com.zalrebex.project.core.services.impl.RegistrationService
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.screens.register.LoginActivity
import com.zalrebex.project.screens.settings.more.settings.ScreenTabMore
import com.zalrebex.project.services.PassCodeController

/** The home screen: toolbar, tab strip and the pager of tab screens. */
class MainActivity : AppCompatActivity() {

    lateinit var binding: HomeActivityBinding
        private set

    val toolbar: Toolbar
        get() = binding.toolbar
    val searchView: SimpleSearchView
        get() = binding.searchView
    val tabLayout: TabLayout
        get() = binding.tabLayout
    val topPanelContainer: FrameLayout
        get() = binding.topPanelContainer

    /** The tab screens in pager order: a title and how to make the screen. */
    private val tabs: List<Pair<Int, () -> Fragment>> = listOf(R.string.more_tab_title to { ScreenTabMore() })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = WeakReference(this)
        binding = HomeActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        binding.pager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getCount() = tabs.size
            override fun getItem(position: Int) = tabs[position].second()
            override fun getPageTitle(position: Int): CharSequence = getString(tabs[position].first)
        }
        binding.tabLayout.setupWithViewPager(binding.pager)
        if (isSignedIn()) {
            RegistrationService.start()
        } else if (savedInstanceState == null) {
            startActivityForResult(Intent(this, LoginActivity::class.java), LOGIN_REQUEST)
        }
    }

    /** The user has an access token and has passed the registration pages. */
    private fun isSignedIn(): Boolean =
        !AppUserManager.accessToken.isNullOrEmpty() && ZangiConfigurationService.getBoolean("isPassedAllRegistrationPages", false)

    /** The first run's login: signed in, the home screen connects; backed out of, the app closes. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != LOGIN_REQUEST) return
        if (resultCode == RESULT_OK) RegistrationService.start() else finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        ZangiPermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        ZBannedManager.showOrHideBannedView()
        if (PassCodeController.checkNeedToAddHideContentView()) {
            PassCodeController.openUnLockScreen(false)
        }
    }

    override fun onDestroy() {
        if (instance?.get() === this) {
            instance = null
        }
        super.onDestroy()
    }

    companion object {
        private var instance: WeakReference<MainActivity>? = null
        private const val LOGIN_REQUEST = 4100

        /** The live home screen, if there is one. */
        fun getInstance(): WeakReference<MainActivity>? = instance
    }
}
