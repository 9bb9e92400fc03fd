package z9.drivers.allegionrsi.sim

import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

import org.apache.logging.log4j.LogManager

import z9.drivers.allegionrsi.connection.RsiSocketConnection
import z9.drivers.allegionrsi.protocol.RsiPacket
import z9.drivers.allegionrsi.protocol.RsiPacketException

/**
 * Simulates an RSD and APM board for testing purposes.
 *
 * The RsiSim listens on a TCP port for RSI client connections and simulates
 * the behavior of an Allegion RSD with one or more APM boards.
 */
class RsiSim(
    private val port: Int = RsiSocketConnection.DEFAULT_PORT,
    private val plan: RsiSimPlan = DefaultRsiSimPlan(),
    threadGroup: ThreadGroup? = null,
    private val logPrefix: String = "[RSI-SIM] "
): Thread(threadGroup, "RsiSim-$port") {

    companion object {
        private val logger = LogManager.getLogger(RsiSim::class.java)
        /**
         * Worker reads time out after this many milliseconds. On a silent connection, queued
         * unsolicited packets are sent and the shutdown flags are rechecked at least this often.
         */
        private const val READ_TIMEOUT_MS = 500
    }

    private val shuttingDown = AtomicBoolean(false)
    private var serverSocket: ServerSocket? = null
    /**
     * This is a copy-on-write list because shutdown() reads it from another thread while run()
     * replaces workers.
     */
    private val workerThreads = CopyOnWriteArrayList<WorkerThread>()

    override fun run() {
        try {
            logger.info("${logPrefix}Listening on port $port")

            serverSocket = ServerSocket(port).apply {
                soTimeout = 1000  // Check for shutdown every second
            }

            while (!shuttingDown.get()) {
                try {
                    val socket = serverSocket!!.accept()
                    logger.info("${logPrefix}Accepted connection from ${socket.inetAddress}")
                    handleNewConnection(socket)
                } catch (_: SocketTimeoutException) {
                    // Expected - check shutdown flag
                } catch (e: SocketException) {
                    // Closing the server socket in shutdown() makes accept() throw, so that
                    // exception is expected and not logged.
                    if (!shuttingDown.get()) {
                        logger.error("${logPrefix}Socket error: ${e.message}")
                    }
                }
            }
        } catch (e: Exception) {
            if (!shuttingDown.get()) {
                logger.error("${logPrefix}Error in simulator: ${e.message}", e)
            }
        } finally {
            // Also closed here: shutdown() may have run before the socket was assigned.
            try {
                serverSocket?.close()
            } catch (_: Exception) {
            }
            logger.info("${logPrefix}Terminated")
        }
    }

    /**
     * Only one client is served at a time: each accepted socket replaces the previous worker. The
     * old worker is signalled and joined, so its plan.onEndSimulation() runs before the new
     * worker's plan.onBeginSimulation() on the same shared plan.
     */
    private fun handleNewConnection(socket: Socket) {
        // Close existing worker threads (only one connection at a time)
        val existingWorkers = workerThreads.toList()
        for (worker in existingWorkers) {
            logger.info("${logPrefix}Closing existing connection: ${worker.name}")
            worker.shutdown()
        }
        for (worker in existingWorkers) {
            worker.join()
        }
        workerThreads.removeAll(existingWorkers)

        // Create new worker thread
        val worker = WorkerThread(threadGroup, socket)
        workerThreads.add(worker)
        worker.start()
    }

    /**
     * Gracefully shut down the simulator.
     *
     * @param awaitCompletion if true, wait for all threads to complete
     */
    fun shutdown(awaitCompletion: Boolean = true) {
        logger.info("${logPrefix}Shutting down...")
        // The flag is set before the socket is closed so that the resulting SocketException is
        // treated as part of shutdown.
        shuttingDown.set(true)

        // Close server socket to unblock accept()
        try {
            serverSocket?.close()
        } catch (e: Exception) {
            logger.debug("${logPrefix}Error closing server socket: ${e.message}")
        }

        // Shutdown all workers
        val workers = workerThreads.toList()
        for (worker in workers) {
            worker.shutdown()
        }
        workerThreads.clear()

        // Each join waits at most 5 s. With one worker, shutdown can block for about 10 s in
        // total.
        if (awaitCompletion) {
            for (worker in workers) {
                try {
                    worker.join(5000)
                } catch (e: InterruptedException) {
                    // InterruptedException clears the interrupt flag, so it is set again here.
                    Thread.currentThread().interrupt()
                }
            }
            try {
                this.join(5000)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }

        logger.info("${logPrefix}Shutdown complete")
    }

    /**
     * Check if the simulator is currently running.
     */
    val isRunning: Boolean
        get() = this.isAlive && !shuttingDown.get()

    /**
     * Worker thread that handles a single RSI connection.
     */
    private inner class WorkerThread(
        threadGroup: ThreadGroup?,
        private val socket: Socket
    ) : Thread(
        threadGroup,
        "RsiSim-Worker-${socket.inetAddress}"
    ), RsiSimControl  {
        // This flag belongs to one connection, so a replaced worker stops without stopping the
        // simulator. The loop also checks the simulator-wide flag.
        private val shuttingDown = AtomicBoolean(false)
        private val connection = RsiSocketConnection.fromSocket(socket, READ_TIMEOUT_MS)
        @Volatile
        private var pendingPackets = mutableListOf<RsiPacket>()
        private val pendingLock = Object()

        override fun run() {
            try {
                // Packets queued during this call are sent only after the first read returns or
                // times out.
                plan.onBeginSimulation(this)

                while (!shuttingDown.get() && !this@RsiSim.shuttingDown.get()) {
                    try {
                        // Read incoming packet
                        val packet = connection.readPacket(expectCrc = false)
                        logger.trace("${logPrefix}Received: $packet")

                        // Get response from plan
                        val responses = plan.onPacket(packet)
                        if (responses != null) {
                            for (response in responses) {
                                sendPacketInternal(response)
                            }
                        }

                        // Send any pending async packets
                        sendPendingPackets()

                    } catch (_: SocketTimeoutException) {
                        // Check for pending packets to send
                        sendPendingPackets()
                    } catch (e: RsiPacketException) {
                        // A malformed packet is logged and skipped, and the connection stays open.
                        logger.warn("${logPrefix}Packet error: ${e.message}")
                    } catch (e: IOException) {
                        if (!shuttingDown.get() && !this@RsiSim.shuttingDown.get()) {
                            logger.info("${logPrefix}Connection closed: ${e.message}")
                        }
                        // Any other I/O failure ends this worker, including the close done by
                        // shutdown().
                        break
                    }
                }
            } catch (e: Exception) {
                if (!shuttingDown.get() && !this@RsiSim.shuttingDown.get()) {
                    logger.error("${logPrefix}Worker error: ${e.message}", e)
                }
            } finally {
                // This runs however the loop ended, even if onBeginSimulation threw.
                plan.onEndSimulation()
                try {
                    connection.close()
                } catch (_: Exception) {
                }
                logger.debug("${logPrefix}Worker terminated")
            }
        }

        // Without the close, the flag would only be seen after the current read returns or times
        // out.
        fun shutdown() {
            shuttingDown.set(true)
            try {
                connection.close()
            } catch (_: Exception) {
            }
        }

        private fun sendPacketInternal(packet: RsiPacket) {
            try {
                connection.writePacket(packet)
                logger.trace("${logPrefix}Sent: $packet")
            } catch (e: Exception) {
                // Write failures are only logged and do not end the loop.
                logger.warn("${logPrefix}Error sending packet: ${e.message}")
            }
        }

        private fun sendPendingPackets() {
            val toSend: List<RsiPacket>
            // The list is swapped under the lock and written outside it, so sendPacket() callers
            // never wait on socket I/O. Packets added after the swap wait for the next pass.
            synchronized(pendingLock) {
                toSend = pendingPackets.toList()
                pendingPackets.clear()
            }
            for (packet in toSend) {
                sendPacketInternal(packet)
            }
        }

        override fun sendPacket(packet: RsiPacket) {
            synchronized(pendingLock) {
                pendingPackets.add(packet)
            }
        }

        // The fallbacks 1 and [1] apply to any plan that is not a DefaultRsiSimPlan.
        override val rsdAddress: Int
            get() = (plan as? DefaultRsiSimPlan)?.rsdAddress ?: 1
        override val apmAddresses: List<Int>
            get() = (plan as? DefaultRsiSimPlan)?.apmAddresses ?: listOf(1)
    }
}
