/*
 * Links the app to its portal account: it holds the current Activity and WebView, reads the
 * signed-in user from the portal's session cookie, and sends the logout, recovery and code
 * requests. Every request goes through askPortal, which runs postToPortal on a new thread with the
 * WebView's cookies attached and reports through a ResultListener on that same thread.
 * sendToPrinter stores a posted order and its PDF under OrderRepository.ordersDir, where getOrders
 * reads them back, and then prints the attached WebView. init must run before sendToPrinter, and
 * attachWebView before anything can be printed.
 */
package app.data

import android.app.Activity
import android.content.Context
import android.print.PrintManager
import android.webkit.CookieManager
import android.webkit.WebView
import lanvenex.com.avibusmobile.AppActivity
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

/** The portal's session cookie; the portal sets it when the user signs in on its pages. */
private const val SESSION_COOKIE = "session"

object AccountRepository {

    /**
     * Set only through init; sendToPrinter drops its message while this is null.
     */
    var activity: Activity? = null
        private set
    /**
     * Printed by sendToPrinter; while unset, the order is still stored but no print job starts.
     */
    private var webView: WebView? = null

    fun init(activity: Activity) {
        this.activity = activity
    }

    fun attachWebView(webView: WebView) {
        this.webView = webView
    }

    /** The signed-in user, as the portal's session cookie names it; null when signed out. */
    fun getUser(): String? =
        CookieManager.getInstance().getCookie(AppActivity.APP_URLS.baseUrl)
            ?.split(";")
            ?.map { it.trim() }
            ?.firstOrNull { it.startsWith("$SESSION_COOKIE=") }
            ?.substringAfter("=")
            ?.ifEmpty { null }

    /** CookieManager restores its saved cookies, the session among them, so getUser reads it now. */
    fun registerRecoveryListener(listener: RecoveryCompletionListener) {
        // Reports at once, on the caller's thread, with no portal request.
        listener.onComplete()
    }

    fun logout(callback: ResultListener) =
        askPortal("logout", emptyMap(), callback) {
            // Max-Age=0 expires the cookie, so getUser reads signed out; the ifEmpty in getUser
            // would also map the empty value to null.
            CookieManager.getInstance().setCookie(AppActivity.APP_URLS.baseUrl, "$SESSION_COOKIE=; Max-Age=0")
        }

    fun requestEmailRecovery(email: String, confirm: String, callback: ResultListener) =
        requestRecovery("email", email, confirm, callback)

    fun requestPhoneRecovery(phone: String, confirm: String, callback: ResultListener) =
        requestRecovery("phone", phone, confirm, callback)

    private fun requestRecovery(field: String, value: String, confirm: String, callback: ResultListener) {
        // Checks run locally before any request, and blank wins over mismatch. Local failures
        // report synchronously on the caller's thread, unlike askPortal. Only an exact match, case
        // included, reaches the portal, as a one-field form named email or phone; "a@x" against
        // "A@x" is a mismatch.
        when {
            value.isBlank() || confirm.isBlank() -> callback.onResult(false, "Заполните оба поля")
            value != confirm -> callback.onResult(false, "Введённые значения не совпадают")
            else -> askPortal("recovery", mapOf(field to value), callback)
        }
    }

    /**
     * The code is sent as typed, with no local check.
     */
    fun verifyCode(code: String, callback: ResultListener) =
        askPortal("recovery/code", mapOf("code" to code), callback)

    /** Posts the form off the UI thread and reports; onAccepted runs first when the portal accepts. */
    private fun askPortal(path: String, form: Map<String, String>, callback: ResultListener, onAccepted: () -> Unit = {}) {
        // The callback runs on this worker thread, not the UI thread.
        thread {
            val error = postToPortal(path, form)
            // onAccepted runs before the callback, so the callback already sees its effect: after
            // logout, getUser returns null.
            if (error == null) {
                onAccepted()
            }
            callback.onResult(error == null, error)
        }
    }

    /**
     * Keeps the order that the portal page posted, with its ticket PDF, for the offline ticket
     * list, then prints the page in the attached WebView.
     */
    fun sendToPrinter(message: String, listener: PrintListener) {
        // Without init there is no print job and nothing is stored.
        val activity = activity ?: return
        thread {
            val order = OrderRepository.parseOrder(message)
            // The message must be a JSON object whose order object holds a string number;
            // otherwise the cast throws on this thread before anything is stored.
            val number = (order["order"] as Map<*, *>)["number"] as String
            val dir = OrderRepository.ordersDir(activity)
            // The order JSON is kept only when its PDF arrives, so every listed order has a file
            // for the viewer. Order 1001 gives 1001.pdf, then 1001.tmp renamed to 1001.json. A
            // failed download still prints.
            if (downloadFromPortal("$number.pdf", File(dir, "$number.pdf"))) {
                // Written aside, then renamed, so that getOrders never reads half an order.
                File(dir, "$number.tmp").apply { writeText(message) }.renameTo(File(dir, "$number.json"))
            }
            // Printing must run on the UI thread, and it follows the storage attempt whatever that
            // attempt's outcome.
            activity.runOnUiThread {
                val webView = webView ?: return@runOnUiThread
                val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                val jobName = "Заказ $number"
                printManager.print(jobName, webView.createPrintDocumentAdapter(jobName), null)
            }
        }
    }
}

/** Posts a form to the portal with its cookies; null when it accepts, else its message. */
private fun postToPortal(path: String, form: Map<String, String>): String? = try {
    val baseUrl = AppActivity.APP_URLS.baseUrl
    val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
    // Sends the WebView's cookies, the session among them, so the portal can tell which account
    // asks.
    CookieManager.getInstance().getCookie(baseUrl)?.let { connection.setRequestProperty("Cookie", it) }
    // doOutput switches HttpURLConnection to POST.
    connection.doOutput = true
    // Pairs are joined by &, with values URL-encoded and keys sent as they are; the code "12 34"
    // is sent as code=12+34.
    connection.outputStream.use { out ->
        out.write(form.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }.toByteArray())
    }
    // Any status other than 200 is a refusal. Its non-blank error body becomes the message,
    // otherwise a line that ends in the status code. An IOException anywhere gives the
    // no-connection message.
    if (connection.responseCode == HttpURLConnection.HTTP_OK) null
    else connection.errorStream?.reader()?.readText()?.ifBlank { null } ?: "Ошибка сервера: ${connection.responseCode}"
} catch (e: IOException) {
    "Нет связи с сервером"
}

/** Saves the portal's ticket file `<base URL><pass prefix>/<fileName>` as target; false when absent. */
internal fun downloadFromPortal(fileName: String, target: File): Boolean = try {
    val urls = AppActivity.APP_URLS
    val connection = URL(urls.baseUrl + urls.passPrefix + "/" + fileName).openConnection() as HttpURLConnection
    // On any status other than 200 the target is never created.
    if (connection.responseCode == HttpURLConnection.HTTP_OK) {
        // Folders are made only once the file is known to exist.
        target.parentFile?.mkdirs()
        connection.inputStream.use { input -> target.outputStream().use { input.copyTo(it) } }
        true
    } else {
        false
    }
} catch (e: IOException) {
    false
}
