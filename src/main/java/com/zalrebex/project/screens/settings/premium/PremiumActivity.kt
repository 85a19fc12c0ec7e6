/*
 * Builds the premium page in code: two TextViews placed under the toolbar by
 * setContentUnderToolbar. One shows the subscription status read from PremiumManager, the other
 * the feature description.
 */
package com.zalrebex.project.screens.settings.premium

import android.os.Bundle
import android.util.TypedValue
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.screens.setContentUnderToolbar

/** The premium page: whether the user is subscribed, and what premium gives. */
class PremiumActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The status is read once when the activity is created; the page does not update it while
        // it stays open.
        setContentUnderToolbar(
            text(R.id.premium_status, if (PremiumManager.isPremium()) R.string.subscribed else R.string.not_subscribed_text, 18f),
            text(R.id.premium_features, R.string.premium_description_text, 15f)
        )
        setTitle(R.string.premium)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up closes the page instead of navigating to a parent activity.
        finish()
        return true
    }

    private fun text(id: Int, textId: Int, size: Float) = TextView(this).apply {
        this.id = id
        setText(textId)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
        setTextColor(ContextCompat.getColor(context, R.color.color_black))
        // No bottom padding: the next text's 16 dp top padding spaces the two.
        setPadding(getDp(16), getDp(16), getDp(16), 0)
    }
}
