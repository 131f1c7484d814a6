/*
 * Defines a proxy record that can be turned into text or a Parcel. Text form is Gson JSON,
 * URI-encoded by toString and parsed back by fromJson. Parcel form is written by writeToParcel and
 * read by CREATOR, and the two must handle fields in the same order.
 */
package io.velleren.proxymanager.ui.component.page

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

data class Proxy(
    val id: Int?,
    val name: String,
    val address: String,
    val port: Int,
    val username: String,
    val password: String,
    val type: Type,
) : Parcelable {
    enum class Type {
        HTTP,
    }

    /**
     * The JSON is URI-encoded so it can sit inside a path; for example, a space in a name becomes
     * %20.
     */
    override fun toString(): String = Uri.encode(gson.toJson(this))

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A leading 0 marks a missing id; otherwise 1 is followed by the id itself.
        if (id == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(id)
        }
        parcel.writeString(name)
        parcel.writeString(address)
        parcel.writeInt(port)
        parcel.writeString(username)
        parcel.writeString(password)
        // The enum is stored by its name, and createFromParcel rebuilds it with Type.valueOf.
        parcel.writeString(type.name)
    }

    companion object {
        private val gson = Gson()

        fun fromJson(value: String): Proxy = gson.fromJson(value, Proxy::class.java)

        @JvmField
        val CREATOR: Parcelable.Creator<Proxy> = object : Parcelable.Creator<Proxy> {
            // Fields are read in the same order writeToParcel writes them. A leading 0 yields a
            // null id without reading another int, and any other value means the next int is the
            // id.
            override fun createFromParcel(parcel: Parcel) = Proxy(
                parcel.readInt().let { if (it == 0) null else parcel.readInt() },
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                Type.valueOf(parcel.readString()!!),
            )

            override fun newArray(size: Int): Array<Proxy?> = arrayOfNulls(size)
        }
    }
}
