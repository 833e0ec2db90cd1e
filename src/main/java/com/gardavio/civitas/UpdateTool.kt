/*
 * Decides whether the installed app is behind the newest build published on the selected channel
 * and walks the user through updating. The Activity-level checkUpdate runs the Context-level
 * checkUpdate on a background thread. That check reads the remote main version through
 * getNewVersion, compares it with getNowVersion, probes for a patch with a HEAD request and
 * reports the result through UpdateCallBack. The user's choice in a dialog then starts
 * downloadPatch or downloadNewApk, which bind DownloadService and hand it one shared
 * DownloadCallBack. When a patch finishes, doPatch rebuilds a full package from the installed one
 * before installation, and a per-version planInstall flag in Config keeps the same version from
 * being downloaded automatically twice.
 */
package com.gardavio.civitas

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.umeng.update.util.DeltaUpdate
import com.gardavio.civitas.dialog.LoadingDialog
import com.gardavio.civitas.tool.Config
import com.gardavio.civitas.tool.Constant
import com.gardavio.civitas.tool.FileUtils
import com.gardavio.civitas.tool.NetUtils
import com.gardavio.civitas.tool.Tool
import com.gardavio.civitas.tool.whereTrue
import com.gardavio.xlib.tool.XPermission
import com.gardavio.xlib.tool.Xlog
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader
import kotlin.concurrent.thread
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread
import org.json.JSONException
import org.json.JSONObject

/**
 * 更新检查类
 * 读取渠道文件，按照文件内容中的渠道执行更新。
 * 默认渠道为正式版，可以创建 channel.txt 切换渠道
 * release 正式版
 * beta 测试版
 * dev 开发版
 */
object UpdateTool {

    /**
     * Path segment that appears in every update-server URL built here: the version manifest, the
     * patches and the full packages.
     */
    private val projectName = "physics_android"

    /**
     * 读取更新渠道
     */
    fun getUpdateChannel():String {
        // The result stays "release" when the channel file is missing or unreadable, since the
        // IOException is swallowed, or when the file is empty and readLine gives null.
        var channel = "release"//默认正式版
        val file = File(FileUtils.wepanoDir.toString() + File.separator + "channel.txt")
        try {
            val inputStreamReader = InputStreamReader(FileInputStream(file))
            val bufferedReader = BufferedReader(inputStreamReader)
            // Only the first line counts, trimmed, so a file holding "beta\n" yields "beta"; `use`
            // closes the reader even when reading throws.
            channel = bufferedReader.use { it.readLine() }?.trim() ?: channel
        } catch (e: IOException) { }
        return channel
    }

    /**
     * 获取渠道中文名
     */
    fun getUpdateChannelName():String {
        var channel = getUpdateChannel()
        // A channel string other than these three is returned unchanged, so a custom name written
        // by changeUpdateChannel is shown as typed.
        when(channel) {
            "dev"-> channel = "开发版"
            "beta"-> channel = "测试版"
            "release"-> channel = "标准版"
        }
        return channel
    }

    /**
     * 是否需要检查更新：0 没有已连接的网络，1 可以检查
     */
    fun getUpdateState(context: Context): Int {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Returns 1 only when an active network exists and reports connected; a null active
        // network or a disconnected one gives 0.
        return if (connectivityManager.activeNetworkInfo?.isConnected == true) 1 else 0
    }

    /**
     * 检测更新方法
     * 使用时指定一个需要在更新中操作的activity
     */
    fun checkUpdate(context: Activity) {
        val nowVersion = getNowVersion(context)
        // Once the running version equals a version whose download was planned, the flag is
        // cleared because that install has evidently happened.
        if(Config.getInstance().getConfigBoolean(Constant.planInstall(nowVersion))) {//当前版本已是计划安装的版本，清除标记
            Config.getInstance().setConfig(Constant.planInstall(nowVersion),false)
        }

        // Serves both patch and full downloads; it drives the shared loadingDialog and picks what
        // to do with the finished file by its type string.
        val downloadCallBack = object : DownloadService.DownloadCallBack {

            override fun onError(errorCode: Int, errorMsg: String) {
                loadingDialog?.dismiss()
                // A main-looper Handler puts the fallback dialog on the UI thread, whichever
                // thread the service reports the error from.
                showBrowserDialog(Handler(Looper.getMainLooper()), context)
            }

            override fun onProgress(nowBytes: Int, allBytes: Int) {
                // Raw byte counts feed the bar, and a "now/all" label is built from both counts
                // with Tool.formatSize.
                loadingDialog?.setProgress(nowBytes,allBytes,Tool.formatSize(nowBytes)+"/"+Tool.formatSize(allBytes))
            }

            /**
             * 下载文件完毕 回调
             */
            override fun onSuccess(type: String, path: String) {
                Xlog.e("接受回调"+type+","+path)
                context.stopService(Intent(context,DownloadService::class.java))//关闭下载服务
                // A full package is installed directly, then the activity finishes so the
                // installer takes over.
                if(type == DownloadService.getApkType()) {
                    FileUtils.installAPK(context, File(path))
                    context.finish()
                }else if(type == DownloadService.getAarType()) {
                    Xlog.toast("正在合并更新包")
                    // The output name comes from the patch path, e.g. "a/20-19-default.patch"
                    // becomes "a/20-19-default_patch.apk"; every ".patch" occurrence in the path
                    // is replaced.
                    val outApkPath = path.replace(".patch", "_patch.apk")

                    // Patching runs off the main thread because bspatch reads the whole installed
                    // package; install happens only if the output exists, and doPatch deletes it
                    // on a nonzero exit code or an exception.
                    thread {
                        doPatch(context,outApkPath, path)
                        val outApk = File(outApkPath)
                        Xlog.log("更新包合并完毕："+outApkPath)
                        if(outApk.exists()) {
                            FileUtils.installAPK(context, outApk)
                            context.finish()
                        }
                    }
                }
            }
        }

        // Used when the new version is already flagged as planned, meaning a download was started
        // before; instead of downloading again it offers the store. runOnUiThread is needed
        // because it is called from the background check.
        val onUpdateError : (newVersion: Int)->Unit = { nv->
            context.runOnUiThread {
                Xlog.dialog(context, context.getString(R.string.audo_update), context.getString(R.string.install_browser_text), context.getString(R.string.sure), context.getString(R.string.cancel), object : Xlog.DialogOnClickListener {
                    override fun onPositiveButtonClick(dialogInterface: DialogInterface, which: Int) {
                        visitMarket(context)//进入应用市场
                    }

                    override fun onNegativeButtonClick(dialogInterface: DialogInterface, which: Int) {
                    }

                    override fun onNeutralButtonClick(dialogInterface: DialogInterface, which: Int) {
                    }
                })
            }
        }

        // The network check runs off the main thread, and the callbacks below are invoked on that
        // same background thread, so all UI work is wrapped in uiThread or runOnUiThread.
        doAsync {
            checkUpdate(context,object : UpdateCallBack {
                override fun onNotHaveUpdate() {

                }

                override fun onError(errorCode: Int, errorMsg: String) {
                    uiThread {
                        // Error codes without a branch here show nothing.
                        when(errorCode) {
                            UpdateTool.loadBsPatchError-> context.toast("依赖库加载失败。正在进入应用……")
                            UpdateTool.NetWorkError-> context.toast("网络异常。正在进入应用……")
                            UpdateTool.JsonParseError-> context.toast("返回信息异常。正在进入应用……")
                        }
                    }
                }

                override fun onHavePatchUpdate(nowVersion: Int, newVersion: Int, patchUrl: String) {
                    // Checked before any dialog, so a version whose download was already started
                    // goes straight to the store prompt.
                    if(Config.getInstance().getConfigBoolean(Constant.planInstall(newVersion))) {//防重复下载，判断是否安装包存在。如果已存在（下载过）
                        onUpdateError(newVersion)
                        return
                    }
                    // The release notes are fetched on another background task first, so the
                    // dialog text can include them.
                    doAsync {
                        val updateContent = UpdateTool.getUpdateContent(newVersion)//调用更新网
                        uiThread {
                            Xlog.dialog(context, context.getString(R.string.audo_update), context.getString(R.string.is_install_text_left) + newVersion + context.getString(R.string.is_install_patch_text_right) + "\n" + updateContent, context.getString(R.string.sure), context.getString(R.string.cancel), object : Xlog.DialogOnClickListener {
                                override fun onPositiveButtonClick(dialog: DialogInterface, which: Int) {
                                    // Automatic download happens only below API 26 and only in
                                    // non-debug builds; otherwise the store is opened. The flag is
                                    // set before downloading, so a later check treats this version
                                    // as already attempted even if the download fails.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !Config.isDebug) {//自动更新功能 测试版不会自动更新
                                       Config.getInstance().setConfig(Constant.planInstall(newVersion),true)
                                        loadingDialog = LoadingDialog(context)
                                        loadingDialog?.setTitle(context.getString(R.string.patch_update))
                                        loadingDialog?.show()
                                        downloadPatch(context, patchUrl, downloadCallBack)
                                    } else {
                                        visitMarket(context)//进入应用市场
                                    }
                                }

                                override fun onNegativeButtonClick(dialog: DialogInterface, which: Int) {
                                }

                                override fun onNeutralButtonClick(dialog: DialogInterface, which: Int) {
                                }
                            })
                        }
                    }
                }

                override fun onHaveUpdate(nowVersion: Int, newVersion: Int) {
                    if(Config.getInstance().getConfigBoolean(Constant.planInstall(newVersion))) {//防重复下载，判断是否安装包存在。如果已存在（下载过）
                        onUpdateError(newVersion)
                        return
                    }
                    doAsync {
                        val updateContent = UpdateTool.getUpdateContent(newVersion)//调用更新网
                        uiThread {
                            Xlog.dialog(context, context.getString(R.string.audo_update), context.getString(R.string.is_install_text_left) + newVersion + context.getString(R.string.is_install_text_right) + "\n" + updateContent, context.getString(R.string.sure), context.getString(R.string.cancel), object : Xlog.DialogOnClickListener {
                                override fun onPositiveButtonClick(dialogInterface: DialogInterface, which: Int) {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !Config.isDebug) {//测试版不自动更新
                                        // downloadNewApk returns false when no download location
                                        // is found; in that case no download service is started.
                                        UpdateTool.downloadNewApk(context, newVersion, downloadCallBack).whereTrue {
                                            Config.getInstance().setConfig(Constant.planInstall(newVersion),true)
                                            loadingDialog = LoadingDialog(context)
                                            loadingDialog?.setTitle(context.getString(R.string.full_update))
                                            loadingDialog?.show()
                                        }
                                    } else {
                                        visitMarket(context)//进入应用市场
                                    }
                                }

                                override fun onNegativeButtonClick(dialogInterface: DialogInterface, which: Int) {
                                }

                                override fun onNeutralButtonClick(dialogInterface: DialogInterface, which: Int) {
                                }
                            })
                        }
                    }
                }

            })
        }
    }

    /**
     * These codes are passed to UpdateCallBack.onError, and the Activity-level checkUpdate matches
     * them to choose a toast.
     */
    val loadBsPatchError = 1
    val NetWorkError = 2
    val JsonParseError = 3
    /**
     * 检测程序更新
     */
    fun checkUpdate(context: Context, callBack: UpdateCallBack? = null) {
        // getNewVersion signals failure through sentinels: -1 for an empty or failed response and
        // -2 for JSON it could not parse. Both are handled before any comparison.
        val newVersion = getNewVersion()
        if(newVersion == -2) {
            callBack?.onError(JsonParseError)
            return
        }
        if(newVersion == -1) {
            callBack?.onError(NetWorkError)
            return
        }
        // getNowVersion gives 0 when the package lookup fails, so in that case any positive remote
        // version counts as newer.
        val nowVersion = getNowVersion(context)

        Xlog.log("当前版本：" + nowVersion + "，最新版本：" + newVersion)
        // Example: installed 19 and remote 20 give a patch name of "20-19-default.patch", naming
        // the target version first and the source version second.
        if (newVersion > nowVersion) {
            //已安装版本比新版本低。
            //判断补丁是否存在
            val patchUrl = "http://upd.soobb.com/" + projectName + "/patches/" + newVersion + "-" + nowVersion + "-default.patch"
            Xlog.log("补丁判断链接："+patchUrl)

            //补丁不存在，使用完整安装包更新
            if(NetUtils.head(patchUrl) == null) {
                callBack?.onHaveUpdate(nowVersion,newVersion)
                return
            }

            // The patch route needs the native bspatch library; if it did not load, an error is
            // reported and no full update is offered.
            if(!DeltaUpdate.isLoadSuccess) {
                callBack?.onError(loadBsPatchError)
                return
            }

            callBack?.onHavePatchUpdate(nowVersion,newVersion,patchUrl)
            return
        }
        //已安装版本不低于新版本。
        callBack?.onNotHaveUpdate()
    }

    /**
     * 获取更新内容
     * 只在有新版本检测结果时使用
     */
    fun getUpdateContent(version: Int): String {
        // The response text is returned as is, and the callers append it to the dialog message.
        return NetUtils.get("http://static.hicivitas.com/history/$version.txt")
    }

    /**
     * 获取新版本mainVersion
     * 返回错误代码：
     * -1：网络异常
     * -2：JSON解析错误
     */
    fun getNewVersion():Int {
        // The millisecond timestamp makes each URL unique so caches cannot return a stale
        // manifest, and the channel selects which manifest is read. A body of {"main": 20} yields
        // 20.
        val url = "http://upd.soobb.com/"+projectName+"/latest-"+getUpdateChannel()+".json?_=" + System.currentTimeMillis()
        Xlog.log("新版获取地址："+url)
        val json = NetUtils.get(url)
        if (json == null || json.isEmpty()) return -1
        var mainVersion = -2
        try {
            // A missing "main" key or a non-integer value throws JSONException, which leaves -2.
            mainVersion = JSONObject(json).getInt("main")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return mainVersion
    }

    /**
     * 以浏览器方式更新
     */
    private fun showBrowserDialog(handler: Handler, context: Context) {
        // Posting to the caller's handler builds the dialog on that handler's thread; checkUpdate
        // passes a main-looper handler.
        handler.post {
            Xlog.dialog(context, context.getString(R.string.audo_update), context.getString(R.string.install_browser_text), context.getString(R.string.sure), context.getString(R.string.cancel), object : Xlog.DialogOnClickListener {
                override fun onPositiveButtonClick(dialogInterface: DialogInterface, which: Int) {
                    visitMarket(context)//进入应用市场
                }

                override fun onNegativeButtonClick(dialogInterface: DialogInterface, which: Int) {
                }

                override fun onNeutralButtonClick(dialogInterface: DialogInterface, which: Int) {

                }
            })
        }
    }

    /**
     * 打开应用市场，失败时调用浏览器更新
     */
    internal fun visitMarket(context: Context) {
        //尝试打开市场
        val intent = Intent(Intent.ACTION_VIEW)
        // The market URI is tried first; if no app handles it, the web page is opened, and if no
        // browser exists either, the failure is only logged.
        intent.data = Uri.parse("market://details?id=com.civitas.quantumphysics")
        try {
            context.startActivity(intent)
        }catch (e: ActivityNotFoundException) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("http://w.hicivitas.com/r/get-physics")
            try {
                context.startActivity(intent)
            }catch (e: ActivityNotFoundException) {
                Xlog.log("未能找到可用以打开网页的应用！")
            }
        }
    }

    /**
     * 获取已安装版本号
     */
    fun getNowVersion(context: Context): Int {
        val packageManager = context.packageManager
        var version = 0
        try {
            // Reads this package's versionCode; a NameNotFoundException leaves 0.
            version = packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return version
    }

    /**
     * 下载新版安装包
     */
    fun downloadNewApk(context: Context, version: Int, back: DownloadService.DownloadCallBack? = null):Boolean {
        // Full packages are addressed by version, e.g. version 20 maps to "full/20-default.ap_"
        // under the project path.
        val downloadUrl = "http://upd.soobb.com/"+projectName+"/full/"+version+"-default.ap_"
        val localPath = FileUtils.getAPKDownloadPath(context,Uri.parse(downloadUrl))
        // An empty path from FileUtils means no usable location, so false is returned before the
        // service is started.
        if(localPath == "") {
            Xlog.e("未能找到合适的新版下载位置……")
            return false
        }
        startDownloadService(context,downloadUrl, DownloadService.getApkType(),localPath, back)
        return true
    }

    /**
     * 下载补丁文件
     */
    fun downloadPatch(context: Context, downloadUrl: String, back: DownloadService.DownloadCallBack? = null) {
        // The local path is derived from the patch URL by the same FileUtils helper used for full
        // packages.
        val localPath = FileUtils.getAPKDownloadPath(context,Uri.parse(downloadUrl))
        startDownloadService(context,downloadUrl, DownloadService.getAarType(), localPath,back)
    }

    /**
     * Created by the update dialogs, then updated and dismissed by the download callback; each new
     * update dialog replaces the reference.
     */
    private var loadingDialog:LoadingDialog? = null
    /**
     * 绑定下载服务
     */
    private fun startDownloadService(context: Context,downloadUrl:String,fileType:String,localPath:String = "",back: DownloadService.DownloadCallBack? = null) {
        val intent = Intent(context,DownloadService::class.java)
        intent.putExtra("downloadUrl",downloadUrl)
        // The localPath extra is sent only when write-storage permission is granted; otherwise the
        // intent carries only the URL and the type.
        if(XPermission.findDeniedPermissions(context,XPermission.write_SD).size == 0) {
            Xlog.log("有SD卡权限，保存在公开目录 $localPath")
            intent.putExtra("localPath",localPath)//有权限
        }
        intent.putExtra("type",fileType)

        // BIND_AUTO_CREATE creates the service if needed. The callback reaches the service only in
        // onServiceConnected, which happens asynchronously after bindService returns.
        context.bindService(intent,object :ServiceConnection{
            override fun onServiceDisconnected(name: ComponentName?) {
                TODO("not implemented")
            }

            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                // The binder is cast to DownloadBinder to reach the service instance; a null
                // callback leaves the service without one.
                val downloadBinder = service as DownloadService.DownloadBinder
                if(back != null) {
                    downloadBinder.getService().setDownloadCallBack(back)
                }
            }
        },Context.BIND_AUTO_CREATE)
    }

    /**
     * 执行补丁
     * 方法开始必须先加载so。
     */
    fun doPatch(context: Context, destFile: String, diffFile: String) {
        // Builds the new package at destFile from the installed package's sourceDir plus the diff
        // file, and needs DeltaUpdate's native library loaded.
        try {
            val packageName = context.packageName
            Xlog.log("AutoUpdate", "Got Package Name: $packageName")
            val applicationInfo = context.packageManager.getApplicationInfo(packageName, 0)
            Xlog.log("AutoUpdate", "Got Package Source Path: " + applicationInfo.sourceDir)

            val oldFile = applicationInfo.sourceDir
            Xlog.log("AutoUpdate", "source file: $oldFile")
            Xlog.log("AutoUpdate", "dest file: $destFile")
            Xlog.log("AutoUpdate", "diff file: $diffFile")

            if (DeltaUpdate.isLoadSuccess) {
                // A return code of 0 leaves the output in place; any other code deletes the
                // partial file, so the exists() check in the caller skips installation.
                val returnCode = DeltaUpdate.bspatch(oldFile, destFile, diffFile)
                if (returnCode == 0) {
                    Xlog.e("AutoUpdate", "bspatch exit code: $returnCode")
                } else {
                    Xlog.e("AutoUpdate", "bspatch exit with code: $returnCode")
                    File(destFile).delete()
                }
            }else {
                Xlog.e("load bspatch 异常")
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Xlog.e("AutoUpdate" + e.message,e)
        }catch (e: Exception) {
            Xlog.e("doPatch错误",e)
            File(destFile).delete()
        }

    }

    /**
     * 切换更新渠道
     */
    fun changeUpdateChannel(channel: String) {
        // This is the same path getUpdateChannel reads. FileWriter replaces the whole content, so
        // the file holds exactly the given channel with no newline.
        val file = File(FileUtils.wepanoDir.toString() + File.separator + "channel.txt")
        try {
            if (!file.exists()) {//文件不存在
                file.createNewFile()
            }
            val fw = FileWriter(file)
            fw.write(channel)
            fw.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

}
