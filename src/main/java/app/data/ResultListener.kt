/*
 * Portal request outcome: success flag plus an optional error message.
 */
package app.data

/** The outcome of a portal request: a null errorMessage is success. */
interface ResultListener {
    fun onResult(success: Boolean, errorMessage: String?)
}

typealias ResultCallback = ResultListener
