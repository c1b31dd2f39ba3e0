/*
 * Keeps offline copies of printed orders, plus app-wide helpers for waiting on the network and
 * asking before exit. Orders live as <number>.json beside <number>.pdf in filesDir/orders.
 * AccountRepository.sendToPrinter writes them, and getOrders reads them back through the same Gson
 * map parser. Passes are fetched with downloadFromPortal into the app's external Downloads folder.
 */
package app.data

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Environment
import androidx.appcompat.app.AlertDialog
import app.orders.OrderInfo
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import kotlin.concurrent.thread

object OrderRepository {

    private val gson = Gson()
    /**
     * The TypeToken keeps the generic type, so Gson yields a LinkedHashMap in file order, with
     * nested objects as maps.
     */
    private val orderType = object : TypeToken<LinkedHashMap<String, Any>>() {}.type

    /** An order as the portal posts it and as it is kept: the map that OrderInfo.fromOrderMap reads. */
    internal fun parseOrder(json: String): LinkedHashMap<String, Any> = gson.fromJson(json, orderType)

    /** True when a network is up; else callback runs once on the UI thread when one comes up. */
    @JvmStatic
    fun ensureConnected(activity: Activity, callback: (Boolean) -> Unit): Boolean {
        val manager = activity.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no connected active network, the caller must wait for the callback.
        if (manager.activeNetworkInfo?.isConnected == true) {
            return true
        }
        manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Unregistering first makes the callback fire only once, even when more networks
                // come up.
                manager.unregisterNetworkCallback(this)
                activity.runOnUiThread { callback(true) }
            }
        })
        return false
    }

    /** The orders that sendToPrinter kept, each with its PDF's file: URI. */
    fun getOrders(activity: Activity): List<OrderInfo> =
        ordersDir(activity).listFiles { file -> file.extension == "json" }.orEmpty().sorted().map {
            OrderInfo.fromOrderMap(
                parseOrder(it.readText()),
                File(it.parentFile, it.nameWithoutExtension + ".pdf").toURI()
            )
        }

    /** Fetches the portal's pass into the app's Downloads folder, where a wallet app finds it. */
    fun saveOrder(activity: Activity, pkpassFileName: String) {
        thread {
            // Runs off the UI thread and reports nothing; a pass that is absent leaves no file.
            downloadFromPortal(pkpassFileName, File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), pkpassFileName))
        }
    }

    fun confirmExit(activity: Activity) {
        AlertDialog.Builder(activity)
            .setMessage("Выйти из приложения?")
            .setPositiveButton("Да") { _, _ -> activity.finish() }
            .setNegativeButton("Нет", null)
            .show()
    }

    /**
     * Calls mkdirs on every use, so readers and writers never need to set the folder up.
     */
    internal fun ordersDir(context: Context) = File(context.filesDir, "orders").apply { mkdirs() }
}
