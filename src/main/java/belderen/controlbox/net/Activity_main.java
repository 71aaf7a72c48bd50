/*
 * Home screen shown after sign-in. Six buttons each open one feature screen and finish this one.
 * The drawer header shows the stored user's name, location and company, and the drawer menu offers
 * sign-out or the offline guides screen. onCreate depends on Addview running first, because
 * Addview finds the buttons and creates the session manager that the rest of onCreate uses. An
 * instructions dialog appears until the user has pressed its OK button once. Back closes an open
 * drawer; otherwise a first press shows a hint and a second press exits.
 */
package belderen.controlbox.net;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import belderen.controlbox.net.Utils.SessionManagment;

import java.io.File;
import java.util.HashMap;

public class Activity_main extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    //Drawer Layout
    private ActionBarDrawerToggle ActionBarT;
    /**
     * The drawer holding the navigation menu, opened from the toolbar icon and closed by Back or
     * by selecting a menu item.
     */
    DrawerLayout Menu;
    //ButtonsChoice
    Button btnOpenStatusActivity, btnOpenPODActivity, btnOpenTrackingActivity, btnOpenConsolidate, btnOpenStatusConsolidate, btnOpenPODLaFuente;
    //Session
    SessionManagment SessionM;
    /**
     * Set by the first Back press while the drawer is closed and never reset in this class, so any
     * later Back press finishes the screen.
     */
    boolean exitboolen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_principal);
        // Must run before the listeners below and the SessionM read, since it assigns those
        // fields.
        Addview();
        ToolBar();
        // Every button opens its screen with the left_in/left_out animation and finishes this one.
        // Coming back therefore depends on the target starting Activity_main again, as
        // Activity_Tracking does.
        btnOpenStatusActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent OpenStatusActivity = new Intent(getApplicationContext(), Activity_StatusWaybill.class);
                startActivity(OpenStatusActivity);
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
                finish();
            }
        });
        btnOpenPODActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent OpenPodActivity = new Intent(getApplicationContext(), Activity_Pod.class);
                startActivity(OpenPodActivity);
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
                finish();
            }
        });
        btnOpenPODLaFuente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent OpenPodLafuente = new Intent(getApplicationContext(), Activity_Pod_Lafuente.class);
                startActivity(OpenPodLafuente);
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
                finish();
            }
        });

        btnOpenTrackingActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startActivityTraking = new Intent(getApplicationContext(), Activity_Tracking.class);
                startActivity(startActivityTraking);
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
                finish();
            }
        });
        btnOpenStatusConsolidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startStatusConsolidate = new Intent(getApplicationContext(), Activity_StatusConsolidate.class);
                startActivity(startStatusConsolidate);
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
                finish();
            }
        });
        btnOpenConsolidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent Consolidate = new Intent(getApplicationContext(), Activity_Consolidate.class);
                startActivity(Consolidate);
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
                finish();
            }
        });

        //Check Instructions
        Boolean ViewInstruccion = SessionM.GetCheckInstructions();
        // Shown while the stored flag is false; the dialog's OK button is the only thing here that
        // sets it.
        if (ViewInstruccion == false) {
            AlertDialogInicialConfiguration();
        }

    }

    private void Addview() {
        btnOpenStatusActivity = (Button) findViewById(R.id.btnStatus);
        btnOpenPODActivity = (Button) findViewById(R.id.btnPOD);
        btnOpenTrackingActivity = (Button) findViewById(R.id.btnTraking);
        btnOpenConsolidate = (Button) findViewById(R.id.btnConsolidate);
        btnOpenStatusConsolidate = (Button) findViewById(R.id.bntStatusConsol);
        btnOpenPODLaFuente = (Button) findViewById(R.id.btnpodEspecial);
        //Menu Options
        Menu = (DrawerLayout) findViewById(R.id.DrawerMenu);
        ActionBarT = new ActionBarDrawerToggle(this, Menu, R.string.Open, R.string.Close);
        Menu.addDrawerListener(ActionBarT);
        // Synced right after attaching, so the toggle's state matches the drawer from the start.
        ActionBarT.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.MenuUserOptions);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setNavigationItemSelectedListener(this);
        // Index 0 is the first header inflated into the navigation view, where the three user
        // labels live.
        View HeaderView = navigationView.getHeaderView(0);
        TextView txtPersonName = (TextView) HeaderView.findViewById(R.id.txtPersonName);
        TextView txtUbication = (TextView) HeaderView.findViewById(R.id.txtUbication);
        TextView txtCompanyName = (TextView) HeaderView.findViewById(R.id.txtCompanyName);
        //Session
        SessionM = new SessionManagment(this);
        HashMap<String, String> UserSessionDetails = SessionM.GetUserPreferences();//get user information in shared preferences
        // Each of the four keys is read and trimmed directly, so every one must be present in the
        // stored preferences.
        String UBICATION = UserSessionDetails.get("Ubication").trim();
        String NAME = UserSessionDetails.get("CbmUser").toUpperCase().trim();
        String COMPANYNAME = UserSessionDetails.get("CbmUserName").toUpperCase().trim();
        String LAFUENTE = UserSessionDetails.get("usuariolafuente").trim();
        txtPersonName.setText(NAME);
        txtUbication.setText(UBICATION);
        txtCompanyName.setText(COMPANYNAME);

        //Mostrar pod lafuente o no
        if (LAFUENTE.equals("false"))
            btnOpenPODLaFuente.setVisibility(View.GONE);

    }

    private void ToolBar() {
        TextView titleToolbar = findViewById(R.id.toolbar_title);
        titleToolbar.setText("");
        Toolbar toolbar = findViewById(R.id.toolbar_principal);
        toolbar.setTitle("");
        toolbar.setBackgroundResource(R.color.Color_empy);
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //ShowMenu
                Menu.openDrawer(GravityCompat.START);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Closing an open drawer takes priority, so that press never counts toward the two-press
        // exit.
        if (Menu.isDrawerOpen(GravityCompat.START)) {
            Menu.closeDrawer(GravityCompat.START, true);
        } else {
            if (exitboolen == true) {
                finish();
            }
            else {
                Toast.makeText(getApplicationContext(),getString(R.string.exit_app),Toast.LENGTH_SHORT).show();
                exitboolen = true;
            }

        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The two ids are checked independently. Returning false means NavigationView does not
        // mark the tapped item as selected.
        int id = item.getItemId();
        if (id == R.id.MenuProfile) {
            Menu.closeDrawer(GravityCompat.START, true);
            // Clearing the preferences drops the values held in memory too, and deleting their file
            // (in this user's data folder) ends the session. If the delete fails the user stays
            // here and is asked to try again.
            getSharedPreferences("CBMobileClientPreferences", MODE_PRIVATE).edit().clear().commit();
            File f = new File(getApplicationInfo().dataDir, "shared_prefs/CBMobileClientPreferences.xml");
            Boolean deleted = f.delete();
            if (!deleted) {
                Toast.makeText(getApplicationContext(), getString(R.string.Tray_again), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.See_you), Toast.LENGTH_SHORT).show();
                // After two seconds, Activity_Initial is started with NEW_TASK|CLEAR_TASK, which
                // removes this and every other activity of the task, so Back cannot return to the
                // signed-in screens.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(Activity_main.this, Activity_Initial.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    }
                }, 2000);
            }
        }

        // Unlike the feature buttons, this does not finish the home screen, so Back from the
        // offline guides can land here.
        if (id == R.id.ConfigurationOffline) {
            Menu.closeDrawer(GravityCompat.START, true);
            Intent LaunchConfigurationMode = new Intent(this,Activity_OfflineGuides.class);
            startActivity(LaunchConfigurationMode);
            overridePendingTransition(R.anim.left_in,R.anim.left_out);
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem Item) {
        // The drawer toggle gets the first look at the item; whatever it returns, the superclass
        // handler still runs and decides the result.
        if (ActionBarT.onOptionsItemSelected(Item)) {

        }
        return super.onOptionsItemSelected(Item);
    }

    /**
     * The dialog cannot be cancelled, so pressing OK is the only way out. OK stores the flag that
     * stops onCreate from showing it again.
     */
    public void AlertDialogInicialConfiguration() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_main.this);
        builder.setTitle(getString(R.string.WorkOfflineTitle)).setCancelable(false).setMessage(getString(R.string.InfoInitial)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SessionM.SaveInstructions(true);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
