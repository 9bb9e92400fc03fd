package z9.drivers.allegionrsi.protocol

/**
 * RSD card/credential data forwarded from RF reader.
 * 
 * @property rsdAddress RS-485 address of the RSD
 * @property apmStatus Sub-status from APM (see ApmStatus)
 * @property credential Parsed credential (null for non-credential statuses)
 */
data class RsdStatusCardData(
    override val rsdAddress: Int,
    val apmStatus: ApmStatus,
    val credential: CredentialData? = null
) : RsdStatus()
