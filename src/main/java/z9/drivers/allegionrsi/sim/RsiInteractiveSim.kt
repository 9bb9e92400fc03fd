package z9.drivers.allegionrsi.sim

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.eclipse.jetty.ee10.servlet.ServletHolder
import z9.config.WebServerConfig
import z9.drivers.allegionrsi.protocol.RsiPacket
import z9.util.Logging
import z9.webserver.ServletTuple
import z9.webserver.WebServer

/**
 * Interactive RSI Simulator for decoupled testing.
 *
 * This simulator provides a web-based dashboard for monitoring and controlling the
 * RSI hardware-side simulation. It listens for RSI client connections and allows
 * interactive injection of events like card reads, door state changes, etc.
 *
 * ## Usage
 *
 * ### Standalone
 * ```bash
 * # Default: RSI port 9844, Web UI on port 8091
 * java -cp ... z9.drivers.allegionrsi.sim.RsiInteractiveSim
 *
 * # Custom ports and addresses
 * java -cp ... z9.drivers.allegionrsi.sim.RsiInteractiveSim --rsiPort 9850 --webPort 8092 --apmAddresses 1,2,3
 * ```
 *
 * ## Simulation Features
 *
 * - **Door control**: Open/close doors on any APM
 * - **Card injection**: Send card reads with configurable data
 * - **REX control**: Toggle Request-to-Exit buttons
 * - **Tamper simulation**: Trigger tamper alarms
 * - **Real-time dashboard**: Web UI shows live state and events
 */
class RsiInteractiveSim(
    /** Port for RSI TCP connections from RSDDriver */
    private val rsiPort: Int = DEFAULT_RSI_PORT,
    /** Port for the web UI */
    private val webPort: Int = DEFAULT_WEB_PORT,
    /** Simulated RSD address */
    private val rsdAddress: Int = 1,
    /** APM addresses to simulate (added to RSD) */
    private val apmAddresses: List<Int> = listOf(1),
) {
    companion object {
        const val DEFAULT_RSI_PORT = 9844
        const val DEFAULT_WEB_PORT = 8091

        @JvmStatic
        fun main(args: Array<String>) {
            var rsiPort = DEFAULT_RSI_PORT
            var webPort = DEFAULT_WEB_PORT
            var rsdAddress = 1
            var apmAddresses = listOf(1)

            var i = 0
            while (i < args.size) {
                when (args[i]) {
                    "--rsiPort" -> if (i + 1 < args.size) rsiPort = args[++i].toInt()
                    "--webPort" -> if (i + 1 < args.size) webPort = args[++i].toInt()
                    "--rsdAddress" -> if (i + 1 < args.size) rsdAddress = args[++i].toInt()
                    "--apmAddresses" -> if (i + 1 < args.size) apmAddresses = args[++i].split(",").map { it.trim().toInt() }
                }
                // Flags that take a value have already advanced i past the flag with ++i, so this
                // step moves past the value.
                i++
            }

            Logging.redirectJulLogging()
            val logger = LogManager.getLogger(RsiInteractiveSim::class.java)
            logger.info("Starting RSI Interactive Simulator")
            logger.info("RSI Port: {}", rsiPort)
            logger.info("RSD Address: {}, APM Addresses: {}", rsdAddress, apmAddresses)
            logger.info("Web UI: http://localhost:{}", webPort)

            val sim = RsiInteractiveSim(rsiPort, webPort, rsdAddress, apmAddresses)
            // The hook also runs after System.exit(1) below, so stop() must tolerate a partial
            // start. Its null-safe calls allow this.
            Runtime.getRuntime().addShutdownHook(Thread {
                logger.info("Shutting down...")
                sim.stop()
            })

            // Any failure in start() ends the process with exit code 1. Otherwise this thread
            // blocks until the JVM is shut down.
            try {
                sim.start()
                // Keep main thread alive
                Thread.currentThread().join()
            } catch (e: Exception) {
                logger.error("Error starting simulator", e)
                System.exit(1)
            }
        }

        private const val WEB_SERVER_NAME = "RsiSim"
    }

    private val logger: Logger = LogManager.getLogger(RsiInteractiveSim::class.java)

    /** Shared RSD simulation data model */
    val model = RsiSimModel(rsdAddress, apmAddresses)

    // RSI simulator infrastructure
    private var rsiSim: RsiSim? = null
    private var simPlan: DefaultRsiSimPlan? = null

    // Web server
    private var webServer: WebServer? = null

    /**
     * Written by start/stop and read by the monitor thread, so it needs cross-thread visibility.
     */
    @Volatile
    private var running = false

    /**
     * Start the RSI simulator (TCP listener + web UI)
     */
    fun start() {
        // A second start() while running is ignored. After stop(), start() may run again and
        // resets the model.
        if (running) return
        running = true

        // Reset comes before either listener opens, so neither the dashboard nor the plan sees
        // state from an earlier run.
        model.reset()

        // Start web server first
        startWebServer()

        // Start RSI TCP simulator
        startRsiSim()

        logger.info("RSI Interactive Sim started - RSI port: {}, Web UI: http://localhost:{}/", rsiPort, webPort)
    }

    /**
     * Stop the simulator
     */
    fun stop() {
        // Cleared first so the monitor thread's loop ends.
        running = false
        rsiSim?.shutdown(true)
        rsiSim = null
        simPlan = null
        webServer?.stop()
        webServer = null
        // Forced false so the dashboard shows disconnected regardless of whether onEndSimulation
        // ran.
        model.connected = false
        logger.info("RSI Interactive Sim stopped")
    }

    /**
     * Start the embedded web server for the dashboard
     */
    private fun startWebServer() {
        val webConfig = WebServerConfig()
        webConfig.listenPort = webPort
        // Binds every interface over plain HTTP with no authorization, so any host that can reach
        // webPort can drive the simulator.
        webConfig.listenHost = "0.0.0.0"
        webConfig.useHttps = false
        webConfig.useAuthorization = false
        webConfig.noDOSFilter = true

        val threadGroup = Thread.currentThread().threadGroup
        val servletTuples = mutableListOf<ServletTuple>()

        // Index servlet at /
        val indexServlet = ServletHolder(RsiSimIndexServlet(model, rsiPort))
        servletTuples.add(ServletTuple(indexServlet, "/"))

        // JSON servlet at /json/<method>
        val jsonServlet = RsiSimJsonServlet(model, this)
        // One servlet instance is shared by every JSON path. Each path gets its own holder.
        for (method in RsiSimJsonServlet.methodNames) {
            servletTuples.add(ServletTuple(ServletHolder(jsonServlet), "/json/$method"))
        }

        // Static resources
        servletTuples.add(ServletTuple(ServletHolder(RsiSimResourceServlet("rsi-sim.css", "text/css")), "/rsi-sim.css"))
        servletTuples.add(ServletTuple(ServletHolder(RsiSimResourceServlet("rsi-sim.js", "text/javascript")), "/rsi-sim.js"))
        servletTuples.add(ServletTuple(ServletHolder(RsiSimResourceServlet("jquery-1.8.2.min.js", "text/javascript")), "/jquery-1.8.2.min.js"))

        webServer = WebServer(WEB_SERVER_NAME, logger, "[RsiSimWeb] ").apply {
            createServer(webConfig, threadGroup)
            // Servlets are added after createServer and before run(), so all routes exist when the
            // server starts serving.
            for (tuple in servletTuples) {
                context.addServlet(tuple.servletHolder, tuple.path)
            }
            run()
        }
    }

    /**
     * Start the RSI TCP simulator
     */
    private fun startRsiSim() {
        // Create the DefaultRsiSimPlan and delegate control through it
        simPlan = DefaultRsiSimPlan(rsdAddress, apmAddresses)
        // Forwards to simPlan and mirrors the connect/disconnect callbacks into model.connected
        // for the dashboard.
        val wrappedPlan = object : RsiSimPlan {
            override fun onBeginSimulation(control: RsiSimControl) {
                simPlan!!.onBeginSimulation(control)
                // Set only after the plan's own begin handling has returned.
                model.connected = true
            }

            override fun onPacket(packet: RsiPacket): List<RsiPacket>? {
                // A lock control (0x4F) or timed unlock (0x56) names its APM in the first data
                // byte; the dashboard hears of it only when the lock state really changed.
                val plan = simPlan!!
                val apmAddress = packet.data.firstOrNull()?.toInt()?.and(0xFF)
                val lockedBefore = apmAddress?.let(plan::isLocked)
                val responses = plan.onPacket(packet)
                val lockedAfter = apmAddress?.let(plan::isLocked)
                if (apmAddress != null && lockedAfter != null && lockedAfter != lockedBefore) {
                    onLockStateChanged(apmAddress, lockedAfter)
                }
                return responses
            }

            override fun onEndSimulation() {
                simPlan!!.onEndSimulation()
                model.connected = false
            }
        }

        // Create RsiSim with our plan wrapped
        rsiSim = RsiSim(rsiPort, wrappedPlan, logPrefix = "[RSI-SIM] ")
        rsiSim!!.start()

        // Idle thread that runs until stopped; connection state is set by the plan callbacks
        Thread({
            while (running) {
                Thread.sleep(500)
            }
        }, "RsiSim-ConnMonitor").apply {
            isDaemon = true
            start()
        }
    }

    // ========================================================================
    // Public API for programmatic control (e.g., from tests or injector)
    // ========================================================================

    /**
     * Inject a card read on the specified APM
     */
    fun injectCardRead(apmAddress: Int, bitCount: Int, cardData: ByteArray) {
        // Before start() or after stop(), simPlan is null and nothing is injected, but the read is
        // still logged.
        simPlan?.injectCardRead(apmAddress, bitCount, cardData)
        logger.info("Injected card read for APM {}: {} bits", apmAddress, bitCount)
    }

    /**
     * Set door position for an APM
     * @param doorClosed true=closed, false=open
     */
    fun setDoorPosition(apmAddress: Int, doorClosed: Boolean) {
        simPlan?.setDoorPosition(apmAddress, doorClosed)
        // The model is updated even when no plan exists, so the dashboard shows the requested
        // state either way.
        model.updateApmState(apmAddress) { it.doorClosed = doorClosed }
        logger.info("Set APM {} door: {}", apmAddress, if (doorClosed) "CLOSED" else "OPEN")
    }

    /**
     * Set REX (Request to Exit) state
     */
    fun setRexActive(apmAddress: Int, active: Boolean) {
        simPlan?.setRexActive(apmAddress, active)
        model.updateApmState(apmAddress) { it.rexActive = active }
        logger.info("Set APM {} REX: {}", apmAddress, if (active) "ACTIVE" else "INACTIVE")
    }

    /**
     * Set tamper state
     */
    fun setTamperActive(apmAddress: Int, active: Boolean) {
        simPlan?.setTamperActive(apmAddress, active)
        model.updateApmState(apmAddress) { it.tamper = active }
        logger.info("Set APM {} tamper: {}", apmAddress, if (active) "ACTIVE" else "CLEAR")
    }

    /**
     * Set battery state
     */
    fun setBatteryLow(apmAddress: Int, low: Boolean) {
        simPlan?.setBatteryLow(apmAddress, low)
        model.updateApmState(apmAddress) { it.batteryLow = low }
        logger.info("Set APM {} battery: {}", apmAddress, if (low) "LOW" else "OK")
    }

    // ========================================================================
    // Internal callbacks
    // ========================================================================

    internal fun onLockStateChanged(apmAddress: Int, locked: Boolean) {
        // Updates only the model. Nothing is sent back to the plan.
        model.updateApmState(apmAddress) { it.locked = locked }
    }
}
