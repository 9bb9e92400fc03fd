/*
 * Maps ONR states to integer values 0 to 3, and unmatched values decode as IDLE.
 */
package z9.drivers.allegionrsi.protocol

/**
 * ONR states
 */
enum class OnrState(val value: Int) {
    IDLE(0),
    READY(1),
    IN_PROGRESS(2),
    ERROR(3);

    companion object {
        fun fromValue(value: Int): OnrState =
            entries.find { it.value == value } ?: IDLE
    }
}
