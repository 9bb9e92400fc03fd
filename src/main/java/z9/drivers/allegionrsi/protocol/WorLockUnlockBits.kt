package z9.drivers.allegionrsi.protocol

/**
 * WOR lock/unlock status bits.
 */
data class WorLockUnlockBits(
    /** Whether a WOR command is in progress. */
    val worCommandInProgress: Boolean,
    /** Whether a WOR command has completed. */
    val worComplete: Boolean,
)
