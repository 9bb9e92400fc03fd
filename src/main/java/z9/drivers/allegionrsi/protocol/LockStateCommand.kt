/*
 * Pairs each lock state command with an integer value, and fromValue maps unknown values, e.g. 5,
 * to NO_CHANGE.
 */
package z9.drivers.allegionrsi.protocol

/**
 * Lock states for RSI access control
 */
enum class LockStateCommand(val value: Int) {
    NO_CHANGE(0),
    UNLOCK_MOMENTARY(1),
    UNLOCK_EXTENDED(2),
    LOCK(3),
    RELOCK(4);

    companion object {
        fun fromValue(value: Int): LockStateCommand =
            entries.find { it.value == value } ?: NO_CHANGE
    }
}
