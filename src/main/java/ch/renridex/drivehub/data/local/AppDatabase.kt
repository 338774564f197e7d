/*
 * Defines the abstract Room database that hands out twelve data access objects, one per feature
 * table group, and Room generates the concrete subclass that implements each abstract accessor.
 * The companion builds a RoomDatabase.Callback to hand to the database builder; its onCreate hook
 * runs only at first creation of the database file.
 */
package ch.renridex.drivehub.data.local

import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import ch.renridex.drivehub.data.local.dao.ColorProfileDao
import ch.renridex.drivehub.data.local.dao.FanartDao
import ch.renridex.drivehub.data.local.dao.GroupTemplateDao
import ch.renridex.drivehub.data.local.dao.LauncherDao
import ch.renridex.drivehub.data.local.dao.LyricsDao
import ch.renridex.drivehub.data.local.dao.RadioDao
import ch.renridex.drivehub.data.local.dao.TriggerDao
import ch.renridex.drivehub.data.local.dao.TripLogDao
import ch.renridex.drivehub.data.local.dao.TripLogEntryDao
import ch.renridex.drivehub.data.local.dao.TvDao
import ch.renridex.drivehub.data.local.dao.VehicleProfileDao
import ch.renridex.drivehub.data.local.dao.VideoDao

/**
 * Abstract so that Room can supply the implementation; callers obtain an instance from Room's
 * database builder instead of constructing it directly.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun launcherDao(): LauncherDao
    abstract fun radioDao(): RadioDao
    abstract fun tvDao(): TvDao
    abstract fun videoDao(): VideoDao
    abstract fun triggerDao(): TriggerDao
    abstract fun lyricsDao(): LyricsDao
    abstract fun vehicleProfileDao(): VehicleProfileDao
    abstract fun tripLogDao(): TripLogDao
    abstract fun tripLogEntryDao(): TripLogEntryDao
    abstract fun colorProfileDao(): ColorProfileDao
    abstract fun groupTemplateDao(): GroupTemplateDao
    abstract fun fanartDao(): FanartDao

    companion object {
        /** Callback registered when building the database. */
        fun getCallback(): RoomDatabase.Callback = object : RoomDatabase.Callback() {
            // Room calls this once, when the database file is first created; it is not called on
            // later opens or when migrations upgrade an existing file.
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
            }
        }
    }
}
