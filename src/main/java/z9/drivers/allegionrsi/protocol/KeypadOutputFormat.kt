/*
 * Maps each RSI keypad output format to an integer code, and maps codes back to formats through a
 * lookup that never throws.
 */
package z9.drivers.allegionrsi.protocol

/**
 * RSI keypad output formats
 */
enum class KeypadOutputFormat(val code: Int) {
    DISABLED(0),
    FOUR_BIT_UPPER_NIBBLE_NO_PARITY(1),
    SIX_BIT_PARITY(2),
    EIGHT_BIT_NO_PARITY(3),
    TEN_BIT_PARITY(4),
    FOUR_BIT_BUFFERED_NO_PARITY(5),
    FOUR_BIT_BUFFERED_PARITY(6),
    WIEGAND_26_BIT_EMULATION(7),
    FOUR_BIT_LOWER_NIBBLE_NO_PARITY(8),
    IR_BUFFERED_NO_PARITY(9),
    IR_BUFFERED_PARITY(10),
    ASCII_ODD_PARITY_MSB_FIRST(11),
    WIEGAND_32_BIT_EMULATION(12);

    companion object {
        /**
         * Scans the entries in order, so an unknown code such as 13 or -1 returns DISABLED instead
         * of failing.
         */
        fun fromCode(code: Int): KeypadOutputFormat =
            entries.find { it.code == code } ?: DISABLED
    }
}
