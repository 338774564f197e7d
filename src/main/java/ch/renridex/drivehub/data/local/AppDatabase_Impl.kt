/*
 * Gives the app one SQLite database through Room, with thirteen tables for screen layouts and
 * their elements, media caches, station and video lists, colour and vehicle profiles, trip logs
 * and their samples, triggers and group templates. Room calls createOpenDelegate once to get a
 * delegate that creates, drops, opens and validates the schema at version 20, and calls
 * createInvalidationTracker to learn which tables to watch for changes. On every open, foreign
 * keys are switched on and the invalidation tracker is set up before any DAO runs a query. Each
 * DAO accessor builds its implementation lazily on first use, passing this database in, and then
 * returns that same instance on every later call.
 */
package ch.renridex.drivehub.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

import ch.renridex.drivehub.data.local.dao.ColorProfileDao
import ch.renridex.drivehub.data.local.dao.ColorProfileDao_Impl
import ch.renridex.drivehub.data.local.dao.FanartDao
import ch.renridex.drivehub.data.local.dao.FanartDao_Impl
import ch.renridex.drivehub.data.local.dao.GroupTemplateDao
import ch.renridex.drivehub.data.local.dao.GroupTemplateDao_Impl
import ch.renridex.drivehub.data.local.dao.LauncherDao
import ch.renridex.drivehub.data.local.dao.LauncherDao_Impl
import ch.renridex.drivehub.data.local.dao.LyricsDao
import ch.renridex.drivehub.data.local.dao.LyricsDao_Impl
import ch.renridex.drivehub.data.local.dao.RadioDao
import ch.renridex.drivehub.data.local.dao.RadioDao_Impl
import ch.renridex.drivehub.data.local.dao.TriggerDao
import ch.renridex.drivehub.data.local.dao.TriggerDao_Impl
import ch.renridex.drivehub.data.local.dao.TripLogDao
import ch.renridex.drivehub.data.local.dao.TripLogDao_Impl
import ch.renridex.drivehub.data.local.dao.TripLogEntryDao
import ch.renridex.drivehub.data.local.dao.TripLogEntryDao_Impl
import ch.renridex.drivehub.data.local.dao.TvDao
import ch.renridex.drivehub.data.local.dao.TvDao_Impl
import ch.renridex.drivehub.data.local.dao.VehicleProfileDao
import ch.renridex.drivehub.data.local.dao.VehicleProfileDao_Impl
import ch.renridex.drivehub.data.local.dao.VideoDao
import ch.renridex.drivehub.data.local.dao.VideoDao_Impl

import kotlin.reflect.KClass

/**
 * Implements the abstract AppDatabase. It holds one lazily built implementation per DAO and
 * answers Room's schema, tracking, clearing and type-converter callbacks. The suppressed warnings
 * cover unchecked casts and deprecated or removed library calls used in the bodies below.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's lazy defaults to a synchronized initializer, so when two threads ask for the DAO at
   * the same moment, only one LauncherDao_Impl is built and both threads get it. The DAO keeps a
   * reference to this database, so it lives as long as the database does.
   */
  private val _launcherDao: Lazy<LauncherDao> = lazy {
    LauncherDao_Impl(this)
  }

  /**
   * Built the same way as the launcher DAO: the first fanartDao() call constructs it and every
   * later call returns the cached instance.
   */
  private val _fanartDao: Lazy<FanartDao> = lazy {
    FanartDao_Impl(this)
  }

  /**
   * Single radio DAO, created on first access and then reused for the life of this database.
   */
  private val _radioDao: Lazy<RadioDao> = lazy {
    RadioDao_Impl(this)
  }

  /**
   * Single TV DAO, created on first access and then reused.
   */
  private val _tvDao: Lazy<TvDao> = lazy {
    TvDao_Impl(this)
  }

  /**
   * Single colour-profile DAO, created on first access and then reused.
   */
  private val _colorProfileDao: Lazy<ColorProfileDao> = lazy {
    ColorProfileDao_Impl(this)
  }

  /**
   * Single video DAO, created on first access and then reused.
   */
  private val _videoDao: Lazy<VideoDao> = lazy {
    VideoDao_Impl(this)
  }

  /**
   * Single trigger DAO, created on first access and then reused.
   */
  private val _triggerDao: Lazy<TriggerDao> = lazy {
    TriggerDao_Impl(this)
  }

  /**
   * Single lyrics DAO, created on first access and then reused.
   */
  private val _lyricsDao: Lazy<LyricsDao> = lazy {
    LyricsDao_Impl(this)
  }

  /**
   * Single vehicle-profile DAO, created on first access and then reused.
   */
  private val _vehicleProfileDao: Lazy<VehicleProfileDao> = lazy {
    VehicleProfileDao_Impl(this)
  }

  /**
   * Single trip-log DAO. It is separate from the entry DAO below, even though both deal with
   * trips.
   */
  private val _tripLogDao: Lazy<TripLogDao> = lazy {
    TripLogDao_Impl(this)
  }

  /**
   * Single trip-log-entry DAO, created on first access and then reused.
   */
  private val _tripLogEntryDao: Lazy<TripLogEntryDao> = lazy {
    TripLogEntryDao_Impl(this)
  }

  /**
   * Single group-template DAO, created on first access and then reused.
   */
  private val _groupTemplateDao: Lazy<GroupTemplateDao> = lazy {
    GroupTemplateDao_Impl(this)
  }

  /**
   * Room calls this to get the object that owns the schema lifecycle. It creates tables on a fresh
   * file, drops them when it falls back destructively, runs hooks around opening and migration,
   * and checks that the tables on disk match what the entities expect.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(20,
        "903bc7b8dc0e8fb2678b33c270b0d156", "5e20a7a2eaa5c51bf38ac9e31504e599") {
      // Runs only when the file has no schema yet, on the same connection and before onCreate.
      // Every statement uses IF NOT EXISTS, so running it against tables that already exist leaves
      // them and their rows untouched. The layouts table is created before elements because
      // elements refers to it.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The AUTOINCREMENT id never reuses the id of a deleted layout. syncId is nullable but has
        // a unique index on the next line; SQLite treats each NULL as distinct, so any number of
        // layouts can have no syncId, while two rows holding the same non-null syncId are
        // rejected.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `layouts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `isActive` INTEGER NOT NULL, `designWidth` INTEGER NOT NULL, `designHeight` INTEGER NOT NULL, `targetDpi` INTEGER NOT NULL, `syncId` TEXT, `revision` INTEGER NOT NULL, `layoutSource` TEXT NOT NULL)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_layouts_syncId` ON `layouts` (`syncId`)")
        // This index lets lookups on isActive, such as finding the active layout, avoid a full
        // scan. It is not unique, so the schema itself allows several rows to be marked active.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_layouts_isActive` ON `layouts` (`isActive`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `elements` (`id` TEXT NOT NULL, `layoutId` INTEGER NOT NULL, `type` TEXT NOT NULL, `x` REAL NOT NULL, `y` REAL NOT NULL, `width` REAL NOT NULL, `height` REAL NOT NULL, `zIndex` INTEGER NOT NULL, `visible` INTEGER NOT NULL, `configJson` TEXT NOT NULL, `pagesJson` TEXT NOT NULL, `activePageIndex` INTEGER NOT NULL, `pageSwitchBehavior` TEXT NOT NULL, `title` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`layoutId`) REFERENCES `layouts`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_elements_layoutId` ON `elements` (`layoutId`)")
        // The composite index serves queries that filter by layoutId and order by zIndex, so
        // elements can be read back in stacking order straight from the index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_elements_layoutId_zIndex` ON `elements` (`layoutId`, `zIndex`)")
        // There is one row per artistName, which is the primary key. A second insert for the same
        // artist conflicts unless the DAO replaces the row. fanartUrl may be NULL, so a looked-up
        // artist with no image can still be stored together with its lastUpdated time.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `fanart_cache` (`artistName` TEXT NOT NULL, `fanartUrl` TEXT, `lastUpdated` INTEGER NOT NULL, PRIMARY KEY(`artistName`))")
        // orderIndex holds the user's ordering, and listId groups stations into separate lists.
        // Neither column has a unique constraint, so the DAO has to keep the order consistent.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `radio_stations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `streamUrl` TEXT NOT NULL, `iconPath` TEXT, `orderIndex` INTEGER NOT NULL, `listId` TEXT NOT NULL)")
        // Same shape as radio_stations but without listId, so all TV stations form one ordered
        // list.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tv_stations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `streamUrl` TEXT NOT NULL, `iconPath` TEXT, `orderIndex` INTEGER NOT NULL)")
        // Each colour is stored as an INTEGER, so a packed colour value fits in one column. The
        // syncId, revision and source columns follow the same pattern as layouts, with syncId
        // unique when it is not null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `color_profiles` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `labelColor` INTEGER NOT NULL, `valueColor` INTEGER NOT NULL, `needleColor` INTEGER NOT NULL, `scaleColor` INTEGER NOT NULL, `peakHoldColor` INTEGER NOT NULL, `syncId` TEXT, `revision` INTEGER NOT NULL, `source` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_color_profiles_syncId` ON `color_profiles` (`syncId`)")
        // Ordered list of videos. thumbnailPath is optional; the other fields are required.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `videos` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `videoUrl` TEXT NOT NULL, `thumbnailPath` TEXT, `orderIndex` INTEGER NOT NULL)")
        // Each trigger is stored as an opaque JSON string under a text id. The table has no other
        // columns to filter on, so any query by trigger content has to parse the JSON.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `triggers` (`id` TEXT NOT NULL, `triggerJson` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // Lyrics are keyed by mediaKey. Both syncedLyrics and plainLyrics are nullable, so a track
        // can be cached with either form, with both, or with neither. timestamp is required and
        // records when the row was written.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `lyrics_cache` (`mediaKey` TEXT NOT NULL, `artist` TEXT NOT NULL, `title` TEXT NOT NULL, `album` TEXT, `syncedLyrics` TEXT, `plainLyrics` TEXT, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`mediaKey`))")
        // One wide row per vehicle. year is the only nullable field apart from syncId. Gear ratios
        // and shift points are stored as JSON text, so the number of gears is not limited by the
        // schema; gearCount is a separate column, and nothing here checks it against the JSON.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `vehicle_profiles` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `syncId` TEXT, `revision` INTEGER NOT NULL, `source` TEXT NOT NULL, `make` TEXT NOT NULL, `model` TEXT NOT NULL, `year` INTEGER, `generation` TEXT NOT NULL, `trim` TEXT NOT NULL, `variant` TEXT NOT NULL, `fuelType` TEXT NOT NULL, `inductionType` TEXT NOT NULL, `redlineRpm` INTEGER NOT NULL, `idleRpm` INTEGER NOT NULL, `transmissionType` TEXT NOT NULL, `gearCount` INTEGER NOT NULL, `finalDriveRatio` REAL NOT NULL, `drivetrain` TEXT NOT NULL, `gearRatiosJson` TEXT NOT NULL, `maxRpm` REAL NOT NULL, `maxSpeedKph` REAL NOT NULL, `tireCircumference` REAL NOT NULL, `throttleSportThreshold` REAL NOT NULL, `throttleEconomyThreshold` REAL NOT NULL, `rpmRatioThreshold` REAL NOT NULL, `shiftPointsJson` TEXT NOT NULL, `drivingMode` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_vehicle_profiles_syncId` ON `vehicle_profiles` (`syncId`)")
        // A trip row is written at the start with startTime. endTime and the start and end
        // odometer and fuel readings are nullable, so a trip still in progress, or one without
        // those readings, can be stored. The aggregate speed, distance and fuel figures are NOT
        // NULL, so they must be given a value even before the trip ends.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `trip_logs` (`id` TEXT NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER, `startOdometerKm` REAL, `endOdometerKm` REAL, `startFuelL` REAL, `endFuelL` REAL, `avgSpeedKmh` REAL NOT NULL, `maxSpeedKmh` REAL NOT NULL, `distanceKm` REAL NOT NULL, `fuelUsedL` REAL NOT NULL, `drivingMode` TEXT NOT NULL, `note` TEXT, `syncId` TEXT, `revision` INTEGER NOT NULL, `source` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_trip_logs_syncId` ON `trip_logs` (`syncId`)")
        // Samples taken during a trip, linked by tripId. Unlike elements, there is no foreign key
        // here, so deleting a trip_logs row does not remove its entries. Every sensor column after
        // rpm is nullable, so a sample can hold only the readings that were available at that
        // moment.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `trip_log_entries` (`id` TEXT NOT NULL, `tripId` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `speed` REAL NOT NULL, `rpm` REAL NOT NULL, `fuelLevel` REAL, `gear` INTEGER, `throttle` REAL, `load` REAL, `boost` REAL, `oilTemp` REAL, `coolantTemp` REAL, `voltage` REAL, PRIMARY KEY(`id`))")
        // Non-unique index, so fetching all samples for one trip uses the index instead of
        // scanning every sample.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_trip_log_entries_tripId` ON `trip_log_entries` (`tripId`)")
        // Group templates hold their content as templateJson. There is no source column here,
        // unlike the other synced tables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_templates` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT, `templateJson` TEXT NOT NULL, `syncId` TEXT, `revision` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_group_templates_syncId` ON `group_templates` (`syncId`)")
        // Template names must be unique. Inserting a second template with an existing name
        // violates this index, and the DAO's conflict strategy decides whether that fails or
        // replaces the old row.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_group_templates_name` ON `group_templates` (`name`)")
        // Room stores its identity hash in this bookkeeping table, which is not one of the entity
        // tables and is not dropped by dropAllTables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps at most one row, so creating the tables again
        // overwrites the stored hash instead of adding another row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '903bc7b8dc0e8fb2678b33c270b0d156')")
      }

      // Used when Room falls back to destroying and recreating the database. It drops all thirteen
      // entity tables, and the IF EXISTS clauses make it work on a partly created schema.
      // room_master_table is kept, and createAllTables then overwrites its hash.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `layouts`")
        connection.execSQL("DROP TABLE IF EXISTS `elements`")
        connection.execSQL("DROP TABLE IF EXISTS `fanart_cache`")
        connection.execSQL("DROP TABLE IF EXISTS `radio_stations`")
        connection.execSQL("DROP TABLE IF EXISTS `tv_stations`")
        connection.execSQL("DROP TABLE IF EXISTS `color_profiles`")
        connection.execSQL("DROP TABLE IF EXISTS `videos`")
        connection.execSQL("DROP TABLE IF EXISTS `triggers`")
        connection.execSQL("DROP TABLE IF EXISTS `lyrics_cache`")
        connection.execSQL("DROP TABLE IF EXISTS `vehicle_profiles`")
        connection.execSQL("DROP TABLE IF EXISTS `trip_logs`")
        connection.execSQL("DROP TABLE IF EXISTS `trip_log_entries`")
        connection.execSQL("DROP TABLE IF EXISTS `group_templates`")
      }

      // Runs after createAllTables on a new database. It is empty, so a fresh install starts with
      // no seeded rows.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs each time a connection opens the database, after any creation or migration and before
      // the DAOs run queries.
      public override fun onOpen(connection: SQLiteConnection) {
        // SQLite starts every connection with foreign keys off. Without this line, the cascade
        // from layouts to elements and the layoutId check would silently not happen.
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Sets up Room's change tracking on this connection, so writes to the tables listed in
        // createInvalidationTracker can notify observing queries.
        internalInitInvalidationTracker(connection)
      }

      // Called before any migration runs. It removes Room's full-text sync triggers so that
      // migration statements do not fire them; the shown schema declares no FTS tables.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Nothing needs to run after migrations; validation happens separately in onValidateSchema.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table, in the same order as createAllTables, this builds the expected TableInfo
      // from the entity definition, reads the actual table from the file, and compares them. It
      // returns a failed result at the first mismatch, naming the table and entity class with both
      // descriptions, and Room then refuses to open the database. It reaches the success result
      // only when all thirteen tables match.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        // A LinkedHashMap keyed by column name. The comparison works by name, so the order of put
        // calls does not need to match the CREATE TABLE column order.
        val _columnsLayouts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsLayouts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLayouts.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLayouts.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLayouts.put("designWidth", TableInfo.Column("designWidth", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLayouts.put("designHeight", TableInfo.Column("designHeight", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLayouts.put("targetDpi", TableInfo.Column("targetDpi", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLayouts.put("syncId", TableInfo.Column("syncId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLayouts.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLayouts.put("layoutSource", TableInfo.Column("layoutSource", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // layouts declares no foreign keys, so this set stays empty. A foreign key found on the
        // existing table would then count as a mismatch.
        val _foreignKeysLayouts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLayouts: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesLayouts.add(TableInfo.Index("index_layouts_syncId", true, listOf("syncId"),
            listOf("ASC")))
        _indicesLayouts.add(TableInfo.Index("index_layouts_isActive", false, listOf("isActive"),
            listOf("ASC")))
        val _infoLayouts: TableInfo = TableInfo("layouts", _columnsLayouts, _foreignKeysLayouts,
            _indicesLayouts)
        // read queries SQLite's table, foreign-key and index metadata for the named table on this
        // connection. A missing table yields a TableInfo with no columns, which cannot equal the
        // expected one.
        val _existingLayouts: TableInfo = read(connection, "layouts")
        // TableInfo equality compares the table name, columns, foreign keys and indices together.
        // One differing nullability or a missing index is enough to fail.
        if (!_infoLayouts.equals(_existingLayouts)) {
          // The message names the table and the entity class it maps to, followed by the expected
          // and found descriptions. trimMargin removes everything up to and including each leading
          // pipe, so the indentation of this source does not appear in the text.
          return ValidationResult(false, """
              |layouts(ch.renridex.drivehub.data.local.entity.LayoutEntity).
              | Expected:
              |${_infoLayouts}
              | Found:
              |${_existingLayouts}
              """.trimMargin())
        }
        // Expected layout of elements. Its id is TEXT, unlike layouts, and title is its only
        // nullable column.
        val _columnsElements: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsElements.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsElements.put("layoutId", TableInfo.Column("layoutId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsElements.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsElements.put("x", TableInfo.Column("x", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsElements.put("y", TableInfo.Column("y", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsElements.put("width", TableInfo.Column("width", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsElements.put("height", TableInfo.Column("height", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsElements.put("zIndex", TableInfo.Column("zIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsElements.put("visible", TableInfo.Column("visible", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsElements.put("configJson", TableInfo.Column("configJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsElements.put("pagesJson", TableInfo.Column("pagesJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsElements.put("activePageIndex", TableInfo.Column("activePageIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsElements.put("pageSwitchBehavior", TableInfo.Column("pageSwitchBehavior", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsElements.put("title", TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysElements: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysElements.add(TableInfo.ForeignKey("layouts", "CASCADE", "NO ACTION",
            listOf("layoutId"), listOf("id")))
        val _indicesElements: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesElements.add(TableInfo.Index("index_elements_layoutId", false, listOf("layoutId"),
            listOf("ASC")))
        _indicesElements.add(TableInfo.Index("index_elements_layoutId_zIndex", false,
            listOf("layoutId", "zIndex"), listOf("ASC", "ASC")))
        val _infoElements: TableInfo = TableInfo("elements", _columnsElements, _foreignKeysElements,
            _indicesElements)
        val _existingElements: TableInfo = read(connection, "elements")
        if (!_infoElements.equals(_existingElements)) {
          return ValidationResult(false, """
              |elements(ch.renridex.drivehub.data.local.entity.ElementEntity).
              | Expected:
              |${_infoElements}
              | Found:
              |${_existingElements}
              """.trimMargin())
        }
        // fanart_cache has no indices and no foreign keys, so only its three columns are compared.
        // artistName carries primary-key position 1.
        val _columnsFanartCache: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsFanartCache.put("artistName", TableInfo.Column("artistName", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFanartCache.put("fanartUrl", TableInfo.Column("fanartUrl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFanartCache.put("lastUpdated", TableInfo.Column("lastUpdated", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFanartCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFanartCache: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFanartCache: TableInfo = TableInfo("fanart_cache", _columnsFanartCache,
            _foreignKeysFanartCache, _indicesFanartCache)
        val _existingFanartCache: TableInfo = read(connection, "fanart_cache")
        if (!_infoFanartCache.equals(_existingFanartCache)) {
          return ValidationResult(false, """
              |fanart_cache(ch.renridex.drivehub.data.local.entity.FanartCacheEntity).
              | Expected:
              |${_infoFanartCache}
              | Found:
              |${_existingFanartCache}
              """.trimMargin())
        }
        // Six columns, with id as the AUTOINCREMENT integer key and iconPath as the only nullable
        // one. No index is expected on listId or orderIndex.
        val _columnsRadioStations: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsRadioStations.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRadioStations.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRadioStations.put("streamUrl", TableInfo.Column("streamUrl", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRadioStations.put("iconPath", TableInfo.Column("iconPath", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRadioStations.put("orderIndex", TableInfo.Column("orderIndex", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRadioStations.put("listId", TableInfo.Column("listId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRadioStations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRadioStations: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRadioStations: TableInfo = TableInfo("radio_stations", _columnsRadioStations,
            _foreignKeysRadioStations, _indicesRadioStations)
        val _existingRadioStations: TableInfo = read(connection, "radio_stations")
        if (!_infoRadioStations.equals(_existingRadioStations)) {
          return ValidationResult(false, """
              |radio_stations(ch.renridex.drivehub.data.local.entity.RadioStationEntity).
              | Expected:
              |${_infoRadioStations}
              | Found:
              |${_existingRadioStations}
              """.trimMargin())
        }
        // Same checks as radio_stations without listId. An extra column on disk would fail
        // validation just as a missing one would.
        val _columnsTvStations: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsTvStations.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTvStations.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTvStations.put("streamUrl", TableInfo.Column("streamUrl", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTvStations.put("iconPath", TableInfo.Column("iconPath", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTvStations.put("orderIndex", TableInfo.Column("orderIndex", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTvStations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTvStations: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTvStations: TableInfo = TableInfo("tv_stations", _columnsTvStations,
            _foreignKeysTvStations, _indicesTvStations)
        val _existingTvStations: TableInfo = read(connection, "tv_stations")
        if (!_infoTvStations.equals(_existingTvStations)) {
          return ValidationResult(false, """
              |tv_stations(ch.renridex.drivehub.data.local.entity.TvStationEntity).
              | Expected:
              |${_infoTvStations}
              | Found:
              |${_existingTvStations}
              """.trimMargin())
        }
        val _columnsColorProfiles: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsColorProfiles.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsColorProfiles.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsColorProfiles.put("labelColor", TableInfo.Column("labelColor", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsColorProfiles.put("valueColor", TableInfo.Column("valueColor", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsColorProfiles.put("needleColor", TableInfo.Column("needleColor", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsColorProfiles.put("scaleColor", TableInfo.Column("scaleColor", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsColorProfiles.put("peakHoldColor", TableInfo.Column("peakHoldColor", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsColorProfiles.put("syncId", TableInfo.Column("syncId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsColorProfiles.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsColorProfiles.put("source", TableInfo.Column("source", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysColorProfiles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesColorProfiles: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesColorProfiles.add(TableInfo.Index("index_color_profiles_syncId", true,
            listOf("syncId"), listOf("ASC")))
        val _infoColorProfiles: TableInfo = TableInfo("color_profiles", _columnsColorProfiles,
            _foreignKeysColorProfiles, _indicesColorProfiles)
        val _existingColorProfiles: TableInfo = read(connection, "color_profiles")
        if (!_infoColorProfiles.equals(_existingColorProfiles)) {
          return ValidationResult(false, """
              |color_profiles(ch.renridex.drivehub.data.local.entity.ColorProfileEntity).
              | Expected:
              |${_infoColorProfiles}
              | Found:
              |${_existingColorProfiles}
              """.trimMargin())
        }
        // videos expects five columns. thumbnailPath is nullable, and there are no indices or
        // foreign keys.
        val _columnsVideos: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsVideos.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVideos.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVideos.put("videoUrl", TableInfo.Column("videoUrl", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVideos.put("thumbnailPath", TableInfo.Column("thumbnailPath", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideos.put("orderIndex", TableInfo.Column("orderIndex", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVideos: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVideos: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVideos: TableInfo = TableInfo("videos", _columnsVideos, _foreignKeysVideos,
            _indicesVideos)
        val _existingVideos: TableInfo = read(connection, "videos")
        if (!_infoVideos.equals(_existingVideos)) {
          return ValidationResult(false, """
              |videos(ch.renridex.drivehub.data.local.entity.VideoEntity).
              | Expected:
              |${_infoVideos}
              | Found:
              |${_existingVideos}
              """.trimMargin())
        }
        // triggers expects exactly id and triggerJson, both NOT NULL, with id as the key.
        val _columnsTriggers: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsTriggers.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTriggers.put("triggerJson", TableInfo.Column("triggerJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTriggers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTriggers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTriggers: TableInfo = TableInfo("triggers", _columnsTriggers, _foreignKeysTriggers,
            _indicesTriggers)
        val _existingTriggers: TableInfo = read(connection, "triggers")
        if (!_infoTriggers.equals(_existingTriggers)) {
          return ValidationResult(false, """
              |triggers(ch.renridex.drivehub.data.local.entity.TriggerEntity).
              | Expected:
              |${_infoTriggers}
              | Found:
              |${_existingTriggers}
              """.trimMargin())
        }
        // lyrics_cache expects mediaKey as the key. album and both lyrics columns are nullable,
        // and artist, title and timestamp are required.
        val _columnsLyricsCache: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsLyricsCache.put("mediaKey", TableInfo.Column("mediaKey", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLyricsCache.put("artist", TableInfo.Column("artist", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLyricsCache.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLyricsCache.put("album", TableInfo.Column("album", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLyricsCache.put("syncedLyrics", TableInfo.Column("syncedLyrics", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLyricsCache.put("plainLyrics", TableInfo.Column("plainLyrics", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLyricsCache.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLyricsCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLyricsCache: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLyricsCache: TableInfo = TableInfo("lyrics_cache", _columnsLyricsCache,
            _foreignKeysLyricsCache, _indicesLyricsCache)
        val _existingLyricsCache: TableInfo = read(connection, "lyrics_cache")
        if (!_infoLyricsCache.equals(_existingLyricsCache)) {
          return ValidationResult(false, """
              |lyrics_cache(ch.renridex.drivehub.data.local.entity.LyricsCacheEntity).
              | Expected:
              |${_infoLyricsCache}
              | Found:
              |${_existingLyricsCache}
              """.trimMargin())
        }
        val _columnsVehicleProfiles: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsVehicleProfiles.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicleProfiles.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicleProfiles.put("syncId", TableInfo.Column("syncId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicleProfiles.put("revision", TableInfo.Column("revision", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicleProfiles.put("source", TableInfo.Column("source", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicleProfiles.put("make", TableInfo.Column("make", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicleProfiles.put("model", TableInfo.Column("model", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // year is the only nullable vehicle field apart from syncId. Making it required in the
        // entity would fail validation on existing files.
        _columnsVehicleProfiles.put("year", TableInfo.Column("year", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicleProfiles.put("generation", TableInfo.Column("generation", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicleProfiles.put("trim", TableInfo.Column("trim", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicleProfiles.put("variant", TableInfo.Column("variant", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicleProfiles.put("fuelType", TableInfo.Column("fuelType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicleProfiles.put("inductionType", TableInfo.Column("inductionType", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicleProfiles.put("redlineRpm", TableInfo.Column("redlineRpm", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicleProfiles.put("idleRpm", TableInfo.Column("idleRpm", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicleProfiles.put("transmissionType", TableInfo.Column("transmissionType", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicleProfiles.put("gearCount", TableInfo.Column("gearCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicleProfiles.put("finalDriveRatio", TableInfo.Column("finalDriveRatio", "REAL",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicleProfiles.put("drivetrain", TableInfo.Column("drivetrain", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicleProfiles.put("gearRatiosJson", TableInfo.Column("gearRatiosJson", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicleProfiles.put("maxRpm", TableInfo.Column("maxRpm", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicleProfiles.put("maxSpeedKph", TableInfo.Column("maxSpeedKph", "REAL", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicleProfiles.put("tireCircumference", TableInfo.Column("tireCircumference",
            "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The column name is passed twice: once as the map key and once inside the Column. The key
        // is used to look up the matching column on disk.
        _columnsVehicleProfiles.put("throttleSportThreshold",
            TableInfo.Column("throttleSportThreshold", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicleProfiles.put("throttleEconomyThreshold",
            TableInfo.Column("throttleEconomyThreshold", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicleProfiles.put("rpmRatioThreshold", TableInfo.Column("rpmRatioThreshold",
            "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicleProfiles.put("shiftPointsJson", TableInfo.Column("shiftPointsJson", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicleProfiles.put("drivingMode", TableInfo.Column("drivingMode", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVehicleProfiles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVehicleProfiles: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesVehicleProfiles.add(TableInfo.Index("index_vehicle_profiles_syncId", true,
            listOf("syncId"), listOf("ASC")))
        val _infoVehicleProfiles: TableInfo = TableInfo("vehicle_profiles",
            _columnsVehicleProfiles, _foreignKeysVehicleProfiles, _indicesVehicleProfiles)
        val _existingVehicleProfiles: TableInfo = read(connection, "vehicle_profiles")
        if (!_infoVehicleProfiles.equals(_existingVehicleProfiles)) {
          return ValidationResult(false, """
              |vehicle_profiles(ch.renridex.drivehub.data.local.entity.VehicleProfileEntity).
              | Expected:
              |${_infoVehicleProfiles}
              | Found:
              |${_existingVehicleProfiles}
              """.trimMargin())
        }
        // trip_logs expects sixteen columns. endTime, note, syncId and the four start and end
        // readings are the nullable ones.
        val _columnsTripLogs: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsTripLogs.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTripLogs.put("startTime", TableInfo.Column("startTime", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTripLogs.put("endTime", TableInfo.Column("endTime", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTripLogs.put("startOdometerKm", TableInfo.Column("startOdometerKm", "REAL", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripLogs.put("endOdometerKm", TableInfo.Column("endOdometerKm", "REAL", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripLogs.put("startFuelL", TableInfo.Column("startFuelL", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTripLogs.put("endFuelL", TableInfo.Column("endFuelL", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTripLogs.put("avgSpeedKmh", TableInfo.Column("avgSpeedKmh", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTripLogs.put("maxSpeedKmh", TableInfo.Column("maxSpeedKmh", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTripLogs.put("distanceKm", TableInfo.Column("distanceKm", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTripLogs.put("fuelUsedL", TableInfo.Column("fuelUsedL", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTripLogs.put("drivingMode", TableInfo.Column("drivingMode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTripLogs.put("note", TableInfo.Column("note", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTripLogs.put("syncId", TableInfo.Column("syncId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTripLogs.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTripLogs.put("source", TableInfo.Column("source", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTripLogs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTripLogs: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTripLogs.add(TableInfo.Index("index_trip_logs_syncId", true, listOf("syncId"),
            listOf("ASC")))
        val _infoTripLogs: TableInfo = TableInfo("trip_logs", _columnsTripLogs, _foreignKeysTripLogs,
            _indicesTripLogs)
        val _existingTripLogs: TableInfo = read(connection, "trip_logs")
        if (!_infoTripLogs.equals(_existingTripLogs)) {
          return ValidationResult(false, """
              |trip_logs(ch.renridex.drivehub.data.local.entity.TripLogEntity).
              | Expected:
              |${_infoTripLogs}
              | Found:
              |${_existingTripLogs}
              """.trimMargin())
        }
        // trip_log_entries expects thirteen columns. Only id, tripId, timestamp, speed and rpm are
        // required.
        val _columnsTripLogEntries: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsTripLogEntries.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTripLogEntries.put("tripId", TableInfo.Column("tripId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTripLogEntries.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripLogEntries.put("speed", TableInfo.Column("speed", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTripLogEntries.put("rpm", TableInfo.Column("rpm", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTripLogEntries.put("fuelLevel", TableInfo.Column("fuelLevel", "REAL", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripLogEntries.put("gear", TableInfo.Column("gear", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTripLogEntries.put("throttle", TableInfo.Column("throttle", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTripLogEntries.put("load", TableInfo.Column("load", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTripLogEntries.put("boost", TableInfo.Column("boost", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTripLogEntries.put("oilTemp", TableInfo.Column("oilTemp", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTripLogEntries.put("coolantTemp", TableInfo.Column("coolantTemp", "REAL", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripLogEntries.put("voltage", TableInfo.Column("voltage", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // The empty set confirms that validation also requires trip_log_entries to have no foreign
        // key. Adding one in the entity would need a migration to pass.
        val _foreignKeysTripLogEntries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTripLogEntries: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTripLogEntries.add(TableInfo.Index("index_trip_log_entries_tripId", false,
            listOf("tripId"), listOf("ASC")))
        val _infoTripLogEntries: TableInfo = TableInfo("trip_log_entries", _columnsTripLogEntries,
            _foreignKeysTripLogEntries, _indicesTripLogEntries)
        val _existingTripLogEntries: TableInfo = read(connection, "trip_log_entries")
        if (!_infoTripLogEntries.equals(_existingTripLogEntries)) {
          return ValidationResult(false, """
              |trip_log_entries(ch.renridex.drivehub.data.local.entity.TripLogEntryEntity).
              | Expected:
              |${_infoTripLogEntries}
              | Found:
              |${_existingTripLogEntries}
              """.trimMargin())
        }
        // group_templates expects six columns. description and syncId are nullable.
        val _columnsGroupTemplates: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsGroupTemplates.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupTemplates.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupTemplates.put("description", TableInfo.Column("description", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupTemplates.put("templateJson", TableInfo.Column("templateJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupTemplates.put("syncId", TableInfo.Column("syncId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupTemplates.put("revision", TableInfo.Column("revision", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupTemplates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroupTemplates: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesGroupTemplates.add(TableInfo.Index("index_group_templates_syncId", true,
            listOf("syncId"), listOf("ASC")))
        _indicesGroupTemplates.add(TableInfo.Index("index_group_templates_name", true,
            listOf("name"), listOf("ASC")))
        val _infoGroupTemplates: TableInfo = TableInfo("group_templates", _columnsGroupTemplates,
            _foreignKeysGroupTemplates, _indicesGroupTemplates)
        val _existingGroupTemplates: TableInfo = read(connection, "group_templates")
        if (!_infoGroupTemplates.equals(_existingGroupTemplates)) {
          return ValidationResult(false, """
              |group_templates(ch.renridex.drivehub.data.local.entity.GroupTemplateEntity).
              | Expected:
              |${_infoGroupTemplates}
              | Found:
              |${_existingGroupTemplates}
              """.trimMargin())
        }
        // Reached only after all thirteen tables compared equal. The null message is used because
        // there is nothing to report.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Lists the tables whose writes should notify observing queries. The shadow-table map, used for
   * FTS content tables, and the view map are both empty, since no FTS tables or views are
   * declared. A write to any of the thirteen listed tables invalidates queries that read it.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "layouts", "elements",
        "fanart_cache", "radio_stations", "tv_stations", "color_profiles", "videos", "triggers",
        "lyrics_cache", "vehicle_profiles", "trip_logs", "trip_log_entries", "group_templates")
  }

  /**
   * Deletes every row from the thirteen tables but keeps the tables themselves. The true flag
   * tells Room the schema has foreign keys, which is the case for elements referencing layouts, so
   * Room manages the constraint while the rows are deleted.
   */
  public override fun clearAllTables() {
    super.performClear(true, "layouts", "elements", "fanart_cache", "radio_stations",
        "tv_stations", "color_profiles", "videos", "triggers", "lyrics_cache", "vehicle_profiles",
        "trip_logs", "trip_log_entries", "group_templates")
  }

  /**
   * Maps each DAO interface to the type-converter classes its implementation needs. Room checks
   * this against the converters supplied when the database is built and reports any that are
   * missing.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(LauncherDao::class, LauncherDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FanartDao::class, FanartDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RadioDao::class, RadioDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TvDao::class, TvDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ColorProfileDao::class, ColorProfileDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(VideoDao::class, VideoDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TriggerDao::class, TriggerDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LyricsDao::class, LyricsDao_Impl.getRequiredConverters())
    // The vehicle-profile list is read as a property, while the other DAO implementations expose
    // it as a getter method. Both forms produce a list of converter classes for the map.
    _typeConvertersMap.put(VehicleProfileDao::class, VehicleProfileDao_Impl.requiredConverters)
    _typeConvertersMap.put(TripLogDao::class, TripLogDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TripLogEntryDao::class, TripLogEntryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GroupTemplateDao::class, GroupTemplateDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so no auto-migration spec classes are required when the database is
   * built.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list. No automatic migrations are defined, so upgrades to version 20 do not
   * come from this method.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Reading value forces the lazy field, so the first call constructs the DAO and later calls
   * return that same instance.
   */
  public override fun launcherDao(): LauncherDao = _launcherDao.value

  public override fun fanartDao(): FanartDao = _fanartDao.value

  public override fun radioDao(): RadioDao = _radioDao.value

  public override fun tvDao(): TvDao = _tvDao.value

  public override fun colorProfileDao(): ColorProfileDao = _colorProfileDao.value

  public override fun videoDao(): VideoDao = _videoDao.value

  public override fun triggerDao(): TriggerDao = _triggerDao.value

  public override fun lyricsDao(): LyricsDao = _lyricsDao.value

  public override fun vehicleProfileDao(): VehicleProfileDao = _vehicleProfileDao.value

  public override fun tripLogDao(): TripLogDao = _tripLogDao.value

  public override fun tripLogEntryDao(): TripLogEntryDao = _tripLogEntryDao.value

  /**
   * Last accessor. Like the others, it returns the lazily built, shared DAO instance.
   */
  public override fun groupTemplateDao(): GroupTemplateDao = _groupTemplateDao.value
}
