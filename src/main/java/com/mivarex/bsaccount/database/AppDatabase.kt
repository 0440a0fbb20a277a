/*
 * Room database holding the RegApp and MetaData tables, opened as one process-wide instance
 * through getInstance. Version 2 added the bsa_meta table, so databases created at version 1 are
 * upgraded by migration_1_2.
 */
package com.mivarex.bsaccount.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.mivarex.bsaccount.data.MetaData
import com.mivarex.bsaccount.data.RegApp
import com.mivarex.bsaccount.database.dao.MetaDataDao
import com.mivarex.bsaccount.database.dao.RegAppDao

@Database(entities = [RegApp::class, MetaData::class], version = 2, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun BSARegAppDao(): RegAppDao

    abstract fun BSAMetaDataDao(): MetaDataDao

    companion object {
        private var INSTANCE: AppDatabase? = null

        private val lock = Any()

        private const val DATABASE_NAME = "bsa-regapps-db"

        fun getInstance(context: Context): AppDatabase {
            // The lock makes concurrent first calls build only one instance, and the application
            // context keeps the database from holding on to an activity.
            synchronized(lock) {
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(context.applicationContext,
                                                        AppDatabase::class.java, DATABASE_NAME)
                            .addMigrations(migration_1_2)
                            .build()
                }
            }
            return INSTANCE as AppDatabase
        }

        private val migration_1_2 = object : Migration(1,2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // This SQL must match the MetaData entity's schema exactly, or Room's validation
                // after migration fails.
                database.execSQL("CREATE TABLE `bsa_meta` (`meta_key` TEXT NOT NULL, `meta_value` TEXT NOT NULL, PRIMARY KEY(`meta_key`))")
            }
        }
    }
}
