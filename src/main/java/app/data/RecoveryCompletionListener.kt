/*
 * Callback with no arguments, for a finished recovery step or restored session.
 */
package app.data

/** Told when a recovery step is done: a restored session, or a recovery request that succeeded. */
interface RecoveryCompletionListener {
    fun onComplete()
}
