/*
 * Starts an RsiInteractiveSim with an RSI port and a web port, and checks that its HTTP side and
 * its RSI side share one model. Dashboard actions under /json change what an RSI client reads, and
 * client commands show up in /json/model. Each test gets a fresh simulator on fresh ports, which
 * stop shuts down.
 */
package z9.drivers.allegionrsi.sim

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.drivers.allegionrsi.connection.RsiSocketConnection
import z9.drivers.allegionrsi.protocol.RsiPacket

class RsiInteractiveSimTest {
    private val rsiPort = freePort()
    private val webPort = freePort()
    private val sim = RsiInteractiveSim(rsiPort, webPort, apmAddresses = listOf(1, 2)).apply { start() }
    private val http = HttpClient.newHttpClient()

    @AfterEach
    fun stop() = sim.stop()

    private fun get(path: String): HttpResponse<String> =
        http.send(HttpRequest.newBuilder(URI("http://127.0.0.1:$webPort$path")).build(), HttpResponse.BodyHandlers.ofString())

    /**
     * Cuts APM 1's object out of /json/model. The pattern stops at the first closing brace, so it
     * works only while that object has no nested objects; the !! fails the test when APM 1 is
     * missing.
     */
    private fun apm1(): String = Regex("""\{"address":1,[^}]*}""").find(get("/json/model").body())!!.value

    /** Connects a client and waits until the dashboard shows it. */
    private fun connectClient(): RsiSocketConnection {
        // A successful connect does not mean the simulator has noticed the client yet. The model
        // is polled up to 50 times, 100 ms apart, for about five seconds.
        val client = connectWhenListening(rsiPort)
        repeat(50) {
            if (get("/json/model").body().contains("\"connected\":true")) return client
            Thread.sleep(100)
        }
        throw AssertionError("the dashboard never showed the client")
    }

    private fun pollApm(client: RsiSocketConnection): RsiPacket {
        client.writePacket(RsiPacket(address = 1, type = 0x44, data = byteArrayOf(1)))
        return client.readPacket()
    }

    @Test
    fun `page, script, styles and jQuery are served`() {
        // Besides the page, the script, the stylesheet and the bundled jQuery must be served with
        // status 200.
        for (path in listOf("/", "/rsi-sim.js", "/rsi-sim.css", "/jquery-1.8.2.min.js")) {
            assertEquals(200, get(path).statusCode(), path)
        }
        val page = get("/").body()
        // The page is filled in with the configured APM addresses and the RSI port.
        assertTrue(page.contains("<span id=\"apm-addresses\">1, 2</span>"))
        assertTrue(page.contains("<span id=\"rsi-port\">$rsiPort</span>"))
    }

    @Test
    fun `door and card actions reach the model and the client`() {
        connectClient().use { client ->
            assertTrue(get("/json/doorState?apm=1&closed=false").body().contains("\"success\": true"))
            assertTrue(apm1().contains("\"doorClosed\":false"))
            // The open door also reaches the RSI side: byte 2 bit 0x04 of the APM poll reply is
            // clear.
            assertEquals(0, pollApm(client).data[2].toInt() and 0x04)

            // A card read needs both bits and hex data. Without them, or with data that is not
            // hex, the call reports failure.
            assertTrue(get("/json/cardRead?apm=1").body().contains("\"success\": false"))
            assertTrue(get("/json/cardRead?apm=1&data=xyz").body().contains("\"success\": false"))
            // 0d159e00 becomes four bytes, and the client's next RSD poll reply carries them after
            // five leading bytes and the bit count 26.
            assertTrue(get("/json/cardRead?apm=1&bits=26&data=0d159e00").body().contains("\"success\": true"))
            client.writePacket(RsiPacket(address = 1, type = 0x3A))
            val card = client.readPacket().data
            assertEquals(listOf(26, 0x0d, 0x15, 0x9e, 0x00), card.drop(5).map { it.toInt() and 0xFF })
        }
    }

    @Test
    fun `lock state follows the client and a second client takes over`() {
        connectClient().use { client ->
            client.writePacket(RsiPacket(address = 1, type = 0x4F, data = byteArrayOf(1, 0x02)))
            // The poll's reply shows the lock command was handled before the model is read.
            pollApm(client)
            assertTrue(apm1().contains("\"locked\":false"))
            client.writePacket(RsiPacket(address = 1, type = 0x4F, data = byteArrayOf(1, 0x03)))
            pollApm(client)
            assertTrue(apm1().contains("\"locked\":true"))

            // A second client connects while the first is still open and is answered, and the
            // model still shows a connection.
            connectWhenListening(rsiPort).use { second ->
                assertEquals(0x30, pollApm(second).type)
                assertTrue(get("/json/model").body().contains("\"connected\":true"))
            }
        }
    }
}
