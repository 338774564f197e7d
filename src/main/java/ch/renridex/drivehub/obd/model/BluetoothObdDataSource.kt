/*
 * Connects to a configured Bluetooth OBD adapter through an ELM327 protocol and polls vehicle
 * parameters into the telemetry repository. start() launches a connect coroutine. If
 * initialization succeeds, it stores the protocol, sets ADAPTER_READY and starts the poll loop,
 * which then sets RUNNING. Connection errors, failed initialization and persistent polling
 * failures set ERROR and go through scheduleReconnect, which drops the protocol and retries after
 * five seconds. The three jobs and the protocol field are shared state, so stop() cancels and
 * awaits every job before it disconnects, and DTC calls go straight to whatever protocol is
 * current.
 */
package ch.renridex.drivehub.obd.model

import android.bluetooth.BluetoothManager
import android.content.Context
import ch.renridex.drivehub.data.settings.SettingsRepository
import ch.renridex.drivehub.obd.protocol.ELM327Protocol
import ch.renridex.drivehub.obd.protocol.OBDProtocol
import ch.renridex.drivehub.obd.util.ObdLog
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

class BluetoothObdDataSource(
    private val context: Context,
    private val repository: TelemetryRepository,
    private val settings: SettingsRepository
) : TelemetryDataSource {

    /**
     * SupervisorJob keeps a failed child from cancelling the whole scope, so later connect, poll
     * and reconnect jobs can still be launched on it.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var connectJob: Job? = null
    private var pollJob: Job? = null
    private var reconnectJob: Job? = null
    /**
     * getAndSet makes repeated start() calls no-ops and lets stop() run its teardown only once per
     * start.
     */
    private val isStarted = AtomicBoolean(false)

    private val _status = MutableStateFlow(ConnectionStatus.DISCONNECTED)
    override val status: StateFlow<ConnectionStatus> = _status.asStateFlow()

    /**
     * Null whenever no initialized connection exists; readDtcs then returns an empty list and
     * clearDtcs returns false.
     */
    private var protocol: OBDProtocol? = null

    override fun start() {
        if (isStarted.getAndSet(true)) return
        ObdLog.d("BluetoothObdDataSource: Starting...")
        connectToDevice()
    }

    override suspend fun stop() {
        if (!isStarted.getAndSet(false)) return
        ObdLog.d("BluetoothObdDataSource: Stopping...")

        // Cancel the currently running coroutines
        val jobs = listOf(connectJob, pollJob, reconnectJob)
        jobs.forEach { it?.cancel() }
        jobs.filterNotNull().joinAll() // Wait for coroutines to be fully finished before disconnecting

        withContext(Dispatchers.IO) {
            try {
                protocol?.disconnect()
            } catch (e: Exception) {
                // Disconnect failures are ignored; the state is reset below either way
            }
            protocol = null
            _status.value = ConnectionStatus.DISCONNECTED
        }
    }

    override val isActive: Boolean get() = isStarted.get()

    override suspend fun readDtcs(): List<String> {
        return protocol?.readDtcs() ?: emptyList()
    }

    override suspend fun clearDtcs(): Boolean {
        return protocol?.clearDtcs() ?: false
    }

    private fun connectToDevice() {
        connectJob?.cancel()
        connectJob = scope.launch {
            // Settings are read fresh on each attempt, so a changed address or protocol applies on
            // the next reconnect.
            val address = settings.obdDeviceAddress.first()
            if (address == null) {
                ObdLog.e("BluetoothObdDataSource: No device address configured")
                _status.value = ConnectionStatus.ERROR
                // No reconnect is scheduled here, so status stays ERROR until stop() and start()
                // run again.
                return@launch
            }

            _status.value = ConnectionStatus.CONNECTING
            try {
                val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                val bluetoothAdapter = bluetoothManager.adapter
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
                    ObdLog.e("BluetoothObdDataSource: BT adapter disabled")
                    _status.value = ConnectionStatus.ERROR
                    return@launch
                }

                val device = bluetoothAdapter.getRemoteDevice(address)
                val obdProtocol = settings.obdProtocol.first()
                val elmProtocol = ELM327Protocol(device, obdProtocol)
                
                val success = elmProtocol.initialize()
                if (success) {
                    // stop() may have run while initialize() was in progress; in that case the new
                    // connection is closed instead of being published.
                    if (isActive) {
                        protocol = elmProtocol
                        _status.value = ConnectionStatus.ADAPTER_READY
                        startPollLoop()
                    } else {
                        elmProtocol.disconnect()
                    }
                } else {
                    _status.value = ConnectionStatus.ERROR
                    scheduleReconnect()
                }
            } catch (e: Exception) {
                // Cancellation from stop() or a newer connectToDevice() is not an error and must
                // not trigger a reconnect.
                if (e !is CancellationException) {
                    ObdLog.e("BluetoothObdDataSource: Connection error: ${e.message}")
                    _status.value = ConnectionStatus.ERROR
                    scheduleReconnect()
                }
            }
        }
    }

    private fun startPollLoop() {
        pollJob?.cancel()
        pollJob = scope.launch {
            _status.value = ConnectionStatus.RUNNING
            // Read once per loop start and passed to delay, so it is in milliseconds; a changed
            // setting applies after the next reconnect.
            val interval = settings.obdUpdateInterval.first()

            var cycle = 0
            try {
                while (isActive) {
                    val prioritizedPids = getPidsToPoll(cycle)
                    
                    var successCount = 0
                    for (pid in prioritizedPids) {
                        if (!isActive) break
                        
                        // A null result, whether from no protocol or no reply, counts as a miss
                        // for this cycle.
                        val result = protocol?.readPid(pid.pid)
                        if (result != null) {
                            val value = pid.formula(result)
                            repository.updateTelemetry(pid, value.toFloat())
                            successCount++
                        }
                    }
                    
                    // Empty cycles are tolerated while cycle is 0 to 5. For example, if cycle 6
                    // reads nothing, status becomes ERROR and a reconnect is scheduled; break ends
                    // this job without cancelling it.
                    if (successCount == 0 && cycle > 5) {
                        ObdLog.e("BluetoothObdDataSource: Persistent polling failure, reconnecting...")
                        _status.value = ConnectionStatus.ERROR
                        scheduleReconnect()
                        break
                    }
                    
                    cycle++
                    delay(interval)
                }
            } catch (e: Exception) {
                // Rethrowing lets cancellation finish normally instead of being reported as a
                // polling error.
                if (e is CancellationException) throw e
                ObdLog.e("BluetoothObdDataSource: Polling loop error: ${e.message}")
                _status.value = ConnectionStatus.ERROR
                scheduleReconnect()
            }
        }
    }

    private fun getPidsToPoll(cycle: Int): List<OBDParameter> {
        // High-priority PIDs are read every cycle; the rest only when cycle % 10 == 0, so cycles
        // 0, 10, 20 read every adapter PID. Virtual PIDs are never sent to the adapter.
        return OBDParameter.entries.filter { (it.pid.startsWith("01") || it.pid == "ATRV") && (it.isHighPriority || (cycle % 10 == 0)) }
    }

    private fun scheduleReconnect() {
        // Cancelling the previous reconnect job keeps only one pending retry when connect and poll
        // failures overlap.
        if (!isActive) return
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            // The old connection is closed before the next attempt, so its socket doesn't stay open.
            try {
                protocol?.disconnect()
            } catch (e: Exception) {
                // Disconnect failures are ignored; the connection is dropped either way
            }
            protocol = null
            // Waits five seconds between attempts; the isActive check after the wait keeps a
            // stop() during the delay from reconnecting.
            delay(5000) 
            if (isActive) connectToDevice()
        }
    }
}
