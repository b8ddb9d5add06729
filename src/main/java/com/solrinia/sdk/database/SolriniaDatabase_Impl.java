/*
 * Database implementation for a single string_cache table. createOpenHelper supplies the schema,
 * creation, destructive-drop and validation steps that the open helper runs, clearAllTables wipes
 * the table, and stringDao lazily builds one shared DAO bound to this instance. Callbacks
 * registered on the database are notified at create, open and destructive-migration points, and
 * the invalidation tracker watches only string_cache.
 */
package com.solrinia.sdk.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase.Callback;
import androidx.room.RoomOpenHelper;
import androidx.room.RoomOpenHelper.Delegate;
import androidx.room.RoomOpenHelper.ValidationResult;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.room.util.TableInfo.Column;
import androidx.room.util.TableInfo.Index;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SolriniaDatabase_Impl extends SolriniaDatabase {
   /**
    * Volatile so that the double-checked creation in stringDao publishes a fully built DAO to
    * other threads.
    */
   private volatile StringDao _stringDao;

   public void clearAllTables() {
      // Guards against running this blocking wipe on the main thread.
      this.assertNotMainThread();
      SupportSQLiteDatabase database = this.getOpenHelper().getWritableDatabase();

      try {
         // The delete runs in a transaction; if it throws, setTransactionSuccessful is skipped and
         // endTransaction in finally rolls it back.
         this.beginTransaction();
         database.execSQL("DELETE FROM `string_cache`");
         this.setTransactionSuccessful();
      } finally {
         this.endTransaction();
         // Afterwards a full WAL checkpoint writes the log back into the main file, and VACUUM
         // runs only outside a transaction because SQLite rejects it inside one, e.g. when the
         // caller already holds an outer transaction.
         database.query("PRAGMA wal_checkpoint(FULL)").close();
         if (!database.inTransaction()) {
            database.execSQL("VACUUM");
         }

      }

   }

   @NonNull
   public InvalidationTracker createInvalidationTracker() {
      HashMap shadowTables = new HashMap(0);
      HashMap viewTables = new HashMap(0);
      // There are no shadow or view tables; string_cache is the only table whose changes notify
      // observers.
      return new InvalidationTracker(this, shadowTables, viewTables, new String[]{"string_cache"});
   }

   /**
    * The first hash passed after the delegate is the same literal stored into room_master_table at
    * creation, so the two must change together.
    */
   @NonNull
   public SupportSQLiteOpenHelper createOpenHelper(@NonNull DatabaseConfiguration configuration) {
      // Version 2 here must match the database version declared for SolriniaDatabase.
      RoomOpenHelper helper = new RoomOpenHelper(configuration, new Delegate(2) {
         public void createAllTables(@NonNull SupportSQLiteDatabase database) {
            // composite is the primary key, while the unique index below also forbids two rows
            // with the same lang and key; deleted defaults to 0 and version to 1 for inserts that
            // omit them.
            database.execSQL("CREATE TABLE IF NOT EXISTS `string_cache` (`composite` TEXT NOT NULL, `lang` TEXT NOT NULL, `key` TEXT NOT NULL, `value` TEXT NOT NULL, `lastUpdated` INTEGER NOT NULL, `deleted` INTEGER NOT NULL DEFAULT 0, `etag` TEXT, `description` TEXT, `version` INTEGER NOT NULL DEFAULT 1, PRIMARY KEY(`composite`))");
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_string_cache_lang_key` ON `string_cache` (`lang`, `key`)");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_string_cache_lang` ON `string_cache` (`lang`)");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_string_cache_lastUpdated` ON `string_cache` (`lastUpdated`)");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_string_cache_deleted` ON `string_cache` (`deleted`)");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_string_cache_version` ON `string_cache` (`version`)");
            database.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
            // Row 42 holds the schema identity hash; INSERT OR REPLACE keeps a single row even if
            // creation runs again.
            database.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7cf2b83f8c155e6b57b0e94b8b028803')");
         }

         public void dropAllTables(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("DROP TABLE IF EXISTS `string_cache`");
            // mCallbacks is null when no callbacks were registered, hence the check; each callback
            // learns that the table was dropped.
            List callbacks = SolriniaDatabase_Impl.this.mCallbacks;
            if (callbacks != null) {
               Iterator iterator = callbacks.iterator();

               while(iterator.hasNext()) {
                  ((Callback)iterator.next()).onDestructiveMigration(database);
               }
            }

         }

         public void onCreate(@NonNull SupportSQLiteDatabase database) {
            List callbacks = SolriniaDatabase_Impl.this.mCallbacks;
            if (callbacks != null) {
               Iterator iterator = callbacks.iterator();

               while(iterator.hasNext()) {
                  ((Callback)iterator.next()).onCreate(database);
               }
            }

         }

         public void onOpen(@NonNull SupportSQLiteDatabase database) {
            // The database handle is stored and the invalidation tracker set up before callbacks
            // run, so callbacks can already query and observe.
            SolriniaDatabase_Impl.this.mDatabase = database;
            SolriniaDatabase_Impl.this.internalInitInvalidationTracker(database);
            List callbacks = SolriniaDatabase_Impl.this.mCallbacks;
            if (callbacks != null) {
               Iterator iterator = callbacks.iterator();

               while(iterator.hasNext()) {
                  ((Callback)iterator.next()).onOpen(database);
               }
            }

         }

         public void onPostMigrate(@NonNull SupportSQLiteDatabase database) {
         }

         public void onPreMigrate(@NonNull SupportSQLiteDatabase database) {
            // Runs before any migration step to remove full-text-search sync triggers.
            DBUtil.dropFtsSyncTriggers(database);
         }

         @NonNull
         public ValidationResult onValidateSchema(@NonNull SupportSQLiteDatabase database) {
            // Expected columns mirror the CREATE TABLE above: name, type, not-null flag,
            // primary-key position (1 only for composite), and default text matching the DDL
            // defaults 0 and 1.
            HashMap columns = new HashMap(9);
            columns.put("composite", new Column("composite", "TEXT", true, 1, null, 1));
            columns.put("lang", new Column("lang", "TEXT", true, 0, null, 1));
            columns.put("key", new Column("key", "TEXT", true, 0, null, 1));
            columns.put("value", new Column("value", "TEXT", true, 0, null, 1));
            columns.put("lastUpdated", new Column("lastUpdated", "INTEGER", true, 0, null, 1));
            columns.put("deleted", new Column("deleted", "INTEGER", true, 0, "0", 1));
            columns.put("etag", new Column("etag", "TEXT", false, 0, null, 1));
            columns.put("description", new Column("description", "TEXT", false, 0, null, 1));
            columns.put("version", new Column("version", "INTEGER", true, 0, "1", 1));
            HashSet foreignKeys = new HashSet(0);
            // The five indices must match the ones created in createAllTables, including the
            // uniqueness of lang plus key.
            HashSet indices = new HashSet(5);
            indices.add(new Index("index_string_cache_lang_key", true, Arrays.asList("lang", "key"), Arrays.asList("ASC", "ASC")));
            indices.add(new Index("index_string_cache_lang", false, Arrays.asList("lang"), Arrays.asList("ASC")));
            indices.add(new Index("index_string_cache_lastUpdated", false, Arrays.asList("lastUpdated"), Arrays.asList("ASC")));
            indices.add(new Index("index_string_cache_deleted", false, Arrays.asList("deleted"), Arrays.asList("ASC")));
            indices.add(new Index("index_string_cache_version", false, Arrays.asList("version"), Arrays.asList("ASC")));
            TableInfo expected = new TableInfo("string_cache", columns, foreignKeys, indices);
            TableInfo found = TableInfo.read(database, "string_cache");
            // Any difference in columns, indices or foreign keys between the expected table and
            // the one read from disk yields a failed result whose message prints both
            // descriptions.
            return !expected.equals(found) ? new ValidationResult(false, "string_cache(com.solrinia.sdk.database.CachedString).\n Expected:\n" + expected + "\n" + " Found:\n" + found) : new ValidationResult(true, null);
         }
      }, "7cf2b83f8c155e6b57b0e94b8b028803", "832db390df8ecbb3db2ad1bf94eed296");
      Configuration helperConfiguration = Configuration.builder(configuration.context).name(configuration.name).callback(helper).build();
      return configuration.sqliteOpenHelperFactory.create(helperConfiguration);
   }

   @NonNull
   public List<Migration> getAutoMigrations(@NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
      // No automatic migrations and no specs are needed, so both collections are empty.
      return new ArrayList();
   }

   @NonNull
   public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
      return new HashSet();
   }

   @NonNull
   public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
      HashMap converters = new HashMap();
      // Converter classes the DAO needs are reported under the DAO's class.
      converters.put(StringDao.class, StringDao_Impl.getRequiredConverters());
      return converters;
   }

   @Override
   public StringDao stringDao() {
      // Fast path without locking; the second null check inside synchronized ensures that only one
      // StringDao_Impl is created when threads race.
      if (this._stringDao != null) {
         return this._stringDao;
      } else {
         synchronized(this) {
            if (this._stringDao == null) {
               this._stringDao = new StringDao_Impl(this);
            }

            return this._stringDao;
         }
      }
   }
}
