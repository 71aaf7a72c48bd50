/*
 * Robolectric tests for looking up a waybill's history on Activity_Tracking. open stores a session
 * and starts the screen, and scan makes a barcode scanner resolvable and answers the screen's scan
 * request with a code. Each test then clicks Search and checks the card, the info text and the
 * list. A found waybill fills the RecyclerView with one row per ServiceStandIn history entry, a
 * blank field sends nothing, and an unknown waybill is reported in txtinfo.
 */
package belderen.controlbox.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import standin.ServiceStandIn.StatusEntry;

/** Job 6: tracking a waybill (Activity_Tracking, Adapter_Traking). */
public class TrackingTest extends AppRun {

    private Activity_Tracking open() {
        storeSession("false");
        return start(new Intent(app, Activity_Tracking.class));
    }

    /** The host has a barcode scanner app; the user scans, and it answers with the code read. */
    private void scan(Activity screen, int scanLabel, String code) {
        // Registers an activity for the SCAN intent with the default category, so the package
        // manager can resolve the screen's scan request.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        screen.findViewById(scanLabel).performClick();
        // The label click starts the scan for result. The reply goes back on that same intent with
        // a result code, the read code and its format.
        IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(0x0000c0de, request.requestCode);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
    }

    @Test
    public void aScannedWaybillsHistoryFillsTheList() {
        Activity_Tracking screen = open();
        EditText field = screen.findViewById(R.id.txtGuideNumber);
        scan(screen, R.id.txtOpenScanTracking, "CB1003");
        // The scanned code lands in the guide number field.
        assertEquals("CB1003", field.getText().toString());

        screen.findViewById(R.id.btnSearch).performClick();
        View card = screen.findViewById(R.id.cardtraking);
        idleUntil(() -> card.getVisibility() == View.VISIBLE);
        assertEquals("CB1003", text(screen.getWindow().getDecorView(), R.id.txtinfo));
        // The field is cleared once the history is shown.
        assertEquals("", field.getText().toString());

        RecyclerView list = screen.findViewById(R.id.reciclerDetails);
        List<StatusEntry> history = service.history("CB1003");
        assertEquals(3, history.size());
        assertEquals(history.size(), list.getAdapter().getItemCount());
        // RecyclerView creates row views only during layout. An exact width and an unspecified
        // height let all rows be laid out, so findViewByPosition finds each one.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        for (int i = 0; i < history.size(); i++) {
            View row = list.getLayoutManager().findViewByPosition(i);
            assertEquals("Carlos Mendez", text(row, R.id.txtUserName));
            // Rows follow the service's history order, with status, date and comments taken from
            // the matching entry.
            assertEquals(history.get(i).status(), text(row, R.id.txtStatus));
            assertEquals(history.get(i).date(), text(row, R.id.txtDatePending));
            assertEquals(history.get(i).comments(), text(row, R.id.txtDescripcion));
        }
        assertEquals("Out for delivery", history.get(2).status());
    }

    @Test
    public void aBlankFieldSendsNothingAndAnUnknownWaybillIsReported() {
        Activity_Tracking screen = open();
        EditText field = screen.findViewById(R.id.txtGuideNumber);
        View search = screen.findViewById(R.id.btnSearch);
        // Spaces alone count as blank, so the text is trimmed before the check.
        field.setText("   ");
        search.performClick();
        // Idling first makes the empty calls() check mean that no request was sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.PleaseFillthisField), field.getError().toString());
        assertTrue(service.calls().isEmpty());

        field.setText("CB9999");
        search.performClick();
        // Waits for the reply by watching for the search button to be enabled.
        idleUntil(() -> search.isEnabled());
        assertEquals(app.getString(R.string.ErrorWaybill), text(screen.getWindow().getDecorView(), R.id.txtinfo));
        // For an unknown waybill the card stays invisible and ErrorWaybill appears in txtinfo, yet
        // the number was still sent as guia.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.cardtraking).getVisibility());
        assertEquals("CB9999", service.calls().get(0).params().get("guia"));
    }
}
