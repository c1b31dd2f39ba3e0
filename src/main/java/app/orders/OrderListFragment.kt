/*
 * Shows the stored orders in a list and lets the user open an order's PDF inside the same screen.
 * onCreateView loads the orders, wires the RecyclerView to OfflineTicketsAdapter, and hands the
 * adapter a listener for the two per-order buttons. The primary action loads the order's PDF into
 * pdfView and makes it visible. The secondary action derives a ".pkpass" file name and passes it
 * to OrderRepository.saveOrder. The toggle button reads pdfView's visibility to decide between
 * hiding the PDF and leaving the screen.
 */
package app.orders

import app.data.AccountRepository
import app.data.OrderRepository
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.barteksc.pdfviewer.PDFView
import java.io.File

class OrderListFragment : Fragment() {

    private var recyclerView: RecyclerView? = null
    private var toggleButton: Button? = null
    private var emptyMessage: TextView? = null
    var pdfView: PDFView? = null
        private set

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.activity_order_list, container, false)

        recyclerView = view.findViewById<View>(R.id.bought_tickets_list) as RecyclerView
        toggleButton = view.findViewById<View>(R.id.toggle_pdf_view) as Button
        emptyMessage = view.findViewById<View>(R.id.empty_order_list_description) as TextView

        pdfView = view.findViewById<View>(R.id.fragment_pdf_view) as PDFView

        // The !! throws if AccountRepository.activity has not been set when the view is created.
        val tickets = OrderRepository.getOrders(AccountRepository.activity!!)

        // The empty-list message is hidden only when there are orders. For a null or empty list it
        // keeps the visibility given in the layout.
        if (!tickets.isNullOrEmpty() && tickets.size > 0) {
            emptyMessage?.visibility = View.GONE
        }

        val orderActionListener = object : OrderActionListener {
            override fun onOrderPrimaryClick(orderInfo: OrderInfo) {
                // File(URI) needs an absolute "file:" URI and throws IllegalArgumentException for
                // any other form. If the file does not exist, the click does nothing.
                val file = File(orderInfo.orderPdfDestination)
                if (file.exists()) {
                    pdfView!!.visibility = View.VISIBLE
                    pdfView!!
                        .fromFile(file)
                        .enableAnnotationRendering(false)
                        .load()
                    pdfView!!.useBestQuality(false)
                }
            }

            override fun onOrderSecondaryClick(orderInfo: OrderInfo) {
                val sourcePath = orderInfo.orderPdfDestination
                val sourceFile = File(sourcePath)
                if (sourceFile.exists()) {
                    // The name comes from the PDF's file name, so "order12.pdf" becomes
                    // "order12.pkpass". replace changes every ".pdf" occurrence, not only the
                    // extension.
                    val pkpassFileName = sourceFile.name
                        .replace(".pdf", ".pkpass")

                    val currentActivity = AccountRepository.activity!!

                    OrderRepository.saveOrder(currentActivity, pkpassFileName)
                }
            }
        }

        val adapter = OfflineTicketsAdapter(
            context!!,
            tickets,
            orderActionListener
        )

        recyclerView?.layoutManager = LinearLayoutManager(context!!)
        recyclerView?.adapter = adapter

        toggleButton?.setOnClickListener {
            togglePdfView(it)
        }

        return view
    }

    // Hides the PDF view if it is shown, otherwise leaves the screen
    private fun togglePdfView(it: View) {
        // When the PDF is hidden, the fragment is popped off the back stack.
        if (pdfView!!.visibility == View.GONE) {
            activity?.supportFragmentManager?.popBackStack()
        } else {
            pdfView!!.visibility = View.GONE
        }
    }
}
