/*
 * Room row for one proxy: the table takes the class name, and a null id gets a generated key on
 * insert.
 */
package io.velleren.proxymanager.proxy.storage.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Proxy(
    @PrimaryKey(autoGenerate = true) val id: Int? = null,
    val name: String,
    val address: String,
    val port: Int,
    val type: Type,
    val username: String?,
    val password: String?,
) {
    enum class Type { HTTP }
}
