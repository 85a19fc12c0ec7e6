/*
 * Lists the device-default entry followed by the codes from the language_cod array, with the
 * stored choice checked. onCreateView builds the code list and gives it to the inner adapter. The
 * adapter reads the stored code once into current. Each tap updates current, writes the code back
 * under the same key, then redraws every row so the check mark moves.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.ChooseLanguageBinding
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.items.ViewHolder
import com.zalrebex.project.screens.BaseScreen
import java.util.Locale

/**
 * The app's language: the device's, or one of the listed languages, each named in itself. The
 * choice is kept under Constants.LANGUAGE_CODE ("default" for the device's).
 */
class ChooseLanguageFragment : BaseScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        activity?.setTitle(R.string.zangi_language)
        val binding = ChooseLanguageBinding.inflate(inflater, container, false)
        // DEFAULT is put in front, so position 0 is always the device-language row and the array's
        // codes follow in resource order; an array of "en" and "fr" gives default, en, fr.
        val codes = listOf(DEFAULT) + resources.getStringArray(R.array.language_cod)
        binding.recyclerViewLanguage.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerViewLanguage.adapter = LanguageAdapter(codes)
        return binding.root
    }

    private inner class LanguageAdapter(private val codes: List<String>) : RecyclerView.Adapter<ViewHolder>() {
        /**
         * Read once, when the adapter is built; the elvis covers a null from getString. Rows
         * compare against this field rather than storage, so a tap must update it as well as the
         * stored value.
         */
        private var current = ZangiConfigurationService.getString(Constants.LANGUAGE_CODE, DEFAULT) ?: DEFAULT

        override fun getItemCount() = codes.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val row = CheckedTextView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setPadding(getDp(16), getDp(14), getDp(16), getDp(14))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                setTextColor(ContextCompat.getColor(parent.context, R.color.color_black))
                setCheckMarkDrawable(android.R.drawable.checkbox_on_background)
                setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
            }
            return ViewHolder(row)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val code = codes[position]
            val row = holder.itemView as CheckedTextView
            // A Locale asked for its language in its own locale names the language in itself, so
            // "fr" shows as "français", not in the current UI language.
            row.text = if (code == DEFAULT) getString(R.string.language_default_text) else Locale(code).let { it.getDisplayLanguage(it) }
            // At most one row is checked; if the stored code matches none of the listed codes, no
            // row is checked.
            row.isChecked = code == current
            row.setOnClickListener {
                current = code
                ZangiConfigurationService.putString(Constants.LANGUAGE_CODE, code, true)
                // Rebinds all rows, so the previously checked row is unchecked and the tapped one
                // checked.
                notifyDataSetChanged()
            }
        }
    }

    private companion object {
        const val DEFAULT = "default"
    }
}
