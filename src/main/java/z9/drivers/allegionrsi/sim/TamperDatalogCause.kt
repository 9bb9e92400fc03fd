package z9.drivers.allegionrsi.sim

/** Causes that can be queued as a tamper datalog event. */
enum class TamperDatalogCause(val code: Int) {
    /**
     * The codes skip 4, so the wire value is code and not ordinal.
     */
    READER_TAMPER(0),
    LOW_BATTERY(1),
    RF_COMM_LOSS(2),
    RSD_TAMPER(3),
    MOTOR_STALL(5),
    LOCK_CLUTCH(6);

    /**
     * Event data carrying this cause's code as its single byte.
     */
    fun toEventData(): ByteArray = byteArrayOf(code.toByte())
}
