/*
 * Exercises the status screen for a consolidate. After the status list loads, a test fills the
 * consolidate id, status, date and comments and taps Done. The screen then looks the consolidate
 * up and, if it has waybills, asks for confirmation with their count before recording the status.
 * The helpers wait on the spinner's adapter and on the Done button being enabled again, and the
 * checks read both the screen's fields and what the service recorded. The second test covers the
 * stops before the question: empty id, missing date, unknown consolidate and a consolidate with
 * zero waybills.
 */
package belderen.controlbox.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.ServiceStandIn.StatusEntry;

/** Job 17: a new status for a consolidate. */
public class ConsolidateStatusTest extends AppRun {

    private Activity_StatusConsolidate screen() {
        storeSession("false");
        Activity_StatusConsolidate screen = start(new Intent(app, Activity_StatusConsolidate.class));
        Spinner statuses = screen.findViewById(R.id.spinnerConsolidadoDetails);
        // The statuses load asynchronously; the adapter is set once they arrive.
        idleUntil(() -> statuses.getAdapter() != null);
        return screen;
    }

    /** Picks 7 March 2024 in the date picker that the calendar button opens. */
    private static void pickDate(Activity_StatusConsolidate screen) {
        screen.findViewById(R.id.buttoncalendar).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months in the picker count from 0, so 2 is March.
        picker.updateDate(2024, 2, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps Done and waits for the lookups to finish (the button is usable again). */
    private static void done(Activity_StatusConsolidate screen) {
        screen.findViewById(R.id.btnSaveNewStuscons).performClick();
        // Done stays disabled while the lookups run, so its re-enabling marks their end.
        idleUntil(() -> screen.findViewById(R.id.btnSaveNewStuscons).isEnabled());
    }

    @Test
    public void aConfirmedStatusIsRecordedOnTheConsolidate() {
        Activity_StatusConsolidate screen = screen();
        SpinnerAdapter statuses = ((Spinner) screen.findViewById(R.id.spinnerConsolidadoDetails)).getAdapter();
        assertEquals(List.of("Created", "Departed", "Arrived at destination"), List.of(
                statuses.getItem(0).toString(), statuses.getItem(1).toString(), statuses.getItem(2).toString()));

        type(screen, R.id.txtConsolidateId, "501");
        ((Spinner) screen.findViewById(R.id.spinnerConsolidadoDetails)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        pickDate(screen);
        // The field shows the month and day unpadded, followed by a space and more text.
        assertTrue(text(screen, R.id.txtConsolidateDate).startsWith("2024-3-7 "));
        type(screen, R.id.txtCommentsPending, "Flight CM 401");
        done(screen);

        AlertDialog ask = latestDialog();
        // The question carries the waybill count of consolidate 501.
        assertEquals("This consolidate has 3 waybills. Change its status?", message(ask));
        // Nothing is recorded before the user confirms.
        assertTrue(service.consolidate("501").statuses().isEmpty());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for both the success message and the re-enabled button, so the checks below see
        // the finished save.
        idleUntil(() -> text(screen, R.id.txtinfo).equals(app.getString(R.string.ThatWasSuccess))
                && screen.findViewById(R.id.btnSaveNewStuscons).isEnabled());

        List<StatusEntry> recorded = service.consolidate("501").statuses();
        assertEquals(1, recorded.size());
        assertEquals("Departed", recorded.get(0).status());
        // The user is "11", the user id stored by storeSession.
        assertEquals("11", recorded.get(0).user());
        // The service receives the picked date in padded form, 2024-03-07, followed by a time.
        assertTrue(recorded.get(0).date().startsWith("2024-03-07T"));
        assertEquals("Flight CM 401", recorded.get(0).comments());
        assertEquals("", text(screen, R.id.txtConsolidateId));
        assertEquals("", text(screen, R.id.txtConsolidateDate));
        // After a save, all three fields are cleared.
        assertEquals("", text(screen, R.id.txtCommentsPending));
    }

    @Test
    public void aMissingOrEmptyConsolidateStopsBeforeTheQuestion() {
        Activity_StatusConsolidate screen = screen();
        // Kept so the checks below can show that failed validation makes no service call.
        int callsBefore = service.calls().size();
        done(screen);
        assertEquals(app.getString(R.string.PleaseFillthisField),
                ((EditText) screen.findViewById(R.id.txtConsolidateId)).getError().toString());
        type(screen, R.id.txtConsolidateId, "501");
        done(screen);
        // A missing date is reported in the date field's own text rather than as an error on it.
        assertEquals(app.getString(R.string.PleaseFillthisField), text(screen, R.id.txtConsolidateDate));
        assertEquals(callsBefore, service.calls().size());

        pickDate(screen);
        type(screen, R.id.txtConsolidateId, "999");
        done(screen);
        // An unknown number stops with ConsolidateNotFound.
        assertEquals(app.getString(R.string.ConsolidateNotFound), text(screen, R.id.txtinfo));

        type(screen, R.id.txtConsolidateId, "502");
        done(screen);
        assertEquals("This consolidate has 0 waybills", text(screen, R.id.txtinfo));
        // With zero waybills no question is asked, so the latest dialog is still the date picker.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        assertTrue(service.consolidate("502").statuses().isEmpty());
    }
}
