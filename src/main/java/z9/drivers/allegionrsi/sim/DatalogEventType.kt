package z9.drivers.allegionrsi.sim

/**
 * Datalog event types reported by the APM.
 */
enum class DatalogEventType(val code: Int) {
    /** Buffer empty. */
    BUFFER_EMPTY(0x00),

    /** Identity verified. */
    IDENTITY_VERIFIED(0x07),

    /** Door forced. */
    DOOR_FORCED(0x0D),

    /** Tamper. */
    TAMPER(0x0E),
}
