package storage

import java.sql.Connection

/**
 * One database transaction. Its body runs between begin and commit; when the body fails, the
 * transaction is rolled back and its error handlers are called, or the failure is thrown where it has
 * none. Success handlers run after the commit.
 */
class Transaction(private val connection: Connection) {
    private val errorHandlers = ArrayList<(Exception) -> Unit>()
    private val successHandlers = ArrayList<() -> Unit>()

    fun onError(handler: (Exception) -> Unit) {
        errorHandlers.add(handler)
    }

    fun onSuccess(handler: () -> Unit) {
        successHandlers.add(handler)
    }

    fun run(body: Transaction.() -> Unit) {
        val autoCommit = connection.autoCommit
        try {
            connection.autoCommit = false
            body()
            connection.commit()
        } catch (e: Exception) {
            connection.rollback()
            if (errorHandlers.isEmpty()) throw e
            errorHandlers.forEach { it(e) }
            return
        } finally {
            connection.autoCommit = autoCommit
        }
        successHandlers.forEach { it() }
    }
}
