/*
 * Looks up the text fields and the two buttons of one order row a single time, so the adapter can
 * bind data without repeated findViewById calls. Each cast throws if the row layout lacks the id
 * or holds a different view type there.
 */
package app.orders

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class OrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val numberText: TextView = itemView.findViewById<View>(R.id.ticket_order_nr) as TextView
    val vehicleText: TextView = itemView.findViewById<View>(R.id.ticket_vehicle_nr) as TextView
    val titleText: TextView = itemView.findViewById<View>(R.id.ticket_title) as TextView

    val departureNameText: TextView = itemView.findViewById<View>(R.id.ticket_start_title) as TextView
    val departureTimeText: TextView = itemView.findViewById<View>(R.id.ticket_start_title_hour) as TextView
    val destinationNameText: TextView = itemView.findViewById<View>(R.id.ticket_end_title) as TextView
    val destinationTimeText: TextView = itemView.findViewById<View>(R.id.ticket_end_title_hour) as TextView

    val showPdfButton: Button = itemView.findViewById<View>(R.id.button_show_pdf) as Button
    val saveButton: Button = itemView.findViewById<View>(R.id.button_save_pkpass) as Button
}
