package z9.drivers.allegionrsi.protocol

/** APM (Access Point Module) Specific Commands. */
enum class ApmCommandType(val code: Int, val subCommand: Int? = null) {
        /** Poll for APM existence (0x44) */
        POLL_APM_CRC(0x44),

        /** Poll for APM existence with checksum */
        POLL_APM_CHECKSUM(0x3B),

        /** Get APM data log (0x4D) */
        GET_APM_DATALOG(0x4D),

        /** Get previous lock group APM datalog (0x6D) */
        GET_PREVIOUS_APM_DATALOG(0x6D),

        /** APM lock control (0x4F) */
        APM_LOCK_CONTROL(0x4F),

        /** APM timed unlock (0x56) */
        APM_TIMED_UNLOCK(0x56),

        /** Get APM configuration (0x38) */
        GET_APM_CONFIGURATION(0x38),

        /** Set APM configuration (0x37) */
        SET_APM_CONFIGURATION(0x37),

        /** Get next gen APM configuration (0x47, sub-command 0x05) */
        GET_NEXT_GEN_APM_CONFIGURATION(0x47, 0x05),

        /** Set next gen APM configuration (0x47, sub-command 0x04) */
        SET_NEXT_GEN_APM_CONFIGURATION(0x47, 0x04),

        /** Get APM battery status (0x47, sub-command 0x06) */
        GET_APM_BATTERY_STATUS(0x47, 0x06),

        /** Get APM OEM code (0x47, sub-command 0x0B) */
        GET_AD_APM_OEM_CODE(0x47, 0x0B),

        /** Get APM partner ID (0x47, sub-command 0x0D) */
        GET_AD_APM_PARTNER_ID(0x47, 0x0D),

        /** Get APM hardware versions (0x4A, sub-command 0x03) */
        GET_APM_HARDWARE_VERSIONS(0x4A, 0x03),

        /** Get APM serial numbers (0x4A, sub-command 0x01) */
        GET_APM_SERIAL_NUMBERS(0x4A, 0x01),

        /** Get APM manufacture dates (0x4A, sub-command 0x02) */
        GET_APM_MANUFACTURE_DATES(0x4A, 0x02),

        /** PIV GetGeneralAuthChallenge (0x78) */
        APM_PIV_GEN_AUTH_CHALLENGE(0x78),

        /** PIV GetGeneralAuthChallenge long tag (0xF8) */
        APM_PIV_GEN_AUTH_CHALLENGE_LONG(0xF8);

        companion object {
                /**
                 * The key is the code paired with the sub-command, so entries sharing 0x47 or 0x4A
                 * stay distinct. Two entries with the same pair would leave only the last in the
                 * map.
                 */
                private val byCode =
                        entries.associateBy { it.code to it.subCommand }

                /** Looks up by code and sub-command, falling back to the entry without a sub-command. */
                fun fromCode(code: Int, subCommand: Int? = null): ApmCommandType? {
                        // An exact pair match wins. Otherwise fall back to the entry without a
                        // sub-command. For example, (0x44, 0x01) gives POLL_APM_CRC. But (0x47,
                        // 0x99), or 0x47 alone, gives null, since no 0x47 entry lacks a
                        // sub-command.
                        return byCode[code to subCommand]
                                ?: byCode[code to null]
                }
        }
}
