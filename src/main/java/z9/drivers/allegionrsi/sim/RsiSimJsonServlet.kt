/*
 * Routes each GET or POST to a handler chosen by the last path segment and writes that handler's
 * JSON string as the response body. The model handler reads the shared model and can block the
 * request thread on its version counter for up to five seconds, so a browser can long-poll for
 * changes. The other handlers push a simulated input into the interactive simulator. They share
 * one parameter scheme and report failures as a success-false body rather than an HTTP error.
 */
package z9.drivers.allegionrsi.sim

import jakarta.servlet.http.HttpServlet
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse

import org.apache.logging.log4j.LogManager

import z9.util.Bytes

/**
 * RsiSimJsonServlet provides a JSON-RPC-like servlet for the Allegion RSI simulator.
 * 
 * New functionality can be added by extending the method dispatch and the
 * handle* methods below.
 * 
 * All responses are JSON. Long-polling is supported for state updates via
 * the version parameter and timeout.
 */
class RsiSimJsonServlet(
    private val model: RsiSimModel,
    private val sim: RsiInteractiveSim
) : HttpServlet() {

    private val logger = LogManager.getLogger(RsiSimJsonServlet::class.java)

    companion object {
        /** Long-poll timeout in milliseconds */
        private const val POLL_TIMEOUT_MS = 5000L

        /** Methods supported by this servlet */
        val methodNames = listOf("model", "cardRead", "doorState", "rex", "tamper", "battery")
    }

    override fun doGet(req: HttpServletRequest, resp: HttpServletResponse) {
        handleRequest(req, resp)
    }

    override fun doPost(req: HttpServletRequest, resp: HttpServletResponse) {
        handleRequest(req, resp)
    }

    private fun handleRequest(req: HttpServletRequest, resp: HttpServletResponse) {
        // pathInfo is null when the servlet is mapped to an exact path, so the servlet path is
        // used instead; "/json/cardRead" and "/cardRead" both yield "cardRead".
        val path = req.pathInfo ?: req.servletPath
        val method = when {
            path.startsWith("/json/") -> path.substring(6)
            path.startsWith("/") -> path.substring(1)
            else -> path
        }

        // Headers are set before dispatch so success and error bodies are both uncached JSON, and
        // a repeated poll of the same URL is not answered from a cache.
        resp.contentType = "application/json; charset=UTF-8"
        resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate")

        try {
            val result = when (method) {
                "model" -> handleModel(req)
                "cardRead" -> handleCardRead(req)
                "doorState" -> handleDoorState(req)
                "rex" -> handleRex(req)
                "tamper" -> handleTamper(req)
                "battery" -> handleBattery(req)
                else -> {
                    // The 404 status is set here, but the error body is still written by the
                    // shared print below.
                    resp.status = HttpServletResponse.SC_NOT_FOUND
                    """{"error": "Unknown method: ${escapeJson(method)}"}"""
                }
            }
            resp.writer.print(result)
        } catch (e: Exception) {
            // Any exception that escapes a handler becomes a 500 status with its message escaped
            // into a JSON error object.
            logger.warn("Error handling request", e)
            resp.status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR
            resp.writer.print("""{"error": "${escapeJson(e.message ?: "Unknown error")}"}""")
        }
    }

    // =========================================================================
    // Method Handlers
    // =========================================================================

    /**
     * Get the model state with long-polling support.
     * 
     * Parameters:
     * - version: Last known version number (long-poll for changes if provided)
     * 
     * Returns: JSON with version, connected, rsdAddress, apmAddresses, and apmStates
     */
    private fun handleModel(req: HttpServletRequest): String {
        // A missing or non-numeric version becomes -1, which skips the wait. Versions start at 0,
        // so any real version, even 0, starts a long poll.
        val requestedVersion = req.getParameter("version")?.toLongOrNull() ?: -1L
        
        // If version is provided, wait for a change
        if (requestedVersion >= 0) {
            // The wait returns once the version differs from the requested one or the timeout
            // passes. Its result is ignored, and the version is read again below, so the reply
            // reports the current state.
            model.waitForVersionChange(requestedVersion, POLL_TIMEOUT_MS)
        }
        
        val apmStatesJson = model.getAllApmStates().joinToString(",") { it.toJson() }
        return buildString {
            append("{")
            append("\"version\":${model.version},")
            append("\"connected\":${model.connected},")
            // The list is interpolated with toString: [1, 2] renders as "[1, 2]", which reads as a
            // JSON array of numbers.
            append("\"rsdAddress\":${model.rsdAddress},")
            append("\"apmAddresses\":${model.apmAddresses},")
            append("\"apmStates\":[$apmStatesJson]")
            append("}")
        }
    }

    private fun handleCardRead(req: HttpServletRequest): String {
        // The address falls back from the parameter to the first configured APM, then to 1. With
        // addresses [3, 5] and no apm parameter, the read goes to 3.
        val apm = req.getParameter("apm")?.toIntOrNull() ?: model.apmAddresses.firstOrNull() ?: 1
        val bits = req.getParameter("bits")?.toIntOrNull() ?: 26
        val data = req.getParameter("data")
        
        // Null, empty and whitespace-only data all get this failure body, still with HTTP 200.
        if (data.isNullOrBlank()) {
            return """{"success": false, "error": "Missing data parameter"}"""
        }
        
        // Exceptions from hex parsing or injection are caught here, so the caller gets success
        // false with status 200 instead of the 500 path.
        return try {
            val cardData = Bytes.fromHexString(data)
            sim.injectCardRead(apm, bits, cardData)
            """{"success": true}"""
        } catch (e: Exception) {
            """{"success": false, "error": "${escapeJson(e.message ?: "Unknown error")}"}"""
        }
    }

    private fun handleDoorState(req: HttpServletRequest): String {
        val apm = req.getParameter("apm")?.toIntOrNull() ?: model.apmAddresses.firstOrNull() ?: 1
        // toBoolean is true only for "true" in any letter case, so closed=1 means open. Only an
        // absent parameter defaults to closed.
        val closed = req.getParameter("closed")?.toBoolean() ?: true
        
        return try {
            sim.setDoorPosition(apm, closed)
            """{"success": true}"""
        } catch (e: Exception) {
            """{"success": false, "error": "${escapeJson(e.message ?: "Unknown error")}"}"""
        }
    }

    private fun handleRex(req: HttpServletRequest): String {
        val apm = req.getParameter("apm")?.toIntOrNull() ?: model.apmAddresses.firstOrNull() ?: 1
        val active = req.getParameter("active")?.toBoolean() ?: false
        
        return try {
            sim.setRexActive(apm, active)
            """{"success": true}"""
        } catch (e: Exception) {
            """{"success": false, "error": "${escapeJson(e.message ?: "Unknown error")}"}"""
        }
    }

    private fun handleTamper(req: HttpServletRequest): String {
        val apm = req.getParameter("apm")?.toIntOrNull() ?: model.apmAddresses.firstOrNull() ?: 1
        val active = req.getParameter("active")?.toBoolean() ?: false
        
        return try {
            sim.setTamperActive(apm, active)
            """{"success": true}"""
        } catch (e: Exception) {
            """{"success": false, "error": "${escapeJson(e.message ?: "Unknown error")}"}"""
        }
    }

    private fun handleBattery(req: HttpServletRequest): String {
        val apm = req.getParameter("apm")?.toIntOrNull() ?: model.apmAddresses.firstOrNull() ?: 1
        val low = req.getParameter("low")?.toBoolean() ?: false
        
        return try {
            sim.setBatteryLow(apm, low)
            """{"success": true}"""
        } catch (e: Exception) {
            """{"success": false, "error": "${escapeJson(e.message ?: "Unknown error")}"}"""
        }
    }

    // =========================================================================
    // Utilities
    // =========================================================================

    private fun escapeJson(s: String): String {
        // Backslashes are doubled first so that the ones added by later replacements are not
        // doubled again; a"b becomes a\"b.
        return s
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")
    }
}
