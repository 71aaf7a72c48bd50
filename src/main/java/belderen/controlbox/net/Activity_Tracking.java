/*
 * Lets the user look up the tracking history of one waybill. The number is typed or filled in by a
 * barcode scan, checked for connectivity, then sent to the SOAP method "GetTraking" by a
 * background task. The task refills the shared AllStatus list with one Status per returned record
 * and hands back the last record's fields. On the UI thread the result either reveals the card and
 * attaches Adapter_Traking to the list, or shows an error and fades the card out. The search
 * button stays disabled while a request runs. Back and the toolbar arrow both start Activity_main
 * afresh and finish this screen.
 */
package belderen.controlbox.net;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import belderen.controlbox.net.Models.Status;
import belderen.controlbox.net.Utils.Conectivity;
import belderen.controlbox.net.Utils.SessionManagment;
import belderen.controlbox.net.Utils.SoapHelper;

import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

import static belderen.controlbox.net.Models.Status.AllStatus;

public class Activity_Tracking extends AppCompatActivity {
    Button btnSearch;
    RecyclerView ListDetails;
    LinearLayoutManager layoutManager;
    EditText txtGuideEntry;
    LinearLayout conteninfo;
    CardView cardView;
    /**
     * Trimmed number of the latest search. It is set in the click handler before the task starts
     * and read again by the task's pre- and post-execute steps for the status text.
     */
    String GuideEntry;
    SessionManagment SessionM;
    /**
     * Built once in Addview but attached to the list only after a lookup that returns at least one
     * record.
     */
    Adapter_Traking adapterTraking;
    /**
     * Loaded in Addview; fade_in plays when the card appears and fade_out before it is hidden
     * again.
     */
    Animation fade_in, fade_out;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Addview and ToolBar find views by id, so they must run after the layout is set here.
        setContentView(R.layout.activity_traking);
        Addview();
        ToolBar();
    }

    private void Addview() {
        fade_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        fade_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        //Text Info
        txtGuideEntry = (EditText) this.findViewById(R.id.txtGuideNumber);

        TextView txtScanBarcode = (TextView) findViewById(R.id.txtOpenScanTracking);
        conteninfo = findViewById(R.id.InfoBag);
        // The info panel starts hidden; ShowInfo is what makes it visible, and nothing here hides
        // it again.
        conteninfo.setVisibility(View.GONE);

        //Recycler list
        ListDetails = (RecyclerView) findViewById(R.id.reciclerDetails);
        layoutManager = new LinearLayoutManager(getApplicationContext());
        ListDetails.setLayoutManager(layoutManager);
        adapterTraking = new Adapter_Traking();
        cardView = (CardView) findViewById(R.id.cardtraking);
        // INVISIBLE rather than GONE, so the card keeps its place in the layout until a lookup
        // succeeds.
        cardView.setVisibility(View.INVISIBLE);
        txtScanBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenScan();
            }
        });
        btnSearch = (Button) findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank or whitespace-only input gets a field error and sends nothing. Otherwise
                // the trimmed text is searched, e.g. "  123 " goes out as "123".
                if (!txtGuideEntry.getText().toString().trim().isEmpty()) {
                    if (Conectivity.IsConected(getApplicationContext())) {
                        GuideEntry = txtGuideEntry.getText().toString().trim();
                        LoadGuideDetails loadGuideDetails = new LoadGuideDetails();
                        // A new task object is made per click because an AsyncTask instance can be
                        // executed only once.
                        loadGuideDetails.execute(GuideEntry);
                    } else {
                        ShowInfo(getString(R.string.NetWorkConnection), false);
                    }
                } else {
                    txtGuideEntry.setError(getString(R.string.PleaseFillthisField));
                }
            }
        });
    }

    private void ToolBar() {
        TextView titleToolbar = (TextView) findViewById(R.id.toolbar_title);
        titleToolbar.setText(R.string.Traking_header);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_tracking);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_back);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent main = new Intent(getApplicationContext(), Activity_main.class);
                startActivity(main);
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Same as the toolbar arrow: Activity_main is started again rather than returned to, and
        // this screen finishes.
        Intent main = new Intent(getApplicationContext(), Activity_main.class);
        startActivity(main);
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
        finish();
    }

    /**
     * isInfo true shows msg as plain info with the alert icon hidden. isInfo false shows the icon,
     * for errors.
     */
    private void ShowInfo(String msg, boolean isInfo) {
        TextView txtInfo = (TextView) findViewById(R.id.txtinfo);
        txtInfo.setText(msg);
        ImageView alerta = (ImageView) findViewById(R.id.imgalert);
        conteninfo.setVisibility(View.VISIBLE);
        if (isInfo) {
            alerta.setVisibility(View.GONE);
        } else {
            alerta.setVisibility(View.VISIBLE);
        }
    }
    //Open Scan Activity
    public void OpenScan() {
        // Starts the ZXing scanner; its answer comes back through onActivityResult.
        IntentIntegrator scannIntent = new IntentIntegrator(this);
        scannIntent.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // parseActivityResult gives null when the request code is not the scanner's, and that case
        // shows the toast. A non-null result only fills the number field, and the search is still
        // left to the user.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanningResult != null) {
            String Content = scanningResult.getContents();
            EditText editTextWayBill = (EditText) findViewById(R.id.txtGuideNumber);
            editTextWayBill.setText(Content);
        } else {
            Toast.makeText(getApplicationContext(), "Read Canceled", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Input is the waybill number. Output is a 10-slot array in which slots 0–3 hold the user,
     * state type, date and comments of the last record read. Slots 4–9 are never filled, and a
     * null slot 0 means no record came back.
     */
    private class LoadGuideDetails extends AsyncTask<String, Integer, String[]> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ShowInfo(getString(R.string.Loading) + GuideEntry, true);
            // Disabling the button keeps a second tap from starting a parallel lookup until
            // onPostExecute re-enables it.
            btnSearch.setEnabled(false);
            btnSearch.setBackgroundResource(R.drawable.view_buttons_enable);
            btnSearch.setText(R.string.Loading);
        }

        @Override
        protected String[] doInBackground(String... strings) {
            String MethodName = "GetTraking";
            String Url = getString(R.string.Server_config);
            String NameSpace = getString(R.string.NameSpace_config);
            String KeyWaybill = "guia";
            SessionM = new SessionManagment(getApplicationContext());
            HashMap<String, String> UserSessionDetails = SessionM.GetUserPreferences();
            String DATABASE = UserSessionDetails.get("Database");
            String SERVER = UserSessionDetails.get("Server");
            HashMap<String, String> DataAndTags = new HashMap<>();
            // The request carries the waybill under "guia", plus the server and database names
            // stored in the user's preferences.
            DataAndTags.put(KeyWaybill, strings[0]);
            DataAndTags.put("server", SERVER);
            DataAndTags.put("database", DATABASE);
            SoapObject MethodCall = SoapHelper.WebServiceCallWithProperties(Url, MethodName, NameSpace, DataAndTags);
            String Results[] = new String[10];
            SoapObject Response = (SoapObject) MethodCall.getProperty("GetTrakingResult");
            // Cleared first so a new search replaces the previous history instead of appending to
            // it.
            AllStatus.clear();
            // Each child of GetTrakingResult is one status record, and Results is overwritten on
            // every pass. For example, three records leave slots 0–3 holding the third one. With
            // zero records the loop never runs and slot 0 stays null.
            for (int index = 0; index < Response.getPropertyCount(); index++) {
                SoapObject CastResponse = (SoapObject) Response.getProperty(index);
                Results[0] = CastResponse.getProperty("strUser").toString();
                Results[1] = CastResponse.getProperty("strStateType").toString();
                Results[2] = CastResponse.getProperty("datRealDate").toString();
                Results[3] = CastResponse.getProperty("strComments").toString();
                AllStatus.add(new belderen.controlbox.net.Models.Status(strings[0], Results[0], Results[1], Results[2], Results[3]));
            }
            return Results;
        }

        @Override
        protected void onPostExecute(String[] results) {
            super.onPostExecute(results);
            // A non-null slot 0 means the loop ran at least once, i.e. the server returned one or
            // more records.
            if (results[0] != null) {
                cardView.setVisibility(View.VISIBLE);
                cardView.startAnimation(fade_in);
                ShowInfo(GuideEntry, true);
                // Only the input box is cleared; GuideEntry still holds the number shown in the
                // info panel.
                txtGuideEntry.setText("");
                // Setting the adapter again on each success makes the list rebuild its rows from
                // scratch.
                ListDetails.setAdapter(adapterTraking);
            } else {
                ShowInfo(getString(R.string.ErrorWaybill), false);
                // The card only needs fading out if an earlier search showed it. The 700 ms delay
                // lets fade_out play before the card is set INVISIBLE.
                if (cardView.getVisibility() == View.VISIBLE) {
                    cardView.startAnimation(fade_out);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cardView.setVisibility(View.INVISIBLE);
                        }
                    }, 700);
                }
            }
            //Enable view Bntns Items
            btnSearch.setEnabled(true);
            // Runs on both outcomes, returning the button to its normal look and label.
            btnSearch.setBackgroundResource(R.drawable.view_buttons_style);
            btnSearch.setText(getString(R.string.Search));
        }
    }
}
