/*
 * Stores registered apps in bsa_reg_apps: insert replaces a row with a conflicting key, and
 * queryRegApps emits the full list again whenever the table changes.
 */
package com.mivarex.bsaccount.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query
import com.mivarex.bsaccount.data.RegApp
import io.reactivex.Observable

@Dao
interface RegAppDao {
    @Insert(onConflict = REPLACE)
    fun insert(app: RegApp)

    @Query("select * from bsa_reg_apps")
    fun queryRegApps(): Observable<List<RegApp>>

    @Delete
    fun remove(app: RegApp)
}
