/*
 * Tests the online POD screens and their photo screens against the service object. open grants
 * permissions, stores the session flag and waits for the status spinner. sign draws a stroke, done
 * clicks Done and waits for both the recorded file and the e-mail call, and photoScreen reaches
 * the photo screen through the take-a-picture label. Assertions then read the calls, files and
 * status history that service recorded: method names and their order, parameters, file name
 * patterns and the contents of the upload page. The plain and the La Fuente variants differ in the
 * session flag, the screen classes and the method names expected.
 */
package belderen.controlbox.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import standin.ServiceStandIn;
import standin.ServiceStandIn.Call;
import standin.ServiceStandIn.FileEntry;
import standin.ServiceStandIn.StatusEntry;

/** Jobs 8 to 10: proof of delivery, signature and photo, also La Fuente's. */
public class PodTest extends AppRun {

    /**
     * Generic, so each test gets its screen's own type back. The spinner's adapter being set means
     * the statuses have been loaded.
     */
    private <T extends Activity> T open(Class<T> screen, String laFuente) {
        grantPermissions();
        storeSession(laFuente);
        T activity = start(new Intent(app, screen));
        Spinner statuses = activity.findViewById(R.id.statusSpinnerPOD);
        idleUntil(() -> statuses.getAdapter() != null);
        return activity;
    }

    /** The recipient draws a stroke on the pad. */
    private static void sign(Activity screen) {
        SignaturePad pad = screen.findViewById(R.id.signature_pad);
        long down = SystemClock.uptimeMillis();
        // Five points form one stroke: DOWN first, MOVE in between and UP last, 30 ms apart, so
        // the third point is at down + 60.
        float[][] stroke = {{20, 20}, {60, 40}, {100, 30}, {140, 60}, {180, 50}};
        for (int i = 0; i < stroke.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == stroke.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + 30L * i, action, stroke[i][0], stroke[i][1], 0);
            pad.dispatchTouchEvent(event);
            event.recycle();
        }
        // The pad must hold the stroke, otherwise Done would be tried without a signature.
        assertFalse(pad.isEmpty());
    }

    /** The POD screen after Done: waits for the recorded file, then for the e-mail call. */
    private void done(Activity screen, String waybill) {
        screen.findViewById(R.id.btnDoneStatus).performClick();
        // The upload and the e-mail finish separately, so the wait needs both.
        idleUntil(() -> !service.files(waybill).isEmpty() && methods().contains("SendEmailChangingStatus"));
    }

    private List<String> methods() {
        List<String> methods = new ArrayList<>();
        for (Call call : service.calls())
            methods.add(call.method());
        return methods;
    }

    /**
     * Returns the first call with that method name, and fails listing every recorded method when
     * there is none.
     */
    private Call call(String method) {
        for (Call call : service.calls())
            if (call.method().equals(method))
                return call;
        throw new AssertionError("no " + method + " call in " + methods());
    }

    /** The photo screen, opened by "take a picture" on the POD screen with a waybill. */
    private Activity_PodUpload_Lafuente photoScreen(Class<? extends Activity> podScreen, String laFuente, String waybill) {
        Activity pod = open(podScreen, laFuente);
        type(pod, R.id.txtWayBill, waybill);
        // Tapping the label with a waybill typed starts the photo screen, which next returns.
        pod.findViewById(R.id.lblTakeApicture).performClick();
        // The result is typed Activity_PodUpload_Lafuente, yet a test receives an
        // Activity_PodUpload here. That assignment only holds while the plain photo screen is
        // assignable to the La Fuente one.
        return next(pod);
    }

    private static View button(Activity screen, String label) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view with that label and throws on an empty list when none has it.
        return found.get(0);
    }

    /** The user picks a picture in the gallery. */
    private Uri pickFromGallery(Activity_PodUpload_Lafuente screen) {
        button(screen, "Gallery").performClick();
        IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // A filled colour gives the stored JPEG real content.
        picture.eraseColor(0xff3366cc);
        Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(app.getContentResolver(), picture, "Parcel", null));
        // Delivers the URI as the gallery's answer to the request the button started.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return uri;
    }

    private static void assertPictureShown(Activity screen) {
        assertNotNull(((ImageView) screen.findViewById(R.id.ImgSelected)).getDrawable());
    }

    /** The upload page stored a file of that name, with content. */
    private void assertStored(String name) {
        File stored = new File(service.uploadDir(), name);
        // The upload ends asynchronously, so the wait lasts until the stored file has content.
        idleUntil(() -> stored.length() > 0);
    }

    @Test
    public void doneSavesTheStatusAndUploadsAndRecordsTheSignature() {
        Activity_Pod screen = open(Activity_Pod.class, "false");
        Spinner statuses = screen.findViewById(R.id.statusSpinnerPOD);
        String[] names = {"Delivered", "Recipient absent", "Refused by recipient"};
        assertEquals(names.length, statuses.getCount());
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], statuses.getItemAtPosition(i).toString());
        // Index 2 is the last of the three statuses, so the saved status proves that the selection
        // reached the server.
        statuses.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        sign(screen);
        type(screen, R.id.txtWayBill, "CB1002");
        type(screen, R.id.txtCommentsPending, "Wrong address");
        done(screen, "CB1002");

        // Index 1 is read because the waybill's history already holds an entry before this save.
        StatusEntry saved = service.history("CB1002").get(1);
        assertEquals("Refused by recipient", saved.status());
        assertEquals("Wrong address", saved.comments());
        assertFalse(saved.laFuente());
        FileEntry file = service.files("CB1002").get(0);
        // The signature is named Signature_, then the waybill, an underscore and digits.
        assertTrue(file.name(), file.name().matches("Signature_CB1002_\\d+\\.jpg"));
        assertFalse(file.laFuente());
        assertEquals(ServiceStandIn.SEED_DATABASE, call("InsertPODorSignature").params().get("Database"));
        assertStored(file.name());
        // After the upload, exactly one JPEG with content remains in the app's external_dir
        // directory.
        File[] kept = app.getDir(app.getString(R.string.external_dir), 0).listFiles();
        assertEquals(1, kept.length);
        assertTrue(kept[0].getName().endsWith(".jpg") && kept[0].length() > 0);
        List<String> methods = methods();
        // The status must be saved before the e-mail about it is sent.
        assertTrue(methods.indexOf("SaveStatusGuide") < methods.indexOf("SendEmailChangingStatus"));
        assertEquals("Refused by recipient", service.emails().get(0).status());
        // After Done, the waybill field and the pad are cleared for the next delivery.
        assertEquals("", text(screen, R.id.txtWayBill));
        assertTrue(((SignaturePad) screen.findViewById(R.id.signature_pad)).isEmpty());
    }

    @Test
    public void anEmptyWaybillIsRefused() {
        Activity_Pod screen = open(Activity_Pod.class, "false");
        EditText waybill = screen.findViewById(R.id.txtWayBill);
        sign(screen);
        screen.findViewById(R.id.btnDoneStatus).performClick();
        // Done with no waybill only sets the error on the field. Take a picture then starts no
        // screen either, and no status is saved.
        assertEquals(app.getString(R.string.PleaseFillthisField), waybill.getError().toString());
        screen.findViewById(R.id.lblTakeApicture).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(methods().contains("SaveStatusGuide"));
    }

    @Test
    public void aGalleryPictureIsRecordedAndUploaded() throws Exception {
        Activity_PodUpload_Lafuente screen = photoScreen(Activity_Pod.class, "false", "CB1004");
        assertEquals(Activity_PodUpload.class, screen.getClass());
        assertEquals(app.getString(R.string.UploadPODImage), text(screen, R.id.toolbar_title));
        // The picked URI is resolved to a file, whose bytes must be unchanged after the upload.
        File picture = new File(screen.getPathFromURI(pickFromGallery(screen)));
        byte[] taken = Files.readAllBytes(picture.toPath());
        assertPictureShown(screen);
        screen.findViewById(R.id.UploadImageButton).performClick();
        idleUntil(() -> !service.files("CB1004").isEmpty());

        FileEntry file = service.files("CB1004").get(0);
        assertTrue(file.name(), file.name().matches("Imgcbm_CB1004_\\d+\\.jpg"));
        assertFalse(file.laFuente());
        Call insert = call("InsertPODorSignature");
        assertEquals(ServiceStandIn.SEED_SERVER, insert.params().get("server"));
        assertEquals(ServiceStandIn.SEED_DATABASE, insert.params().get("Database"));
        // Success shows ImageSendToserver followed by " OK".
        idleUntil(() -> text(screen, R.id.txtinfo).equals(app.getString(R.string.ImageSendToserver) + " OK"));
        assertStored(file.name());
        assertArrayEquals(taken, Files.readAllBytes(picture.toPath()));
    }

    @Test
    public void noPictureOrAnUnknownWaybillIsReported() {
        Activity_PodUpload_Lafuente screen = photoScreen(Activity_Pod.class, "false", "CB9999");
        // Uploading before any picture is chosen only shows Selec_image and makes no InsertPOD
        // call.
        screen.findViewById(R.id.UploadImageButton).performClick();
        assertEquals(app.getString(R.string.Selec_image), text(screen, R.id.txtinfo));
        assertTrue(service.calls().stream().noneMatch(c -> c.method().startsWith("InsertPOD")));

        button(screen, "Camera").performClick();
        IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A camera result with no data still leaves a picture shown.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertPictureShown(screen);
        screen.findViewById(R.id.UploadImageButton).performClick();
        // CB9999 is sent to InsertPODorSignature, but the answer shows CheckWayBillNumber and
        // nothing is stored on the upload page.
        idleUntil(() -> text(screen, R.id.txtinfo).equals(app.getString(R.string.CheckWayBillNumber)));
        assertEquals("CB9999", call("InsertPODorSignature").params().get("nrogui"));
        String[] stored = service.uploadDir().list();
        // list() returns null when the directory does not exist, which counts as zero files.
        assertEquals(0, stored == null ? 0 : stored.length);
    }

    /** A picture app's provider that has no local path column. */
    public static class NoPathProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query gives one row with only a display name, so there is no column holding a
         * local path.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"parcel.jpg"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void aPictureWithNoLocalPathIsReportedNotUploaded() {
        Activity_PodUpload_Lafuente screen = photoScreen(Activity_Pod.class, "false", "CB1004");
        Uri uri = Uri.parse("content://photos.example/1");
        // The provider answers queries for this authority, and the registered JPEG stream lets the
        // picture open and show even though it has no path.
        Robolectric.setupContentProvider(NoPathProvider.class, uri.getAuthority());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg.toByteArray()));
        button(screen, "Gallery").performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(uri));
        assertPictureShown(screen);
        screen.findViewById(R.id.UploadImageButton).performClick();
        // The wait ends when InfoBag becomes visible, and the text must then be PleaseUpload.
        idleUntil(() -> screen.findViewById(R.id.InfoBag).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.PleaseUpload), text(screen, R.id.txtinfo));
    }

    @Test
    public void laFuentesPodUsesItsOwnMethods() {
        Activity_Pod_Lafuente screen = open(Activity_Pod_Lafuente.class, "true");
        // The spinner selects its first status only once the looper runs, and that first status is
        // the one saved.
        shadowOf(Looper.getMainLooper()).idle(); // the spinner selects its first status
        sign(screen);
        type(screen, R.id.txtWayBill, "CB1003");
        done(screen, "CB1003");

        List<StatusEntry> history = service.history("CB1003");
        // The last history entry is the one this test saved.
        StatusEntry saved = history.get(history.size() - 1);
        assertEquals("Delivered", saved.status());
        assertTrue(saved.laFuente());
        FileEntry file = service.files("CB1003").get(0);
        // La Fuente signatures put lafuente before the waybill in the file name.
        assertTrue(file.name(), file.name().matches("Signature_lafuenteCB1003_\\d+\\.jpg"));
        assertTrue(file.laFuente());
        assertStored(file.name());
        // This screen never calls the plain SaveStatusGuide.
        assertFalse(methods().contains("SaveStatusGuide"));
    }

    @Test
    public void laFuentesPhotoIsRecordedAsLaFuentes() {
        Activity_PodUpload_Lafuente screen = photoScreen(Activity_Pod_Lafuente.class, "true", "CB1001");
        assertEquals(Activity_PodUpload_Lafuente.class, screen.getClass());
        assertEquals(app.getString(R.string.Upload_image_lafuente), text(screen, R.id.toolbar_title));
        pickFromGallery(screen);
        screen.findViewById(R.id.UploadImageButton).performClick();
        idleUntil(() -> !service.files("CB1001").isEmpty());

        FileEntry file = service.files("CB1001").get(0);
        assertTrue(file.name(), file.name().matches("Imgcbm_CB1001_\\d+\\.jpg"));
        assertTrue(file.laFuente());
        // The La Fuente insert must be called with exactly two parameters.
        assertEquals(2, call("InsertPODorSignatureLF").params().size());
        assertStored(file.name());
    }
}
