package z9.drivers.allegionrsi.connection

import java.io.IOException

/**
 * The connection ended or failed while a packet was read.
 */
class RsiConnectionException(message: String) : IOException(message)
