/*
 * Key-value access to bsa_meta: putMeta overwrites any row with the same key, and getMetaValue
 * emits a list of at most one row, empty for an absent key.
 */
package com.mivarex.bsaccount.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query
import com.mivarex.bsaccount.data.MetaData
import io.reactivex.Observable

@Dao
interface MetaDataDao {
    @Insert(onConflict = REPLACE)
    fun putMeta(meta: MetaData)

    @Query("SELECT * FROM bsa_meta WHERE meta_key = :key LIMIT 1")
    fun getMetaValue(key: String): Observable<List<MetaData>>

    @Delete
    fun removeMeta(meta: MetaData)
}
