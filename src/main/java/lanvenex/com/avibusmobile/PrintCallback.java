/*
 * Empty PrintListener passed to sendToPrinter; it overrides no methods.
 */
package lanvenex.com.avibusmobile;

import app.data.PrintListener;

public final class PrintCallback implements PrintListener {
    PrintCallback() {
    }
}
