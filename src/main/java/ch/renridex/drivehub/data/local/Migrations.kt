/*
 * Upgrades the on-device SQLite schema step by step from version 2 to version 20, with one
 * Migration object per adjacent version pair; Room runs, in order, the steps whose ranges cover
 * the gap between the stored version and the current one. Each step creates feature tables, adds
 * columns to existing ones, or changes nothing and only lets the version number advance. The DDL
 * has to match the schema Room expects at the target version, because Room checks the migrated
 * tables and refuses to open on a mismatch. Several later steps add the same sync columns: a
 * nullable syncId guarded by a unique index, an integer revision starting at 0, and often a source
 * tag defaulting to 'LOCAL'.
 */
package ch.renridex.drivehub.data.local

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * IF NOT EXISTS lets this step run even when the table is already present, but in that case it
 * leaves that table's columns unchanged.
 */
val MIGRATION_2_TO_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `radio_stations` (
                `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                `name` TEXT NOT NULL,
                `streamUrl` TEXT NOT NULL,
                `iconPath` TEXT,
                `orderIndex` INTEGER NOT NULL
            )
        """.trimIndent())
    }
}

/**
 * Same column layout as radio_stations, kept in its own table so TV stations have their own id
 * sequence and orderIndex values.
 */
val MIGRATION_3_TO_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `tv_stations` (
                `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                `name` TEXT NOT NULL,
                `streamUrl` TEXT NOT NULL,
                `iconPath` TEXT,
                `orderIndex` INTEGER NOT NULL
            )
        """.trimIndent())
    }
}

/**
 * Unlike the station tables, the key here is a TEXT id supplied on insert rather than an
 * AUTOINCREMENT integer; each colour is its own INTEGER column.
 */
val MIGRATION_4_TO_5 = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `color_profiles` (
                `id` TEXT NOT NULL,
                `name` TEXT NOT NULL,
                `labelColor` INTEGER NOT NULL,
                `valueColor` INTEGER NOT NULL,
                `needleColor` INTEGER NOT NULL,
                `scaleColor` INTEGER NOT NULL,
                `peakHoldColor` INTEGER NOT NULL,
                PRIMARY KEY(`id`)
            )
        """.trimIndent())
    }
}

/**
 * Steps without statements still have to exist, because Room needs an unbroken chain of migrations
 * from the stored version to the current one.
 */
val MIGRATION_5_TO_6 = object : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
    }
}

val MIGRATION_6_TO_7 = object : Migration(6, 7) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // No schema changes.
    }
}

val MIGRATION_7_TO_8 = object : Migration(7, 8) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // No schema changes.
    }
}

/**
 * Follows the station-table pattern; thumbnailPath is the only nullable column.
 */
val MIGRATION_8_TO_9 = object : Migration(8, 9) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `videos` (
                `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                `name` TEXT NOT NULL,
                `videoUrl` TEXT NOT NULL,
                `thumbnailPath` TEXT,
                `orderIndex` INTEGER NOT NULL
            )
        """.trimIndent())
    }
}

/**
 * Each trigger is stored whole as JSON text under a string key, so SQLite cannot filter on fields
 * inside the JSON.
 */
val MIGRATION_9_TO_10 = object : Migration(9, 10) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `triggers` (
                `id` TEXT NOT NULL,
                `triggerJson` TEXT NOT NULL,
                PRIMARY KEY(`id`)
            )
        """.trimIndent())
    }
}

/**
 * One row per mediaKey, so a second save for the same media hits the primary key; both lyric
 * columns are nullable, so a row can hold synced lyrics, plain lyrics, either or neither.
 */
val MIGRATION_10_TO_11 = object : Migration(10, 11) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `lyrics_cache` (
                `mediaKey` TEXT NOT NULL,
                `artist` TEXT NOT NULL,
                `title` TEXT NOT NULL,
                `album` TEXT,
                `syncedLyrics` TEXT,
                `plainLyrics` TEXT,
                `timestamp` INTEGER NOT NULL,
                PRIMARY KEY(`mediaKey`)
            )
        """.trimIndent())
    }
}

val MIGRATION_11_TO_12 = object : Migration(11, 12) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Additive only. Existing layouts get designWidth=1280, designHeight=720.
        db.execSQL("ALTER TABLE `layouts` ADD COLUMN `designWidth` INTEGER NOT NULL DEFAULT 1280")
        db.execSQL("ALTER TABLE `layouts` ADD COLUMN `designHeight` INTEGER NOT NULL DEFAULT 720")
    }
}

val MIGRATION_12_TO_13 = object : Migration(12, 13) {
    // Every layout row that exists at upgrade time ends up with the same targetDpi value.
    override fun migrate(db: SupportSQLiteDatabase) {
        // Additive only. Existing layouts get targetDpi=160.
        db.execSQL("ALTER TABLE `layouts` ADD COLUMN `targetDpi` INTEGER NOT NULL DEFAULT 160")
    }
}

val MIGRATION_13_TO_14 = object : Migration(13, 14) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Additive only — syncId starts NULL (unsynced), revision starts at 0.
        db.execSQL("ALTER TABLE `layouts` ADD COLUMN `syncId` TEXT")
        // SQLite treats NULLs as distinct in a unique index, so any number of unsynced layouts can
        // have a NULL syncId, while two layouts with the same non-null syncId are rejected.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_layouts_syncId` ON `layouts` (`syncId`)")
        db.execSQL("ALTER TABLE `layouts` ADD COLUMN `revision` INTEGER NOT NULL DEFAULT 0")
    }
}

val MIGRATION_14_TO_15 = object : Migration(14, 15) {
    // The table is new, so its DEFAULT clauses fill the columns that an INSERT leaves out. For
    // example, an insert that gives only id and name gets redlineRpm 7000, gearCount 5 and source
    // 'LOCAL'.
    override fun migrate(db: SupportSQLiteDatabase) {
        // Creates the vehicle_profiles table.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `vehicle_profiles` (
                `id` TEXT NOT NULL,
                `name` TEXT NOT NULL,
                `syncId` TEXT,
                `revision` INTEGER NOT NULL DEFAULT 0,
                `source` TEXT NOT NULL DEFAULT 'LOCAL',
                `make` TEXT NOT NULL DEFAULT '',
                `model` TEXT NOT NULL DEFAULT '',
                `year` INTEGER,
                `generation` TEXT NOT NULL DEFAULT '',
                `trim` TEXT NOT NULL DEFAULT '',
                `variant` TEXT NOT NULL DEFAULT '',
                `fuelType` TEXT NOT NULL DEFAULT 'GASOLINE',
                `inductionType` TEXT NOT NULL DEFAULT 'NA',
                `redlineRpm` INTEGER NOT NULL DEFAULT 7000,
                `idleRpm` INTEGER NOT NULL DEFAULT 800,
                `transmissionType` TEXT NOT NULL DEFAULT 'MANUAL',
                `gearCount` INTEGER NOT NULL DEFAULT 5,
                `finalDriveRatio` REAL NOT NULL DEFAULT 3.5,
                `drivetrain` TEXT NOT NULL DEFAULT 'FWD',
                `gearRatiosJson` TEXT NOT NULL DEFAULT '{}',
                `maxRpm` REAL NOT NULL DEFAULT 7000,
                `maxSpeedKph` REAL NOT NULL DEFAULT 220,
                `tireCircumference` REAL NOT NULL DEFAULT 2.033,
                `throttleSportThreshold` REAL NOT NULL DEFAULT 70,
                `throttleEconomyThreshold` REAL NOT NULL DEFAULT 30,
                `rpmRatioThreshold` REAL NOT NULL DEFAULT 0.7,
                `shiftPointsJson` TEXT NOT NULL DEFAULT '{}',
                `drivingMode` TEXT NOT NULL DEFAULT 'AUTO',
                PRIMARY KEY(`id`)
            )
        """.trimIndent())
        // The same NULL-tolerant uniqueness as index_layouts_syncId: many profiles may lack a
        // syncId, but no two may share one.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_vehicle_profiles_syncId` ON `vehicle_profiles` (`syncId`)")
    }
}

/** v15 → v16: additive sync columns on color_profiles. */
val MIGRATION_15_TO_16 = object : Migration(15, 16) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Profiles created before version 16 end up with syncId NULL, revision 0 and source
        // 'LOCAL'.
        db.execSQL("ALTER TABLE `color_profiles` ADD COLUMN `syncId` TEXT")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_color_profiles_syncId` ON `color_profiles` (`syncId`)")
        db.execSQL("ALTER TABLE `color_profiles` ADD COLUMN `revision` INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE `color_profiles` ADD COLUMN `source` TEXT NOT NULL DEFAULT 'LOCAL'")
    }
}

/** v16 → v17: create trip_logs and trip_log_entries tables. */
val MIGRATION_16_TO_17 = object : Migration(16, 17) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Only startTime is required among the timing and odometer fields; endTime and the end
        // readings are nullable, so a row can exist before its trip has finished.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `trip_logs` (
                `id` TEXT NOT NULL,
                `startTime` INTEGER NOT NULL,
                `endTime` INTEGER,
                `startOdometerKm` REAL,
                `endOdometerKm` REAL,
                `startFuelL` REAL,
                `endFuelL` REAL,
                `avgSpeedKmh` REAL NOT NULL DEFAULT 0,
                `maxSpeedKmh` REAL NOT NULL DEFAULT 0,
                `distanceKm` REAL NOT NULL DEFAULT 0,
                `fuelUsedL` REAL NOT NULL DEFAULT 0,
                `drivingMode` TEXT NOT NULL DEFAULT 'AUTO',
                `note` TEXT,
                `syncId` TEXT,
                `revision` INTEGER NOT NULL DEFAULT 0,
                `source` TEXT NOT NULL DEFAULT 'LOCAL',
                PRIMARY KEY(`id`)
            )
        """.trimIndent())
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_trip_logs_syncId` ON `trip_logs` (`syncId`)")
        // tripId has no FOREIGN KEY clause, so SQLite neither deletes entries along with their
        // trip nor rejects a tripId that matches no trip_logs row.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `trip_log_entries` (
                `id` TEXT NOT NULL,
                `tripId` TEXT NOT NULL,
                `timestamp` INTEGER NOT NULL,
                `speed` REAL NOT NULL DEFAULT 0,
                `rpm` REAL NOT NULL DEFAULT 0,
                `fuelLevel` REAL,
                `gear` INTEGER,
                `throttle` REAL,
                `load` REAL,
                `boost` REAL,
                `oilTemp` REAL,
                `coolantTemp` REAL,
                `voltage` REAL,
                PRIMARY KEY(`id`)
            )
        """.trimIndent())
        // A plain index, not a unique one, because many entries share the same tripId. It lets
        // per-trip lookups avoid scanning the whole table.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_trip_log_entries_tripId` ON `trip_log_entries` (`tripId`)")
    }
}
/** v17 → v18: Hinzufügen listId an radio_stations */
val MIGRATION_17_TO_18 = object : Migration(17, 18) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Every station that exists before version 18 is assigned listId 'CH', which meets the NOT
        // NULL constraint.
        db.execSQL("ALTER TABLE `radio_stations` ADD COLUMN `listId` TEXT NOT NULL DEFAULT 'CH'")
    }
}

/** v18 → v19: Lokale Gruppen-Vorlagen. */
val MIGRATION_18_TO_19 = object : Migration(18, 19) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `group_templates` (
                `id` TEXT NOT NULL,
                `name` TEXT NOT NULL,
                `description` TEXT,
                `templateJson` TEXT NOT NULL,
                `syncId` TEXT,
                `revision` INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY(`id`)
            )
        """.trimIndent())
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_group_templates_syncId` ON `group_templates` (`syncId`)")
        // No two templates may share a name, so inserting a duplicate name fails with a constraint
        // error unless the insert uses a conflict strategy.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_group_templates_name` ON `group_templates` (`name`)")
    }
}

/** v19 → v20: Layout provenance on `layouts` (`layoutSource`). */
val MIGRATION_19_TO_20 = object : Migration(19, 20) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The column is added before the UPDATE below, which depends on it. All existing layouts
        // first become 'user', and then only exact name matches become 'bundled'. Under SQLite's
        // default case-sensitive comparison, a layout named 'compact' is marked bundled but one
        // named 'Compact' stays 'user'.
        db.execSQL("ALTER TABLE `layouts` ADD COLUMN `layoutSource` TEXT NOT NULL DEFAULT 'user'")
        // Mark the layouts with the fixed bundled names as bundled.
        db.execSQL(
            "UPDATE `layouts` SET `layoutSource` = 'bundled' " +
                "WHERE `name` IN ('default', 'compact', 'bigmeter')",
        )
    }
}
