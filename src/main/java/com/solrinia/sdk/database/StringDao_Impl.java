/*
 * Runs every query of the string cache through Room's coroutine executor and turns the cursors
 * into strings, lists, maps or CachedString rows. Reads go through read, which wraps query in
 * CoroutinesRoom.execute. observeString reuses query inside a Flow that runs again whenever
 * string_cache changes. Writes go through write, which uses one transaction per call, so a delta
 * is applied whole or not at all. Deletions are soft: a row gets deleted = 1 and a new
 * lastUpdated, and every read filters on deleted = 0. clearAllStrings is the exception, since it
 * removes the rows.
 */
package com.solrinia.sdk.database;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Room implementation of StringDao over the string_cache table that SolriniaDatabase_Impl creates.
 * Every read skips rows marked deleted.
 */
public final class StringDao_Impl implements StringDao {
   /**
    * Writing a composite that already exists replaces that row and resets deleted to 0, so a
    * string deleted earlier comes back.
    */
   private static final String UPSERT = "INSERT OR REPLACE INTO `string_cache` (`composite`, `lang`, `key`, `value`, `lastUpdated`, `deleted`) VALUES (?, ?, ?, ?, ?, 0)";
   /**
    * The column order here fixes the indices that rows reads: composite 0, lang 1, key 2, value 3,
    * lastUpdated 4.
    */
   private static final String ROW = "SELECT `composite`, `lang`, `key`, `value`, `lastUpdated` FROM `string_cache` WHERE `deleted` = 0 AND `lang` = ?";

   private final RoomDatabase __db;

   public StringDao_Impl(RoomDatabase __db) {
      this.__db = __db;
   }

   private interface Rows<T> {
      T read(Cursor cursor);
   }

   private interface Writes {
      void write(SupportSQLiteDatabase database);
   }

   /**
    * Binds args in order to positions 1..n, runs the query and hands the open cursor to rows. The
    * cursor is closed and the statement released even when rows throws.
    */
   private <T> Callable<T> query(String sql, Rows<T> rows, List<String> args) {
      return () -> {
         RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, args.size());
         for (int i = 0; i < args.size(); i++) {
            statement.bindString(i + 1, args.get(i));
         }
         Cursor cursor = DBUtil.query(__db, statement, false, null);
         try {
            return rows.read(cursor);
         } finally {
            cursor.close();
            statement.release();
         }
      };
   }

   /**
    * The varargs become the bind arguments. false runs the query outside a transaction, and the
    * cancellation signal lets a cancelled coroutine stop the query.
    */
   private <T> Object read(String sql, Rows<T> rows, Continuation<? super T> continuation, String... args) {
      return CoroutinesRoom.execute(__db, false, DBUtil.createCancellationSignal(), query(sql, rows, List.of(args)), continuation);
   }

   // One transaction per call, so the invalidation tracker sees the change once it ends.
   private Object write(Writes writes, Continuation<? super Unit> continuation) {
      // endTransaction commits only if setTransactionSuccessful was reached, so an exception
      // inside writes rolls back the whole call.
      return CoroutinesRoom.execute(__db, true, () -> {
         __db.beginTransaction();
         try {
            writes.write(__db.getOpenHelper().getWritableDatabase());
            __db.setTransactionSuccessful();
         } finally {
            __db.endTransaction();
         }
         return Unit.INSTANCE;
      }, continuation);
   }

   /**
    * Returns null when no row matched, and getString and observeString pass that on as a missing
    * string.
    */
   private static String first(Cursor cursor) {
      return cursor.moveToFirst() ? cursor.getString(0) : null;
   }

   private static List<String> column(Cursor cursor) {
      List<String> result = new ArrayList<>(cursor.getCount());
      while (cursor.moveToNext()) {
         result.add(cursor.getString(0));
      }
      return result;
   }

   /**
    * Every row is built with isDirty false, because that flag is not among the queried columns.
    */
   private static List<CachedString> rows(Cursor cursor) {
      List<CachedString> result = new ArrayList<>(cursor.getCount());
      while (cursor.moveToNext()) {
         result.add(new CachedString(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4), false));
      }
      return result;
   }

   private static void upsert(SupportSQLiteDatabase database, List<CachedString> strings) {
      for (CachedString s : strings) {
         database.execSQL(UPSERT, new Object[]{s.getId(), s.getLang(), s.getKey(), s.getValue(), s.getLastUpdated()});
      }
   }

   @Override
   public Object getString(String lang, String key, Continuation<? super String> continuation) {
      return read("SELECT `value` FROM `string_cache` WHERE `deleted` = 0 AND `lang` = ? AND `key` = ?", StringDao_Impl::first, continuation, lang, key);
   }

   @Override
   public Flow<String> observeString(String lang, String key) {
      // Room runs the query again and emits after any committed write to string_cache, even a
      // write to another language or key.
      return CoroutinesRoom.createFlow(__db, false, new String[]{"string_cache"},
            query("SELECT `value` FROM `string_cache` WHERE `deleted` = 0 AND `lang` = ? AND `key` = ?", StringDao_Impl::first, List.of(lang, key)));
   }

   @Override
   public Object getCachedString(String lang, String key, Continuation<? super CachedString> continuation) {
      return read(ROW + " AND `key` = ?", cursor -> {
         List<CachedString> found = rows(cursor);
         return found.isEmpty() ? null : found.get(0);
      }, continuation, lang, key);
   }

   @Override
   public Object getStringMapForLanguage(String lang, Continuation<? super Map<String, String>> continuation) {
      // Ordering by key and using a LinkedHashMap keeps the map's iteration in key order.
      return read(ROW + " ORDER BY `key`", cursor -> {
         Map<String, String> result = new LinkedHashMap<>();
         for (CachedString s : rows(cursor)) {
            result.put(s.getKey(), s.getValue());
         }
         return result;
      }, continuation, lang);
   }

   @Override
   public Object getStringsForKeys(String lang, List<String> keys, Continuation<? super List<CachedString>> continuation) {
      List<String> args = new ArrayList<>(keys.size() + 1);
      args.add(lang);
      args.addAll(keys);
      // Adds one placeholder per key after the language. For example, keys [a, b] give IN (?, ?)
      // with the args [lang, a, b].
      String sql = ROW + " AND `key` IN (" + String.join(", ", Collections.nCopies(keys.size(), "?")) + ")";
      return read(sql, StringDao_Impl::rows, continuation, args.toArray(new String[0]));
   }

   @Override
   public Object getKeysForLanguage(String lang, Continuation<? super List<String>> continuation) {
      return read("SELECT `key` FROM `string_cache` WHERE `deleted` = 0 AND `lang` = ? ORDER BY `key`", StringDao_Impl::column, continuation, lang);
   }

   @Override
   public Object getAvailableLanguages(Continuation<? super List<String>> continuation) {
      return read("SELECT DISTINCT `lang` FROM `string_cache` WHERE `deleted` = 0 ORDER BY `lang`", StringDao_Impl::column, continuation);
   }

   @Override
   public Object getStringCountForLanguage(String lang, Continuation<? super Integer> continuation) {
      return read("SELECT COUNT(*) FROM `string_cache` WHERE `deleted` = 0 AND `lang` = ?", cursor -> cursor.moveToFirst() ? cursor.getInt(0) : 0, continuation, lang);
   }

   @Override
   public Object insertStrings(List<CachedString> strings, Continuation<? super Unit> continuation) {
      return write(database -> upsert(database, strings), continuation);
   }

   @Override
   public Object applyDelta(List<CachedString> inserts, List<CachedString> updates, List<Pair<String, String>> deletes, long timestamp, Continuation<? super Unit> continuation) {
      // Inserts are written before updates, so an update to the same key overwrites the insert.
      // Deletes run last and win over both, marking the row with the shared timestamp instead of
      // removing it.
      return write(database -> {
         upsert(database, inserts);
         upsert(database, updates);
         for (Pair<String, String> delete : deletes) {
            database.execSQL("UPDATE `string_cache` SET `deleted` = 1, `lastUpdated` = ? WHERE `lang` = ? AND `key` = ?", new Object[]{timestamp, delete.getFirst(), delete.getSecond()});
         }
      }, continuation);
   }

   @Override
   public Object clearLanguage(String lang, long timestamp, Continuation<? super Unit> continuation) {
      // Soft-deletes every row of the language. The rows stay on disk and come back if the same
      // composite is upserted.
      return write(database -> database.execSQL("UPDATE `string_cache` SET `deleted` = 1, `lastUpdated` = ? WHERE `lang` = ?", new Object[]{timestamp, lang}), continuation);
   }

   @Override
   public Object clearAllStrings(Continuation<? super Unit> continuation) {
      // The only hard delete: it removes the rows of every language, deleted ones included.
      return write(database -> database.execSQL("DELETE FROM `string_cache`"), continuation);
   }

   /**
    * No type converters are needed, since every column is bound as a string or a number.
    */
   public static List<Class<?>> getRequiredConverters() {
      return Collections.emptyList();
   }
}
