/*
 * Declares callbacks for an update check's outcomes: none, patch, full update, or error.
 */
package com.gardavio.civitas

interface UpdateCallBack {
    fun onNotHaveUpdate()
    fun onHavePatchUpdate(nowVersion: Int, newVersion: Int, patchUrl: String)
    fun onHaveUpdate(nowVersion: Int, newVersion: Int)
    fun onError(errorCode: Int, errorMsg: String = "")
}
