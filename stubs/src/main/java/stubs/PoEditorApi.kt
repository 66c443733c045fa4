// Stand-in for the POEditor API, which can't be reached here: only the export call that the
// plugin makes. It serves HTTPS on 127.0.0.1 with a key pair for api.poeditor.com made by keytool,
// writes $CURL_HOME/.curlrc so that curl lands on it, and serves the exported files over plain HTTP.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import groovy.json.JsonOutput
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class PoEditorApi(
    private val apiToken: String,
    private val projectIds: Set<String>,
    /** Per language code, each term with its translation. */
    private val translations: Map<String, Map<String, String>>,
    curlHome: File,
) : AutoCloseable {
    private val api = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val files = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        val keyStore = File(curlHome, "api.p12").apply { parentFile.mkdirs(); delete() }
        val certificate = File(curlHome, "api.pem")
        keytool("-genkeypair", "-keyalg", "RSA", "-dname", "CN=api.poeditor.com", "-ext", "SAN=dns:api.poeditor.com", "-keystore", "$keyStore")
        keytool("-exportcert", "-rfc", "-keystore", "$keyStore", "-file", "$certificate")
        val keys = KeyManagerFactory.getInstance("SunX509").apply { init(KeyStore.getInstance(keyStore, PASSWORD), PASSWORD) }
        api.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        api.createContext("/v2/projects/export", ::export)
        files.createContext("/", ::download)
        api.start()
        files.start()
        File(curlHome, ".curlrc").writeText(
            "connect-to = \"api.poeditor.com:443:127.0.0.1:${api.address.port}\"\ncacert = \"${certificate.absolutePath}\"\n"
        )
    }

    private fun keytool(vararg args: String) {
        val process = ProcessBuilder("keytool", *args, "-storepass", String(PASSWORD))
            .redirectErrorStream(true).start()
        val output = process.inputStream.reader().use { it.readText() }
        check(process.waitFor() == 0) { output }
    }

    /** Reads the multipart form that curl --form sends. */
    private fun export(exchange: HttpExchange) {
        val form = FIELD.findAll(exchange.requestBody.reader().readText()).associate { it.groupValues[1] to it.groupValues[2] }
        val language = form["language"]
        // The real POEditor export accepts many types besides android_strings, such as po or
        // xliff, but this stub refuses all others; other form fields, such as filters or tags, are
        // ignored here.
        val exported = form["api_token"] == apiToken && form["id"] in projectIds && language in translations &&
            form["type"] == "android_strings"
        val reply = if (exported) {
            mapOf("response" to mapOf("status" to "success"), "result" to mapOf("url" to "http://127.0.0.1:${files.address.port}/$language"))
        } else {
            // POEditor's replies also carry a code and a message on success, while this stub gives
            // only the status there.
            mapOf("response" to mapOf("status" to "fail", "message" to "Export refused"))
        }
        send(exchange, 200, JsonOutput.toJson(reply))
    }

    private fun download(exchange: HttpExchange) {
        val terms = translations[exchange.requestURI.path.removePrefix("/")] ?: return send(exchange, 404, "")
        send(exchange, 200, terms.entries.joinToString("", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n", "</resources>\n") {
            "    <string name=\"${escape(it.key)}\">${escape(it.value)}</string>\n"
        })
    }

    private fun escape(text: String) =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun send(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() {
        api.stop(0)
        files.stop(0)
    }

    private companion object {
        val PASSWORD = "poeditor".toCharArray()
        val FIELD = Regex("name=\"([^\"]*)\"\r\n\r\n(.*?)\r\n")
    }
}
