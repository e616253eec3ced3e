/*
 * Stores each location's JSON under its id through the shared database; putting an existing id
 * replaces its row, and transaction runs on that same connection.
 */
package db

class LocationsTable(private val database: AppDatabase) {
    fun put(id: String, json: String) {
        database.put("INSERT OR REPLACE INTO locations (id, json) VALUES (?, ?)", id, json)
    }

    /** Every row as (id, json), in id order. */
    fun getAll(): List<Pair<String, String>> = database.rows("SELECT id, json FROM locations ORDER BY id")

    fun transaction(body: storage.Transaction.() -> Unit) = database.transaction(body)
}
