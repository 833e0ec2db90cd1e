package com.gardavio.civitas.tool

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object NetUtils {

  private const val TIMEOUT = 10000

  private fun open(url: String, method: String): HttpURLConnection {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.requestMethod = method
    connection.connectTimeout = TIMEOUT
    connection.readTimeout = TIMEOUT
    return connection
  }

  /**
   * The body of a GET; "" when the request fails or the answer is not 200.
   */
  fun get(url: String): String = try {
    val connection = open(url, "GET")
    if (connection.responseCode == HttpURLConnection.HTTP_OK) {
      connection.inputStream.bufferedReader().use { it.readText() }
    } else ""
  } catch (e: IOException) {
    ""
  }

  /**
   * The headers of a HEAD; null unless the URL answers 200.
   */
  fun head(url: String): Map<String?, List<String>>? = try {
    val connection = open(url, "HEAD")
    if (connection.responseCode == HttpURLConnection.HTTP_OK) connection.headerFields else null
  } catch (e: IOException) {
    null
  }
}
