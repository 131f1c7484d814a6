/*
 * Room database holding the proxy table at schema version 2, which hands out its DAO.
 */
package io.velleren.proxymanager.proxy.storage.db

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [Proxy::class], version = 2)
abstract class ProxyDatabase : RoomDatabase() {
    abstract fun proxyDao(): ProxyDao
}
