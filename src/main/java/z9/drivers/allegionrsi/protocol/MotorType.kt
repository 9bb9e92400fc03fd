/*
 * Assigns integer codes 0 to 5 to lock motor types, and fromCode returns NORMAL for any code
 * outside that range.
 */
package z9.drivers.allegionrsi.protocol

/**
 * Motor types for RSI lock configuration
 */
enum class MotorType(val code: Int) {
    NORMAL(0),
    BEST_WEXK(1),
    SAFLOK_MIRL_MORTISE(2),
    SCHLAGE(3),
    SCHLAGE_WA5600_WA993_MARKS_MIRL(4),
    SCHLAGE_WA5200(5);

    companion object {
        fun fromCode(code: Int): MotorType =
            entries.find { it.code == code } ?: NORMAL
    }
}
