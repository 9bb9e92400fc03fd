package z9.drivers.allegionrsi.protocol

/**
 * Lock control command
 */
data class LockControlCommand(
    val lockState: LockStateCommand,
    val ledControl: LedControl? = null,
    val beeperControl: BeeperControl? = null
)
