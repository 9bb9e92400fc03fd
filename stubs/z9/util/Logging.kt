// Stand-in for the larger program's logging setup: hands java.util.logging over to log4j-jul.
package z9.util

import org.apache.logging.log4j.jul.Log4jBridgeHandler

object Logging {
    /** Routes every java.util.logging record into log4j. */
    @JvmStatic
    fun redirectJulLogging() = Log4jBridgeHandler.install(true, null, true)
}
