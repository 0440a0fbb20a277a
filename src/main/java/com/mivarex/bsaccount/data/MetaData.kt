/*
 * Stores one string key-value pair as a Room row in table bsa_meta.
 */
package com.mivarex.bsaccount.data

import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.android.parcel.Parcelize

/**
 * meta_key is the primary key, so each key has at most one row, and Parcelize lets a pair pass
 * between Android components.
 */
@Entity(tableName = "bsa_meta")
@Parcelize
data class MetaData(@ColumnInfo(name = "meta_key")@PrimaryKey val k:String, @ColumnInfo(name="meta_value")val v:String) : Parcelable
