// Script of the RSI simulator's page (RsiSimIndexServlet): each control calls /json/<method> of
// RsiSimJsonServlet, and a long poll of /json/model keeps the state shown live.

var lastModel = null;

function selectedApm() {
    return $('#apm-select').val();
}

function callJson(method, params) {
    $.ajax({ url: '/json/' + method, data: params, dataType: 'json', cache: false })
        .done(function (reply) {
            if (reply.success === false) {
                alert(method + ' failed: ' + reply.error);
            }
        })
        .fail(function (xhr) {
            alert(method + ' failed: HTTP ' + xhr.status + ' ' + xhr.responseText);
        });
}

function setDoorState(closed) {
    callJson('doorState', { apm: selectedApm(), closed: closed });
}

function setRexActive(active) {
    callJson('rex', { apm: selectedApm(), active: active });
}

function setTamper(active) {
    callJson('tamper', { apm: selectedApm(), active: active });
}

function setBatteryLow(low) {
    callJson('battery', { apm: selectedApm(), low: low });
}

function sendPresetCard(bits, hex) {
    callJson('cardRead', { apm: selectedApm(), bits: bits, data: hex });
}

function sendCustomCard() {
    sendPresetCard($('#card-bits').val(), $.trim($('#card-data').val()));
}

function showConnected(connected) {
    $('#connection-status')
        .attr('class', 'status ' + (connected ? 'connected' : 'disconnected'))
        .text(connected ? 'Connected' : 'Disconnected');
}

// One row of the APM State panel: the indicator's class and the text beside it.
function showState(row, on, onClass, offClass, onText, offText) {
    $('#' + row + '-state-indicator').attr('class', 'state-indicator ' + (on ? onClass : offClass));
    $('#' + row + '-state-text').text(on ? onText : offText);
}

function render() {
    if (lastModel === null) {
        return;
    }
    showConnected(lastModel.connected);
    var apm = Number(selectedApm());
    $.each(lastModel.apmStates, function (i, state) {
        if (state.address === apm) {
            showState('lock', state.locked, 'locked', 'unlocked', 'LOCKED', 'UNLOCKED');
            showState('door', state.doorClosed, 'closed', 'open', 'CLOSED', 'OPEN');
            showState('rex', state.rexActive, 'active', 'inactive', 'ACTIVE', 'INACTIVE');
            showState('tamper', state.tamper, 'active', 'inactive', 'ACTIVE', 'OK');
            showState('battery', state.batteryLow, 'low', 'ok', 'LOW', 'OK');
        }
    });
}

function onApmSelected() {
    render();
}

// Asks for the model; with the last version the server answers once it changes (or after its
// timeout), and the next request goes out at once.
function pollModel() {
    var params = lastModel === null ? {} : { version: lastModel.version };
    $.ajax({ url: '/json/model', data: params, dataType: 'json', cache: false })
        .done(function (model) {
            lastModel = model;
            render();
            pollModel();
        })
        .fail(function () {
            showConnected(false);
            setTimeout(pollModel, 2000);
        });
}

$(pollModel);
