package com.zalletix.nom.ui

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.zalletix.nom.R
import com.zalletix.nom.model.AppVersionData

/**
 * 版本更新对话框：先显示更新内容，确认后切换为下载进度；强制更新时不可取消
 */
class VersionUpdateDialog(
    activity: Activity,
    private val versionData: AppVersionData,
    private val onUpdateConfirm: () -> Unit,
    private val onUpdateCancel: () -> Unit,
    private val onBackgroundDownload: () -> Unit,
    private val onDownloadCancel: () -> Unit
) : Dialog(activity) {

    private lateinit var tvError: TextView
    private lateinit var layoutProgress: LinearLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var tvProgress: TextView
    private lateinit var layoutUpdateButtons: LinearLayout
    private lateinit var layoutDownloadButtons: LinearLayout
    private lateinit var btnConfirm: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_version_update)
        window?.setLayout(
            (context.resources.displayMetrics.widthPixels * 0.85).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        findViewById<TextView>(R.id.tv_update_title).text = "发现新版本 v${versionData.latest_version}"
        findViewById<TextView>(R.id.tv_update_content).text = versionData.update_content
        tvError = findViewById(R.id.tv_error_message)
        layoutProgress = findViewById(R.id.layout_progress)
        progressBar = findViewById(R.id.progress_download)
        tvProgress = findViewById(R.id.tv_progress)
        layoutUpdateButtons = findViewById(R.id.layout_update_buttons)
        layoutDownloadButtons = findViewById(R.id.layout_download_buttons)
        btnConfirm = findViewById(R.id.btn_update_confirm)
        val btnLater = findViewById<Button>(R.id.btn_update_cancel)

        // 强制更新：隐藏“以后再说”，不可通过返回键或点击外部关闭
        btnLater.visibility = if (versionData.force_update) View.GONE else View.VISIBLE
        setCanceledOnTouchOutside(false)
        setOnCancelListener { onUpdateCancel() }
        showConfirmState()

        btnConfirm.setOnClickListener {
            showDownloadState()
            onUpdateConfirm()
        }
        btnLater.setOnClickListener {
            dismiss()
            onUpdateCancel()
        }
        findViewById<Button>(R.id.btn_background_download).setOnClickListener {
            dismiss()
            onBackgroundDownload()
        }
        // 取消下载后回到确认状态，可重新点击“立即更新”
        findViewById<Button>(R.id.btn_cancel_download).setOnClickListener {
            onDownloadCancel()
            btnConfirm.text = "立即更新"
            showConfirmState()
        }
    }

    fun updateProgress(progress: Int) {
        if (!::progressBar.isInitialized) return
        val value = progress.coerceIn(0, 100)
        progressBar.progress = value
        tvProgress.text = "下载中 $value%"
    }

    fun onDownloadError(message: String) {
        if (!::tvError.isInitialized) return
        showConfirmState()
        tvError.text = message
        tvError.visibility = View.VISIBLE
        btnConfirm.text = "重试"
    }

    private fun showConfirmState() {
        layoutProgress.visibility = View.GONE
        layoutDownloadButtons.visibility = View.GONE
        layoutUpdateButtons.visibility = View.VISIBLE
        setCancelable(!versionData.force_update)
    }

    private fun showDownloadState() {
        tvError.visibility = View.GONE
        progressBar.progress = 0
        tvProgress.text = "下载中 0%"
        layoutProgress.visibility = View.VISIBLE
        layoutUpdateButtons.visibility = View.GONE
        layoutDownloadButtons.visibility = View.VISIBLE
        setCancelable(false)
    }
}
