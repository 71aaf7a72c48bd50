package belderen.controlbox.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;

/** Job 1: the app started from its launcher. */
public class StartTest extends AppRun {

    private Activity launch() {
        Activity splash = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals(Splash_screen.class, splash.getClass());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        return next(splash);
    }

    @Test
    public void withNoSessionTheInitialScreenShows() {
        Activity initial = launch();
        assertEquals(Activity_Initial.class, initial.getClass());
        assertTrue(initial.findViewById(R.id.btnNext).isShown());
    }
}
