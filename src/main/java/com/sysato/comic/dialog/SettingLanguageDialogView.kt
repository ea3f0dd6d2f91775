/*
 * A four-option language picker view that marks the current language on creation and reports the
 * user's choice to a listener. The init block inflates the layout into this FrameLayout, labels
 * each option with its Language display name and registers the view itself as the click handler
 * for all four. onClick then leaves only the clicked option selected and forwards the matching
 * Language. The listener is set afterwards through setChangeLanguageListener, so clicks made
 * before that only change the selection.
 */
package com.sysato.comic.dialog

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import app.mine.setting.databinding.MineSettingLanguageDialogBinding
import app.mine.setting.language.Language
import app.mine.setting.language.LanguageManager

class SettingLanguageDialogView(
    context: Context, attrs: AttributeSet?
) : FrameLayout(context, attrs), View.OnClickListener {

    private val binding: MineSettingLanguageDialogBinding
    /**
     * Null until set; onClick calls it with ?., so clicks notify no one while it is null.
     */
    private var changeLanguageListener: LanguageChangeListener? = null

    init {
        val inflater = LayoutInflater.from(context)
        binding = MineSettingLanguageDialogBinding.inflate(inflater, this, true)
        // The returned language drives the initial selection; if it matches none of the four
        // options, no option starts selected.
        val selectedLanguage = LanguageManager.getSelectedLanguage(Language.TRADITIONAL_CHINESE)
        binding.settingLanguageTradition.text = Language.TRADITIONAL_CHINESE.displayName
        binding.settingLanguageSimplified.text = Language.SIMPLIFIED_CHINESE.displayName
        binding.settingLanguageEnglish.text = Language.ENGLISH.displayName
        binding.settingLanguageIndonesian.text = Language.INDONESIAN.displayName

        binding.settingLanguageTradition.isSelected =
            selectedLanguage == Language.TRADITIONAL_CHINESE
        binding.settingLanguageSimplified.isSelected =
            selectedLanguage == Language.SIMPLIFIED_CHINESE
        binding.settingLanguageEnglish.isSelected = selectedLanguage == Language.ENGLISH
        binding.settingLanguageIndonesian.isSelected = selectedLanguage == Language.INDONESIAN

        // All four views share this one listener, and onClick tells them apart by view id.
        binding.settingLanguageTradition.setOnClickListener(this)
        binding.settingLanguageSimplified.setOnClickListener(this)
        binding.settingLanguageEnglish.setOnClickListener(this)
        binding.settingLanguageIndonesian.setOnClickListener(this)
    }

    /**
     * The selection changes only when the clicked option is not already selected, but the listener
     * is called on every click, so tapping the current language reports it again. A null view or
     * an unknown id matches no branch and does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            binding.settingLanguageTradition.id -> {
                if (!binding.settingLanguageTradition.isSelected) {
                    binding.settingLanguageTradition.isSelected = true
                    binding.settingLanguageSimplified.isSelected = false
                    binding.settingLanguageEnglish.isSelected = false
                    binding.settingLanguageIndonesian.isSelected = false
                }
                changeLanguageListener?.onLanguageChanged(Language.TRADITIONAL_CHINESE)
            }

            binding.settingLanguageSimplified.id -> {
                if (!binding.settingLanguageSimplified.isSelected) {
                    binding.settingLanguageTradition.isSelected = false
                    binding.settingLanguageSimplified.isSelected = true
                    binding.settingLanguageEnglish.isSelected = false
                    binding.settingLanguageIndonesian.isSelected = false
                }
                changeLanguageListener?.onLanguageChanged(Language.SIMPLIFIED_CHINESE)
            }

            binding.settingLanguageEnglish.id -> {
                if (!binding.settingLanguageEnglish.isSelected) {
                    binding.settingLanguageTradition.isSelected = false
                    binding.settingLanguageSimplified.isSelected = false
                    binding.settingLanguageEnglish.isSelected = true
                    binding.settingLanguageIndonesian.isSelected = false
                }
                changeLanguageListener?.onLanguageChanged(Language.ENGLISH)
            }
            binding.settingLanguageIndonesian.id -> {
                if (!binding.settingLanguageIndonesian.isSelected) {
                    binding.settingLanguageTradition.isSelected = false
                    binding.settingLanguageSimplified.isSelected = false
                    binding.settingLanguageEnglish.isSelected = false
                    binding.settingLanguageIndonesian.isSelected = true
                }
                changeLanguageListener?.onLanguageChanged(Language.INDONESIAN)
            }
        }
    }

    /**
     * Replaces any earlier listener, since only one is held at a time.
     */
    fun setChangeLanguageListener(changeLanguageListener: LanguageChangeListener) {
        this.changeLanguageListener = changeLanguageListener
    }
}
