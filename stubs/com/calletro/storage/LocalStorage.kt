// Stand-in for the host platform's key/value storage (com.calletro.storage.LocalStorage), which no registry serves: kept in memory.
package com.calletro.storage

object LocalStorage {
    private val values = HashMap<Pair<String?, String>, String>()

    fun set(key: String, value: String, namespace: String? = null) {
        values[namespace to key] = value
    }

    fun get(key: String, namespace: String? = null): String? = values[namespace to key]
}
