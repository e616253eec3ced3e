/*
 * Stores string properties by key in the database's properties table; put replaces a key's old
 * value, and getAll returns the rows sorted by key.
 */
package db

class PropertiesTable(private val database: AppDatabase) {
    fun put(key: String, value: String) {
        database.put("INSERT OR REPLACE INTO properties (key, value) VALUES (?, ?)", key, value)
    }

    fun getAll(): List<Pair<String, String>> = database.rows("SELECT key, value FROM properties ORDER BY key")

    fun transaction(body: storage.Transaction.() -> Unit) = database.transaction(body)
}
