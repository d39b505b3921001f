/*
 * Checks the server for a newer app version, shows a dialog when one exists, and downloads and
 * installs the new APK. checkForUpdate sends the installed version name; a positive reply leads
 * through handleVersionCheckResult to showUpdateDialog. The dialog's buttons start or cancel a
 * download on a background thread. That thread streams the file to disk, posts progress back to
 * the UI thread, and hands the finished file to installApk. The isDownloading flag is shared
 * between the UI and download threads: it blocks a second download and stops a running one when
 * cleared. Call cleanup when the owner goes away.
 */
package com.zalletix.nom.manager

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import android.widget.Toast

import androidx.core.content.FileProvider

import com.zalletix.nom.api.RetrofitClient
import com.zalletix.nom.model.AppVersionData
import com.zalletix.nom.model.AppVersionResponse
import com.zalletix.nom.ui.VersionUpdateDialog

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 版本更新管理器
 */
class VersionUpdateManager(private val context: Context) {
    
    /**
     * Holds the single update dialog. showUpdateDialog reuses it while it is showing, the download
     * thread pushes progress and errors to it, and cleanup dismisses and clears it.
     */
    private var updateDialog: VersionUpdateDialog? = null
    // Set on the main thread and read by the download thread.
    @Volatile
    private var isDownloading = false
    /**
     * Thread running downloadApk; cancelDownload interrupts it and drops the reference.
     */
    private var downloadTask: Thread? = null
    
    companion object {
        private const val TAG = "VersionUpdateManager"
    }
    
    /**
     * 检查版本更新
     */
    fun checkForUpdate(
        activity: Activity,
        showNoUpdateToast: Boolean = false,
        callback: ((Boolean) -> Unit)? = null
    ) {
        // Sent to the server as is; falls back to "1.0.0" when the version name cannot be read.
        val currentVersion = getCurrentVersion()
        Log.d(TAG, "当前版本: $currentVersion")
        
        RetrofitClient.apiService.checkAppVersion(currentVersion).enqueue(object : Callback<AppVersionResponse> {
            override fun onResponse(
                call: Call<AppVersionResponse>,
                response: Response<AppVersionResponse>
            ) {
                if (response.isSuccessful) {
                    val result = response.body()
                    // Only code 1 with non-null data counts as an answer; any other body is
                    // handled like an HTTP error: a toast only when showNoUpdateToast is set, then
                    // callback(false).
                    if (result != null && result.code == 1 && result.data != null) {
                        // True means the dialog was shown, and the callback gets true at once,
                        // before the user picks a button; the dialog's cancel and background
                        // actions may call the same callback again with false.
                        val hasUpdate = handleVersionCheckResult(activity, result.data, showNoUpdateToast, callback)
                        callback?.invoke(hasUpdate)
                    } else {
                        Log.e(TAG, "版本检查失败: ${result?.message}")
                        if (showNoUpdateToast) {
                            Toast.makeText(context, "检查更新失败", Toast.LENGTH_SHORT).show()
                        }
                        callback?.invoke(false)
                    }
                } else {
                    Log.e(TAG, "版本检查请求失败: ${response.code()}")
                    if (showNoUpdateToast) {
                        Toast.makeText(context, "检查更新失败", Toast.LENGTH_SHORT).show()
                    }
                    callback?.invoke(false)
                }
            }
            
            // Reached when no HTTP response arrives, such as on a connection error or a body that
            // cannot be converted.
            override fun onFailure(call: Call<AppVersionResponse>, t: Throwable) {
                Log.e(TAG, "版本检查网络错误", t)
                if (showNoUpdateToast) {
                    Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show()
                }
                callback?.invoke(false)
            }
        })
    }
    
    /**
     * 处理版本检查结果
     */
    private fun handleVersionCheckResult(
        activity: Activity,
        versionData: AppVersionData,
        showNoUpdateToast: Boolean,
        callback: ((Boolean) -> Unit)? = null
    ): Boolean {
        // Only has_update decides whether the dialog shows; force_update is logged here and
        // reaches the dialog inside versionData.
        if (versionData.has_update) {
            Log.d(TAG, "发现新版本: ${versionData.latest_version}, 强制更新: ${versionData.force_update}")
            showUpdateDialog(activity, versionData, callback)
            return true
        } else {
            Log.d(TAG, "当前已是最新版本")
            if (showNoUpdateToast) {
                Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show()
            }
            return false
        }
    }
    
    /**
     * 显示更新对话框
     */
    private fun showUpdateDialog(activity: Activity, versionData: AppVersionData, callback: ((Boolean) -> Unit)? = null) {
        // Keeps a second check from stacking another dialog over one that is still open.
        if (updateDialog?.isShowing == true) {
            return
        }
        
        updateDialog = VersionUpdateDialog(
            activity = activity,
            versionData = versionData,
            onUpdateConfirm = {
                startDownload(versionData)
            },
            onUpdateCancel = {
                Log.d(TAG, "用户取消更新")
                callback?.invoke(false)
            },
            onBackgroundDownload = {
                startBackgroundDownload(versionData)
                callback?.invoke(false)
            },
            onDownloadCancel = {
                cancelDownload()
            }
        )
        updateDialog?.show()
    }
    
    /**
     * 开始下载
     */
    private fun startDownload(versionData: AppVersionData) {
        // Allows one download at a time; repeated confirm or background taps return here while a
        // download runs.
        if (isDownloading) {
            return
        }
        
        val downloadUrl = versionData.download_url
        // On a null or empty URL the flag is never set, so the user can try again.
        if (downloadUrl.isNullOrEmpty()) {
            Toast.makeText(context, "下载地址无效", Toast.LENGTH_SHORT).show()
            return
        }
        
        // Set before the thread starts so that the read loop in downloadApk sees true on its first
        // chunk.
        isDownloading = true
        
        // Network and file work runs off the main thread; any exception from downloadApk lands in
        // this catch and is reported on the UI thread, which also clears the flag.
        downloadTask = Thread {
            try {
                downloadApk(downloadUrl) { progress ->
                    // 在主线程更新进度
                    (context as Activity).runOnUiThread {
                        updateDialog?.updateProgress(progress)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "下载失败", e)
                (context as Activity).runOnUiThread {
                    isDownloading = false
                    updateDialog?.onDownloadError(e.message ?: "下载失败")
                    Toast.makeText(context, "下载失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
        
        downloadTask?.start()
    }
    
    /**
     * 开始后台下载
     */
    private fun startBackgroundDownload(versionData: AppVersionData) {
        Toast.makeText(context, "开始后台下载", Toast.LENGTH_SHORT).show()
        // Takes the same path as a normal download; only the toast differs.
        startDownload(versionData)
    }
    
    /**
     * 取消下载
     */
    private fun cancelDownload() {
        // Clearing the flag makes the read loop stop at its next chunk and skips the install step
        // after it.
        isDownloading = false
        downloadTask?.interrupt()
        downloadTask = null
        Log.d(TAG, "下载已取消")
    }
    
    /**
     * 下载APK文件
     */
    private fun downloadApk(downloadUrl: String, onProgress: (Int) -> Unit) {
        val url = URL(downloadUrl)
        val connection = url.openConnection() as HttpURLConnection
        connection.connect()
        
        // This is -1 when the server sends no length; the download then continues without progress
        // updates.
        val fileLength = connection.contentLength
        val inputStream = connection.inputStream
        
        // 目标APK文件
        val apkFile = File(context.getExternalFilesDir(null), "update.apk")
        val outputStream = FileOutputStream(apkFile)
        
        val buffer = ByteArray(1024)
        var total = 0
        var bytesRead: Int
        
        try {
            // Reads up to 1024 bytes per pass until read returns -1 at end of stream.
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                // The flag is checked after a read, so after a cancel one more chunk is read and
                // dropped.
                if (!isDownloading) {
                    // 下载被取消
                    break
                }
                
                total += bytesRead
                outputStream.write(buffer, 0, bytesRead)
                
                // 更新进度
                if (fileLength > 0) {
                    // Long arithmetic: total * 100 overflows an Int past about 21 MB.
                    val progress = (total * 100L / fileLength).toInt()
                    (context as Activity).runOnUiThread {
                        // Example: with fileLength 10,485,760 and total 5,242,880, progress is 50.
                        // One post is made per chunk, so a 10 MB file queues about 10,240 updates.
                        onProgress(progress)
                    }
                }
            }
        } finally {
            // Runs on end of stream, on cancel and on an I/O error; an error still propagates to
            // the catch in startDownload.
            outputStream.close()
            inputStream.close()
            connection.disconnect()
        }
        
        // Still true only when the loop reached end of stream without a cancel.
        if (isDownloading) {
            // 下载完成，安装APK
            (context as Activity).runOnUiThread {
                // A finished download frees the way for the next one.
                isDownloading = false
                installApk(apkFile)
            }
        }
    }
    
    /**
     * 安装APK
     */
    private fun installApk(apkFile: File) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            // The authority must match a FileProvider declared for this package whose paths cover
            // the external files directory; otherwise this throws, and the catch below reports it.
            val apkUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.provider",
                apkFile
            )
            
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI. The new-task flag allows
            // starting the activity from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "安装APK失败", e)
            Toast.makeText(context, "安装失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * 获取当前版本
     */
    private fun getCurrentVersion(): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName ?: "1.0.0"
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "获取版本号失败", e)
            "1.0.0"
        }
    }
    
    /**
     * 清理资源
     */
    fun cleanup() {
        // Cancels first so that a running download stops and never installs, then removes the
        // dialog.
        cancelDownload()
        updateDialog?.dismiss()
        updateDialog = null
    }
}
