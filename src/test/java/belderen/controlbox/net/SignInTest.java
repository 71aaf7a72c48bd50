/*
 * Robolectric tests for the panel sign-in on Activity_Initial and the account sign-in on
 * Activity_Login, run against ServiceStandIn, whose service.calls() records each request's method
 * and parameters. The signIn helper fills a screen's two fields, clicks its button, requires the
 * button to turn disabled, and then idles until it is enabled again; panel and account bind it to
 * each screen's view ids. Tests then check the recorded requests, the latest dialog or toast, the
 * next started activity and the preferences file. The last test seeds the private ValuesToSave
 * array and builds Activity_Login's private Installit task by reflection, which reaches the
 * save-and-open-menu path directly.
 */
package belderen.controlbox.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import belderen.controlbox.net.Utils.SessionManagment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import standin.ServiceStandIn;

/** Jobs 2 and 3: the panel sign-in (Activity_Initial) and the account sign-in (Activity_Login). */
public class SignInTest extends AppRun {

    /**
     * Extra keys of the permission request Android starts for result. answerPrompt reads the
     * requested names from the prompt intent under the first key and returns one grant code per
     * name under the second.
     */
    static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /** Types the two fields, clicks the button and waits for the answer (the button comes back). */
    private static void signIn(Activity screen, int userId, int passwordId, int buttonId, String user, String password) {
        ((TextView) screen.findViewById(userId)).setText(user);
        ((TextView) screen.findViewById(passwordId)).setText(password);
        Button button = screen.findViewById(buttonId);
        button.performClick();
        // A disabled button right after the click is the sign that a request went out. A screen
        // that refuses the input leaves the button enabled and fails here at once.
        assertFalse("the click sent no request", button.isEnabled());
        // Runs the main looper until the reply re-enables the button, so callers can check
        // service.calls(), dialogs and started activities right after.
        idleUntil(button::isEnabled);
    }

    /**
     * Uses Activity_Initial's user, password and Next view ids.
     */
    private static void panel(Activity initial, String user, String password) {
        signIn(initial, R.id.txtUser, R.id.txtPassword, R.id.btnNext, user, password);
    }

    /**
     * The same flow with Activity_Login's own view ids, which differ from the panel screen's.
     */
    private static void account(Activity login, String user, String password) {
        signIn(login, R.id.txtUserName, R.id.txtUserPass, R.id.btnLogin, user, password);
    }

    private Activity_Initial initialScreen() {
        // Starts Activity_Initial with no extras. Whether it opens permission prompts depends on
        // whether grantPermissions ran first.
        return start(new Intent(app, Activity_Initial.class));
    }

    /** Activity_Login with the extras Activity_Initial hands it for the seed's panel user. */
    private Activity_Login loginScreen() {
        // These are the values panelSignInOpensTheAccountScreenWithTheCompany expects
        // Activity_Initial to pass, plus the panel password, so account tests start as if the
        // panel sign-in had just succeeded.
        Intent intent = new Intent(app, Activity_Login.class)
                .putExtra("Pperval", "1")
                .putExtra("Ubication", "Guatemala City")
                .putExtra("Server", ServiceStandIn.SEED_SERVER)
                .putExtra("CbPanelUserId", "7")
                .putExtra("CbPanelUser", "panel")
                .putExtra("CbPanelPassword", "panel123")
                .putExtra("Database", ServiceStandIn.SEED_DATABASE)
                .putExtra("CompanyName", "Demo Courier");
        return start(intent);
    }

    private static void assertDialog(int title, int message, AlertDialog dialog) {
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // Both expected strings are resolved through the dialog's own context, and the title is
        // read from the dialog's alertTitle view.
        assertEquals(dialog.getContext().getString(title),
                ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(dialog.getContext().getString(message), message(dialog));
    }

    // ---- job 2 ----------------------------------------------------------------------------------

    @Test
    public void panelSignInOpensTheAccountScreenWithTheCompany() {
        // Permissions are granted before the screen starts. Without them the click asks for the
        // camera and sends nothing, as emptyFieldsAndMissingPermissionsSendNothing shows.
        grantPermissions();
        Activity_Initial initial = initialScreen();
        panel(initial, "panel", "panel123");

        // The panel sign-in is the first recorded request, and it carries the typed user and
        // password as UserCb and PasswordCb.
        ServiceStandIn.Call call = service.calls().get(0);
        assertEquals("SetLogin", call.method());
        assertEquals("panel", call.params().get("UserCb"));
        assertEquals("panel123", call.params().get("PasswordCb"));
        // The next started activity must be Activity_Login, carrying the seed's server and
        // database and the panel user's details.
        Intent next = shadowOf(initial).getNextStartedActivity();
        assertEquals(Activity_Login.class.getName(), next.getComponent().getClassName());
        Bundle extras = next.getExtras();
        assertEquals(ServiceStandIn.SEED_SERVER, extras.getString("Server"));
        assertEquals(ServiceStandIn.SEED_DATABASE, extras.getString("Database"));
        assertEquals("Guatemala City", extras.getString("Ubication"));
        assertEquals("7", extras.getString("CbPanelUserId"));
        assertEquals("panel", extras.getString("CbPanelUser"));
        assertEquals("Demo Courier", extras.getString("CompanyName"));
        // Activity_Initial finishes itself once it hands over to the account screen.
        assertTrue(initial.isFinishing());
    }

    /** The user answers the permission prompt the screen opened last. */
    private void answerPrompt(Activity screen, boolean grant) {
        // Robolectric records requestPermissions as an activity started for result, so the prompt
        // is read from there and answered through receiveResult.
        Intent prompt = shadowOf(screen).getNextStartedActivityForResult().intent;
        String[] names = prompt.getStringArrayExtra(PERMISSION_NAMES);
        // Only a grant changes the application's permission state, so later permission checks by
        // the screen see it; a denial leaves that state untouched.
        if (grant)
            shadowOf(app).grantPermissions(names);
        // The reply holds one result code per requested name, all granted or all denied.
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(screen).receiveResult(prompt, Activity.RESULT_OK,
                new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results));
    }

    @Test
    public void emptyFieldsAndMissingPermissionsSendNothing() {
        Activity_Initial initial = initialScreen();
        answerPrompt(initial, true);   // storage; the camera prompt follows
        answerPrompt(initial, false);  // camera
        // Denying the camera shows the Permission_mesage toast.
        assertEquals(app.getString(R.string.Permission_mesage), latestToast());

        TextView user = initial.findViewById(R.id.txtUser);
        TextView password = initial.findViewById(R.id.txtPassword);
        initial.findViewById(R.id.btnNext).performClick();
        // The user field is checked before the password. With both empty, only the user field gets
        // the error; the password error appears only once the user is filled.
        assertEquals(app.getString(R.string.PleaseFillthisField), user.getError());
        user.setText("panel");
        initial.findViewById(R.id.btnNext).performClick();
        assertEquals(app.getString(R.string.PleaseFillthisField), password.getError());

        // Filled in, but the camera is not granted: the click asks for it again and sends nothing.
        ShadowActivity.PermissionsRequest before = shadowOf(initial).getLastRequestedPermission();
        password.setText("panel123");
        initial.findViewById(R.id.btnNext).performClick();
        // The button stays enabled, unlike in signIn, so no request was started.
        assertTrue(initial.findViewById(R.id.btnNext).isEnabled());
        ShadowActivity.PermissionsRequest asked = shadowOf(initial).getLastRequestedPermission();
        // A new request object proves the click itself asked again, rather than the earlier prompt
        // being read back, and it asks for the camera alone.
        assertNotSame(before, asked);
        assertArrayEquals(new String[]{android.Manifest.permission.CAMERA}, asked.requestedPermissions);
        // Queued main-thread work runs first, so the empty calls() check means nothing was sent,
        // not that a request was still pending.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.calls().isEmpty());
    }

    @Test
    public void aDeniedStoragePromptIsNotAskedAgainAtOnce() {
        Activity_Initial initial = initialScreen();
        answerPrompt(initial, false);  // storage, denied for good
        assertEquals(app.getString(R.string.Permission_mesage), latestToast());
        // No further prompt was started, so the camera prompt that follows a granted storage
        // answer is skipped after this denial.
        assertNull(shadowOf(initial).getNextStartedActivityForResult());
    }

    @Test
    public void panelSignInErrorsShowTheirDialogs() {
        grantPermissions();
        Activity_Initial initial = initialScreen();
        // A user who is not a panel user gets the YouAreNotUserCBpanel dialog.
        panel(initial, "clerk", "clerk123");
        assertDialog(R.string.YouAreNotUserCBpanel, R.string.YouAreNotuser_body, latestDialog());
        latestDialog().dismiss();

        panel(initial, "panel", "wrong");
        assertDialog(R.string.GenericError, R.string.GenericError_body, latestDialog());
        // Both failed attempts reached the service, so the generic dialog for the wrong password
        // comes from its reply and not from a local check.
        assertEquals(2, service.calls().size());
        latestDialog().dismiss();

        // The server cannot be reached: the generic error too.
        initial.Url = "http://127.0.0.1:1" + ServiceStandIn.SOAP_PATH;
        // With Url pointing where no reply can come, the request fails in transport, still ends in
        // the generic dialog, and starts no screen.
        panel(initial, "panel", "panel123");
        assertDialog(R.string.GenericError, R.string.GenericError_body, latestDialog());
        assertNull(shadowOf(initial).getNextStartedActivity());
    }

    // ---- job 3 ----------------------------------------------------------------------------------

    @Test
    public void accountSignInMeetsTheLicenceRefusal() {
        Activity_Login login = loginScreen();
        account(login, "courier", "courier123");

        // SetAccountLogin carries the server and database from the intent extras together with the
        // typed credentials, under lower-case parameter names.
        Map<String, String> params = service.calls().get(0).params();
        assertEquals("SetAccountLogin", service.calls().get(0).method());
        assertEquals(ServiceStandIn.SEED_SERVER, params.get("server"));
        assertEquals(ServiceStandIn.SEED_DATABASE, params.get("database"));
        assertEquals("courier", params.get("user"));
        assertEquals("courier123", params.get("password"));
        // The seed answers this user with an expired licence, shown as the ExpiredLicence dialog.
        assertDialog(R.string.ExpiredLicence, R.string.Expired_licence_body, latestDialog());
        // Only one request is recorded: the refusal stops before Installit is called, and no
        // preferences file is written.
        assertEquals(1, service.calls().size());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(new File(DATA_LINK.toFile(), "shared_prefs/CBMobileClientPreferences.xml").exists());
    }

    @Test
    public void wrongPasswordsCountToTheAttemptsDialogAndAnUnknownMobileUserIsTold() {
        Activity_Login login = loginScreen();
        account(login, "courier", "wrong");
        // The first wrong password shows only the GenericError_body toast.
        assertEquals(app.getString(R.string.GenericError_body), latestToast());
        account(login, "courier", "wrong");
        // The second wrong password shows no dialog, and the attempts dialog appears on the third,
        // so the count triggers at three failures.
        assertNull(latestDialog());
        account(login, "courier", "wrong");
        assertDialog(R.string.tryCounter, R.string.attempts_exceeded, latestDialog());
        latestDialog().dismiss();

        // A user the service does not know as a mobile user gets the WrongUser dialog.
        account(login, "visitor", "visitor123");
        assertDialog(R.string.WrongUser, R.string.Wrong_User_Body, latestDialog());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void installitAfterAnAcceptedLicenceSavesTheSessionAndOpensTheMenu() throws Exception {
        Activity_Login login = loginScreen();
        // What the accepted-licence branch adds to ValuesToSave (its own slots 5, 6, 7, 9, 10).
        Field field = Activity_Login.class.getDeclaredField("ValuesToSave");
        // ValuesToSave is private. get returns the activity's own array, so the writes below
        // change what Installit saves.
        field.setAccessible(true);
        String[] values = (String[]) field.get(login);
        // Slots follow the order of the expected preferences further down: 5 to 7 are the mobile
        // user id, name and licence id, 9 is the licence expiry and 10 is the usuariolafuente
        // flag, while 0 to 4 and 8 already hold the intent extras.
        values[5] = "11";
        values[6] = "Carlos Mendez";
        values[7] = "1";
        values[9] = "2099-12-31";
        values[10] = "true";

        // Installit is a private inner class, so its constructor takes the enclosing
        // Activity_Login as its only parameter and must be made accessible.
        Constructor<?> make = Class.forName("belderen.controlbox.net.Activity_Login$Installit")
                .getDeclaredConstructor(Activity_Login.class);
        make.setAccessible(true);
        @SuppressWarnings("unchecked")
        AsyncTask<String, Integer, String> installit = (AsyncTask<String, Integer, String>) make.newInstance(login);
        // The task runs in the background with no arguments, and the test waits until the activity
        // begins finishing.
        installit.execute(new String[0]);
        idleUntil(login::isFinishing);

        ServiceStandIn.Call call = service.calls().get(0);
        assertEquals("Installit", call.method());
        assertEquals(ServiceStandIn.SEED_SERVER, call.params().get("server"));
        // Installit sends the database under Database with a capital D, unlike SetAccountLogin.
        assertEquals(ServiceStandIn.SEED_DATABASE, call.params().get("Database"));

        assertTrue(new File(DATA_LINK.toFile(), "shared_prefs/CBMobileClientPreferences.xml").exists());
        SharedPreferences prefs = app.getSharedPreferences("CBMobileClientPreferences", 0);
        String[][] expected = {{"Server", ServiceStandIn.SEED_SERVER}, {"Database", ServiceStandIn.SEED_DATABASE},
                {"Ubication", "Guatemala City"}, {"CbUserid", "7"}, {"CbUser", "panel"}, {"CbmUserUserId", "11"},
                {"CbmUser", "Carlos Mendez"}, {"CbmLicenceId", "1"}, {"CbmUserName", "Demo Courier"},
                {"dateExpLic", "2099-12-31"}, {"usuariolafuente", "true"}};
        // The key is the assertion message, so a failure names the preference that differs.
        for (String[] pair : expected)
            assertEquals(pair[0], pair[1], prefs.getString(pair[0], null));
        // Both flags must be stored as false, and the default of true makes a missing key fail as
        // well.
        assertTrue(prefs.contains(SessionManagment.Check_Instructions));
        assertFalse(prefs.getBoolean(SessionManagment.Check_Instructions, true));
        assertTrue(prefs.contains(SessionManagment.ConfiguredDatabase));
        assertFalse(prefs.getBoolean(SessionManagment.ConfiguredDatabase, true));

        // The menu screen is opened after the save.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(Activity_main.class.getName(), next.getComponent().getClassName());
    }
}
