// Example: stands in for the host platform that loads the device-creation plug-in, and does its part through the real classes.
@file:JvmName("DevCreationHostExample")

package z9.examples

import java.lang.reflect.Proxy
import org.hibernate.Session
import z9.db.importexport.demodata.DevCreationTemplateDataFactory
import z9.om.Node
import z9.om.api.DevCreationTemplateType
import z9.om.dev.DevPlatform
import z9.om.dev.types.Controller
import z9.platform.DevPlatformInfoHolder

/**
 * Loads the plug-in's holder by class name, prints the platform it declares, then creates a PIM400
 * gateway with two locks from its template. Device creation stops at the licence check here.
 */
fun main() {
    // Only the class name ties this code to the plug-in. The class needs a no-argument constructor
    // and must implement DevPlatformInfoHolder, or the instantiation or the cast throws.
    val holder = Class.forName("z9.platform.allegion.rsi.AllegionRsiDevPlatformInfoHolder")
        .getDeclaredConstructor().newInstance() as DevPlatformInfoHolder
    val info = holder.getInstance()
    println("Platform:       ${info.platform}")
    println("Device types:   ${info.devTypes.toList()}")
    println("Action types:   ${info.actionCapabilities.actionTypes.toList()}")
    println("Event codes:    ${info.evtCodes}")
    println("Door modes:     ${info.doorModes}")
    // The template map pairs each template type with the factory class the host instantiates by
    // reflection.
    for ((type, factoryClass) in info.templateMap) {
        println("Template:       $type -> ${factoryClass.name}")
    }

    val type = DevCreationTemplateType.IO_CONTROLLER_ALLEGION_PIM400
    // getValue throws NoSuchElementException when the map has no factory for the type.
    val factory = info.templateMap.getValue(type).getDeclaredConstructor().newInstance() as DevCreationTemplateDataFactory
    val params = factory.createDevCreationTemplateParams(type)
    // The address is the gateway's connection, the port is its RSD address, which must be 1 to
    // 254, and the door quantity is the number of locks created.
    params.setAddress("gw.local:9844")
    params.setPort(5)
    params.setQuantityDoor(2)
    // The arguments are node id 1, language en and no data layouts.
    val templateData = factory.createTemplateData(1L, "en", params, emptyList())

    val spCore = Controller()
    // The new gateway goes under this Z9 Security controller, a parent the platform's gateway
    // checks accept.
    spCore.setDevPlatform(DevPlatform.Z9_SECURITY)
    // No database here: nothing before the licence check touches the session.
    val session = Proxy.newProxyInstance(Session::class.java.classLoader, arrayOf(Session::class.java)) { _, method, _ ->
        throw UnsupportedOperationException("no database: Session.${method.name}")
    } as Session

    try {
        // generateData throws at the licence check, so the catch below prints the exception and
        // the result loop does not run.
        val result = templateData.generateData(session, Node(), spCore, null)
        result.devs.forEach { println("Created:        ${it.devType} ${it.name} address=${it.address} port=${it.port}") }
    } catch (e: Exception) {
        println("generateData ended: $e")
    }
}
