package com.zalrebex.project.screens

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.telephony.SmsManager
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.utils.ShareManger
import res.ColorRes
import res.StringRes

/**
 * A screen with its own toolbar above its content: subclasses add their view to mainView, may
 * turn on the toolbar's search and hear its text through onSearchTextChanged.
 */
open class FragmentWithToolBar : BaseScreen() {

    lateinit var toolBar: Toolbar
    lateinit var mainView: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = requireContext()
        toolBar = Toolbar(context).apply {
            setBackgroundColor(ContextCompat.getColor(context, ColorRes.app_main_color))
            setTitleTextColor(ContextCompat.getColor(context, ColorRes.color_white))
            setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
            setNavigationOnClickListener { back() }
        }
        mainView = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(toolBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        return mainView
    }

    /** Shows or removes the search field in the toolbar. */
    fun setSearchEnabled(enabled: Boolean) {
        toolBar.menu.removeItem(SEARCH_ITEM_ID)
        if (!enabled) {
            return
        }
        val searchView = SearchView(requireContext())
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                hideKeyPad(searchView)
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                onSearchTextChanged(newText)
                return true
            }
        })
        toolBar.menu.add(0, SEARCH_ITEM_ID, 0, StringRes.search)
            .setIcon(androidx.appcompat.R.drawable.abc_ic_search_api_material)
            .setActionView(searchView)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
    }

    /** The search field's text changed. */
    open fun onSearchTextChanged(text: String?) {
    }

    /**
     * Sends text by SMS to each of the numbers (separated by ";"), in as many parts as it needs; runs
     * in the background. Without the SEND_SMS permission, the messaging app opens with the SMS instead.
     */
    fun inviteBySMS(numbers: String, text: String) {
        val context = activity ?: return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            try {
                context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$numbers")).putExtra("sms_body", text))
            } catch (e: ActivityNotFoundException) {
                ShareManger.share(ZangiMessage().apply { messageType = MessageType.text; msg = text }, context)
            }
            return
        }
        @Suppress("DEPRECATION")
        val sms = SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId())
        val parts = sms.divideMessage(text)
        numbers.split(";").filter { it.isNotBlank() }.forEach { sms.sendMultipartTextMessage(it, null, parts, null, null) }
    }

    private companion object {
        const val SEARCH_ITEM_ID = 1
    }
}
