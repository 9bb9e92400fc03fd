package z9.drivers.allegionrsi.protocol

/**
 * Card format codes
 */
enum class CardFormat(private val code: Int) {
    /**
     * Codes must stay unique; fromCode returns the first entry with a matching code.
     */
    NONE(0),
    REVERSE(1),
    NORTHERN_1(2),
    NORTHERN_2(3),
    NORTHERN_5(4),
    NORTHERN_6(5);

    fun getCode(): Int = code

    companion object {
        // Unknown codes fall back to NONE
        fun fromCode(code: Int): CardFormat {
            return entries.firstOrNull { it.getCode() == code } ?: NONE
        }
    }
}
