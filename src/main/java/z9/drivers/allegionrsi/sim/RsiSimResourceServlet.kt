/*
 * Serves one classpath resource, fixed with its content type when the servlet is built, to every
 * GET. It looks first under the Allegion simulator package, then under the generic webserver
 * package. If neither has the resource, it answers 404 with plain text; otherwise it streams the
 * bytes unchanged.
 */
package z9.drivers.allegionrsi.sim

import jakarta.servlet.http.HttpServlet
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse

import java.io.InputStream

import org.apache.logging.log4j.LogManager

/**
 * RsiSimResourceServlet serves static resources (HTML, CSS, JS)
 * from the classpath for the Allegion RSI simulator web interface.
 */
class RsiSimResourceServlet(
    private val resourceName: String,
    private val contentType: String
) : HttpServlet() {

    private val logger = LogManager.getLogger(RsiSimResourceServlet::class.java)

    override fun doGet(req: HttpServletRequest, resp: HttpServletResponse) {
        // These headers are set before the lookup, so a 404 reply carries them too.
        resp.contentType = contentType
        resp.setHeader("Cache-Control", "max-age=3600")

        // Try Allegion-specific resources first, then fall back to generic webserver resources
        var resourcePath = "z9/drivers/allegionrsi/sim/$resourceName"
        var inputStream: InputStream? = javaClass.classLoader.getResourceAsStream(resourcePath)
        
        if (inputStream == null) {
            resourcePath = "z9/drivers/z9io/sim/plans/webserver/$resourceName"
            inputStream = javaClass.classLoader.getResourceAsStream(resourcePath)
        }

        if (inputStream == null) {
            logger.warn("Resource not found: {}", resourceName)
            resp.status = HttpServletResponse.SC_NOT_FOUND
            resp.writer.print("Resource not found: $resourceName")
            return
        }

        try {
            resp.status = HttpServletResponse.SC_OK
            // use closes both streams even if copying fails. A failure is only logged, after the
            // 200 status and possibly part of the body have been sent.
            inputStream.use { input ->
                resp.outputStream.use { output ->
                    input.copyTo(output)
                }
            }
        } catch (e: Exception) {
            logger.warn("Error serving resource: {}", resourceName, e)
        }
    }
}
