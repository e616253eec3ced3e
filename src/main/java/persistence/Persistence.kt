package persistence

import db.AppDatabase

object Persistence {
    /** The database file is the system property "db.file"; without it the database is in memory. */
    var database = AppDatabase(System.getProperty("db.file") ?: ":memory:")
}
