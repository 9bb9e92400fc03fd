// Stand-in for the host platform's licence check: no licence exists here, so it always refuses.
package z9.license

import z9.om.Account
import z9.om.dev.DevPlatform

object LicenseFacade {
    @JvmStatic
    fun verifyDevPlatform(platform: DevPlatform, account: Account?) {
        throw SecurityException("Device platform $platform is not licensed")
    }
}
