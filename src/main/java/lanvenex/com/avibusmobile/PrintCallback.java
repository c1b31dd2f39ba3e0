package lanvenex.com.avibusmobile;

import data.PrintListener;

public final class PrintCallback implements PrintListener {
    PrintCallback() {
    }
}
