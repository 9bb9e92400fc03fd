// Example: an RSI client that polls a running simulator (README: "Start the simulator") and prints each reply.
@file:JvmName("RsiClientExample")

package z9.examples

import z9.drivers.allegionrsi.connection.RsiSocketConnection
import z9.drivers.allegionrsi.protocol.RsiPacket

/**
 * Arguments: `[host] [port] [apmAddress]`, by default 127.0.0.1 9844 1. Sends an RSD poll (0x3A)
 * and an APM poll (0x44) five times, two seconds apart, to RSD address 1.
 */
fun main(args: Array<String>) {
    val host = args.getOrElse(0) { "127.0.0.1" }
    // A port or APM address that is not a number throws NumberFormatException before any
    // connection is made.
    val port = args.getOrNull(1)?.toInt() ?: RsiSocketConnection.DEFAULT_PORT
    val apmAddress = args.getOrNull(2)?.toInt() ?: 1

    // use closes the connection when the rounds end or when an exception leaves the block.
    RsiSocketConnection.connect(host, port).use { connection ->
        println("Connected: ${connection.getDescription()}")
        repeat(5) {
            // The APM address is sent as one data byte, so only its low eight bits go out.
            val requests = listOf(
                "RSD poll" to RsiPacket(address = 1, type = 0x3A),
                "APM $apmAddress poll" to RsiPacket(address = 1, type = 0x44, data = byteArrayOf(apmAddress.toByte())),
            )
            for ((name, request) in requests) {
                // Each request is written and its reply read before the next one is sent, so each
                // reply is printed against the request it follows.
                connection.writePacket(request)
                println("$name -> ${connection.readPacket()}")
            }
            Thread.sleep(2000)
        }
    }
}
