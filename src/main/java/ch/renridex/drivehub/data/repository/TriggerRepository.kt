/*
 * Stores Trigger objects as JSON text in rows keyed by trigger id, using TriggerDao for storage
 * and one shared Json instance for all encoding and decoding. Reads come either as a Flow that
 * re-decodes every emitted list or as a one-shot suspend list. In both, rows that fail to decode
 * are dropped instead of failing the whole read.
 */
package ch.renridex.drivehub.data.repository

import ch.renridex.drivehub.data.local.dao.TriggerDao
import ch.renridex.drivehub.data.local.entity.TriggerEntity
import ch.renridex.drivehub.domain.Trigger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

class TriggerRepository(private val triggerDao: TriggerDao) {

    /**
     * Each concrete Trigger subtype is registered under the polymorphic Trigger scope, so decoding
     * picks the subtype from the stored class discriminator. An unregistered subtype would throw
     * on decode and vanish through the catch blocks. ignoreUnknownKeys lets rows with extra fields
     * still decode.
     */
    private val json = Json {
        prettyPrint = true
        isLenient = true
        ignoreUnknownKeys = true
        serializersModule = SerializersModule {
            polymorphic(Trigger::class) {
                subclass(Trigger.OBDValueTrigger::class, Trigger.OBDValueTrigger.serializer())
                subclass(Trigger.TimeTrigger::class, Trigger.TimeTrigger.serializer())
                subclass(Trigger.WeatherTrigger::class, Trigger.WeatherTrigger.serializer())
                subclass(Trigger.SystemStartTrigger::class, Trigger.SystemStartTrigger.serializer())
                subclass(Trigger.AppStartTrigger::class, Trigger.AppStartTrigger.serializer())
                subclass(Trigger.ConnectionStateTrigger::class, Trigger.ConnectionStateTrigger.serializer())
                subclass(Trigger.MqttConnectionTrigger::class, Trigger.MqttConnectionTrigger.serializer())
                subclass(Trigger.TriggerGroup::class, Trigger.TriggerGroup.serializer())
                subclass(Trigger.CanbusValueTrigger::class, Trigger.CanbusValueTrigger.serializer())
                subclass(Trigger.CanbusEventTrigger::class, Trigger.CanbusEventTrigger.serializer())
                subclass(Trigger.CanbusKeyTrigger::class, Trigger.CanbusKeyTrigger.serializer())
                subclass(Trigger.OrientationTrigger::class, Trigger.OrientationTrigger.serializer())
            }
        }
    }

    // Entries whose JSON cannot be decoded are skipped
    val allTriggers: Flow<List<Trigger>> = triggerDao.getAllTriggers().map { entities ->
        entities.mapNotNull { entity ->
            try {
                json.decodeFromString<Trigger>(entity.triggerJson)
            } catch (e: Exception) {
                null
            }
        }
    }

    suspend fun countTriggers(): Int {
        return triggerDao.countTriggers()
    }

    /**
     * Decodes the same way as allTriggers, but reads the rows once instead of observing them.
     */
    suspend fun getAllTriggersSync(): List<Trigger> {
        val entities = triggerDao.getAllTriggersSync()
        return entities.mapNotNull { entity ->
            try {
                json.decodeFromString<Trigger>(entity.triggerJson)
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * The entity pairs trigger.id with the encoded text, and deleteTrigger later finds the row by
     * that same id.
     */
    suspend fun saveTrigger(trigger: Trigger) {
        val jsonString = json.encodeToString(Trigger.serializer(), trigger)
        triggerDao.insertTrigger(TriggerEntity(trigger.id, jsonString))
    }

    /**
     * Deletes every row first, then encodes and inserts each trigger in list order. An empty list
     * leaves the table empty.
     */
    suspend fun replaceAllTriggers(triggers: List<Trigger>) {
        triggerDao.deleteAllTriggers()
        triggers.forEach { trigger ->
            val jsonString = json.encodeToString(Trigger.serializer(), trigger)
            triggerDao.insertTrigger(TriggerEntity(trigger.id, jsonString))
        }
    }

    /**
     * Only the id is used, so the other fields of the passed trigger need not match the stored
     * row.
     */
    suspend fun deleteTrigger(trigger: Trigger) {
        triggerDao.deleteTriggerById(trigger.id)
    }
}
