/*
 * Lets the user report an item by its type and id. They pick a reason from a radio group and write
 * at least ten non-blank characters. The activity checks the input and calls
 * ReportViewModel.report, then reacts to the model's LiveData: loading shows or hides a
 * non-cancelable dialog, a network error shows a toast, and a successful result shows a toast and
 * closes the screen. Pressing back with unsent text first asks for confirmation.
 */
package com.sysato.comic.report

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.ToastUtils
import com.book.fiction.R
import com.sysato.comic.activity.BaseActivity
import com.sysato.comic.layouts.dialog.LoadingDialogFragment
import feature.community.common.databinding.CommunityActivityReportBinding
import feature.community.common.util.IntentArgs

class ReportActivity : BaseActivity() {
    private lateinit var binding: CommunityActivityReportBinding

    /**
     * reportType and reportId come from the launch arguments; reason is recomputed on each submit
     * click.
     */
    private var reportType = 0
    private var reportId = 0
    private var reason = 0

    private lateinit var viewModel: ReportViewModel
    private lateinit var edit: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.community_report_title)
        // Both ids are read from the saved state or the intent under the keys that start writes,
        // and default to -1 when absent.
        reportType = IntentArgs.getInt(
            this,
            savedInstanceState,
            "report_type",
            -1
        )
        reportId = IntentArgs.getInt(
            this,
            savedInstanceState,
            "report_id",
            -1
        )
        binding = CommunityActivityReportBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The lookup must follow setContentView, or the view would not be found.
        edit = findViewById<EditText>(R.id.edit)
        viewModel = ViewModelProvider(this).get(
            ReportViewModel::class.java
        )
        // The tag passed here is the one onCreateDialogFragment turns into the loading dialog.
        viewModel.loading.observe(this, Observer<Boolean> { b ->
            if (b) {
                showDialogFragment("show_report_loading")
            } else {
                dismissDialogFragment("show_report_loading")
            }
        })
        viewModel.networkError.observe(this, Observer<Boolean> { b ->
            if (b) {
                ToastUtils.t(getString(R.string.network_error))
            }
        })
        // Only a successful result closes the screen; a failed result leaves the form open with no
        // message here.
        viewModel.reportResult.observe(this, Observer<ReportResult> { reportResult ->
            if (reportResult.success) {
                ToastUtils.t(getString(R.string.community_report_success))
                finish()
            }
        })

        binding.submit.setOnClickListener { v ->
            val conent = edit.text.toString()
            val trim = conent.trim()
            // Length is checked after trimming, so "   spam   " counts as 4 characters and is
            // rejected.
            if (trim.length < 10) {
                ToastUtils.t(getString(R.string.community_report_content_length_limit))
                return@setOnClickListener
            }
            // Reason codes are ad 1, sex 2, other 3, disgust 4; 0 means no button is checked.
            when (binding.radioGroup.checkedRadioButtonId) {
                R.id.rb_ad -> reason = 1
                R.id.rb_disgust -> reason = 4
                R.id.rb_other -> reason = 3
                R.id.rb_sex -> reason = 2
                else -> reason = 0
            }
            if (reason == 0) {
                ToastUtils.t(getString(R.string.community_report_reason_tips))
            } else {
                // The trimmed text is sent, matching what passed the length check.
                viewModel.report(
                    reportType,
                    reportId,
                    reason,
                    trim
                )
            }
        }
    }

    /**
     * Text made only of whitespace counts as empty, so back then exits without a prompt.
     */
    private fun hasReportContent(): Boolean {
        val content = edit.text.toString()
        return content.trim().length > 0
    }

    override fun onBackClick() {
        if (hasReportContent()) {
            AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.base_res_exit_dialog_message_label)
                .setNegativeButton(R.string.base_ui_cmui_all_dialog_cancel, DismissListener)
                .setPositiveButton(
                    R.string.base_ui_cmui_all_dialog_ok
                ) { dialog, which ->
                    dialog.dismiss()
                    // super here is the activity's own onBackClick, reached from inside the dialog
                    // callback.
                    super.onBackClick()
                }
                .show()
        } else {
            super.onBackClick()
        }
    }

    override fun onCreateDialogFragment(tag: String?): Fragment {
        if ("show_report_loading" == tag) {
            val fragment: DialogFragment = LoadingDialogFragment()
            // The loading dialog can't be cancelled by the user; it is only dismissed when loading
            // turns false.
            fragment.setCancelable(false)
            return fragment
        }
        return super.onCreateDialogFragment(tag)
    }

    companion object {
        /**
         * The extras keys must match the ones onCreate reads, or the ids fall back to -1.
         */
        fun start(context: Context, reportType: Int, reportId: Int) {
            val intent = Intent(context, ReportActivity::class.java)
            intent.putExtra("report_type", reportType)
            intent.putExtra("report_id", reportId)
            context.startActivity(intent)
        }

        /**
         * Cancelling just closes the dialog and keeps the user on the report screen.
         */
        private object DismissListener : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, which: Int) {
                di.dismiss()
            }

        }
    }
}
