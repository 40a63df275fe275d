package com.fenledex.vpn

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenledex.vpn.utils.AppAPI
import com.sun.net.httpserver.HttpServer
import org.junit.rules.ExternalResource
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/**
 * Test helper, not a test: runs the replacement server (stubs/server/ApiServer.java) as a
 * subprocess on a free port with its records in a new temporary directory, waits until it answers
 * and points AppAPI.API (and the "fenledex.api" property) at it.
 * Use it as `@get:Rule val server = TestServer()`, or call start() and stop() from
 * @BeforeClass/@AfterClass. records("install") gives the lines of install.jsonl
 * ({"time","method","path","query","body"}); the server's log is server.log in recordsDir.
 */
class TestServer : ExternalResource() {
    var port = 0
        private set
    lateinit var recordsDir: File
        private set
    private var process: Process? = null

    fun start(): TestServer {
        port = ServerSocket(0).use { it.localPort }
        recordsDir = Files.createTempDirectory("api-records").toFile()
        val java = File(System.getProperty("java.home"), "bin/java").path
        val server = ProcessBuilder(java, "stubs/server/ApiServer.java", port.toString(), recordsDir.path)
            .redirectErrorStream(true)
            .redirectOutput(File(recordsDir, "server.log"))
            .start()
        process = server
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
        val deadline = System.currentTimeMillis() + 30_000
        while (!answers()) {
            check(server.isAlive) { "ApiServer exited:\n" + File(recordsDir, "server.log").readText() }
            check(System.currentTimeMillis() < deadline) { "ApiServer did not answer on port $port" }
            Thread.sleep(100)
        }
        val url = "http://127.0.0.1:$port/"
        System.setProperty("fenledex.api", url)
        AppAPI.API = url
        return this
    }

    private fun answers(): Boolean = try {
        val connection = URL("http://127.0.0.1:$port/app/v2/accessToken/get").openConnection() as HttpURLConnection
        connection.connectTimeout = 500
        connection.readTimeout = 2000
        connection.responseCode == 200
    } catch (e: IOException) {
        false
    }

    /** What the server recorded in <name>.jsonl so far, oldest first. */
    fun records(name: String): List<JSONObject> {
        val file = File(recordsDir, "$name.jsonl")
        if (!file.exists()) return emptyList()
        return file.readLines().filter { it.isNotBlank() }.map { JSON.parseObject(it) }
    }

    fun stop() {
        process?.destroy()
        process?.waitFor(5, TimeUnit.SECONDS)
        process = null
    }

    override fun before() {
        start()
    }

    override fun after() {
        stop()
    }
}

/** A server on loopback giving [reply] to every request; notes each request's path and token header. */
fun tinyServer(reply: String, seen: MutableList<Pair<String, String?>>): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            seen.add(exchange.requestURI.path to exchange.requestHeaders.getFirst("token"))
            val out = reply.toByteArray()
            exchange.sendResponseHeaders(200, out.size.toLong())
            exchange.responseBody.use { it.write(out) }
        }
        start()
        AppAPI.API = "http://127.0.0.1:${address.port}/"
    }
