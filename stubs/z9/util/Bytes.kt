// Stand-in for the larger program's byte helpers: hex text through the JDK's HexFormat.
package z9.util

import java.util.HexFormat

object Bytes {
    /** Hex text to bytes; throws IllegalArgumentException on text that is not hex. */
    @JvmStatic
    fun fromHexString(hex: String): ByteArray = HexFormat.of().parseHex(hex)
}
