package com.mivarex.bsaccount.data

import android.os.Parcel
import android.os.Parcelable

data class RegApp(
    val appId: String,
    val pkgName: String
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
            // Reads in the same order writeToParcel writes, so reordering either side swaps appId
            // and pkgName.
            return RegApp(parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<RegApp?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * Android looks up this static CREATOR field to rebuild RegApp from a Parcel.
         */
        @JvmField val CREATOR: Parcelable.Creator<RegApp> = Creator()
    }
}
