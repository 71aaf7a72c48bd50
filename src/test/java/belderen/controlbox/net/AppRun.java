package belderen.controlbox.net;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import belderen.controlbox.net.Utils.SessionManagment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ServiceStandIn;

/**
 * The host's part of a run: the service stand-in, the app's data folder at the path its code
 * names, the user's answers to permission prompts, the network, and the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

    static final Path DATA_LINK = Paths.get("/data/data/belderen.controlbox.net");

    ServiceStandIn service;
    Application app;

    @Before
    public void startHost() throws Exception {
        service = ServiceStandIn.startOnce();
        service.reset();
        app = RuntimeEnvironment.getApplication();
        Files.createDirectories(DATA_LINK.getParent());
        Files.deleteIfExists(DATA_LINK);
        Files.createSymbolicLink(DATA_LINK, app.getDataDir().toPath());
    }

    @After
    public void stopHost() throws Exception {
        Files.deleteIfExists(DATA_LINK);
    }

    /** The user grants the storage and camera prompts. */
    void grantPermissions() {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA);
    }

    void networkOff() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /** A session stored as Activity_Login stores it after an accepted licence. */
    void storeSession(String laFuente) {
        new SessionManagment(app).SaveUserConfiguration(new String[]{
                ServiceStandIn.SEED_SERVER, ServiceStandIn.SEED_DATABASE, "Guatemala City", "7", "panel",
                "11", "courier", "1", "Demo Courier", "2099-12-31", laFuente});
    }

    /** Idles the main looper until the condition holds; fails after 20 s. */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached in 20 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The text of a view on a screen, in a layout, or typed into a field of a screen or dialog. */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** The dialog shown last, and its message. */
    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Starts the activity that the intent names, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that the given one asked for last. */
    static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null)
            throw new AssertionError("no activity was started from " + from);
        return start(intent);
    }
}
