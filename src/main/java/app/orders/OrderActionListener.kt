/*
 * Button callbacks for an offline ticket row, each given the order whose button was tapped.
 */
package app.orders

/** Taps on an offline ticket row's buttons: show its PDF (primary) or save its pass (secondary). */
interface OrderActionListener {
    fun onOrderPrimaryClick(orderInfo: OrderInfo)
    fun onOrderSecondaryClick(orderInfo: OrderInfo)
}
