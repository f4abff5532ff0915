/*
 * Holds one named filter: the pattern text plus a flag that chooses regex matching or comma-list
 * matching. It is Parcelable, writing name, filter and isRegex (as 1 or 0) in that order.
 */
package ru.rentaza.num.filter

import android.os.Parcel
import android.os.Parcelable

data class FltData(val name: String, val filter: String, val isRegex: Boolean) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(name)
        writeString(filter)
        writeInt((if (isRegex) 1 else 0))
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FltData> = object : Parcelable.Creator<FltData> {
            // Must read in the same order as writeToParcel writes. A null string fails at !!.
            override fun createFromParcel(source: Parcel): FltData = FltData(
                    source.readString()!!,
                    source.readString()!!,
                    source.readInt() != 0
            )
            override fun newArray(size: Int): Array<FltData?> = arrayOfNulls(size)
        }
    }
}
