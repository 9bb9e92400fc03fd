package z9.drivers.allegionrsi.protocol

/**
 * RSD (Reader Sub-Device) command type codes.
 * 
 * These commands are sent to RSD devices (readers, keypads, etc.)
 * connected to an AD-400 control board via RS-485.
 */
enum class RsdCommandType(val code: Int, val subCommand: Int? = null) {
    // Diagnostic commands
    POLL_RSD_CRC(0x3A),              // 58 - Request RSD's configuration CRC
    POLL_RSD_CHECKSUM(0x74),         // 116 - Request firmware checksums
    
    // Information commands
    GET_RSD_INFORMATION(0x3C),       // 60 - Request RSD basic information
    /**
     * Several entries share code 0x47 and differ only by sub-command, so fromCode resolves them
     * only when that byte is passed with the code.
     */
    GET_RSD_FULL_CONFIGURATION(0x47, 0x02),  // 71 0x02 - Full RSD configuration
    GET_OEM_CODE(0x6F),              // 111 - Request RSD OEM code
    GET_AD_RSD_OEM_CODE(0x47, 0x0C), // 71 0x0C - AD-RSD specific OEM code
    GET_AD_RSD_PARTNER_ID(0x47, 0x0E), // 71 0x0E - RSD operational attributes
    GET_READER_INFO(0x47, 0x0F),     // 71 0x0F - Reader info (keypad support)
    GET_FIRMWARE_VERSION(0x2C),      // 44 - Basic firmware version (Major + Minor + Rev)
    GET_FULL_FIRMWARE_VERSION(0x47, 0x0A), // 71 0x0A - Full firmware version string (F/W: X.YZ)
    GET_RSD_SERIAL_NUMBERS(0x4B, 0x01),    // 75 0x01 - Serial numbers (4 devices)
    GET_RSD_MANUFACTURE_DATES(0x4B, 0x02), // 75 0x02 - Manufacture dates (4 devices)
    GET_RSD_HARDWARE_VERSIONS(0x4B, 0x03), // 75 0x03 - Hardware versions (4 devices)
    
    // Configuration commands
    SET_RSD_CONFIGURATION(0x77),     // 119 - Send config to RSD (RF addresses, type, LED)
    SET_RSD_CHANNEL(0x47, 0x01),     // 71 0x01 - Set RSD RF channel
    GET_APM_RSD_ASSOCIATION(0x65),   // 101 - Query APM associated with RSD
    
    // Control commands
    SET_POLL(0x49),                  // 73 - Enable/disable device poll
    SET_LINK(0x45),                  // 69 - Enable/disable link mode (RSD polls AD-400)
    ABORT_LINK(0x32),                // 50 - Abort link mode
    
    // Wake-on-RF commands (0x47 sub-functions)
    SET_RSD_WOR(0x47, 0x07),         // 71 0x07 - Configure WOR frequency
    SET_WOR_WAKEUP(0x47, 0x08),      // 71 0x08 - Sleep for X seconds
    GET_WOR_WAKEUP_STATUS(0x47, 0x09), // 71 0x09 - WOR tasks list and timing
    
    // Firmware download commands (0x15 = 21)
    START_FW_DOWNLOAD(0x15, 0x00),   // 21 0x00 - Initialize firmware download
    FW_FILE_BLOCK(0x15, 0x01),       // 21 0x01 - Send firmware data block
    END_FW_DOWNLOAD(0x15, 0x02),     // 21 0x02 - Finish firmware download
    ABORT_FW_DOWNLOAD(0x15, 0x03),   // 21 0x03 - Abort download
    START_FW_REFLASH(0x15, 0x04),    // 21 0x04 - Start firmware update
    GET_ONR_STATUS(0x15, 0x05),      // 21 0x05 - Get firmware download status
    LARGE_FW_FILE_BLOCK(0x15, 0x06), // 21 0x06 - Large firmware block (>60 bytes)
    
    // Diagnostics configuration
    SET_RSD_DIAGNOSTICS_CONFIGURATION(0x50), // 80 - Enable extended diagnostics
    
    // Secure Host commands (0x20 = 32)
    RSD_SECURE_HOST_CONFIG(0x20, 0x09),          // 32 0x09 - Configure RSD as secure host
    /**
     * Sub-command values in this group are not in numeric order, so lookups must go by value and
     * not by position.
     */
    RSD_START_SECURE_SESSION(0x20, 0x01),        // 32 0x01 - Start secure session
    RSD_START_SECURE_SESSION_ACK(0x20, 0x02),    // 32 0x02 - Session ACK
    RSD_SET_ACP_KEY(0x20, 0x10),                 // 32 0x10 - Set ACP encryption key
    GET_RSD_SECURE_MODE_STATUS(0x20, 0x08),      // 32 0x08 - Query security mode
    
    // Secure command wrapper (0x2E = 46)
    RSD_SECURE_COMMAND(0x2E);

    companion object {
        /**
         * Keyed by code and sub-command together. If two entries ever share a pair, associateBy
         * keeps only the last one, so each pair must stay unique.
         */
        private val byCode = entries.associateBy { it.code to it.subCommand }
        
        fun fromCode(code: Int, subCommand: Int? = null): RsdCommandType? {
            // Falls back to the entry that has no sub-command, so fromCode(0x3A, 0x05) still
            // yields POLL_RSD_CRC. fromCode(0x47, 0x05) and fromCode(0x47) yield null, because
            // every 0x47 entry needs its sub-command.
            return byCode[code to subCommand] 
                ?: byCode[code to null]
        }
    }
}
