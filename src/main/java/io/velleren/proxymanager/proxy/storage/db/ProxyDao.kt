/*
 * Room generates these suspend queries, and delete and update match rows by the primary key id, so
 * a Proxy with a null id matches no row.
 */
package io.velleren.proxymanager.proxy.storage.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface ProxyDao {
    @Query("SELECT * FROM proxy")
    suspend fun getAll(): List<Proxy>

    @Delete
    suspend fun delete(proxy: Proxy)

    @Update
    suspend fun update(proxy: Proxy)

    @Insert
    suspend fun insertAll(vararg proxy: Proxy)
}
