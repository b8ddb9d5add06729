/*
 * Keeps one Room database of cached strings per process, built on first use from the application
 * context.
 */
package com.solrinia.sdk.database

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Room database holding the string_cache table; Room finds SolriniaDatabase_Impl by name.
 */
abstract class SolriniaDatabase : RoomDatabase() {
    abstract fun stringDao(): StringDao

    companion object {
        @Volatile
        private var instance: SolriniaDatabase? = null

        fun getInstance(context: Context): SolriniaDatabase {
            // The volatile field gives a fast path, and the second check inside the lock stops two
            // threads from each building a database.
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    SolriniaDatabase::class.java,
                    "solrinia_strings.db"
                ).build().also { instance = it }
            }
        }
    }
}
