/*
 * Robolectric tests of the password recovery screen that the login button opens in
 * fragmentContainer. They cover email and phone requests with their local confirmation check, the
 * portal's answers, code checking, switching between panels, and the ways out. Requests go to the
 * portal stub and finish on a worker thread. Tests therefore use waitFor until the fragment closes
 * or a dialog or label appears. recoveryShown treats any fragment in the container as the recovery
 * screen.
 */
package lanvenex.com.avibusmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PasswordRecoveryTest extends PortalTest {

    private void openRecovery() {
        activity.findViewById(R.id.loginButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean recoveryShown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) != null;
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void requestPhoneRecovery(String phone) {
        openRecovery();
        click(R.id.recovery_show_phone_button);
        type(R.id.recovery_phone_edittext, phone);
        type(R.id.recovery_phone_confirm_edittext, phone);
        click(R.id.recovery_phone_submit_button);
    }

    @Test
    public void emailRecoveryChecksTheConfirmationThenClosesAndReloads() throws InterruptedException {
        launch();
        // Loaded first, so that success, which loads the start page, shows as a change of URL.
        webView.loadUrl(BASE_URL + "login");
        openRecovery();
        type(R.id.recovery_email_edittext, "ivanova@mail.example");
        type(R.id.recovery_email_confirm_edittext, "ivanov@mail.example");
        // A confirmation that differs by one letter is refused locally with the mismatch dialog,
        // before any request.
        click(R.id.recovery_email_submit_button);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Введённые значения не совпадают", dialogMessage());

        type(R.id.recovery_email_confirm_edittext, "ivanova@mail.example");
        click(R.id.recovery_email_submit_button);
        // An accepted request closes the screen and loads the start page.
        waitFor(() -> !recoveryShown());
        assertEquals(BASE_URL, loadedUrl());
    }

    @Test
    public void phoneRecoveryForAnUnknownNumberShowsThePortalsRefusal() throws InterruptedException {
        launch();
        // The portal refuses this number. Its text reaches the dialog, and the screen stays open.
        requestPhoneRecovery("+70000000000");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Пользователь не найден", dialogMessage());
        assertTrue(recoveryShown());
    }

    @Test
    public void theIssuedCodeShowsBlackAndARefusedOneRed() throws InterruptedException {
        launch();
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The stub prints each code it sends to System.out. The stream is captured around the
        // request and restored in finally, so later output prints normally.
        System.setOut(new PrintStream(log, true));
        try {
            requestPhoneRecovery("+79990001122");
            waitFor(() -> !recoveryShown());
        } finally {
            System.setOut(out);
        }
        // The digits of the first match are the issued code; if find fails, group(1) below throws.
        Matcher sms = Pattern.compile("SMS to \\+79990001122: code (\\d+)").matcher(log.toString());
        sms.find();

        openRecovery();
        click(R.id.recovery_show_code_button);
        TextView result = activity.findViewById(R.id.recovery_code_error_textview);
        // The same code is entered twice. The first check shows in black and the second is refused
        // in red, so a code works only once. Hiding the label between rounds lets waitFor see the
        // second result rather than the first.
        for (int color : new int[] {Color.BLACK, Color.RED}) {
            type(R.id.recovery_code_edittext, sms.group(1));
            click(R.id.recovery_code_submit_button);
            waitFor(() -> result.getVisibility() == View.VISIBLE && result.getCurrentTextColor() == color);
            result.setVisibility(View.GONE);
        }
        assertEquals("Неверный код", result.getText().toString());
    }

    @Test
    public void switchButtonsShowOnePanelAtATime() {
        launch();
        openRecovery();
        int[] panels = {R.id.recovery_email_constraintlayout, R.id.recovery_phone_constraintlayout, R.id.recovery_code_constraintlayout};
        // Each step is {button to tap, index of the only visible panel}. A 0 means nothing is
        // tapped, which checks that the email panel shows first.
        int[][] steps = {{0, 0}, {R.id.recovery_show_phone_button, 1}, {R.id.recovery_show_email_button, 0},
                {R.id.recovery_show_code_button, 2}, {R.id.recovery_show_email_button2, 0}};
        for (int[] step : steps) {
            if (step[0] != 0) click(step[0]);
            for (int i = 0; i < panels.length; i++) {
                assertEquals(i == step[1] ? View.VISIBLE : View.GONE, activity.findViewById(panels[i]).getVisibility());
            }
        }
    }

    @Test
    public void backButtonsAndTheBackdropLeaveTheScreen() {
        launch();
        // Each way is {panel switch to tap first or 0, control that must close the screen}. The
        // ways cover every panel's back button and the backdrop outside the panels.
        int[][] ways = {{0, R.id.recovery_email_back_imagebutton}, {R.id.recovery_show_phone_button, R.id.recovery_phone_back_imagebutton},
                {R.id.recovery_show_code_button, R.id.recovery_code_back_imagebutton}, {0, R.id.recovery_constraintlayout_begin}};
        for (int[] way : ways) {
            openRecovery();
            if (way[0] != 0) click(way[0]);
            click(way[1]);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(recoveryShown());
        }
    }
}
