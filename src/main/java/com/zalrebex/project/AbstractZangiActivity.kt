package com.zalrebex.project

import android.content.Context
import android.content.Intent
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.ContactInfoActivity

/** The app's screens' activity, which opens the info screens. */
abstract class AbstractZangiActivity : BaseFragmentActivity() {
    companion object {
        /** Opens ContactsManagerHelper's contact's info; isRecentInfo: opened from the call history. */
        @JvmStatic
        fun startContactInfoACtivity(context: Context?, isRecentInfo: Boolean) {
            context ?: return
            ContactsManagerHelper.isRecentInfo = isRecentInfo
            context.startActivity(Intent(context, ContactInfoActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
