/*
 * Robolectric tests for saving a waybill status on Activity_StatusWaybill. open stores a session,
 * starts the screen, keeps its waybill, date and comment fields and waits for the status spinner,
 * so each test calls it first. pickDate drives the calendar dialog, and saves keeps only the
 * SaveStatusGuide requests among those ServiceStandIn recorded. A valid save adds a history entry,
 * reports its id in txtinfo, mails the change and clears the fields. An empty waybill or date
 * sends nothing, and an unknown waybill keeps the fields and sends no email.
 */
package belderen.controlbox.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.ServiceStandIn.Call;
import standin.ServiceStandIn.Email;
import standin.ServiceStandIn.StatusEntry;

/** Job 7: changing a waybill's status (Activity_StatusWaybill). */
public class WaybillStatusTest extends AppRun {

    private Activity_StatusWaybill screen;
    private EditText waybill, date, comments;

    private void open() {
        storeSession("false");
        screen = start(new Intent(app, Activity_StatusWaybill.class));
        waybill = screen.findViewById(R.id.txtWayBill);
        date = screen.findViewById(R.id.txtDatePending);
        comments = screen.findViewById(R.id.txtCommentsPending);
        Spinner spinner = screen.findViewById(R.id.statusSpinner);
        // The spinner gets its adapter only after the screen's startup work runs, and tests that
        // read or select statuses need the adapter in place.
        idleUntil(() -> spinner.getAdapter() != null);
    }

    /** The user opens the calendar, sets the date and presses OK. */
    private void pickDate(int year, int month, int day) {
        screen.findViewById(R.id.buttoncalendar).performClick();
        // The cast fails if the calendar button opened anything other than a DatePickerDialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so 2 appears as 3 in the date field.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's listener write the date into the field before the caller reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String info() {
        return ((TextView) screen.findViewById(R.id.txtinfo)).getText().toString();
    }

    private List<Call> saves() {
        List<Call> saves = new ArrayList<>();
        // Other requests, such as SendEmailChangingStatus, are recorded too, so only
        // SaveStatusGuide calls are kept, in order.
        for (Call call : service.calls())
            if (call.method().equals("SaveStatusGuide"))
                saves.add(call);
        return saves;
    }

    @Test
    public void aNewStatusIsSavedShownAndMailed() {
        open();
        Spinner spinner = screen.findViewById(R.id.statusSpinner);
        assertEquals(4, spinner.getCount());
        String[] names = {"Received", "In transit", "Out for delivery", "Delivered"};
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], spinner.getItemAtPosition(i).toString());
        // Position 2 is Out for delivery.
        spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        pickDate(2024, 2, 10);
        // The field shows the month without padding, followed by a time. The saved entry below
        // holds the padded form with a T separator.
        assertTrue(date.getText().toString().startsWith("2024-3-10 "));
        waybill.setText("CB1001");
        comments.setText("Left at the door");
        screen.findViewById(R.id.btnDoneStatus).performClick();
        // Waits until the change has been mailed before checking the saved entry and the info
        // text.
        idleUntil(() -> !service.emails().isEmpty());

        List<StatusEntry> history = service.history("CB1001");
        assertEquals(3, history.size());
        // The new status is appended as the third history entry, after the two already there.
        StatusEntry saved = history.get(2);
        assertEquals("Out for delivery", saved.status());
        assertEquals("Left at the door", saved.comments());
        assertEquals("11", saved.user());
        assertTrue(saved.date().startsWith("2024-03-10T"));
        // txtinfo holds StatusId, the new entry's id and SaveSuccess, joined by single spaces.
        assertEquals(app.getString(R.string.StatusId) + " " + saved.id() + " " + app.getString(R.string.SaveSuccess),
                info());
        Email email = service.emails().get(0);
        assertEquals("CB1001", email.waybill());
        assertEquals("Out for delivery", email.status());
        assertEquals(saved.date(), email.date());
        assertEquals("Left at the door", email.comments());
        // All three fields are empty after a successful save.
        assertEquals("", waybill.getText().toString() + date.getText() + comments.getText());
    }

    @Test
    public void anEmptyWaybillOrDateIsRefusedAndAnUnknownWaybillIsReported() {
        open();
        screen.findViewById(R.id.btnDoneStatus).performClick();
        // With nothing filled in, the waybill is checked first and gets the error.
        assertEquals(app.getString(R.string.PleaseFillthisField), waybill.getError().toString());

        waybill.setText("CB9999");
        screen.findViewById(R.id.btnDoneStatus).performClick();
        // With the waybill set but no date, the prompt is written into the date field as its text
        // rather than set as an error.
        assertEquals(app.getString(R.string.PleaseFillthisField), date.getText().toString());
        screen.findViewById(R.id.btnDoneStatus).performClick(); // the prompt is no date
        shadowOf(Looper.getMainLooper()).idle();
        // Neither click saved anything, so the prompt text is not accepted as a date.
        assertTrue(saves().isEmpty());

        pickDate(2024, 2, 10);
        screen.findViewById(R.id.btnDoneStatus).performClick();
        // The unknown waybill is still sent, and the reply puts CheckTheWaybillNumber in txtinfo.
        idleUntil(() -> info().equals(app.getString(R.string.CheckTheWaybillNumber)));
        assertEquals("CB9999", saves().get(0).params().get("nrogui"));
        assertTrue(saves().get(0).params().get("date").startsWith("2024-3-10 "));
        // No status was selected, so the first entry, Received, is sent.
        assertEquals("Received", saves().get(0).params().get("StatusDescription"));
        // The waybill is kept after the failure, unlike after a save, and no email request is
        // made.
        assertEquals("CB9999", waybill.getText().toString());
        for (Call call : service.calls())
            assertTrue(!call.method().equals("SendEmailChangingStatus"));
    }
}
