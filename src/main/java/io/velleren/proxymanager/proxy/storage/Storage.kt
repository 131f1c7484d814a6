/*
 * Opens the Room database file "proxy-database" for each Storage instance and passes every suspend
 * call straight to its ProxyDao without adding any logic.
 */
package io.velleren.proxymanager.proxy.storage

import android.content.Context
import androidx.room.Room
import io.velleren.proxymanager.proxy.storage.db.Proxy
import io.velleren.proxymanager.proxy.storage.db.ProxyDao
import io.velleren.proxymanager.proxy.storage.db.ProxyDatabase

class Storage(appContext: Context) {
    private val db = Room.databaseBuilder(
        appContext,
        ProxyDatabase::class.java, "proxy-database"
    ).build()

    private val proxyDao = db.proxyDao()

    suspend fun getProxies() = proxyDao.getAll()

    suspend fun updateProxy(proxy: Proxy) = proxyDao.update(proxy)

    /**
     * Passes one Proxy to the vararg insert, and a null id lets Room generate the key.
     */
    suspend fun addProxy(proxy: Proxy) = proxyDao.insertAll(proxy)

    suspend fun deleteProxy(proxy: Proxy) = proxyDao.delete(proxy)
}
