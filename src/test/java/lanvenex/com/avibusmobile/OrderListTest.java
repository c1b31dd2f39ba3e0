/*
 * Robolectric tests of the offline ticket list. Orders are posted through the page's orderPrint
 * JavaScript bridge, as the portal page would post them. The app stores them after a delay, and
 * OrderListFragment then lists them. printOrders drives the delay and the storage, and openTickets
 * opens the list. The other helpers read rows, their texts and the file handed to the PDF viewer.
 * The tall-screen qualifier gives the RecyclerView room to lay out every row, so getChildAt
 * reaches each of them.
 */
package lanvenex.com.avibusmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.data.OrderRepository;
import app.orders.OrderListFragment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@Config(qualifiers = "w400dp-h1400dp")
public class OrderListTest extends PortalTest {

    /** Posts orders as the portal page does, then lets the print bridge's 10 s pass. */
    private void printOrders(String... numbers) throws InterruptedException {
        // The bridge is looked up on the shadow WebView by its JavaScript name and called
        // directly, as page script would call it.
        AppActivity.OrderPrintBridge bridge = (AppActivity.OrderPrintBridge) shadowOf(webView).getJavascriptInterface("orderPrint");
        for (String number : numbers) {
            // Each order carries the fields OrderInfo reads. The number also appears in the
            // vehicle name, so rows can be told apart.
            bridge.postMessage("{\"order\": {\"number\": \"" + number + "\", \"trip\": {\"departureName\": \"Москва\","
                    + " \"destinationName\": \"Тверь\", \"vehicleName\": \"Автобус " + number + "\","
                    + " \"departureTime\": \"2026-12-20 14:30:00\", \"arrivalTime\": \"2026-12-20 17:45:00\"}}}");
        }
        // At 9 s the delay has not run out. The 300 ms sleep gives any early background write time
        // to land, so an early store would fail the empty check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        Thread.sleep(300);
        assertTrue(OrderRepository.INSTANCE.getOrders(activity).isEmpty());
        // The last second crosses the delay. The PDF download and rename then run on a worker
        // thread, hence waitFor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> OrderRepository.INSTANCE.getOrders(activity).size() == numbers.length);
    }

    private OrderListFragment openTickets() {
        activity.findViewById(R.id.offlineTicketButton).performClick();
        // Idling lets the fragment transaction commit before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (OrderListFragment) shownFragment();
    }

    private Fragment shownFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private View row(int position) {
        // The child index equals the position only while every row is on screen.
        return ((RecyclerView) activity.findViewById(R.id.bought_tickets_list)).getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The file that the PDF viewer was handed, waiting for its layout. */
    private static File viewerFile(OrderListFragment fragment) {
        // The PDF view holds the document until it has been laid out. These private fields are
        // where it waits, and they are read by reflection.
        Object configurator = ReflectionHelpers.getField(fragment.getPdfView(), "waitingDocumentConfigurator");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(configurator, "documentSource"), "file");
    }

    @Test
    public void printedOrderIsListedTenSecondsLaterWithItsPdf() throws Exception {
        launch();
        printOrders("1001");
        OrderListFragment fragment = openTickets();
        assertEquals("1001", text(row(0), R.id.ticket_order_nr));
        row(0).findViewById(R.id.button_show_pdf).performClick();
        assertEquals(View.VISIBLE, fragment.getPdfView().getVisibility());
        // The viewer's file must match the stub's PDF byte for byte, so downloadFromPortal saved
        // it under the order number.
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/portal/depot/1001.pdf")), Files.readAllBytes(viewerFile(fragment).toPath()));
    }

    @Test
    public void rowsShowEachFieldInItsOwnView() throws Exception {
        launch();
        printOrders("1001", "1002");
        OrderListFragment fragment = openTickets();
        // Two orders give two rows and hide the empty message.
        assertEquals(View.GONE, activity.findViewById(R.id.empty_order_list_description).getVisibility());
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.bought_tickets_list)).getChildCount());
        View first = row(0);
        assertEquals("1001", text(first, R.id.ticket_order_nr));
        assertEquals("Автобус 1001", text(first, R.id.ticket_vehicle_nr));
        assertEquals("Москва - Тверь", text(first, R.id.ticket_title));
        assertEquals("Москва", text(first, R.id.ticket_start_title));
        // A time posted as year-month-day hours:minutes:seconds shows as day.month.year,
        // hours:minutes, with the seconds dropped.
        assertEquals("20.12.2026, 14:30", text(first, R.id.ticket_start_title_hour));
        assertEquals("Тверь", text(first, R.id.ticket_end_title));
        assertEquals("20.12.2026, 17:45", text(first, R.id.ticket_end_title_hour));
        assertEquals("1002", text(row(1), R.id.ticket_order_nr));

        // The second row's button opens its own order's PDF, not the first row's.
        row(1).findViewById(R.id.button_show_pdf).performClick();
        assertEquals("1002.pdf", viewerFile(fragment).getName());
    }

    @Test
    public void emptyListShowsTheMessage() {
        launch();
        openTickets();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_order_list_description).getVisibility());
        // With no orders the RecyclerView has no child at index 0.
        assertNull(row(0));
    }

    @Test
    public void saveButtonSavesTheOrdersPass() throws Exception {
        launch();
        printOrders("1001");
        openTickets();
        // The save button starts a background download of <number>.pkpass. The test waits until
        // the file reaches the stub's length, then compares the bytes.
        row(0).findViewById(R.id.button_save_pkpass).performClick();
        File pass = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "1001.pkpass");
        byte[] expected = Files.readAllBytes(Path.of("stubs/portal/depot/1001.pkpass"));
        waitFor(() -> pass.length() == expected.length);
        assertArrayEquals(expected, Files.readAllBytes(pass.toPath()));
    }

    @Test
    public void toggleAndBackHideTheViewerFirstThenLeave() throws Exception {
        launch();
        printOrders("1001");
        OrderListFragment fragment = openTickets();
        row(0).findViewById(R.id.button_show_pdf).performClick();
        // The first tap hides the viewer and keeps the list; a second tap, with the viewer hidden,
        // removes the fragment.
        activity.findViewById(R.id.toggle_pdf_view).performClick();
        assertEquals(View.GONE, fragment.getPdfView().getVisibility());
        assertNotNull(shownFragment());
        activity.findViewById(R.id.toggle_pdf_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shownFragment());

        fragment = openTickets();
        row(0).findViewById(R.id.button_show_pdf).performClick();
        // Back follows the same order: first the viewer, then the list.
        activity.onBackPressed();
        assertEquals(View.GONE, fragment.getPdfView().getVisibility());
        assertNotNull(shownFragment());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shownFragment());
    }
}
