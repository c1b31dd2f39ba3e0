/*
 * Shows a list of orders in a RecyclerView, inflating one row layout per order and copying its
 * fields into an OrderViewHolder. The two buttons in each row report taps to the
 * OrderActionListener, passing that row's order.
 */
package app.orders

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

class OfflineTicketsAdapter(private var context: Context, private var tickets: List<OrderInfo>?, private val callback: OrderActionListener): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * A null list counts as empty, so the RecyclerView shows no rows.
     */
    override fun getItemCount(): Int = tickets?.size ?: 0

    // Returns a new ViewHolder to be used to represent the data at the specified position
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.my_order_offline_recyclerview_row, parent, false)

        // Return a new holder instance
        return OrderViewHolder(view)
    }

    /**
     * Replace the contents of a view (invoked by the layout manager)
     **/
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Holders of any other type are left untouched. A null list at bind time also ends the
        // bind early.
        val viewHolder = holder as? OrderViewHolder ?: return
        val order = tickets?.get(position) ?: return
        viewHolder.numberText.text = order.orderNumber
        viewHolder.vehicleText.text = order.vehicleName
        // The title joins the two place names with a spaced dash. For example, "A" and "B" give "A
        // - B".
        viewHolder.titleText.text = "${order.departureName} - ${order.destinationName}"
        viewHolder.departureNameText.text = order.departureName
        viewHolder.departureTimeText.text = order.departureDataTime
        viewHolder.destinationNameText.text = order.destinationName
        viewHolder.destinationTimeText.text = order.destinationDataTime
        // Listeners are set again on every bind. A recycled row therefore reports the order it now
        // shows, not the one it showed before.
        viewHolder.showPdfButton.setOnClickListener { callback.onOrderPrimaryClick(order) }
        viewHolder.saveButton.setOnClickListener { callback.onOrderSecondaryClick(order) }

    }

}
