package z9.drivers.allegionrsi.protocol

/**
 * Card data extended response: the APM status and the credential data, plus the ONR status,
 * FDR info and WOR lock/unlock status when those extensions are present.
 */
data class RsdStatusCardDataExtended(
    override val rsdAddress: Int,
    val apmStatus: ApmStatus,
    val credential: CredentialData? = null,
    val onrStatus: OnrStatusBits? = null,
    val fdrInfo: FdrInfoBits? = null,
    val worLockUnlockStatus: WorLockUnlockBits? = null
) : RsdStatus()
