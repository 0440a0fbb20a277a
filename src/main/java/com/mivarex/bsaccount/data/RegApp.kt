/*
 * Stores a registered app as a Room row keyed by package name and lets it travel as a Parcelable,
 * where writeToParcel writes appId then pkgName and Creator reads them back in that same order.
 */
package com.mivarex.bsaccount.data

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A registered SDK app; one row per package.
 */
@Entity(tableName = "bsa_reg_apps")
data class RegApp(
    val appId: String,
    @PrimaryKey val pkgName: String
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(appId)
        parcel.writeString(pkgName)
    }

    class Creator : Parcelable.Creator<RegApp> {
        override fun createFromParcel(parcel: Parcel): RegApp {
            // Reads must follow the write order, and a null string makes !! throw.
            return RegApp(parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<RegApp?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<RegApp> = Creator()
    }
}
