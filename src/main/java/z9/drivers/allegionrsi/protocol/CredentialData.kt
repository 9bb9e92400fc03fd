/*
 * Holds one decoded credential: its format, bit count, optional facility code, card number,
 * optional issue level and PIN text, and the raw bytes. equals and hashCode are overridden so that
 * two instances whose raw bytes have the same content compare equal, which the data-class defaults
 * would not do for a ByteArray.
 */
package z9.drivers.allegionrsi.protocol

data class CredentialData(
    val format: CredentialFormat,
    val bitCount: Int,
    val facilityCode: Int?,
    val cardNumber: Long,
    val issueLevel: Int? = null,
    val pinData: String? = null,
    val rawData: ByteArray
) {
    // rawData is compared and hashed by content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CredentialData) return false
        return format == other.format && bitCount == other.bitCount &&
            facilityCode == other.facilityCode && cardNumber == other.cardNumber &&
            issueLevel == other.issueLevel && pinData == other.pinData &&
            rawData.contentEquals(other.rawData)
    }

    override fun hashCode(): Int {
        var result = format.hashCode()
        result = 31 * result + bitCount
        // A null facility code hashes the same as 0, so null and 0 may collide, but equal objects
        // still hash equal.
        result = 31 * result + (facilityCode ?: 0)
        result = 31 * result + cardNumber.hashCode()
        result = 31 * result + (issueLevel ?: 0)
        result = 31 * result + (pinData?.hashCode() ?: 0)
        result = 31 * result + rawData.contentHashCode()
        return result
    }
}
