/*
 * Holds one decoded status snapshot for an APM address: a data class of boolean flags, optional
 * card bytes and three optional nested bit groups. A data class would compare and hash the
 * ByteArray by reference, so equals and hashCode are written out by hand. Two snapshots with the
 * same card bytes then compare equal and hash alike, which keeps hashCode consistent with equals.
 */
package z9.drivers.allegionrsi.protocol

/**
 * APM status
 */
data class ApmStatus(
    val apmAddress: Int,
    val deadboltExtended: Boolean,
    val latchBoltExtended: Boolean,
    val clutchEngaged: Boolean,
    val ipbPressed: Boolean,
    val atkInserted: Boolean,
    val locked: Boolean,
    val cardDataAvailable: Boolean,
    val batteryLow: Boolean,
    val batteryCriticalOrRenActive: Boolean,
    val trouble: Boolean,
    val lowLithiumOrDataType: Boolean,
    val doorClosed: Boolean,
    val ipbAltPressed: Boolean,
    val latchBoltTrouble: Boolean,
    val handTrouble: Boolean,
    val clutchFail: Boolean,
    val requestToEnter: Boolean,
    val cacheFull: Boolean,
    val cacheActive: Boolean,
    val doorForcedOpen: Boolean,
    val doorOpenTooLong: Boolean,
    val cardData: ByteArray? = null,
    val onrStatus: OnrStatusBits? = null,
    val fdrInfo: FdrInfoBits? = null,
    val worLockUnlockStatus: WorLockUnlockBits? = null
) {
    // cardData is compared and hashed by content
    override fun equals(other: Any?): Boolean {
        // Same-instance shortcut skips the field-by-field walk.
        if (this === other) return true
        // Rejects null and other types; data classes cannot be subclassed, so this is-check keeps
        // equals symmetric.
        if (other !is ApmStatus) return false
        // Every constructor field takes part. The nullable contentEquals treats two null arrays as
        // equal and null against an array as unequal. The nested bit groups fall back to whatever
        // equals they define.
        return apmAddress == other.apmAddress &&
            deadboltExtended == other.deadboltExtended &&
            latchBoltExtended == other.latchBoltExtended &&
            clutchEngaged == other.clutchEngaged &&
            ipbPressed == other.ipbPressed &&
            atkInserted == other.atkInserted &&
            locked == other.locked &&
            cardDataAvailable == other.cardDataAvailable &&
            batteryLow == other.batteryLow &&
            batteryCriticalOrRenActive == other.batteryCriticalOrRenActive &&
            trouble == other.trouble &&
            lowLithiumOrDataType == other.lowLithiumOrDataType &&
            doorClosed == other.doorClosed &&
            ipbAltPressed == other.ipbAltPressed &&
            latchBoltTrouble == other.latchBoltTrouble &&
            handTrouble == other.handTrouble &&
            clutchFail == other.clutchFail &&
            requestToEnter == other.requestToEnter &&
            cacheFull == other.cacheFull &&
            cacheActive == other.cacheActive &&
            doorForcedOpen == other.doorForcedOpen &&
            doorOpenTooLong == other.doorOpenTooLong &&
            cardData.contentEquals(other.cardData) &&
            onrStatus == other.onrStatus &&
            fdrInfo == other.fdrInfo &&
            worLockUnlockStatus == other.worLockUnlockStatus
    }

    /**
     * Starts from apmAddress and, for each later field in constructor order, multiplies by 31 and
     * adds that field's hash, so field order changes the result. Int overflow wraps silently,
     * which is harmless for hashing. Example: apmAddress 5 and deadboltExtended true (Boolean hash
     * 1231) give 31 * 5 + 1231 = 1386 after this step.
     */
    override fun hashCode(): Int {
        var result = apmAddress
        result = 31 * result + deadboltExtended.hashCode()
        result = 31 * result + latchBoltExtended.hashCode()
        result = 31 * result + clutchEngaged.hashCode()
        result = 31 * result + ipbPressed.hashCode()
        result = 31 * result + atkInserted.hashCode()
        result = 31 * result + locked.hashCode()
        result = 31 * result + cardDataAvailable.hashCode()
        result = 31 * result + batteryLow.hashCode()
        result = 31 * result + batteryCriticalOrRenActive.hashCode()
        result = 31 * result + trouble.hashCode()
        result = 31 * result + lowLithiumOrDataType.hashCode()
        result = 31 * result + doorClosed.hashCode()
        result = 31 * result + ipbAltPressed.hashCode()
        result = 31 * result + latchBoltTrouble.hashCode()
        result = 31 * result + handTrouble.hashCode()
        result = 31 * result + clutchFail.hashCode()
        result = 31 * result + requestToEnter.hashCode()
        result = 31 * result + cacheFull.hashCode()
        result = 31 * result + cacheActive.hashCode()
        result = 31 * result + doorForcedOpen.hashCode()
        result = 31 * result + doorOpenTooLong.hashCode()
        // Hashes the bytes rather than the array identity, matching contentEquals in equals; a
        // null array adds 0.
        result = 31 * result + (cardData?.contentHashCode() ?: 0)
        // Each null nested group contributes 0, like a null cardData.
        result = 31 * result + (onrStatus?.hashCode() ?: 0)
        result = 31 * result + (fdrInfo?.hashCode() ?: 0)
        result = 31 * result + (worLockUnlockStatus?.hashCode() ?: 0)
        return result
    }
}
