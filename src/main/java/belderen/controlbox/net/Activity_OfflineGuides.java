/*
 * Shows pending and uploaded guides in two tabs and, when the device reports a connection,
 * refreshes the local status table from the web service in the background. LoadStatus shows a
 * progress dialog that cannot be dismissed, calls GetStatusDelivery with the server and database
 * saved in the session, and rewrites the status rows through SqlHelper. It then marks the database
 * as configured in the session, or shows a network-error toast when the call returns null. The
 * system back key and the toolbar arrow both lead to Activity_main and finish this screen.
 */
package belderen.controlbox.net;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import belderen.controlbox.net.Utils.Conectivity;
import belderen.controlbox.net.Utils.SessionManagment;
import belderen.controlbox.net.Utils.SoapHelper;
import belderen.controlbox.net.Utils.SqlHelper;

import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * Offline configuration: when connected, refreshes the local status catalogue from the service,
 * and shows the pending and the uploaded guides in two tabs.
 */
public class Activity_OfflineGuides extends AppCompatActivity {

    /**
     * Created in onCreate and read later on LoadStatus's worker thread, so it has to exist before
     * the task is executed.
     */
    SessionManagment SessionM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_guides);
        // Has to run before LoadStatus is executed further down, because doInBackground reads the
        // session preferences through this field.
        SessionM = new SessionManagment(this);
        ToolBar();

        ViewPager Pager = (ViewPager) findViewById(R.id.viewpager_offline);
        // Position 0 gives the pending fragment and any other position the uploaded one; since
        // getCount answers 2, only positions 0 and 1 are ever asked for.
        Pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0)
                    return Fragmento_PendingGuides.newInstance();
                return Fragmento_UploadGuides.newInstance();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Titles follow the same order as getItem, so tab 0 is labelled PendingGuides over
                // the pending fragment.
                return getString(position == 0 ? R.string.PendingGuides : R.string.UploadedGuides);
            }
        });
        TabLayout Tabs = (TabLayout) findViewById(R.id.tabs_offline);
        // The tabs take their labels from getPageTitle of the adapter set above and switch pages
        // with the pager.
        Tabs.setupWithViewPager(Pager);

        // With no connection only a toast is shown; the status table keeps its old rows and the
        // configured flag is not set.
        if (Conectivity.IsConected(getApplicationContext())) {
            new LoadStatus().execute();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.NetWorkConnection), Toast.LENGTH_LONG).show();
        }
    }

    private void ToolBar() {
        TextView titleToolbar = (TextView) findViewById(R.id.toolbar_title);
        titleToolbar.setText(R.string.Offline_header);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_offline);
        // The header text lives in the toolbar_title view, so the toolbar's own title is blanked
        // to avoid a second title.
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_back);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routed through onBackPressed so that the arrow and the system back key behave
                // the same.
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back starts a fresh Activity_main rather than popping the stack, and finish removes this
        // screen so it is not left underneath.
        Intent main = new Intent(getApplicationContext(), Activity_main.class);
        startActivity(main);
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
        finish();
    }

    /**
     * Replaces the local STATUS table with the delivery statuses of GetStatusDelivery; each row's
     * index serves as its id.
     */
    private class LoadStatus extends AsyncTask<String, Integer, Boolean> {
        ProgressDialog LoadStatusDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user waits for the refresh; it is dismissed only in
            // onPostExecute.
            LoadStatusDialog = new ProgressDialog(Activity_OfflineGuides.this);
            LoadStatusDialog.setMessage(getString(R.string.LoadingStatus));
            LoadStatusDialog.setCancelable(false);
            LoadStatusDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... Params) {
            String MethodName = "GetStatusDelivery";
            HashMap<String, String> UserSessionDetails = SessionM.GetUserPreferences();
            HashMap<String, String> DataAndTags = new HashMap<String, String>();
            DataAndTags.put("server", UserSessionDetails.get("Server"));
            DataAndTags.put("Database", UserSessionDetails.get("Database"));
            // A null result stands for a failed call: the task returns false before touching the
            // table, so the old statuses survive.
            SoapObject MethodCall = SoapHelper.WebServiceCallWithProperties(getString(R.string.Server_config), MethodName, getString(R.string.NameSpace_config), DataAndTags);
            if (MethodCall == null)
                return false;
            // Each property of the result is one row object carrying the status text under
            // strComments.
            SoapObject Response = (SoapObject) MethodCall.getProperty("GetStatusDeliveryResult");
            SqlHelper sqlHelper = new SqlHelper(Activity_OfflineGuides.this);
            // Old rows are deleted before inserting, so the table holds only this answer; three
            // rows, for example, get ids 0, 1 and 2 from the loop index.
            sqlHelper.DeleteOldStatus();
            for (int index = 0; index < Response.getPropertyCount(); index++) {
                SoapObject RowResponse = (SoapObject) Response.getProperty(index);
                sqlHelper.InsertNewStatus(index, RowResponse.getProperty("strComments").toString());
            }
            // Set only after every row has been inserted, so a failed call never marks the
            // database as configured.
            SessionM.SaveConfiguredDatabase(true);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean Configured) {
            super.onPostExecute(Configured);
            LoadStatusDialog.dismiss();
            // False comes only from the null-call branch; a successful refresh closes the dialog
            // silently.
            if (!Configured)
                Toast.makeText(getApplicationContext(), getString(R.string.NetWorkError), Toast.LENGTH_LONG).show();
        }
    }
}
