package z9.drivers.allegionrsi.sim

import java.util.concurrent.atomic.AtomicLong

import org.apache.logging.log4j.LogManager

/**
 * Model containing all state for the Allegion RSI simulator.
 * 
 * Supports long-polling via version-based change notification. Clients can
 * wait for state changes using [waitForVersionChange].
 */
class RsiSimModel(
    val rsdAddress: Int,
    val apmAddresses: List<Int>
) {
    private val logger = LogManager.getLogger(RsiSimModel::class.java)
    
    /** Version counter - incremented on every state change */
    private val versionCounter = AtomicLong(0)
    
    /** Current version number */
    val version: Long get() = versionCounter.get()
    
    /** Remote connection state */
    @Volatile
    var connected: Boolean = false
        set(value) {
            // Only a real change bumps the version, so repeated writes of the same value do not
            // wake pollers.
            if (field != value) {
                field = value
                logger.info("Connection state changed: {}", value)
                notifyChange()
            }
        }
    
    /** Per-APM state, keyed by APM address */
    private val apmStates: MutableMap<Int, ApmUiState> = mutableMapOf()
    
    /** Lock for version change notification */
    private val lock = Object()
    
    init {
        // Initialize APM states
        for (addr in apmAddresses) {
            // The set of APMs is fixed here. Duplicate addresses collapse to one entry, and
            // insertion order sets the order of getAllApmStates.
            apmStates[addr] = ApmUiState(addr)
        }
    }
    
    /**
     * Wait for the version to change from the given value.
     * Returns immediately if version has already changed.
     * Returns after timeout if no change occurs.
     * 
     * @param currentVersion The version to wait for a change from
     * @param timeoutMillis Maximum time to wait in milliseconds
     * @return The current version (may be same as currentVersion if timed out)
     */
    fun waitForVersionChange(currentVersion: Long, timeoutMillis: Long): Long {
        // The deadline is fixed before taking the lock, so time spent waiting for the lock counts
        // toward the timeout.
        val deadline = System.currentTimeMillis() + timeoutMillis
        synchronized(lock) {
            while (versionCounter.get() == currentVersion && System.currentTimeMillis() < deadline) {
                val remaining = deadline - System.currentTimeMillis()
                if (remaining > 0) {
                    try {
                        // Waits at most 100 ms per pass, and every wake, spurious or not, rechecks
                        // both the version and the deadline.
                        lock.wait(minOf(100, remaining))
                    } catch (e: InterruptedException) {
                        // Restores the interrupt flag and returns early with whatever version is
                        // current.
                        Thread.currentThread().interrupt()
                        break
                    }
                }
            }
        }
        return versionCounter.get()
    }
    
    /**
     * Notify waiting threads that state has changed.
     */
    fun notifyChange() {
        // Incremented before notifying so that a woken waiter sees the new version.
        versionCounter.incrementAndGet()
        synchronized(lock) {
            lock.notifyAll()
        }
    }
    
    /**
     * Get APM state, or null if not found.
     */
    fun getApmState(apmAddress: Int): ApmUiState? = apmStates[apmAddress]
    
    /**
     * Get all APM states.
     */
    fun getAllApmStates(): List<ApmUiState> = apmStates.values.toList()
    
    /**
     * Update APM state and notify of change.
     */
    fun updateApmState(apmAddress: Int, update: (ApmUiState) -> Unit) {
        // Unknown addresses are ignored and leave the version unchanged.
        apmStates[apmAddress]?.let {
            update(it)
            notifyChange()
        }
    }
    
    /**
     * Reset all state to defaults and notify of change.
     */
    fun reset() {
        // Setting connected may notify on its own, so one reset can raise the version by one or
        // two.
        connected = false
        apmStates.values.forEach { it.reset() }
        notifyChange()
    }
}
