package z9.drivers.allegionrsi.protocol

/**
 * Timed unlock command data.
 *
 * @property durationSeconds Unlock duration in seconds.
 * @property beeperControl Optional beeper control configuration.
 */
data class TimedUnlockCommand(
    val durationSeconds: Int,
    val beeperControl: BeeperControl? = null,
)
