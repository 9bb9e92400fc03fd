package z9.drivers.allegionrsi.sim

/**
 * Mutable UI interaction state for a single simulated APM device.
 *
 * Captures user-controllable toggles (lock/door/REX states, alarm conditions).
 * Fields are volatile so they can be read and written from different threads.
 *
 * @property address The APM device address.
 */
class ApmUiState(val address: Int) {
    /** Whether the lock relay is locked (true) or unlocked (false). */
    @Volatile
    var locked: Boolean = true

    /** Whether the door contact is closed (true) or open (false). */
    @Volatile
    var doorClosed: Boolean = true

    /** Whether the REX (Request to Exit) input is active. */
    @Volatile
    var rexActive: Boolean = false

    /** Tamper state. */
    @Volatile
    var tamper: Boolean = false

    /** Low battery condition. */
    @Volatile
    var batteryLow: Boolean = false

    /** Resets all states to default (locked, all normal). */
    fun reset() {
        // No lock spans these writes, so another thread may briefly see a mix of old and default
        // values.
        locked = true
        doorClosed = true
        rexActive = false
        tamper = false
        batteryLow = false
    }

    /** Returns JSON representation for UI communication. */
    fun toJson(): String = buildString {
        // Fields are read one by one, so concurrent writes can yield a mixed snapshot; only Int
        // and Boolean values appear, so nothing needs escaping.
        append("{")
        append("\"address\":$address,")
        append("\"locked\":$locked,")
        append("\"doorClosed\":$doorClosed,")
        append("\"rexActive\":$rexActive,")
        append("\"tamper\":$tamper,")
        append("\"batteryLow\":$batteryLow")
        append("}")
    }
}
