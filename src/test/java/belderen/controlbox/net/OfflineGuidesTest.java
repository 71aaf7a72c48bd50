/*
 * Tests the offline guides screen. Its Pending list shows POD rows stored offline, and its
 * Uploaded list shows rows already sent. queue writes rows straight through SqlHelper with real
 * JPEG files, and open starts the screen. The tests then click rows or the floating button and use
 * idleUntil to wait until service records the status, the uploaded files and the e-mail. A row's
 * UPLOADSTATUS is "0" while it is pending and holds the server's status id once sent, as
 * uploadStatus reads and markSent writes.
 */
package belderen.controlbox.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import belderen.controlbox.net.Utils.SqlHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import standin.ServiceStandIn;

/** Jobs 13-14: the pending and the uploaded guides of the offline screen. */
public class OfflineGuidesTest extends AppRun {

    // ---- job 13: pending guides ----

    @Test
    public void aTapSendsThatPendingGuide() {
        // Row ids follow insertion order from 1, so CB1001 is id 1 and CB1003 is id 2.
        // uploadStatus(1) and uploadStatus(2) read them below.
        queue("CB1001", "Delivered", "", true);
        queue("CB1003", "Recipient absent", "La Fuente", false);
        Activity_OfflineGuides screen = open();
        RecyclerView list = screen.findViewById(R.id.listUploadPending);
        // Rows are bound asynchronously, so their contents are checked only once both children are
        // laid out.
        idleUntil(() -> list.getChildCount() == 2);
        assertRow(list.getChildAt(0), "CB1001", "Delivered", "");
        assertRow(list.getChildAt(1), "CB1003", "Recipient absent", "La Fuente");

        list.getChildAt(0).performClick();
        // The status, the file record and the e-mail complete at different times, so the wait
        // needs both a recorded file and an e-mail.
        idleUntil(() -> !service.files("CB1001").isEmpty() && !service.emails().isEmpty());
        ServiceStandIn.StatusEntry sent = last(service.history("CB1001"));
        assertEquals("Delivered", sent.status());
        assertFalse(sent.laFuente());
        // After a send, the row's UPLOADSTATUS holds the id of the status entry the service
        // stored, in place of "0".
        assertEquals(String.valueOf(sent.id()), uploadStatus(1));
        // The photo is recorded under Imgcbm_ plus the waybill. The signature and the photo both
        // have to reach the upload page.
        assertEquals("Imgcbm_CB1001.jpg", service.files("CB1001").get(0).name());
        assertUploaded("Signature_CB1001.jpg", "Imgcbm_CB1001.jpg");
        assertEquals("CB1001", service.emails().get(0).waybill());

        list.getChildAt(1).performClick();
        // The second row carries a LAFUENTE value, so its status goes through SaveStatusGuideLF,
        // as asserted below.
        idleUntil(() -> !"0".equals(uploadStatus(2)) && uploaded("Signature_CB1003.jpg"));
        sent = last(service.history("CB1003"));
        assertTrue(sent.laFuente());
        assertEquals(String.valueOf(sent.id()), uploadStatus(2));
        assertTrue(service.calls().stream().anyMatch(c -> c.method().equals("SaveStatusGuideLF")));
    }

    @Test
    public void anUnknownWaybillStaysPendingAndALongPressDeletesIt() {
        // XX404 is a waybill the service does not know, so sending it fails and the row stays
        // pending.
        queue("XX404", "Delivered", "", false);
        Activity_OfflineGuides screen = open();
        RecyclerView list = screen.findViewById(R.id.listUploadPending);
        idleUntil(() -> list.getChildCount() == 1);

        list.getChildAt(0).performClick();
        idleUntil(() -> app.getString(R.string.ErrorUploading).equals(latestToast()));
        // A failed send leaves UPLOADSTATUS at "0", which keeps the row in the pending list.
        assertEquals("0", uploadStatus(1));

        // A long press asks for confirmation first. The row leaves both the POD table and the
        // adapter only after the positive button.
        list.getChildAt(0).performLongClick();
        assertEquals(app.getString(R.string.DeleteElementNotUploaded), message(latestDialog()));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count("select * from POD"));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void twoPhotosSentBeforeEitherAnswerIsInAreRecordedUnderTheirOwnWaybills() {
        queue("CB1001", "Delivered", "", true);
        queue("CB1002", "Delivered", "", true);
        RecyclerView list = open().findViewById(R.id.listUploadPending);
        idleUntil(() -> list.getChildCount() == 2);
        // As two rows' signature answers start their photos, before the first photo's answer is in.
        ((Adapter_Pending) list.getAdapter()).UploadPODtoServer("1");
        ((Adapter_Pending) list.getAdapter()).UploadPODtoServer("2");
        // Both photo uploads are started before either answer is in. The sum reaches 2 once both
        // are recorded, and the asserts then require exactly one file under each waybill.
        idleUntil(() -> service.files("CB1001").size() + service.files("CB1002").size() == 2);
        assertEquals(1, service.files("CB1001").size());
        assertEquals("Imgcbm_CB1002.jpg", service.files("CB1002").get(0).name());
    }

    @Test
    @Config(shadows = DecodingMediaStore.class)
    public void aPictureThatCannotBeDecodedIsSentAsItIs() throws Exception {
        queue("CB1001", "Delivered", "", true);
        queue("CB1002", "Delivered", "", false);
        ShadowBitmapFactory.setAllowInvalidImageData(false); // the decoder refuses what is no picture, as a device's does
        List<File> pictures = new ArrayList<>();
        // Overwrites the JPEGs that queue wrote with plain text, so every decode fails. CB1002 was
        // queued without a photo, so it has only a signature file.
        for (String name : List.of("signature_CB1001.jpg", "photo_CB1001.jpg", "signature_CB1002.jpg")) {
            pictures.add(new File(app.getFilesDir(), name));
            Files.write(last(pictures).toPath(), "not a picture".getBytes());
        }
        Activity_OfflineGuides screen = open();
        RecyclerView list = screen.findViewById(R.id.listUploadPending);
        idleUntil(() -> list.getChildCount() == 2);

        list.getChildAt(0).performClick();
        idleUntil(() -> !service.files("CB1001").isEmpty());
        // The floating button sends the row still pending, CB1002.
        screen.findViewById(R.id.fab).performClick();
        idleUntil(() -> !service.files("CB1002").isEmpty());
        // A file that cannot be decoded must be sent unchanged: each local file still holds its
        // text after both sends.
        for (File picture : pictures)
            assertEquals(picture.getName(), "not a picture", new String(Files.readAllBytes(picture.toPath())));
        assertUploaded("Signature_CB1001.jpg", "Imgcbm_CB1001.jpg");
    }

    @Test
    public void theFloatingButtonSendsEveryPendingGuideAndHides() {
        queue("CB1001", "Delivered", "", true);
        queue("CB1002", "Recipient absent", "La Fuente", false);
        Activity_OfflineGuides screen = open();
        View fab = screen.findViewById(R.id.fab);
        idleUntil(() -> ((RecyclerView) screen.findViewById(R.id.listUploadPending)).getChildCount() == 2);
        assertEquals(View.VISIBLE, fab.getVisibility());

        fab.performClick();
        // The count of at least 3 covers CB1001's signature and photo plus CB1002's signature, and
        // the button must also have faded to INVISIBLE.
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the button fades out
            return fab.getVisibility() == View.INVISIBLE && service.uploadDir().list().length >= 3;
        });
        assertEquals(2, service.files("CB1001").size());
        assertEquals(1, service.files("CB1002").size());
        // No row may be left with UPLOADSTATUS '0' once the send-all is done.
        assertEquals(0, count("select * from POD where UPLOADSTATUS = '0'"));
        assertTrue(last(service.history("CB1002")).laFuente());
        Set<String> recorded = new TreeSet<>();
        for (String waybill : List.of("CB1001", "CB1002"))
            service.files(waybill).forEach(file -> recorded.add(file.name()));
        // The names recorded under the two waybills and the names on the upload page must be the
        // same set, with nothing extra on either side.
        assertEquals(recorded, new TreeSet<>(Arrays.asList(service.uploadDir().list())));
        assertEquals("CB1001", service.emails().get(0).waybill());

        // A later send-all, from the screen opened again, records only its own files.
        queue("CB1003", "Delivered", "", false);
        open().findViewById(R.id.fab).performClick();
        idleUntil(() -> !service.files("CB1003").isEmpty());
        // Four InsertPODorSignature calls in all: three from the first send-all and one for
        // CB1003's signature. So the second send-all did not send the first two rows again.
        assertEquals(4, service.calls().stream().filter(c -> c.method().equals("InsertPODorSignature")).count());
    }

    // ---- job 14: uploaded guides ----

    @Test
    public void theUploadedTabListsSentGuidesAndReloadsOnSwipe() throws Exception {
        // Both rows start pending and only row 1 is marked sent, so the Uploaded list shows one
        // row until row 2 is marked too.
        queue("CB1001", "Delivered", "", false);
        queue("CB1002", "Delivered", "", false);
        markSent(1, 42);
        Activity_OfflineGuides screen = open();
        RecyclerView list = screen.findViewById(R.id.ReciclerList);
        idleUntil(() -> list.getChildCount() == 1);
        assertEquals("CB1001", text(list.getChildAt(0), R.id.lblGuideNumberPending));

        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping an uploaded row shows a snackbar ending in the status id that markSent stored,
        // 42 for row 1.
        assertEquals(app.getString(R.string.StatusIdUpload) + " 42", text(screen.getWindow().getDecorView(), R.id.snackbar_text));

        markSent(2, 43);
        SwipeRefreshLayout swipe = screen.findViewById(R.id.RefreshUploadGuides);
        // The refresh listener is a private field of SwipeRefreshLayout, so it is read by
        // reflection and called directly in place of a swipe gesture.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The reload counts as done when row 2 appears and the refreshing indicator has been
        // turned off.
        idleUntil(() -> list.getChildCount() == 2 && !swipe.isRefreshing());
        assertEquals("CB1002", text(list.getChildAt(1), R.id.lblGuideNumberPending));
    }

    // ---- helpers ----

    /** The platform's own getBitmap, which decodes the file; the host's stock one makes a bitmap of anything. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMediaStore {
        /**
         * Opens the image's stream through the resolver and decodes it. Data that is not a picture
         * therefore gives BitmapFactory's null rather than a bitmap.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    private Activity_OfflineGuides open() {
        // The session is stored with "true" before every start, including the second open in the
        // send-all test.
        storeSession("true");
        return start(new Intent(app, Activity_OfflineGuides.class));
    }

    /** A row as the offline POD stores it, with a signature file and, if asked, a photo. */
    private void queue(String waybill, String status, String laFuente, boolean photo) {
        // The signature path goes in with the insert. The photo path is added afterwards under the
        // current row count taken as the id, so ids are assumed to run 1, 2, 3 in insertion order
        // with no row deleted in between.
        try (SqlHelper sql = new SqlHelper(app)) {
            sql.InsertWaybillOffline(waybill, status, "Comments on " + waybill, "2024-05-02 10:30:00",
                    picture("signature_" + waybill + ".jpg"), laFuente);
            if (photo)
                sql.UpdatePODpath(picture("photo_" + waybill + ".jpg"), String.valueOf(count("select * from POD")));
        }
    }

    /** The row as sending it leaves it: its UPLOADSTATUS is the server's status id. */
    private void markSent(int id, int statusId) {
        try (SqlHelper sql = new SqlHelper(app)) {
            sql.UpdateStatus(statusId, String.valueOf(id));
        }
    }

    private String picture(String name) {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a blank 60 by 40 ARGB bitmap as a JPEG at quality 90, so each path points to
            // a real, decodable picture.
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            // A failed write fails the test at once, rather than queuing a row whose path has no
            // picture.
            throw new AssertionError(e);
        }
        return file.getPath();
    }

    private int count(String sql) {
        // Counts the rows of any query. For example, "select * from POD" gives the number of
        // queued rows.
        try (SqlHelper helper = new SqlHelper(app); Cursor c = helper.getReadableDatabase().rawQuery(sql, null)) {
            return c.getCount();
        }
    }

    private String uploadStatus(int id) {
        // Reads the first column of the first row for that id. The tests compare it with "0" or
        // with a status id.
        try (SqlHelper sql = new SqlHelper(app); Cursor c = sql.GetStatusCodeUpload(String.valueOf(id))) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private boolean uploaded(String name) {
        // A missing file and an empty one both have length 0, so only a file with content counts
        // as uploaded.
        return new File(service.uploadDir(), name).length() > 0;
    }

    private void assertUploaded(String... names) {
        for (String name : names)
            assertTrue(name + " not on the upload page", uploaded(name));
    }

    private static void assertRow(View row, String waybill, String status, String laFuente) {
        assertEquals(waybill, text(row, R.id.lblGuideNumberPending));
        // The date is the fixed one that queue writes for every row.
        assertEquals("2024-05-02 10:30:00", text(row, R.id.txtDatePending));
        assertEquals("Comments on " + waybill, text(row, R.id.txtCommentsPending));
        assertEquals(status, text(row, R.id.txtStatusPending));
        assertEquals(laFuente, text(row, R.id.lblLafuente));
    }

    private static <T> T last(List<T> list) {
        // An empty list throws here, since index -1 is out of range.
        return list.get(list.size() - 1);
    }
}
