/*
 * Robolectric tests of a start from the launcher. launch checks that the launcher activity is
 * Splash_screen, advances the main looper 2000 ms and returns the activity it opened next. With no
 * stored session, that activity is Activity_Initial. When the stored session's expiry has passed,
 * the preferences file is deleted, a Licence_explic toast is shown and Activity_Initial follows.
 */
package belderen.controlbox.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import belderen.controlbox.net.Utils.SessionManagment;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.ServiceStandIn;

/** Job 1: the app started from its launcher. */
public class StartTest extends AppRun {

    private Activity launch() {
        Activity splash = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals(Splash_screen.class, splash.getClass());
        // idleFor runs each delayed task that falls due within those 2000 ms before next is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        return next(splash);
    }

    @Test
    public void withNoSessionTheInitialScreenShows() {
        Activity initial = launch();
        assertEquals(Activity_Initial.class, initial.getClass());
        assertTrue(initial.findViewById(R.id.btnNext).isShown());
    }

    @Test
    public void anExpiredSessionIsDeletedAndTheInitialScreenShows() {
        // Stored as storeSession stores it, with the expiry date the licence server hands out.
        new SessionManagment(app).SaveUserConfiguration(new String[]{
                ServiceStandIn.SEED_SERVER, ServiceStandIn.SEED_DATABASE, "Guatemala City", "7", "panel",
                "11", "courier", "1", "Demo Courier", "2020-01-01T00:00:00", "true"});
        // SaveUserConfiguration writes this file, and its slot 9 holds the expiry, here already
        // past.
        File prefs = new File(DATA_LINK.toFile(), "shared_prefs/CBMobileClientPreferences.xml");
        assertTrue(prefs.exists());

        Activity initial = launch();
        assertEquals(Activity_Initial.class, initial.getClass());
        assertFalse(prefs.exists());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.Licence_explic)));
    }
}
