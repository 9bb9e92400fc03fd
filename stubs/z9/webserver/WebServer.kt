// Stand-in for the larger program's web server: plain HTTP on Jetty 12, the only mode the simulator uses.
package z9.webserver

import org.apache.logging.log4j.Logger
import org.eclipse.jetty.ee10.servlet.ServletContextHandler
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.util.thread.QueuedThreadPool
import z9.config.WebServerConfig

class WebServer(private val name: String, private val logger: Logger, private val logPrefix: String) {
    private var server: Server? = null
    private var connector: ServerConnector? = null

    /** Servlets added here before [run] are served from "/". */
    lateinit var context: ServletContextHandler
        private set

    fun createServer(config: WebServerConfig, threadGroup: ThreadGroup?) {
        require(!config.useHttps && !config.useAuthorization && config.noDOSFilter) {
            "$name: only plain HTTP without authorization or DOS filter is served here" }
        val server = Server(QueuedThreadPool(200, 8, 60000, -1, null, threadGroup).apply { this.name = this@WebServer.name })
        connector = ServerConnector(server).apply {
            host = config.listenHost
            port = config.listenPort
        }
        server.addConnector(connector)
        context = ServletContextHandler("/")
        server.handler = context
        this.server = server
    }

    /** Starts serving and returns. */
    fun run() {
        server!!.start()
        logger.info("{}{} listening on http://{}:{}/", logPrefix, name, connector!!.host, connector!!.localPort)
    }

    fun stop() {
        server?.stop()
    }
}
