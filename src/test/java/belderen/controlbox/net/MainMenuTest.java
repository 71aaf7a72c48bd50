/*
 * Drives the main menu activity under Robolectric. Each test stores a session, starts the menu
 * with menu(), and then checks one of three things: the drawer header and instructions dialog, the
 * screen buttons, or the back-press exit and profile log-out. The value given to storeSession
 * decides whether btnpodEspecial is shown. Each screen button is expected to start its screen and
 * finish the menu. The log-out test requires the preferences file to be gone, both on disk and in
 * memory, before Activity_Initial is started after a delay.
 */
package belderen.controlbox.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;

import belderen.controlbox.net.Utils.SessionManagment;

import java.io.File;
import java.time.Duration;

import org.junit.Test;

/** Jobs 4 and 5: the main menu, begun behind the licence check, and the log out. */
public class MainMenuTest extends AppRun {

    /**
     * Starts a new Activity_main on every call. The tests call it again to see what a second start
     * shows, and to get a menu that is not finishing after a button has finished the previous one.
     */
    private Activity_main menu() {
        return start(new Intent(app, Activity_main.class));
    }

    @Test
    public void theMenuShowsTheSessionAndOpensEachScreen() {
        storeSession("true");
        Activity_main main = menu();

        View header = ((NavigationView) main.findViewById(R.id.MenuUserOptions)).getHeaderView(0);
        assertEquals("COURIER", text(header, R.id.txtPersonName));
        assertEquals("Guatemala City", text(header, R.id.txtUbication));
        assertEquals("DEMO COURIER", text(header, R.id.txtCompanyName));
        assertTrue(main.findViewById(R.id.btnpodEspecial).isShown());

        // The instructions show until their OK, and not on the next start.
        AlertDialog instructions = latestDialog();
        assertTrue(instructions.isShowing());
        assertEquals(app.getString(R.string.InfoInitial), message(instructions));
        instructions.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dismiss posted by the click only runs when the main looper is idled, so isShowing
        // turns false only after this.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(instructions.isShowing());
        // A second start must open no new dialog: the latest dialog is still the one already
        // dismissed, so the instructions count as seen.
        menu();
        assertSame(instructions, latestDialog());

        // The two arrays are paired by index: button i must open screens[i]. For example,
        // btnTraking at index 3 opens Activity_Tracking.
        int[] buttons = {R.id.btnStatus, R.id.btnPOD, R.id.btnpodEspecial, R.id.btnTraking,
                R.id.btnConsolidate, R.id.bntStatusConsol};
        Class<?>[] screens = {Activity_StatusWaybill.class, Activity_Pod.class, Activity_Pod_Lafuente.class,
                Activity_Tracking.class, Activity_Consolidate.class, Activity_StatusConsolidate.class};
        for (int i = 0; i < buttons.length; i++) {
            // Each click finishes its menu, so every iteration starts a new one instead of
            // clicking on a finishing activity.
            Activity_main from = menu();
            from.findViewById(buttons[i]).performClick();
            Intent opened = shadowOf(from).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            assertTrue(from.isFinishing());
        }
    }

    @Test
    public void laFuenteIsHiddenForItsFalseAndBackTwiceLeaves() {
        storeSession("false");
        Activity_main main = menu();
        assertEquals(View.GONE, main.findViewById(R.id.btnpodEspecial).getVisibility());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The first back press only shows the exit_app toast and leaves the activity running; the
        // second one finishes it.
        main.onBackPressed();
        assertEquals(app.getString(R.string.exit_app), latestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void profileLogsOutAndOpensTheInitialScreen() {
        storeSession("true");
        Activity_main main = menu();
        // The file must exist before the log-out, or the assertFalse after it would prove nothing.
        File prefs = new File("/data/data/belderen.controlbox.net/shared_prefs/CBMobileClientPreferences.xml");
        assertTrue(prefs.exists());

        NavigationView drawer = main.findViewById(R.id.MenuUserOptions);
        drawer.getMenu().performIdentifierAction(R.id.MenuProfile, 0);
        assertFalse(prefs.exists());
        // Nor does the session live on in memory, to be written back by the next save.
        assertNull(new SessionManagment(app).GetUserPreferences().get("CbmUser"));
        assertEquals(app.getString(R.string.See_you), latestToast());
        // Nothing is started at once. The initial screen appears only after the 2000 ms of looper
        // time idled below.
        assertNull(shadowOf(main).peekNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Activity initial = next(main);
        assertEquals(Activity_Initial.class, initial.getClass());
    }
}
