/*
 * Downloads one file through the system DownloadManager when a client binds with a downloadUrl
 * extra, and reports progress, success or failure to a DownloadCallBack. onBind reads the extras
 * and calls download, which names the file from the URL's last path segment, registers a
 * ContentObserver, enqueues the request and listens for completion broadcasts. Observer changes
 * start once-a-second polling on a single-thread executor; updateProgress posts byte counts to
 * downLoadHandler, which forwards them. checkDownloadStatus reports the final state, and close
 * stops observer, polling and queued messages.
 */
package com.gardavio.civitas

import android.app.DownloadManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.webkit.MimeTypeMap
import com.gardavio.xlib.tool.Xlog
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.properties.Delegates

class DownloadService : Service() {

    /**
     * Used as Message.what for progress messages; it shares the value 1 with DownloadFailedError,
     * which is only passed to onError.
     */
    val HANDLE_DOWNLOAD = 1
    val DownloadFailedError = 1

    companion object {
        private var ApkType: String = "apk"
        private var AarType: String = "aar"
        private var DefaultType: String = "default"

        fun getApkType(): String = ApkType
        fun getAarType(): String = AarType
        fun getDefaultType(): String = DefaultType
    }

    /**
     * 回调接口
     */
    interface DownloadCallBack {
        /**
         * Called on downLoadHandler's thread, and only when nowBytes is at least 0 and allBytes is
         * above 0.
         */
        fun onProgress(nowBytes: Int, allBytes: Int)
        fun onSuccess(type: String, path: String)
        fun onError(errorCode: Int, errorMsg: String = "")
    }
    /**
     * Stays null until a client sets it through the binder; without it, results are only logged.
     */
    private var callBack: DownloadCallBack? = null
    fun setDownloadCallBack(callBack: DownloadCallBack) {
        this.callBack = callBack
    }

    /**
     * Any ACTION_DOWNLOAD_COMPLETE broadcast triggers a status query, and that query is filtered
     * to mTaskId.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            checkDownloadStatus(context)
        }
    }

    /**
     * Assigned only in download; reading it earlier throws IllegalStateException from the notNull
     * delegate.
     */
    private var downloadManager: DownloadManager by Delegates.notNull()
    // 记录下载任务的id
    private var mTaskId: Long = 0
    // downloadObserver用于监听下载进度变化
    private var downloadObserver: DownloadChangeObserver? = null
    private var binder: DownloadBinder by Delegates.notNull()
    private var type: String = getDefaultType()
    /**
     * Only its emptiness matters: empty saves under the app's external files download folder,
     * anything else under the public Downloads directory.
     */
    private var localPath: String = ""
    private var scheduledExecutorService: ScheduledExecutorService? = null


    /**
     * 检查下载状态
     */
    private fun checkDownloadStatus(context: Context) {
        val query = DownloadManager.Query()
        // 用setFilterById()传入downloadId，即可查询指定下载数据
        query.setFilterById(mTaskId)
        val cursor = downloadManager.query(query)
        // If no row matches mTaskId, nothing is reported, but the cursor is still closed.
        if (cursor.moveToFirst()) {
            // 获取指定下载数据的下载状态
            val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
            when (status) {
                DownloadManager.STATUS_PAUSED -> {
                    Xlog.log(">>>下载暂停")
                }
                DownloadManager.STATUS_PENDING -> {
                    Xlog.log(">>>下载延迟")
                }
                DownloadManager.STATUS_RUNNING -> {
                    Xlog.log(">>>正在下载")

                }
                DownloadManager.STATUS_SUCCESSFUL -> {
                    // Mirrors the destination chosen in download; for example, appName app.apk
                    // with a non-empty localPath gives the public Downloads path ending in
                    // /app.apk.
                    var filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() +
                            File.separator + appName
                    if (localPath.isEmpty()) {
                        filePath = getExternalFilesDir("/download/" + appName).toString()
                    }

                    //下载完成回调
                    Xlog.log(">>>下载完成 $filePath")
                    if (callBack != null) {
                        callBack!!.onSuccess(type, filePath)
                    }
                    // Stops polling but keeps the receiver registered; the receiver is
                    // unregistered only in onDestroy.
                    close()
                }
                DownloadManager.STATUS_FAILED -> {
                    if (callBack != null) {
                        callBack!!.onError(DownloadFailedError)
                    }
                    Xlog.log(">>>下载失败")
                    close()
                }

            }
        }
        cursor.close()
    }

    override fun onCreate() {
        //初始化流程
        binder = DownloadBinder()
    }

    /**
     * Binding starts the download: the extras are read here, so localPath and type are set before
     * download runs.
     */
    override fun onBind(intent: Intent): IBinder? {

        //获取下载相关参数
        //下载地址
        val downloadUrl = intent.getStringExtra("downloadUrl")

        //本地自定义下载地址
        localPath = intent.getStringExtra("localPath") ?: ""
        type = intent.getStringExtra("type")

        //without download url
        if (downloadUrl.isEmpty()) {
            //toast reminder
            Xlog.toast(this, getString(R.string.not_have_download))
            // The binder is still returned so the client connects; with no download,
            // downloadObserver stays null and onDestroy skips unregisterReceiver.
            return binder
        }

        download(downloadUrl)
        return binder
    }

    private var appName: String? = null
    private fun download(downloadUrl: String) {

        val webPath = Uri.parse(downloadUrl)

        // Uri 解析 获取文件名字
        val request = DownloadManager.Request(webPath)
        val folderAndName = webPath.path!!.split(Regex("/")).filter { it.isNotEmpty() }
        appName = folderAndName[folderAndName.size - 1]
        if (type == getApkType()) {
            // Replaces every .ap_ occurrence, turning app.ap_ into app.apk; other types keep the
            // name unchanged.
            appName = appName!!.replace(".ap_", ".apk")
        }

        // Creating the observer also creates the polling executor, so this comes before any change
        // notification can arrive.
        downloadObserver = DownloadChangeObserver()
        registerContentObserver(downloadUrl)

        //下载文件
        if (localPath.isEmpty()) {
            // Both branches use appName as the file name, matching the paths rebuilt in
            // checkDownloadStatus.
            request.setDestinationInExternalFilesDir(baseContext, "/download/", appName)
        } else {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, appName)
        }

        request.setMimeType(
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(
                    webPath.toString()
                )
            )
        )

        //设置下载通知
        request.setTitle(appName)
        request.setDescription(getString(R.string.downloading))
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)


        // Fetched before enqueue and before any query, as the notNull field requires.
        downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager

        // 进行下载，并记录id
        mTaskId = downloadManager.enqueue(request)
        Xlog.debug(mTaskId.toString())

        // Registered after mTaskId is set, so checkDownloadStatus queries the new task.
        registerReceiver(receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the service; the observer's onChange and the polling thread both reach it.
     */
    var downLoadHandler: Handler? = object : android.os.Handler() {

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            Xlog.log("Handled: ${msg.arg1} / ${msg.arg2}")
            if (callBack != null) {
                if (  HANDLE_DOWNLOAD == msg.what  ) {
                    val nowBytes = msg.arg1
                    val allBytes = msg.arg2
                    // Skips the -1 defaults from a failed query and an unknown total; for example,
                    // 512 of 2048 bytes becomes onProgress(512, 2048).
                    if (nowBytes >= 0 && allBytes > 0) {
                        if (callBack != null) {
                            callBack!!.onProgress(nowBytes, allBytes)
                        }
                    }
                }
            }
        }
    }
    private val progressRunnable = object : Runnable {
        override fun run() {
            updateProgress()
        }
    }

    /** 获取进度 */
    private fun updateProgress() {
        // allReturn[0]=已进位的字节; allReturn[1]=总容量字节; allReturn[2]=下载状态
        val allReturn = getBytesAndStatus(mTaskId)

        downLoadHandler?.let {
            // Bytes travel in arg1 and arg2; the status rides in obj and the handler does not read
            // it.
            val msg: Message = it.obtainMessage(HANDLE_DOWNLOAD, allReturn[0], allReturn[1], allReturn[2])
            it.sendMessage(msg)
        }
    }

    /** 获取信息数据 */
    private fun getBytesAndStatus(downloadId: Long): IntArray {
        //-1为发生错误的值
        var allReturn = intArrayOf(-1, -1, 0)
        // Starts from -1, -1, 0, so a missing row yields values the handler filters out.
        val query = DownloadManager.Query()//获取DownloadManager查询过滤器对象
        query.setFilterById(downloadId)
        var cursor: Cursor? = null
        try {
            cursor = downloadManager.query(query)//获取一个包含了目前下载详细信息的游标对象
            if (cursor != null && cursor.moveToFirst()) {
                val bytesSoFar = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))//已下载字节数
                val bytesTotal = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))//目标文件大小
                val downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                allReturn = intArrayOf(bytesSoFar, bytesTotal, downloadStatus)

                Xlog.debug( allReturn[2].toString() + " / " + cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)) )//失败原因
            }
        } finally {
            if (cursor != null) {
                cursor.close()
            }
        }
        return allReturn
    }

    /**
     * 下载监听者
     */
    private inner class DownloadChangeObserver : ContentObserver(downLoadHandler) {

        /**
         * Each observer replaces the executor field with a new single-thread executor.
         */
        init {
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
        }

        override fun onChange(selfChange: Boolean) {
            Xlog.log("onChange")
            // Every change notification schedules another task that starts at once and repeats
            // each second on the same thread; all of them stop only when close shuts the executor
            // down.
            scheduledExecutorService?.scheduleAtFixedRate(progressRunnable, 0, 1, TimeUnit.SECONDS)
        }
    }

    /**
     * 注册监听者
     */
    private fun registerContentObserver(downLoadUrl: String) {
        // 注册监听内容发生变化
        downloadObserver?.let {
            // notifyForDescendants is false, so only notifications for this exact URI reach
            // onChange.
            contentResolver.registerContentObserver(
                Uri.parse("content://downloads/my_downloads"), false, it
            )
        }
    }

    private fun unregisterContentObserver() {
        // 取消监听内容变化
        downloadObserver?.let {
            contentResolver.unregisterContentObserver(it)
        }
    }

    /**
     * Called on success, on failure and again from onDestroy; the executor is shut down only if it
     * is not already shut down.
     */
    private fun close() {
        unregisterContentObserver()
        if(scheduledExecutorService != null){
            if (!scheduledExecutorService!!.isShutdown) {
                scheduledExecutorService?.shutdown()
            }
        }

        if(downLoadHandler != null){
            downLoadHandler?.apply {
                // Passing null removes every pending callback and message, so queued progress
                // updates are dropped.
                removeCallbacksAndMessages(null)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (downloadObserver != null) {// registered with the observer, when a download started
            unregisterReceiver(receiver)
        }
        // Runs close again so polling stops even if the download never finished.
        close()
    }

    /**
     * Clients cast the returned IBinder to this class and call getService to reach
     * setDownloadCallBack.
     */
    inner class DownloadBinder : Binder() {
        fun getService(): DownloadService {
            return this@DownloadService
        }
    }
}
