package z9.drivers.allegionrsi.protocol

/**
 * LED colors for RSI lock control
 */
enum class LedColor(val value: Int) {
    OFF(0),
    RED(1),
    GREEN(2),
    AMBER(3);

    companion object {
        /**
         * Any unmatched value falls back to OFF instead of throwing.
         */
        fun fromValue(value: Int): LedColor =
            entries.find { it.value == value } ?: OFF
    }
}
