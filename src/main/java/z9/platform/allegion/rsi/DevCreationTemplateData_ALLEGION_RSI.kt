package z9.platform.allegion.rsi

import java.util.Locale
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import z9.db.UniqueNameHelper
import z9.db.commondata.CommonDoorModes
import z9.db.importexport.demodata.DevCreationTemplateData
import z9.db.importexport.demodata.DevCreationTemplateDataFactory
import z9.db.importexport.demodata.DevCreationTemplateDataResult
import z9.db.importexport.demodata.DoorNamer
import z9.drivers.allegionrsi.connection.RsiSocketConnection
import z9.license.LicenseFacade
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.Account
import z9.om.Node
import z9.om.api.DevCreationTemplateParams
import z9.om.api.DevCreationTemplateType
import z9.om.cred.datalayout.DataLayout
import z9.om.dev.CommFamily
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevSubType
import z9.om.dev.DevType
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.presentation.StringFormatter
import z9.webserver.BadRequestException

/**
 * Ensures [value] is true, otherwise throws [DevCreationTemplateData_ALLEGION_RSI.Companion.RefusedInputException]
 * with a lazily-generated error message.
 *
 * @param value Predicate Expression Result
 * @param lazyMessage Lazy evaluated message so that String building will only be done in the false Predicate Scenario
 * @throws DevCreationTemplateData_ALLEGION_RSI.Companion.RefusedInputException The Required Input was not provided
 */
inline fun requireInput(value: Boolean, lazyMessage: () -> String) {
    // lazyMessage runs only when value is false, so a passing check builds no string.
    if (!value) {
        // The caller receives RefusedInputException.
        throw DevCreationTemplateData_ALLEGION_RSI.Companion.RefusedInputException(lazyMessage())
    }
}

/**
 * Building devices from [DevCreationTemplateType].IO_CONTROLLER_ALLEGION_* (an Allegion RSI
 * gateway, optionally with its locks) and [DevCreationTemplateType].DOOR_SPCORE_ALLEGION_*
 * (locks under an existing gateway).
 *
 *      Z9_SECURITY SP-Core controller
 *            |-- PIM400 / ENGAGE GWE gateway        <-- IO_CONTROLLER  @ ALLEGION_RSI
 *                   |-- AD400 / ENGAGE lock         <-- DOOR
 *
 *  A gateway is described by its Device row: the connection string travels in
 *  [Dev.address] (a serial device, or host:port) and the RSD address (1-254) in [Dev.port].
 *  On a gateway template:
 *
 *      address      = connection string                          -- required
 *      port         = RSD address (1-254)                        -- required
 *      quantityDoor = number of locks, 0-16 on a PIM400, 0-10 on an ENGAGE GWE -- default 0
 *      doorNames    = one optional name per generated lock
 *
 *  A lock carries no connection data of its own; its APM address is its [Dev.port].
 *  On a door template, `port` pins the APM address (then `quantity` must be 1); left
 *  unset, the lowest free APM addresses are taken for `quantity` locks (default 1).
 */
@NoObfuscate(reason = NoObfuscateReason.EXTERNAL)
public class DevCreationTemplateData_ALLEGION_RSI(nodeId: Long?, language: String?,
                                                  devCreationTemplateParams: DevCreationTemplateParams,
                                                  dataLayouts: List<DataLayout>) : DevCreationTemplateData(nodeId, language, devCreationTemplateParams) {

  private val dataLayouts : List<DataLayout>        = dataLayouts

  class Factory : DevCreationTemplateDataFactory {
    override fun createDevCreationTemplateParams(type: DevCreationTemplateType): DevCreationTemplateParams =
      DevCreationTemplateParams(type)

    override fun createTemplateData(
        nodeId                    : Long,
        language                  : String,
        devCreationTemplateParams : DevCreationTemplateParams,
        dataLayouts               : List<DataLayout>
        ): DevCreationTemplateData =
      DevCreationTemplateData_ALLEGION_RSI(nodeId, language, devCreationTemplateParams, dataLayouts)
  }
  //================================================================================================
  //  A refused user input surfaces as a clean 400; anything else keeps its stack trace.
  //
  @Throws(Exception::class)
  override fun generateData(
      session   : Session,
      node      : Node,
      parentDev : Dev,
      account   : Account?
      ): DevCreationTemplateDataResult {
    val type = this.devCreationTemplateParams.type
    try {
      // type is asserted non-null here. Gateway templates are matched before door templates; a
      // type matching neither falls through to the IllegalArgumentException below.
      GatewayKind.forGatewayTemplate( type!! )?.let {
        return generateData_Gateway( it, session, node, parentDev, account ) }

      GatewayKind.forDoorTemplate( type )?.let {
        return generateData_Doors( it, session, node, parentDev, account ) }
    }
    catch (e: RefusedInputException) {
      // Only RefusedInputException becomes a 400. It subclasses IllegalArgumentException, but
      // other IllegalArgumentExceptions, and the unknown-type error thrown outside the try, pass
      // through unchanged.
      throw BadRequestException(e.message, e) }

    throw IllegalArgumentException("Unknown/unsupported DevCreationTemplateType: $type")
  }
  //================================================================================================
  // The gateway, and - on request - its locks.
  //
  @Throws(Exception::class)
  private fun generateData_Gateway(
      kind      : GatewayKind,
      session   : Session,
      node      : Node,
      parentDev : Dev,
      account   : Account?
      ): DevCreationTemplateDataResult {
    // The platform licence is verified before any input is checked, so an unlicensed account fails
    // whatever the input.
    LicenseFacade.verifyDevPlatform(DevPlatform.ALLEGION_RSI, account)

    checkGatewayParent(parentDev)

    val connection = normalizeConnection(  this.devCreationTemplateParams.address )
    val rsdAddress = checkRsdAddress(      this.devCreationTemplateParams.port    )
                     // This takes the trimmed connection, so it must run after
                     // normalizeConnection.
                     checkRsdAddressFree(  parentDev, connection, rsdAddress      )

    //-----------------------------------------
    val quantityDoor : Int = this.devCreationTemplateParams.quantityDoor ?: 0

    // The bounds come from the kind: 0-16 for PIM400, 0-10 for ENGAGE_GWE. With 0, only the
    // gateway is generated.
    requireInput( quantityDoor >= 0 && quantityDoor <= kind.maxDoors ) {
      "An ${kind.gatewayDevMod} gateway has 0-${kind.maxDoors} locks, quantityDoor=$quantityDoor" }

    logger.info("generateData_Gateway: $kind connection=$connection rsdAddress=$rsdAddress quantityDoor=$quantityDoor account=${account?.unid}")

    val stringFormatter = StringFormatter.INSTANCE(this.language)
    val generatedDevs   : MutableList<Dev>  = ArrayList()

    //----------------------------------------- The gateway.
    val gateway = Controller()
    gateway.devConfig.setDevCreationTemplateType( this.devCreationTemplateParams.type )
    // The template values go on first. The fixed settings below run after them, so enabled, mod,
    // platform, sub type, address and port always override whatever applyTo set.
    this.devCreationTemplateParams.applyTo(gateway, session)

    gateway.setEnabled(  true )
    gateway.setDevMod(   kind.gatewayDevMod )
    gateway.setDevPlatform( DevPlatform.ALLEGION_RSI )
    gateway.setDevSubType(  DevSubType.IO_CONTROLLER_SUB )

    // The connection string travels in address, the RSD address in port.
    gateway.setAddress( connection )
    gateway.setPort(    rsdAddress )
    // isSerialConnection is case-sensitive, so "com3" is treated as a network host. The speed is
    // set only on serial lines.
    if( isSerialConnection( connection ) ) {
      gateway.setCommFamily( CommFamily.SERIAL )
      gateway.setSpeed(      SERIAL_SPEED ) }
    else {
      gateway.setCommFamily( CommFamily.NETWORK ) }

    if( gateway.name.isNullOrBlank() )
      // The fallback name is the mod text plus the RSD address, e.g. RSD address 5 gives "<mod
      // text> 5". It is used only when the template left the name null or blank.
      gateway.setName(
        stringFormatter.devModToStr(kind.gatewayDevMod) + " " + rsdAddress )

    gateway.controllerConfig.setDevCreationTemplateType( this.devCreationTemplateParams.type )
    gateway.controllerConfig.setLanguage(                this.language )

    //-- Installed beneath the requested parent (a Z9 SP-Core controller).
    gateway.setPhysicalParent(parentDev)
    // Adding to the parent's children keeps both sides of the link in step. Later checks walk
    // physicalChildren.
    parentDev.physicalChildren.add(gateway)
    gateway.setNode(    node )
    gateway.setAccount( account )

    UniqueNameHelper.ensureNameUnique_Dev(gateway, session) ///never two gateways with one name
    generatedDevs.add( gateway )

    //----------------------------------------- The locks, APM addresses 1..quantityDoor.
    var doorIdx = 0
    // A new gateway has no locks yet, so the addresses are simply 1..quantityDoor, e.g.
    // quantityDoor=3 gives APM 1, 2, 3.
    while( doorIdx < quantityDoor ) {
      // A missing or short doorNames list yields null here, and newDoor then builds the name.
      val doorName = this.devCreationTemplateParams.doorNames?.getOrNull(doorIdx)
      generatedDevs.add(
          newDoor(
              kind, gateway,
              doorIdx + 1, //-- APM address
              doorName, this.devCreationTemplateParams.isDoorEnabledAt(doorIdx),
              session, node, account, stringFormatter) )

      doorIdx += 1 }

    return DevCreationTemplateDataResult(generatedDevs)
  }
  //================================================================================================
  // Locks under an existing gateway.
  //
  //  `port` picks the APM address of a single lock; without it, `quantity` locks (default 1)
  //  get the lowest free APM addresses. The first lock falls back to `name` when it has no
  //  entry in doorNames.
  //
  @Throws(Exception::class)
  private fun generateData_Doors(
      kind      : GatewayKind,
      session   : Session,
      node      : Node,
      parentDev : Dev,
      account   : Account?
      ): DevCreationTemplateDataResult {
    LicenseFacade.verifyDevPlatform(DevPlatform.ALLEGION_RSI, account)

    checkDoorParent(kind, parentDev)

    //-----------------------------------------
    val quantity : Int = this.devCreationTemplateParams.quantity ?: 1

    //-- A gateway owns at most maxDoors locks.
    val usedAddresses = usedApmAddresses(parentDev, kind)
    // Only this kind's locks that have a port are counted. For example, a PIM400 with 14 locks
    // refuses quantity 3, since 14+3 > 16. A quantity below 1 passes this check but is refused by
    // chooseApmAddresses.
    requireInput( usedAddresses.size + quantity <= kind.maxDoors ) {
      "${parentDev.name} links at most ${kind.maxDoors} locks and has ${usedAddresses.size}; cannot add $quantity" }

    val apmAddresses = chooseApmAddresses(usedAddresses, this.devCreationTemplateParams.port, quantity)

    logger.info("generateData_Doors: $kind gateway=${parentDev.unid} apmAddresses=$apmAddresses account=${account?.unid}")

    val stringFormatter = StringFormatter.INSTANCE(this.language)
    val generatedDevs   : MutableList<Dev>  = ArrayList()

    var doorIdx = 0
    while( doorIdx < apmAddresses.size ) {
      // The doorNames entry wins, even when it is blank; a blank entry does not fall back to name.
      // Only the first lock may take the template's non-blank name. Otherwise null, so newDoor
      // generates a name.
      val doorName =
        this.devCreationTemplateParams.doorNames?.getOrNull(doorIdx)
          ?: if( doorIdx == 0 ) this.devCreationTemplateParams.name?.takeIf { !it.isBlank() }
             else null

      generatedDevs.add(
          newDoor(
              kind,
              parentDev, apmAddresses[doorIdx], //-- APM address, the lock's port
              doorName, this.devCreationTemplateParams.isDoorEnabledAt(doorIdx),
              session, node, account, stringFormatter) )

      doorIdx += 1 }

    return DevCreationTemplateDataResult(generatedDevs)
  }
  //================================================================================================
  // ONE lock under the given gateway; its APM address becomes its port.
  //
  private fun newDoor(
      kind            : GatewayKind,
      gateway         : Dev,
      apmAddress      : Int,
      doorName        : String?,
      enabled         : Boolean,
      session         : Session,
      node            : Node,
      account         : Account?,
      stringFormatter : StringFormatter
      ): Door {

    val door = Door()
    door.devConfig.setDevCreationTemplateType( kind.doorTemplateType )

    // A blank name is treated like none. The generated name is built from the gateway name, the
    // DOOR type text and the APM address.
    door.setName(
      if( doorName != null && !doorName.isBlank() )
        doorName
      else
        DoorNamer.buildDoorName(
            gateway.name + " ",
            stringFormatter.devTypeToStr(DevType.DOOR) + " " + apmAddress ) )

    door.setPort(    apmAddress )
    door.setEnabled( enabled    )

    door.setDevMod(      kind.doorDevMod )
    // The lock platform comes from the kind: PIM400 locks use ALLEGION_RSI, ENGAGE locks use
    // ALLEGION_ENGAGE. The gateway itself always uses ALLEGION_RSI.
    door.setDevPlatform( kind.doorDevPlatform )

    door.doorConfig.setDevActionsDisabled( false )
    door.doorConfig.setDefaultDoorMode(    CommonDoorModes.CARD_ONLY() )
    door.doorConfig.setSuppressRexEvt(     false )
    door.doorConfig.setStrikeTime(DEFAULT_STRIKE_TIME )
    door.doorConfig.setHeldTime(  DEFAULT_HELD_TIME   )

    door.doorConfig.setAllDataLayouts(true)

    //-- Installed beneath the given gateway.
    door.setPhysicalParent(gateway)
    gateway.physicalChildren.add(door)
    door.setNode(    node )
    door.setAccount( account )

    UniqueNameHelper.ensureNameUnique_Dev(door, session) ///never two locks with one name
    return door }
  //================================================================================================
  // The two gateway kinds: each names its lock mod, platform, DOOR template type and lock capacity.
  //
  enum class GatewayKind(
      val gatewayDevMod    : DevMod,
      val doorDevMod       : DevMod,
      val doorDevPlatform  : DevPlatform,
      val doorTemplateType : DevCreationTemplateType,
      val maxDoors         : Int ) {

    /**
     * Each kind's doorTemplateType must be unique, since forDoorTemplate returns the first match.
     */
    PIM400(
        DevMod.IO_CONTROLLER_ALLEGION_PIM400,
        DevMod.DOOR_ALLEGION_AD400,
        DevPlatform.ALLEGION_RSI,
        DevCreationTemplateType.DOOR_SPCORE_ALLEGION_AD400,
        MAX_PIM400_DOORS),

    ENGAGE_GWE(
        DevMod.IO_CONTROLLER_ALLEGION_ENGAGE_GWE_RSI,
        DevMod.DOOR_ALLEGION_ENGAGE,
        DevPlatform.ALLEGION_ENGAGE,
        DevCreationTemplateType.DOOR_SPCORE_ALLEGION_ENGAGE_RSI,
        MAX_ENGAGE_GWE_DOORS);

    companion object {
      // The kind a gateway creation template builds, or null.
      @JvmStatic
      fun forGatewayTemplate(type: DevCreationTemplateType): GatewayKind? =
        when( type ) {
          // Gateway template types are mapped explicitly here. A new kind needs its own branch, or
          // its template reaches the unknown-type error.
          DevCreationTemplateType.IO_CONTROLLER_ALLEGION_PIM400         -> PIM400
          DevCreationTemplateType.IO_CONTROLLER_ALLEGION_ENGAGE_GWE_RSI -> ENGAGE_GWE
          else                                                          -> null }
      //--------------------------------------------------------------------------------------------
      // The kind whose locks a door creation template builds, or null.
      @JvmStatic
      fun forDoorTemplate(type: DevCreationTemplateType): GatewayKind? =
        values().firstOrNull { it.doorTemplateType == type }
      //--------------------------------------------------------------------------------------------
      // The kind of a gateway with this device mod, or null.
      @JvmStatic
      fun forGatewayDevMod(devMod: DevMod?): GatewayKind? =
        values().firstOrNull { it.gatewayDevMod == devMod } }
  }
  //================================================================================================
  companion object {
    private val logger: Logger = LogManager.getLogger( DevCreationTemplateData_ALLEGION_RSI::class.java )
    //------------------------------------------------------------------------------------------------
    // Default door strike and held times.
    const val DEFAULT_STRIKE_TIME = 3000
    const val DEFAULT_HELD_TIME   = 20000

    // RSD and APM addresses are 1-254.
    const val MIN_RSI_ADDRESS     = 1
    const val MAX_RSI_ADDRESS     = 254

    // Lock capacities per gateway.
    const val MAX_PIM400_DOORS     = 16
    const val MAX_ENGAGE_GWE_DOORS = 10
    // RSD serial line speed.
    const val SERIAL_SPEED         = 9600

    /// SP-Core device mods that may not parent an RSI gateway.
    private val NON_RSI_SPCORE_DEV_MODS: Set<DevMod> = setOf(
        DevMod.IO_CONTROLLER_Z9_SPCORE_SMART_READER,
        DevMod.IO_CONTROLLER_Z9_SPCORE_DORMAKABA_BLUE,
        DevMod.IO_CONTROLLER_Z9_SPCORE_ALLEGION )
    //================================================================================================
    /// A refused user input; generateData turns it into a BadRequestException.
    class RefusedInputException(message: String) : IllegalArgumentException(message)
    //------------------------------------------------------------------------------------------------
    /** A serial line (Linux or Windows style). Everything else in the connection string is
      * host:port.
      */
    @JvmStatic
    fun isSerialConnection(connection: String): Boolean =
      connection.startsWith("/dev/") || connection.startsWith("COM")
    //------------------------------------------------------------------------------------------------
    /// The trimmed connection string, which must not be empty: a serial device such as
    ///  /dev/ttyS1 or COM3, or host:port.
    @JvmStatic
    fun normalizeConnection(address: String?): String {
      val connection = address?.trim()
      requireInput( connection != null && !connection.isEmpty() ) {
        "An RSI gateway needs its connection as the address: a serial device such as /dev/ttyS1 or COM3, or host:port" }
      return connection!! }
    //------------------------------------------------------------------------------------------------
    /// The RSD address rides in Dev.port and is required at creation.
    @JvmStatic
    fun checkRsdAddress(port: Int?): Int {
      requireInput( port != null && port >= MIN_RSI_ADDRESS && port <= MAX_RSI_ADDRESS ) {
        "An RSI gateway needs its RSD address, $MIN_RSI_ADDRESS-$MAX_RSI_ADDRESS, as the port; was $port" }
      return port!! }
    //------------------------------------------------------------------------------------------------
    /// Only a Z9_SECURITY SP-Core controller may parent a gateway.
    @JvmStatic
    fun checkGatewayParent(parentDev: Dev) {
      // The parent must be a top-level Z9_SECURITY controller. Sub-controllers and the listed
      // SP-Core mods are refused.
      requireInput(
          parentDev.devType == DevType.IO_CONTROLLER &&
          parentDev.devPlatform == DevPlatform.Z9_SECURITY &&
          parentDev.devSubType != DevSubType.IO_CONTROLLER_SUB &&
          !NON_RSI_SPCORE_DEV_MODS.contains(parentDev.devMod) ) {
        "Allegion RSI gateways are supported under Z9 SP-Core controllers only, not under ${parentDev.name} (${parentDev.devPlatform}, ${parentDev.devMod})" }
    }
    //------------------------------------------------------------------------------------------------
    /// The bus a connection string reaches: a serial device as it is, else host:port.
    @JvmStatic
    fun sameBusKey(connection: String): String {
      // A serial device is compared verbatim, so "/dev/ttyS1" and "/dev/ttys1" count as different
      // buses.
      if( isSerialConnection(connection) )
        return connection

      //-- Network: host is case-insensitive; 9844 is the default port.
      val colon = connection.indexOf(':')
      // Everything up to the first colon is the host, lower-cased. For example, "GW.local" and
      // "gw.local:9844" both give "gw.local:9844".
      val host  = (if( colon < 0 ) connection else connection.substring(0, colon)).lowercase(Locale.ROOT)
      // A missing or non-numeric port becomes null, and so the default 9844. For example, "gw:abc"
      // gives "gw:9844".
      val port  = if( colon < 0 ) null else connection.substring(colon + 1).toIntOrNull()
      return host + ":" + (port ?: RsiSocketConnection.DEFAULT_PORT) }
    //------------------------------------------------------------------------------------------------
    /// No two RSI gateways under one parent may use the same RSD address on one bus.
    @JvmStatic
    fun checkRsdAddressFree(parentDev: Dev, connection: String, rsdAddress: Int) {
      val bus = sameBusKey(connection)

      val sibling : Dev? =
        parentDev.physicalChildren
          .firstOrNull {
            // Gateways of both kinds share one RSD address space per bus. A sibling with a null
            // address never matches.
            GatewayKind.forGatewayDevMod(it.devMod) != null &&
            it.port == rsdAddress &&
            it.address?.trim()?.let { address -> sameBusKey(address) } == bus }

      requireInput( sibling == null ) {
        "Another RSI gateway on $connection already uses RSD address $rsdAddress (${sibling?.name}); each gateway on a connection needs its own RSD address" } }
    //------------------------------------------------------------------------------------------------
    /// A lock belongs under a gateway of ITS kind, and that gateway under an SP-Core controller.
    @JvmStatic
    fun checkDoorParent(kind: GatewayKind, parentDev: Dev) {
      requireInput(
          parentDev.devType == DevType.IO_CONTROLLER &&
          parentDev.devMod == kind.gatewayDevMod &&
          parentDev.devPlatform == DevPlatform.ALLEGION_RSI ) {
        "A ${kind.doorDevMod} lock goes on an ${kind.gatewayDevMod} gateway, not on ${parentDev.name} (${parentDev.devPlatform}, ${parentDev.devMod})" }

      // Only the gateway's own parent is checked, and only for its platform.
      val spCore = parentDev.physicalParent
      requireInput( spCore != null && spCore.devPlatform == DevPlatform.Z9_SECURITY ) {
        "${parentDev.name} is not under an SP-Core controller" } }
    //------------------------------------------------------------------------------------------------
    /// APM addresses in use by this gateway's locks of this kind.
    @JvmStatic
    fun usedApmAddresses(gateway: Dev, kind: GatewayKind): Set<Int> =
      gateway.physicalChildren
        .filter { child -> child.devType == DevType.DOOR &&
                           child.devMod == kind.doorDevMod }
        .mapNotNull { child -> child.port }
        .toSet()
    //------------------------------------------------------------------------------------------------
    /// The requested APM address for a single lock, or else the lowest free APM addresses
    ///  for the given quantity.
    @JvmStatic
    fun chooseApmAddresses(used: Set<Int>, requested: Int?, quantity: Int): List<Int> {
      // This also guards the gateway-less path, where quantity may be 0 or negative.
      requireInput( quantity >= 1 ) { "quantity must be at least 1, was $quantity" }

      if( requested != null ) {
        // A pinned address selects one lock, so any quantity other than 1 is refused.
        requireInput( quantity == 1 ) { "An APM address picks one lock; quantity was $quantity" }
        requireInput( requested >= MIN_RSI_ADDRESS && requested <= MAX_RSI_ADDRESS ) {
          "An RSI lock needs its APM address, $MIN_RSI_ADDRESS-$MAX_RSI_ADDRESS, as the port; was $requested" }
        // For example, with used {1, 2}, requesting 2 is refused and requesting 3 gives [3].
        requireInput( !used.contains(requested) ) {
          "APM address $requested is already used by another lock on this gateway" }

        return listOf(requested) }

      // The lowest free addresses are chosen in ascending order, and the lazy sequence stops once
      // quantity is reached. For example, with used {1, 2, 4} and quantity 2, the result is [3,
      // 5].
      val free = (MIN_RSI_ADDRESS..MAX_RSI_ADDRESS).asSequence()
                   .filter { !used.contains(it) }
                   .take(quantity)
                   .toList()

      // This fails only when fewer than quantity addresses in 1-254 are free.
      requireInput( free.size == quantity ) { "No free APM address for $quantity more locks" }

      return free }
  }
  //################################################################################################
}
