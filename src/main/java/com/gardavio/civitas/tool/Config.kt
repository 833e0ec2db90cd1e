/*
 * Wraps the private "config" SharedPreferences file in one process-wide instance. createInstance
 * must run first, and getInstance returns that instance afterwards. Typed setConfig overloads
 * write values, and matching getters read them back with fixed defaults.
 */
package com.gardavio.civitas.tool

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.Delegates

class Config private constructor(val context: Context) {

  private val sp: SharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE)

  companion object {
    var isDebug = false

    // The notNull delegate throws IllegalStateException if it is read before createInstance
    // assigns it. A later createInstance replaces the instance.
    private var config: Config by Delegates.notNull()

    fun createInstance(context: Context) {
      config = Config(context)
    }

    fun getInstance(): Config {
      if (config == null) throw IllegalStateException("Config 未初始化")
      return config
    }
  }

  /**
   * String
   */

  fun setConfig(key: String, value: String) {
    // apply updates the in-memory values at once and writes to disk asynchronously, so a failed
    // write is not reported here.
    val editor = sp.edit()
    editor.putString(key, value)
    editor.apply()
  }

  fun getConfigString(key: String): String {
    return sp.getString(key, "")!!
  }

  /**
   * Int
   */

  fun setConfig(key: String, value: Int) {
    val editor = sp.edit()
    editor.putInt(key, value)
    editor.apply()
  }

  /**
   * Missing keys read as 0. The string getter returns "" instead, and the one-argument boolean
   * getter returns false.
   */
  fun getConfigInt(key: String): Int = sp.getInt(key, 0)

  /**
   * Long
   */
  fun setConfig(key: String, value: Long) {
    val editor = sp.edit()
    editor.putLong(key, value)
    editor.apply()
  }

  fun getConfigLong(key: String): Long {
    return sp.getLong(key, 0)
  }

  /**
   * Boolean
   */
  fun setConfig(key: String, value: Boolean) {
    val editor = sp.edit()
    editor.putBoolean(key, value)
    editor.apply()
  }

  fun getConfigBoolean(key: String): Boolean {
    return sp.getBoolean(key, false)
  }

  fun getConfigBoolean(key: String, defultBool: Boolean): Boolean {
    return sp.getBoolean(key, defultBool)
  }

}
