/*
 * Holds the display data for one order and carries it between Android components as a Parcelable.
 * fromOrderMap builds an instance from a parsed JSON-like map by reading the nested "order" and
 * "trip" objects, reformatting both times, and attaching the given PDF location. writeToParcel and
 * Creator.createFromParcel must keep the same field order, because a Parcel is read back in
 * exactly the sequence it was written. CREATOR is the static entry point Android looks up to
 * rebuild instances.
 */
package app.orders

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.internal.LinkedTreeMap
import java.net.URI
import java.text.SimpleDateFormat
import java.util.LinkedHashMap

data class OrderInfo(
    val orderNumber: String,
    val vehicleName: String,
    val departureName: String,
    val departureDataTime: String,
    val destinationName: String,
    val destinationDataTime: String,
    val orderPdfDestination: URI,
): Parcelable {

    /**
     * Writes six strings and then the URI. The order must match createFromParcel, or fields would
     * be read into the wrong properties.
     */
    override fun writeToParcel(out: Parcel, flag: Int) {
        out.writeString(orderNumber)
        out.writeString(vehicleName)
        out.writeString(departureName)
        out.writeString(departureDataTime)
        out.writeString(destinationName)
        out.writeString(destinationDataTime)
        out.writeSerializable(orderPdfDestination)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<OrderInfo> {
        override fun createFromParcel(parcel: Parcel): OrderInfo {
            // Each !! throws if the parcel holds a null string where a value was written.
            return OrderInfo(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readSerializable() as URI,
            )
        }

        override fun newArray(size: Int): Array<OrderInfo?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OrderInfo> = Creator()

        /**
         * Every entry is cast directly, so a missing key or a value of a different type makes the
         * cast throw instead of yielding a partial OrderInfo.
         */
        fun fromOrderMap(hashMap: LinkedHashMap<String, Any>, pdfURL: URI): OrderInfo {
            val order = hashMap["order"] as LinkedTreeMap<String, Any>

            val trip = order["trip"] as LinkedTreeMap<String, Any>

            val orderNumber = order["number"] as String
            val departureName = (trip["departureName"] as String)
            val destinationName = (trip["destinationName"] as String)
            val vehicleName = (trip["vehicleName"] as String)

            // The target pattern puts day before month, uses dots as separators, and drops the
            // seconds from the source pattern.
            val targetFormat = SimpleDateFormat("dd.MM.yyyy, HH:mm")
            val initialFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

            val unformattedDepartureTime = trip["departureTime"] as String
            val unformattedDestinationTime = trip["arrivalTime"] as String

            // parse throws ParseException if the text does not start with the "yyyy-MM-dd
            // HH:mm:ss" layout. Both formats use the default time zone, so the clock time is
            // carried over unchanged.
            val departureTimeObj = initialFormat.parse(unformattedDepartureTime)
            val destinationTimeObj = initialFormat.parse(unformattedDestinationTime)

            val departureDataTimeFormatted = targetFormat.format(departureTimeObj)
            val destinationDataTimeFormatted = targetFormat.format(destinationTimeObj)

            return OrderInfo(
                orderNumber,
                vehicleName,
                departureName,
                departureDataTimeFormatted,
                destinationName,
                destinationDataTimeFormatted,
                pdfURL,
            )
        }

    }
}
