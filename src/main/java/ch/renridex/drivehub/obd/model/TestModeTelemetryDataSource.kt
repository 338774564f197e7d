/*
 * Simulates a car by writing synthetic OBD readings straight into the TelemetryRepository, with no
 * adapter involved. start launches one coroutine that reports CONNECTING, waits a second, switches
 * to RUNNING and then calls simulateData every 100 ms until it is cancelled. stop cancels that
 * coroutine, waits for it to finish and then reports DISCONNECTED. The isStarted flag gates both
 * calls, so repeated start or stop calls do nothing until the other one has run.
 */
package ch.renridex.drivehub.obd.model

import ch.renridex.drivehub.obd.util.ObdLog
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * A data source that generates simulated telemetry data for testing "Test Mode".
 */
class TestModeTelemetryDataSource(
    private val repository: TelemetryRepository
) : TelemetryDataSource {

    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private var simJob: Job? = null
    private val _status = MutableStateFlow(ConnectionStatus.DISCONNECTED)
    override val status: StateFlow<ConnectionStatus> = _status.asStateFlow()
    /**
     * Flipped with getAndSet in start and stop, so only the call that actually changes it goes on;
     * isActive just reads it.
     */
    private val isStarted = AtomicBoolean(false)

    override val isActive: Boolean get() = isStarted.get()

    override fun start() {
        if (isStarted.getAndSet(true)) return
        ObdLog.d("TestModeTelemetryDataSource: Starting simulation...")
        simJob = scope.launch {
            _status.value = ConnectionStatus.CONNECTING
            delay(1000)
            _status.value = ConnectionStatus.RUNNING

            var tick = 0L
            // Coroutine's own active state, not the data source's isActive
            while (this.isActive) {
                // One tick is 100 ms of simulated time, so ten ticks make one second.
                simulateData(tick++)
                delay(100)
            }
        }
    }

    override suspend fun stop() {
        if (!isStarted.getAndSet(false)) return
        ObdLog.d("TestModeTelemetryDataSource: Stopping...")
        // Joining first means no simulateData call can still run after the status turns
        // DISCONNECTED.
        simJob?.cancelAndJoin()
        _status.value = ConnectionStatus.DISCONNECTED
    }

    private fun simulateData(tick: Long) {
        val t = tick / 10.0 // slow down variations

        // Simulate a nice cycle of acceleration and deceleration
        // 100 ticks = 10s cycle
        val cycle = tick % 100

        // RPM climbs 80 per tick for 8 s, from 1000 at cycle 0 to 7320 at cycle 79, then idles at
        // 1000 for cycles 80 to 99.
        val rpm = if (cycle < 80) (cycle * 80f + 1000f) else 1000f
        // Speed swings between 10 and 150 km/h over about 21 s, since sin(0.3 t) repeats every
        // 2π/0.3 seconds.
        val speed = (80f + 70f * sin(t * 0.3)).toFloat().coerceIn(0f, 220f)
        val tps = (50f + 45f * sin(t * 0.8)).toFloat().coerceIn(0f, 100f)
        val load = (40f + 30f * sin(t * 0.4)).toFloat().coerceIn(10f, 95f)
        // 0.5 ± 1.2 spans -0.7 to 1.7 bar, which stays inside the clamp.
        val boost = (0.5f + 1.2 * sin(t * 0.7)).toFloat().coerceIn(-0.8f, 1.8f)

        // Update repository directly
        repository.updateTelemetry(OBDParameter.ENGINE_RPM, rpm)
        repository.updateTelemetry(OBDParameter.SPEED, speed)
        repository.updateTelemetry(OBDParameter.THROTTLE_POS, tps)
        repository.updateTelemetry(OBDParameter.ENGINE_LOAD, load)
        repository.updateTelemetry(OBDParameter.BOOST, boost)

        // Slow stuff
        if (tick % 20 == 0L) {
            // Runs every 20 ticks, so these slow values change every 2 s with a small random
            // jitter.
            val coolant = (90f + (Random.nextFloat() * 2f)).coerceIn(85f, 105f)
            val oil = (95f + (Random.nextFloat() * 3f)).coerceIn(90f, 115f)
            val volt = (13.8f + (Random.nextFloat() * 0.4f)).coerceIn(12f, 14.8f)
            // Fuel drops 1 percent per 1000 ticks (100 s), so it reads 44 at tick 1000 and stays
            // at 0 from tick 45000 on.
            val fuel = (45f - (tick / 1000f)).coerceIn(0f, 100f) // slowly drain fuel

            repository.updateTelemetry(OBDParameter.COOLANT_TEMP, coolant)
            repository.updateTelemetry(OBDParameter.OIL_TEMP, oil)
            repository.updateTelemetry(OBDParameter.VOLTAGE, volt)
            repository.updateTelemetry(OBDParameter.FUEL_LEVEL, fuel)
        }
    }
}
