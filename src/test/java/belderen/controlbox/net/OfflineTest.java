/*
 * Tests the app with no network. It covers the offline configuration reached from the main menu
 * drawer, and the POD screens that store a row locally while offline. Statuses and the session are
 * written directly through SqlHelper and storeSession, and networkOff cuts the connection. The
 * tests then follow the dialogs, the status spinner, the signature pad and the snackbar through to
 * the photo screen. podOffline serves both the plain and the La Fuente POD, taking the button and
 * the expected photo screen as parameters, and podRow reads the stored row back by id, the first
 * one being 1.
 */
package belderen.controlbox.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import belderen.controlbox.net.Utils.SessionManagment;
import belderen.controlbox.net.Utils.SqlHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 11-12: the offline configuration and the POD screens with no network. */
public class OfflineTest extends AppRun {

    // ---- job 12: offline configuration ----

    private Activity openOfflineConfiguration() {
        // The drawer exists only on the main menu, so the configuration is reached by starting the
        // menu and choosing ConfigurationOffline.
        storeSession("true");
        Activity_main main = start(new Intent(app, Activity_main.class));
        NavigationView drawer = main.findViewById(R.id.MenuUserOptions);
        drawer.getMenu().performIdentifierAction(R.id.ConfigurationOffline, 0);
        return next(main);
    }

    @Test
    public void onlineTheConfigurationReplacesTheStatusesAndShowsBothTabs() {
        // A status stored beforehand shows whether the configuration replaces the table when
        // online or keeps it when offline.
        storeStatuses("Old status");
        Activity offline = openOfflineConfiguration();
        assertEquals(Activity_OfflineGuides.class, offline.getClass());
        SessionManagment session = new SessionManagment(app);
        // Waits until the session reports the database as configured, which is when the new
        // statuses have been written.
        idleUntil(session::GetConfiguredDatabase);
        assertEquals(List.of("Delivered", "Recipient absent", "Refused by recipient"), statuses());
        TabLayout tabs = offline.findViewById(R.id.tabs_offline);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Pending", tabs.getTabAt(0).getText().toString());
        assertEquals("Uploaded", tabs.getTabAt(1).getText().toString());
    }

    @Test
    public void offlineTheConfigurationShowsTheNetworkMessageAndKeepsTheStatuses() {
        storeStatuses("Old status");
        networkOff();
        openOfflineConfiguration();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.NetWorkConnection), latestToast());
        assertEquals(List.of("Old status"), statuses());
        assertFalse(new SessionManagment(app).GetConfiguredDatabase());
        // No request at all reaches the service while the network is off.
        assertTrue(service.calls().isEmpty());
    }

    // ---- job 11: offline POD ----

    @Test
    public void offlinePodStoresTheRowAndItsPhoto() {
        podOffline(R.id.btnPOD, "", Activity_PodUpload.class);
    }

    @Test
    public void offlineLaFuentePodStoresTheRowAndItsPhoto() {
        podOffline(R.id.btnpodEspecial, "La Fuente", Activity_PodUpload_Lafuente.class);
    }

    @Test
    public void offlinePodWithNoStatusesOpensTheConfiguration() {
        storeSession("true");
        networkOff();
        Activity pod = start(new Intent(app, Activity_Pod.class));
        // Accepting the first dialog chooses offline work. With no statuses stored, this leads to
        // the NotConfiguredStatus dialog, whose positive button opens the offline guides screen
        // and finishes the POD screen.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> app.getString(R.string.NotConfiguredStatus).equals(message(latestDialog())));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity_OfflineGuides.class, next(pod).getClass());
        assertTrue(pod.isFinishing());
    }

    @Test
    public void anOfflinePodSendsOnlineWhenTheNetworkReturns() {
        // The active network is kept before offlinePod turns it off and is restored afterwards.
        // Done is therefore clicked online on a screen that was started offline.
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        Activity_Pod pod = offlinePod();
        shadowOf(manager).setActiveNetworkInfo(network);
        pod.findViewById(R.id.btnDoneStatus).performClick();
        idleUntil(() -> service.calls().stream().anyMatch(c -> c.method().equals("SendEmailChangingStatus")));
        // The signature's upload and record end last: their late answers must not reach the next test.
        idleUntil(() -> !service.files("CB1002").isEmpty() && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anOfflineSignatureThatCannotBeSavedStoresNoRow() {
        Activity_Pod pod = offlinePod();
        // Deleting the signature folder makes saving the signature fail. The screen must then show
        // the toast, keep the typed waybill and store no row with id 1.
        assertTrue(pod.mypath.getParentFile().delete());
        pod.findViewById(R.id.btnDoneStatus).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Could not initiate File System.. Is Sdcard mounted properly?", latestToast());
        assertEquals("CB1002", text(pod, R.id.txtWayBill));
        try (SqlHelper sql = new SqlHelper(app); Cursor c = sql.GetWaybillInfoToUpload(1)) {
            assertFalse(c.moveToFirst());
        }
    }

    /** The POD screen started with no network, working offline, with a waybill and a signature. */
    private Activity_Pod offlinePod() {
        storeStatuses("Delivered");
        // With "false" stored, the plain POD screen is used; the single status lets the spinner
        // fill offline.
        storeSession("false");
        networkOff();
        Activity_Pod pod = start(new Intent(app, Activity_Pod.class));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The adapter is set only after the offline choice is accepted, so it marks the screen as
        // ready.
        idleUntil(() -> ((Spinner) pod.findViewById(R.id.statusSpinnerPOD)).getAdapter() != null);
        type(pod, R.id.txtWayBill, "CB1002");
        sign(pod.findViewById(R.id.signature_pad));
        return pod;
    }

    private void podOffline(int button, String laFuente, Class<?> photoScreen) {
        // Two statuses are stored so that choosing index 1 proves the selected status, not the
        // first, is the one saved.
        storeStatuses("Delivered", "Recipient absent");
        storeSession("true");
        networkOff();
        Activity_main main = start(new Intent(app, Activity_main.class));
        main.findViewById(button).performClick();
        Activity pod = next(main);

        assertEquals(app.getString(R.string.WishWorkOffline), message(latestDialog()));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Spinner spinner = pod.findViewById(R.id.statusSpinnerPOD);
        idleUntil(() -> spinner.getAdapter() != null);
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("Recipient absent", spinner.getAdapter().getItem(1));
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) pod.findViewById(R.id.txtWayBill)).setText("CB1002");
        ((EditText) pod.findViewById(R.id.txtCommentsPending)).setText("Left with the neighbour");
        sign(pod.findViewById(R.id.signature_pad));
        pod.findViewById(R.id.btnDoneStatus).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Row 1 is the first offline row. Its columns must match what was typed and chosen, with
        // UPLOADSTATUS "0" meaning not yet sent.
        Map<String, String> row = podRow(1);
        assertEquals("CB1002", row.get("NROGUI"));
        assertEquals("Recipient absent", row.get("STATUSCOMMENTS"));
        assertEquals("Left with the neighbour", row.get("COMMENTS"));
        assertEquals("0", row.get("UPLOADSTATUS"));
        assertEquals(laFuente, row.get("LAFUENTE"));
        assertTrue(new File(row.get("PATHSIGNATURE")).length() > 0);
        // Saving offline makes no service call at all.
        assertTrue(service.calls().isEmpty());

        View snackbarText = pod.findViewById(R.id.snackbar_text);
        assertEquals(app.getString(R.string.SaveOffline) + " CB1002", ((TextView) snackbarText).getText().toString());
        // The snackbar action opens the photo screen, passing the waybill and the new row's id as
        // extras.
        pod.findViewById(R.id.snackbar_action).performClick();
        Intent photoIntent = shadowOf(pod).peekNextStartedActivity();
        assertEquals(photoScreen.getName(), photoIntent.getComponent().getClassName());
        assertEquals("CB1002", photoIntent.getStringExtra("GuideNumber"));
        assertEquals("1", photoIntent.getStringExtra("IdInsert"));

        Activity photo = next(pod);
        View gallery = withText(photo, "Gallery");
        gallery.performClick();
        Intent request = shadowOf(photo).getNextStartedActivityForResult().intent;
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // insertImage stores the bitmap in the media store and returns its content URI as a
        // string.
        Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(app.getContentResolver(), picture, "parcel", null));
        shadowOf(photo).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        photo.findViewById(R.id.UploadImageButton).performClick();
        // After the upload button, the row's PATHURL must equal the file path that the media
        // store's DATA column gives for the picked picture.
        assertEquals(dataPath(uri), podRow(1).get("PATHURL"));
    }

    // ---- helpers ----

    /** Statuses as the offline configuration stores them: the row's index is its id. */
    private void storeStatuses(String... names) {
        // Each status gets its index as id, starting at 0.
        try (SqlHelper sql = new SqlHelper(app)) {
            for (int i = 0; i < names.length; i++)
                sql.InsertNewStatus(i, names[i]);
        }
    }

    private List<String> statuses() {
        List<String> names = new ArrayList<>();
        try (SqlHelper sql = new SqlHelper(app); Cursor c = sql.ReturnStatusConfigured()) {
            while (c.moveToNext())
                names.add(c.getString(c.getColumnIndex("COMMENTS")));
        }
        return names;
    }

    private Map<String, String> podRow(int id) {
        Map<String, String> row = new HashMap<>();
        try (SqlHelper sql = new SqlHelper(app); Cursor c = sql.GetWaybillInfoToUpload(id)) {
            // Fails naming the id when there is no such row, rather than reading from an empty
            // cursor.
            assertTrue("no POD row " + id, c.moveToFirst());
            for (int i = 0; i < c.getColumnCount(); i++)
                row.put(c.getColumnName(i), c.getString(i));
        }
        return row;
    }

    private String dataPath(Uri uri) {
        try (Cursor c = app.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    /** A stroke across the signature pad. */
    private static void sign(View pad) {
        // Four points make one stroke: DOWN at the first, MOVE in between and UP at the last, each
        // event 20 ms after the one before.
        long now = SystemClock.uptimeMillis();
        float[][] points = {{20, 20}, {60, 40}, {100, 30}, {140, 60}};
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(now, now + i * 20, action, points[i][0], points[i][1], 0);
            pad.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private static View withText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view may carry the text, so a label shared by two views fails here rather
        // than a wrong view being clicked.
        assertEquals(1, found.size());
        return found.get(0);
    }
}
