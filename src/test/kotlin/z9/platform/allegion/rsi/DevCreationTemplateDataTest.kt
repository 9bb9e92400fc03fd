/*
 * Tests the Allegion RSI device-creation template. It covers the platform's template map, the
 * licence stop during generateData, and the companion's checks on connection strings, RSD and APM
 * addresses, gateway and door parents, and the GatewayKind lookups. Small device trees are built
 * in memory by helpers that link gateways and doors under a controller. The companion checks are
 * then called directly on those trees, so no database is needed.
 */
package z9.platform.allegion.rsi

import java.lang.reflect.Proxy
import org.hibernate.Session
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertDoesNotThrow
import org.junit.jupiter.api.assertThrows
import z9.db.importexport.demodata.DevCreationTemplateDataFactory
import z9.om.Node
import z9.om.api.DevCreationTemplateType
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevSubType
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.platform.allegion.rsi.DevCreationTemplateData_ALLEGION_RSI.Companion.RefusedInputException
import z9.platform.allegion.rsi.DevCreationTemplateData_ALLEGION_RSI.Companion as Rsi
import z9.platform.allegion.rsi.DevCreationTemplateData_ALLEGION_RSI.GatewayKind

class DevCreationTemplateDataTest {

    /**
     * Sets the parent on the child and adds the child to the parent's list, so lookups from either
     * side see the link.
     */
    private fun controller(platform: DevPlatform, mod: DevMod? = null, parent: Dev? = null) = Controller().apply {
        setDevPlatform(platform)
        setDevMod(mod)
        if (parent != null) {
            setPhysicalParent(parent)
            parent.physicalChildren.add(this)
        }
    }

    /**
     * A gateway's address is its connection string and its port is its RSD address.
     */
    private fun gateway(parent: Dev, mod: DevMod, address: String, rsdAddress: Int) =
        controller(DevPlatform.ALLEGION_RSI, mod, parent).apply {
            setAddress(address)
            setPort(rsdAddress)
        }

    /**
     * A door's port is its APM address. The door is only added to the gateway's children, with no
     * parent set on it.
     */
    private fun door(gateway: Dev, mod: DevMod, apmAddress: Int?) = Door().apply {
        setDevMod(mod)
        setPort(apmAddress)
        gateway.physicalChildren.add(this)
    }

    @Test
    fun `every template maps to the factory, and creation stops at the licence`() {
        val templateMap = AllegionRsiDevPlatformInfoHolder().getInstance().templateMap
        // Every template type maps to the one Factory class.
        assertEquals(DevCreationTemplateType.entries.toSet(), templateMap.keys)
        assertTrue(templateMap.values.all { it == DevCreationTemplateData_ALLEGION_RSI.Factory::class.java })

        val factory = DevCreationTemplateData_ALLEGION_RSI.Factory() as DevCreationTemplateDataFactory
        val params = factory.createDevCreationTemplateParams(DevCreationTemplateType.IO_CONTROLLER_ALLEGION_PIM400)
        params.setAddress("gw.local:9844")
        params.setPort(5)
        params.setQuantityDoor(2)
        val spCore = controller(DevPlatform.Z9_SECURITY)
        // Any call on this session throws, so a passing assertThrows also shows that nothing
        // before the licence check used the session.
        val session = Proxy.newProxyInstance(Session::class.java.classLoader, arrayOf(Session::class.java)) { _, _, _ ->
            throw UnsupportedOperationException() } as Session

        assertThrows<SecurityException> {
            factory.createTemplateData(1L, "en", params, emptyList()).generateData(session, Node(), spCore, null)
        }
        // Nothing was attached to the SPCore controller, so no device was added before the
        // refusal.
        assertTrue(spCore.physicalChildren.isEmpty())
    }

    @Test
    fun `connection and rsd address`() {
        // A connection must have non-blank text and is trimmed.
        assertThrows<RefusedInputException> { Rsi.normalizeConnection(null) }
        assertThrows<RefusedInputException> { Rsi.normalizeConnection("  ") }
        assertEquals("gw.local:9844", Rsi.normalizeConnection(" gw.local:9844 "))

        // RSD addresses 1 to 254 pass; 0, 255 and null are refused.
        for (refused in listOf(0, 255, null)) {
            assertThrows<RefusedInputException> { Rsi.checkRsdAddress(refused) }
        }
        assertEquals(1, Rsi.checkRsdAddress(1))
        assertEquals(254, Rsi.checkRsdAddress(254))

        // Connections under /dev are serial. sameBusKey lower-cases a network host and adds port
        // 9844 when the port is missing or not a number, and leaves a serial path as it is.
        assertTrue(Rsi.isSerialConnection("/dev/ttyS1"))
        assertFalse(Rsi.isSerialConnection("gw.local"))
        assertEquals(Rsi.sameBusKey("GW.local"), Rsi.sameBusKey("gw.local:9844"))
        assertEquals("/dev/ttyS1", Rsi.sameBusKey("/dev/ttyS1"))
        assertEquals("gw:9844", Rsi.sameBusKey("gw:abc"))
    }

    @Test
    fun `gateway and door parents`() {
        val spCore = controller(DevPlatform.Z9_SECURITY)
        // A Z9 Security controller may hold a gateway. One with the IO_CONTROLLER_SUB subtype, or
        // with the SPCore Allegion mod, may not.
        assertDoesNotThrow { Rsi.checkGatewayParent(spCore) }
        val subController = controller(DevPlatform.Z9_SECURITY).apply { setDevSubType(DevSubType.IO_CONTROLLER_SUB) }
        assertThrows<RefusedInputException> { Rsi.checkGatewayParent(subController) }
        assertThrows<RefusedInputException> {
            Rsi.checkGatewayParent(controller(DevPlatform.Z9_SECURITY, DevMod.IO_CONTROLLER_Z9_SPCORE_ALLEGION))
        }

        val pim400 = gateway(spCore, DevMod.IO_CONTROLLER_ALLEGION_PIM400, "GW.local", 5)
        // The same host in another case and with the default port counts as the same bus, so RSD
        // address 5 is taken there but free on another host.
        assertThrows<RefusedInputException> { Rsi.checkRsdAddressFree(spCore, "gw.local:9844", 5) }
        assertDoesNotThrow { Rsi.checkRsdAddressFree(spCore, "other.local", 5) }

        // A door must go under an attached gateway of its own kind, so a PIM400 with no parent is
        // refused.
        assertDoesNotThrow { Rsi.checkDoorParent(GatewayKind.PIM400, pim400) }
        assertThrows<RefusedInputException> { Rsi.checkDoorParent(GatewayKind.ENGAGE_GWE, pim400) }
        val orphan = controller(DevPlatform.ALLEGION_RSI, DevMod.IO_CONTROLLER_ALLEGION_PIM400)
        assertThrows<RefusedInputException> { Rsi.checkDoorParent(GatewayKind.PIM400, orphan) }
    }

    @Test
    fun `apm addresses and gateway kinds`() {
        val pim400 = gateway(controller(DevPlatform.Z9_SECURITY), DevMod.IO_CONTROLLER_ALLEGION_PIM400, "gw", 1)
        door(pim400, DevMod.DOOR_ALLEGION_AD400, 1)
        door(pim400, DevMod.DOOR_ALLEGION_AD400, 2)
        door(pim400, DevMod.DOOR_ALLEGION_AD400, null)
        door(pim400, DevMod.DOOR_ALLEGION_ENGAGE, 3)
        // Only PIM400 doors with a port count; the door with no port and the Engage door are left
        // out.
        assertEquals(setOf(1, 2), Rsi.usedApmAddresses(pim400, GatewayKind.PIM400))

        val used = setOf(1, 2, 4)
        // With 1, 2 and 4 used and no start given, the lowest free addresses are taken: 3, then 5.
        assertEquals(listOf(3, 5), Rsi.chooseApmAddresses(used, null, 2))
        // A free start is used as given when one address is asked for. A used start, a start with
        // a count of 2, a count of 0, or too few free addresses are all refused.
        assertEquals(listOf(7), Rsi.chooseApmAddresses(used, 7, 1))
        assertThrows<RefusedInputException> { Rsi.chooseApmAddresses(used, 2, 1) }
        assertThrows<RefusedInputException> { Rsi.chooseApmAddresses(used, 7, 2) }
        assertThrows<RefusedInputException> { Rsi.chooseApmAddresses(used, null, 0) }
        assertThrows<RefusedInputException> { Rsi.chooseApmAddresses((1..253).toSet(), null, 2) }

        // Each lookup gives a kind only for its own input, whether a gateway template, a door
        // template or a gateway mod, and null for anything else.
        assertEquals(GatewayKind.PIM400, GatewayKind.forGatewayTemplate(DevCreationTemplateType.IO_CONTROLLER_ALLEGION_PIM400))
        assertNull(GatewayKind.forGatewayTemplate(DevCreationTemplateType.DOOR_SPCORE_ALLEGION_AD400))
        assertEquals(GatewayKind.ENGAGE_GWE, GatewayKind.forDoorTemplate(DevCreationTemplateType.DOOR_SPCORE_ALLEGION_ENGAGE_RSI))
        assertNull(GatewayKind.forDoorTemplate(DevCreationTemplateType.IO_CONTROLLER_ALLEGION_PIM400))
        assertEquals(GatewayKind.ENGAGE_GWE, GatewayKind.forGatewayDevMod(DevMod.IO_CONTROLLER_ALLEGION_ENGAGE_GWE_RSI))
        assertNull(GatewayKind.forGatewayDevMod(DevMod.DOOR_ALLEGION_AD400))
    }
}
