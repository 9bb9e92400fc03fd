/*
 * Renders the simulator's control page as one HTML document, built afresh on every GET from the
 * model's RSD address and APM address list and from the RSI port given to the constructor. doGet
 * reads those values, interpolates them into a raw string template and writes the result to the
 * response writer, keeping no state between requests. The page loads a stylesheet and two scripts
 * from the server root and calls handlers by name, such as onApmSelected, setDoorState and
 * sendPresetCard, so the element ids and function names in the template must stay in step with
 * those scripts.
 */
package z9.drivers.allegionrsi.sim

import jakarta.servlet.http.HttpServlet
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse

/**
 * Serves the simulator's single HTML page. The RSD and APM addresses come from the model and the
 * RSI port from the simulator. The lock, door, REX, tamper and battery states are fixed literals
 * in the template, which the page's script replaces with the live state.
 */
class RsiSimIndexServlet(private val model: RsiSimModel, private val rsiPort: Int) : HttpServlet() {

    /**
     * The content type, with its charset, is set before resp.writer is first obtained, because the
     * servlet container fixes the writer's character encoding when the writer is created; moving
     * this line below the write would leave the page in the container's default encoding.
     */
    override fun doGet(req: HttpServletRequest, resp: HttpServletResponse) {
        resp.contentType = "text/html; charset=UTF-8"
        resp.status = HttpServletResponse.SC_OK

        // Builds one option element per APM address, in the model's list order, joined by
        // newlines; for addresses [1, 2] this yields two lines, value "1" labelled "APM 1" and
        // value "2" labelled "APM 2". The browser preselects the first option, and an empty
        // address list leaves the select with no options at all.
        val apmButtons = model.apmAddresses.joinToString("\n") { addr ->
            "<option value=\"$addr\">APM $addr</option>"
        }

        // Interpolation runs before trimIndent, so the option lines spliced in at the select are
        // already part of the text it trims. Since the doctype and html lines start at column
        // zero, the common indent is zero and trimIndent only drops the blank first line and the
        // whitespace-only last line, leaving every other line's indentation as written. println
        // then adds a single trailing line separator. The model's address list is read twice: once
        // for the option elements and once for the comma-separated summary in the RSD Info panel.
        resp.writer.println("""
<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <meta name="viewport" content="width=device-width, initial-scale=1.0">
  <title>Allegion RSI Simulator</title>
  <link rel="stylesheet" href="/rsi-sim.css">
  <script src="/jquery-1.8.2.min.js"></script>
  <script src="/rsi-sim.js"></script>
</head>
<body>
  <div class="container">
    <header>
      <h1>Allegion RSI Simulator</h1>
      <div id="connection-status" class="status disconnected">Disconnected</div>
    </header>

    <div class="panels">
      <!-- RSD Info Panel -->
      <div class="panel">
        <h2>RSD Info</h2>
        <div class="status-grid">
          <div class="status-item">
            <label>RSD Address:</label>
            <span id="rsd-address">${model.rsdAddress}</span>
          </div>
          <div class="status-item">
            <label>APM Addresses:</label>
            <span id="apm-addresses">${model.apmAddresses.joinToString(", ")}</span>
          </div>
          <div class="status-item">
            <label>RSI Port:</label>
            <span id="rsi-port">$rsiPort</span>
          </div>
        </div>
      </div>

      <!-- APM Selector -->
      <div class="panel">
        <h2>APM Selection</h2>
        <div class="input-group">
          <label>Select APM:</label>
          <select id="apm-select" onchange="onApmSelected()">
            $apmButtons
          </select>
        </div>
      </div>

      <!-- APM State Panel -->
      <div class="panel">
        <h2>APM State</h2>
        <div class="state-grid">
          <div class="state-row">
            <span class="state-label">Lock:</span>
            <div id="lock-state-indicator" class="state-indicator locked"></div>
            <span id="lock-state-text">LOCKED</span>
          </div>
          <div class="state-row">
            <span class="state-label">Door:</span>
            <div id="door-state-indicator" class="state-indicator closed"></div>
            <span id="door-state-text">CLOSED</span>
          </div>
          <div class="state-row">
            <span class="state-label">REX:</span>
            <div id="rex-state-indicator" class="state-indicator inactive"></div>
            <span id="rex-state-text">INACTIVE</span>
          </div>
          <div class="state-row">
            <span class="state-label">Tamper:</span>
            <div id="tamper-state-indicator" class="state-indicator inactive"></div>
            <span id="tamper-state-text">OK</span>
          </div>
          <div class="state-row">
            <span class="state-label">Battery:</span>
            <div id="battery-state-indicator" class="state-indicator ok"></div>
            <span id="battery-state-text">OK</span>
          </div>
        </div>
      </div>

      <!-- Door Controls Panel -->
      <div class="panel">
        <h2>Door Controls</h2>
        <div class="button-group">
          <button class="action-btn" onclick="setDoorState(true)">Close Door</button>
          <button class="action-btn" onclick="setDoorState(false)">Open Door</button>
        </div>
        <div class="button-group" style="margin-top: 12px;">
          <button class="action-btn" onclick="setRexActive(true)">REX Active</button>
          <button class="action-btn" onclick="setRexActive(false)">REX Inactive</button>
        </div>
      </div>

      <!-- Tamper/Battery Panel -->
      <div class="panel">
        <h2>Tamper / Battery</h2>
        <div class="button-group">
          <button class="action-btn warning" onclick="setTamper(true)">Tamper Active</button>
          <button class="action-btn" onclick="setTamper(false)">Tamper Clear</button>
        </div>
        <div class="button-group" style="margin-top: 12px;">
          <button class="action-btn warning" onclick="setBatteryLow(true)">Battery Low</button>
          <button class="action-btn" onclick="setBatteryLow(false)">Battery OK</button>
        </div>
      </div>

      <!-- Card Read Panel -->
      <div class="panel">
        <h2>Card Read</h2>
        <div class="card-presets">
          <button class="preset-btn" onclick="sendPresetCard(26, '0d159e00')">26-bit: 12345</button>
          <button class="preset-btn" onclick="sendPresetCard(26, '1a2b3c00')">26-bit: 54321</button>
          <button class="preset-btn" onclick="sendPresetCard(35, '0102030405')">35-bit Test</button>
        </div>
        <div class="card-custom">
          <div class="input-group">
            <label>Bit Count:</label>
            <input type="number" id="card-bits" value="26" min="1" max="128">
          </div>
          <div class="input-group">
            <label>Data (hex):</label>
            <input type="text" id="card-data" placeholder="0d159e00">
          </div>
          <button class="action-btn" onclick="sendCustomCard()">Send Card Read</button>
        </div>
      </div>
    </div>

    <footer>
      <p>Z9 Security Allegion RSI Simulator</p>
    </footer>
  </div>
</body>
</html>
        """.trimIndent())
    }
}
