/*
 * Builds per-version key names; for example, version 3 gives "isPlanInstall3".
 */
package com.gardavio.civitas.tool

object Constant{

  fun planInstall(version: Int): String{
    return "isPlanInstall$version"
  }

}
