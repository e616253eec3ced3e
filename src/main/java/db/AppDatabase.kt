package db

import storage.Transaction
import java.sql.Connection
import java.sql.DriverManager

/**
 * The program's SQLite database: its properties and locations tables. The file ":memory:" keeps it in
 * memory.
 */
class AppDatabase(file: String) {
    val connection: Connection = DriverManager.getConnection("jdbc:sqlite:$file")
    val properties = PropertiesTable(this)
    val locations = LocationsTable(this)

    init {
        connection.createStatement().use {
            it.executeUpdate("CREATE TABLE IF NOT EXISTS properties (key TEXT PRIMARY KEY, value TEXT)")
            it.executeUpdate("CREATE TABLE IF NOT EXISTS locations (id TEXT PRIMARY KEY, json TEXT)")
        }
    }

    fun transaction(body: Transaction.() -> Unit) {
        Transaction(connection).run(body)
    }

    /** The rows of a table as (key, value) pairs, in key order. */
    fun rows(sql: String): List<Pair<String, String>> {
        val result = ArrayList<Pair<String, String>>()
        connection.createStatement().use { statement ->
            statement.executeQuery(sql).use { while (it.next()) result.add(it.getString(1) to it.getString(2)) }
        }
        return result
    }

    fun put(sql: String, key: String, value: String) {
        connection.prepareStatement(sql).use {
            it.setString(1, key)
            it.setString(2, value)
            it.executeUpdate()
        }
    }
}
