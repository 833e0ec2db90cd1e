// Stand-in for the app's update servers (upd.soobb.com, static.hicivitas.com): serves one folder over
// HTTP on loopback, each request's URL path read under the folder. HEAD and GET; 404 for what the folder
// lacks. Point http.proxyHost/http.proxyPort at it and the app's URLs reach it as written.
package updateserver

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class UpdateServer(private val folder: File) {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  val port: Int get() = server.address.port

  init {
    server.createContext("/") { exchange ->
      val file = File(folder, exchange.requestURI.path)
      when {
        !file.isFile -> exchange.sendResponseHeaders(404, -1)
        exchange.requestMethod == "HEAD" -> exchange.sendResponseHeaders(200, -1)
        else -> {
          exchange.sendResponseHeaders(200, file.length())
          exchange.responseBody.use { it.write(file.readBytes()) }
        }
      }
      exchange.close()
    }
    server.start()
  }

  fun stop() = server.stop(0)
}
