/*
 * Maps numeric failsafe codes to modes; fromCode falls back to DISABLED for any unmatched code,
 * such as 3.
 */
package z9.drivers.allegionrsi.protocol

/**
 * Failsafe Mode Definitions
 */

enum class FailsafeMode(val code: Int) {
    DISABLED(0),
    FAIL_LOCKED(1),
    FAIL_UNLOCKED(2);
    
    companion object {
        fun fromCode(code: Int): FailsafeMode {
            return entries.find { it.code == code } ?: DISABLED
        }
    }
}
