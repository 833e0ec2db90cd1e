/*
 * Sets up the application at process start: runs XInit, creates the Config singleton and stores
 * the device width, then sets Config.isDebug from the app's signing certificate.
 */
package com.gardavio.civitas

import android.app.Application
import android.content.pm.PackageManager
import com.gardavio.civitas.tool.Config
import com.gardavio.civitas.tool.Tool
import com.gardavio.xlib.tool.XInit
import com.gardavio.xlib.tool.Xlog

class CivitasApplication : Application() {

    override fun onCreate() {

        super.onCreate()
        XInit().init(this)

        //初始化设置
        Config.createInstance(this)
        Config.getInstance().setConfig("deviceWidth", Tool.getDeviceWidth(this))


        //检查内测模式
        val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        // isDebug becomes true whenever the first signature's hashCode differs from this fixed
        // constant.
        Config.isDebug = packageInfo.signatures[0].hashCode() != 709344483
        Xlog.log("检测到自动更新包版本：" + Config.isDebug)
    }
}
