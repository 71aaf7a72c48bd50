/*
 * Looks up a consolidate by the number the user types, shows its details in a card and a list, and
 * offers a spinner to view its bags, open it or close it. A search runs GetConsolidateDetails off
 * the main thread. It reads the server and database from the saved session, calls a SOAP service,
 * and replaces the shared Consolidate.ConsolidateDetails list with an entry built from the reply.
 * The open and close tasks call their own services and, on a result of 1 or below, set option and
 * message and run the same search again, so the refreshed screen shows their status text. Fields
 * such as ConsolidateString, BagsInteger, option and message carry state between these callbacks.
 */
package belderen.controlbox.net;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import belderen.controlbox.net.Models.Consolidate;
import belderen.controlbox.net.Utils.Conectivity;
import belderen.controlbox.net.Utils.SessionManagment;
import belderen.controlbox.net.Utils.SoapHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class Activity_Consolidate extends AppCompatActivity{

    RecyclerView ListDetailsConsolidate;

    /**
     * Created once in Addview but attached to the list only in EnableItem(1), after a search
     * succeeds.
     */
    Adapter_Consolidate adapterConsolidate;

    LinearLayoutManager layoutManagerConsolidate;

    Button btnGetDetails;

    EditText txtConsolidateNumber;

    /**
     * Number from the last search that passed the empty check. The open, close and view-bag
     * actions use this value rather than the text field, which EnableItem clears after every
     * search.
     */
    String ConsolidateString = "";

    Animation fade_in;

    CardView cardView;

    Animation fade_out;

    LinearLayout conteninfo;

    /**
     * SOAP endpoint and, below, namespace, both read from string resources in onCreate before any
     * task can start.
     */
    String UrlService;

    String Namespace;

    /**
     * Created again by each background task to read the server and database stored for the user.
     */
    SessionManagment SessionM;

    /**
     * Written on the background thread by GetConsolidateDetails from the latest reply.
     */
    int IdConsolidateInteger;

    /**
     * Bag count of the last loaded consolidate, 0 until a search returns. DisplayDialogOption
     * checks it to choose the immediate or delayed path to the bag screen.
     */
    int BagsInteger;

    int WaybillsInteger;

    /**
     * 0 after a typed search, 1 after an open and 2 after a close.
     * GetConsolidateDetails.onPostExecute shows message instead of the id when it is 1 or 2.
     */
    int option;

    Spinner SpinnerOptions ;

    /**
     * Status text set by the open or close task just before its reload, then shown by the search
     * result that follows.
     */
    String message;

    TextView txtOption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consolidate);
        // Both values must be set before any task runs, since each task reads them in
        // doInBackground.
        UrlService = getString(R.string.Server_config);
        Namespace =  getString(R.string.NameSpace_config);
        // Addview has to run before the listeners below are attached, because it looks up the
        // spinner and the text field that they use.
        Addview();
        ToolBar();
        btnGetDetails = (Button)findViewById(R.id.btnSearchCon);
        btnGetDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String consolidateText = txtConsolidateNumber.getText().toString();
                // An empty entry only marks the field with an error. No search starts and no state
                // changes.
                if(consolidateText.equals("") ){
                    txtConsolidateNumber.setError(getString(R.string.PleaseFillthisField));
                }else
                {
                    ConsolidateString = consolidateText;
                    // Resetting option makes the result banner show the id instead of a leftover
                    // open or close message.
                    option = 0;
                    LoadConsolidate();
                }
            }
        });
        SpinnerOptions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen item's text, not its position, decides the action in
                // DisplayDialogOption.
                DisplayDialogOption(SpinnerOptions.getItemAtPosition(position).toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Loads the two fade animations and hides the option label, spinner, info banner, list and
     * card, so only the search field shows until a result arrives. The list gets its layout
     * manager here.
     */
    private void Addview() {
        fade_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        fade_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        txtOption = (TextView)findViewById(R.id.textViewoption);
        txtOption.setVisibility(View.INVISIBLE);
        SpinnerOptions = (Spinner)findViewById(R.id.Options);
        SpinnerOptions.setVisibility(View.INVISIBLE);
        conteninfo = (LinearLayout) findViewById(R.id.InfoBag);
        conteninfo.setVisibility(View.INVISIBLE);
        txtConsolidateNumber = (EditText)findViewById(R.id.txtConsolidateNumber);
        ListDetailsConsolidate = (RecyclerView)findViewById(R.id.reciclerConsolidate);
        layoutManagerConsolidate = new LinearLayoutManager(getApplicationContext());
        ListDetailsConsolidate.setLayoutManager(layoutManagerConsolidate);
        ListDetailsConsolidate.setVisibility(View.INVISIBLE);
        cardView = (CardView)findViewById(R.id.card1);
        cardView.setVisibility(View.INVISIBLE);
        adapterConsolidate = new Adapter_Consolidate();
    }

    /**
     * Uses a separate title TextView, so the toolbar's own title is set to empty. The back arrow
     * starts the main screen and finishes this one, with the same right-slide animation as
     * onBackPressed.
     */
    private void ToolBar() {
        TextView title = (TextView) findViewById(R.id.toolbar_title);
        title.setText(R.string.Consolidate_header);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_consolidate);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_back);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent main = new Intent(getApplicationContext(),Activity_main.class);
                startActivity(main);
                overridePendingTransition(R.anim.right_in,R.anim.right_out);
                finish();
            }
        });
    }

    /**
     * Back starts the main screen explicitly and finishes this one, the same as the toolbar arrow.
     */
    @Override
    public void onBackPressed() {
        Intent main = new Intent(getApplicationContext(),Activity_main.class);
        startActivity(main);
        overridePendingTransition(R.anim.right_in,R.anim.right_out);
        finish();
    }

    /**
     * Dispatches on the text of the chosen item by comparing it with string resources. Resetting
     * the selection to 0 first lets the same action be picked again later, since the listener does
     * not fire when the already selected item is chosen.
     */
    private void DisplayDialogOption(String positionSelected) {
        SpinnerOptions.setSelection(0);
        if(positionSelected.equals(getString(R.string.ViewBag))){
            // With bags, the bag screen opens at once. With zero bags, a notice shows first and
            // the same screen opens 600 ms later. Both paths pass the consolidate number as the
            // ConsolidateId extra and finish this activity.
            if(BagsInteger != 0){
                Intent LaunchViewBag = new Intent(getApplicationContext(),Activity_ViewBag.class);
                LaunchViewBag.putExtra("ConsolidateId",ConsolidateString);
                startActivity(LaunchViewBag);
                overridePendingTransition(R.anim.left_in,R.anim.left_out);
                finish();
            }else {
                ShowInfo(getString(R.string.Consolidate_no_bag),false);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent LaunchViewBag = new Intent(getApplicationContext(),Activity_ViewBag.class);
                        LaunchViewBag.putExtra("ConsolidateId",ConsolidateString);
                        startActivity(LaunchViewBag);
                        overridePendingTransition(R.anim.left_in,R.anim.left_out);
                        finish();
                    }
                }, 600);
            }
        }else if(positionSelected.equals(getString(R.string.OpenConso))){
            // The user must confirm first. The open request is sent only after OK and a
            // connectivity check.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.OpenConsolidate)+ConsolidateString+" ?")
                    .setPositiveButton(getString(R.string.bntOk), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if(Conectivity.IsConected(getApplicationContext())){
                                OpenConsolidate openConsolidate = new OpenConsolidate();
                                openConsolidate.execute(ConsolidateString);
                            }
                            else ShowInfo(getString(R.string.NetWorkConnection), false);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }else if(positionSelected.equals(getString(R.string.CloseConso))){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.CloseConsolidate)+ConsolidateString+" ?")
                    .setPositiveButton(getString(R.string.bntOk), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if(Conectivity.IsConected(getApplicationContext())){
                                CloseConsolidate closeConsolidate = new CloseConsolidate();
                                // Closing also sends the phone's current time from getDatePhone,
                                // along with the consolidate number.
                                closeConsolidate.execute(ConsolidateString,getDatePhone());
                            }
                            else ShowInfo(getString(R.string.NetWorkConnection), false);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Formats the current device time in the default time zone with a 24-hour clock, so 3 pm gives
     * 15 in the hour field.
     */
    private String getDatePhone() {
        Calendar cal = new GregorianCalendar();
        Date dat = cal.getTime();
        SimpleDateFormat FormatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String DateFormat = FormatDate.format(dat);
        return DateFormat;
    }

    /**
     * The state argument selects what the screen shows. 1 shows the results and binds the adapter,
     * 2 is loading, and 3 resets after a failed search. Any value also clears the input field.
     */
    public void EnableItem(int state) {
        if(state == 1){
            cardView.setVisibility(View.VISIBLE);
            cardView.startAnimation(fade_in);
            ListDetailsConsolidate.setVisibility(View.VISIBLE);
            ListDetailsConsolidate.startAnimation(fade_in);
            // Setting the adapter here, on every successful search, makes the list draw from the
            // freshly filled data.
            ListDetailsConsolidate.setAdapter(adapterConsolidate);
            SpinnerOptions.setVisibility(View.VISIBLE);
            SpinnerOptions.startAnimation(fade_in);
            txtOption.setVisibility(View.VISIBLE);
            txtOption.startAnimation(fade_in);
            btnGetDetails.setBackgroundResource(R.drawable.view_buttons_style);
            btnGetDetails.setText(R.string.Search);
            btnGetDetails.setEnabled(true);
        } else if (state == 2) {
            // While loading, the button is disabled, so a second search cannot start until
            // onPostExecute calls EnableItem with 1 or 3.
            btnGetDetails.setBackgroundResource(R.drawable.view_buttons_enable);
            btnGetDetails.setText(R.string.Loading);
            btnGetDetails.setEnabled(false);
        } else if (state == 3){
            // Fades the options out only if they were showing. The 700 ms delay lets the fade-out
            // finish before the views are hidden, since the animation alone leaves them visible.
            if(SpinnerOptions.getVisibility() == View.VISIBLE){
                SpinnerOptions.startAnimation(fade_out);
                txtOption.startAnimation(fade_out);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SpinnerOptions.setVisibility(View.INVISIBLE);
                        txtOption.setVisibility(View.INVISIBLE);

                    }
                }, 700);
            }
            btnGetDetails.setBackgroundResource(R.drawable.view_buttons_style);
            btnGetDetails.setText(R.string.Search);
            btnGetDetails.setEnabled(true);
        }
        // Runs for every state, including 2, so the field empties as soon as a search starts.
        // ConsolidateString still holds the number.
        CleanFormulary();
    }

    private void CleanFormulary() {
        EditText consolidateNumber = (EditText) findViewById(R.id.txtConsolidateNumber);
        consolidateNumber.setText("");
    }

    /**
     * Used both by the search button and by the open and close tasks to refresh. Without a
     * connection it shows the error, restores the button with EnableItem(3) and starts no task.
     */
    private void LoadConsolidate(){
        if(Conectivity.IsConected(getApplicationContext())){
            ShowInfo(getString(R.string.LoadingStatusConsolidate)+" "+ConsolidateString, true);
            GetConsolidateDetails getConsolidateDetails = new GetConsolidateDetails();
            getConsolidateDetails.execute(ConsolidateString);
        }else {
            ShowInfo(getString(R.string.NetWorkConnection),false);
            EnableItem(3);
        }
    }

    /**
     * isInfo set to true hides the alert icon for an informational message. false shows it for an
     * error.
     */
    private void ShowInfo(String msg,boolean isInfo) {
        // Once the banner is shown it stays visible. Later calls only replace its text and alert
        // icon.
        TextView txtInfo = (TextView) findViewById(R.id.txtinfo);
        txtInfo.setText(msg);
        ImageView alerta = (ImageView) findViewById(R.id.imgalert);
        conteninfo.setVisibility(View.VISIBLE);
        if (isInfo){
            alerta.setVisibility(View.GONE);
        }else {
            alerta.setVisibility(View.VISIBLE);
        }
    }

    /**
     * onPreExecute disables the button on the main thread before the network call, and
     * onPostExecute re-enables it through state 1 or 3.
     */
    public class GetConsolidateDetails extends AsyncTask<String,Integer,String[]>{
        String consoId;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            EnableItem(2);
        }
        @Override
        protected String[] doInBackground(String... params) {
            String MethodName = "GetConsolidateDetails";
            // Server and database come from the saved session and are sent to the service along
            // with the id.
            SessionM = new SessionManagment(getApplicationContext());
            HashMap<String, String> UserSessionDetails = SessionM.GetUserPreferences();
            String DATABASE = UserSessionDetails.get("Database");
            String SERVER = UserSessionDetails.get("Server");
            consoId = params[0];
            HashMap<String,String>DataAndTags = new HashMap<String, String>();
            DataAndTags.put("ConsolidateId",consoId);
            DataAndTags.put("server",SERVER);
            DataAndTags.put("Database",DATABASE);
            SoapObject MethodCall = SoapHelper.WebServiceCallWithProperties(UrlService,MethodName,Namespace,DataAndTags);
            // Only indexes 0 to 7 are filled. If the reply has no records, every slot stays null,
            // and onPostExecute checks index 0 for that case.
            String[] Results = new String[10];
            // The first property of the reply holds the records, and each one is read in the loop
            // below.
            SoapObject Response = (SoapObject)MethodCall.getProperty(0);
            // Each pass overwrites the same slots and clears the shared list before adding to it.
            // After the loop, both therefore hold only the last record.
            for(int index =0;index<Response.getPropertyCount();index++){
                SoapObject CastResponse = (SoapObject)Response.getProperty(index);
                Results[0] = CastResponse.getProperty("intIdConsolidate").toString();
                IdConsolidateInteger = Integer.parseInt(Results[0]);

                Results[1] = CastResponse.getProperty("strAgency").toString();
                // The minimum date value marks a date that was never set, and it is shown as None.
                // The flight date below follows the same rule.
                if(CastResponse.getProperty("datCloseDate").toString().equals("0001-01-01T00:00:00")){
                    Results[2] = "None";
                }else{
                    Results[2] = CastResponse.getProperty("datCloseDate").toString();
                }
                if(CastResponse.getProperty("datFlightDate").toString().equals("0001-01-01T00:00:00")){
                    Results[3] = "None";
                }else{
                    Results[3] = CastResponse.getProperty("datFlightDate").toString();
                }
                Results[4] = CastResponse.getProperty("intBags").toString();
                // The parsed bag count is kept in a field because DisplayDialogOption reads it
                // after the task ends.
                BagsInteger = Integer.parseInt(Results[4]);

                Results[5] = CastResponse.getProperty("intWaybills").toString();

                WaybillsInteger = Integer.parseInt(Results[5]);
                Results[6] = CastResponse.getProperty("strCountry").toString();
                // An empty air waybill comes back as the text anyType{}, which is shown as None.
                if(CastResponse.getProperty("strAwb").toString().equals("anyType{}")){
                    Results[7] = "None";
                }else {
                    Results[7] = CastResponse.getProperty("strAwb").toString();
                }
                // Clearing first keeps the shared static list at a single entry for each search.
                Consolidate.ConsolidateDetails.clear();
                Consolidate.ConsolidateDetails.add(new Consolidate(IdConsolidateInteger,
                                                                   Results[1],
                                                                   Results[2],
                                                                   Results[3],
                                                                   BagsInteger,
                                                                   WaybillsInteger,
                                                                   Results[6],
                                                                   Results[7]));
            }
            return Results;
        }
        @Override
        protected void onPostExecute(String[] strings) {
            super.onPostExecute(strings);
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Hides the keyboard, using the focused view's window token.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            // The card and list are hidden only after the delay so the fade-out can play. A view
            // animation does not change visibility, so the views would return at full opacity if
            // nothing hid them. An answer with no entry leaves the id null: not found too.
            if(strings[0] == null || strings[0].equals("0")){
                if(cardView.getVisibility() == View.VISIBLE){
                    cardView.startAnimation(fade_out);
                    ListDetailsConsolidate.startAnimation(fade_out);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cardView.setVisibility(View.INVISIBLE);
                            ListDetailsConsolidate.setVisibility(View.INVISIBLE);
                        }
                    }, 700);
                }
                ShowInfo(getString(R.string.ConsolidateNotFound),false);
                EnableItem(3);
            }else {
                // After an open or close, the banner shows that action's status message. After a
                // plain search, it shows the id.
                if(option ==1 |option ==2 ){
                    ShowInfo(message,true);
                }
                else ShowInfo(strings[0],true);
                EnableItem(1);
            }
        }
    }

    /**
     * Sends the consolidate number and the phone's time, and returns the first property of the
     * reply as text for onPostExecute to parse.
     */
    private class CloseConsolidate extends AsyncTask<String,Integer,String> {
        @Override
        protected String doInBackground(String... params) {
            String MethodName = "CloseConsolidate";
            SessionM = new SessionManagment(Activity_Consolidate.this);
            HashMap<String, String> UserSessionDetails = SessionM.GetUserPreferences();
            String DATABASE = UserSessionDetails.get("Database");
            String SERVER = UserSessionDetails.get("Server");
            HashMap<String,String>DataAndTags = new HashMap<String, String>();
            DataAndTags.put("Consolidate",params[0]);
            DataAndTags.put("Date",params[1]);
            DataAndTags.put("server",SERVER);
            DataAndTags.put("database",DATABASE);
            SoapObject MethodCall = SoapHelper.WebServiceCallWithProperties(UrlService,MethodName,Namespace,DataAndTags);
            return MethodCall.getProperty(0).toString();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A result of 1 and any result below 1 both set option to 2 with a close status text
            // and reload, so the card shows the new state. A result above 1 changes nothing on
            // screen.
            int ResultValue = Integer.parseInt(s);

            if(ResultValue ==1){
                message=getString(R.string.ClosingConsolidate);
                option =2 ;
                LoadConsolidate();
            }else if(ResultValue<1){
                message=getString(R.string.ClosedConsolidate);
                option =2;
                LoadConsolidate();
            }
        }
    }

    /**
     * Sends only the consolidate number, and returns the first property of the reply as text.
     */
    private class OpenConsolidate extends AsyncTask<String,Integer,String> {
        @Override
        protected String doInBackground(String... params) {
            String MethodName = "OpenConsolidate";
            SessionM = new SessionManagment(Activity_Consolidate.this);
            HashMap<String, String> UserSessionDetails = SessionM.GetUserPreferences();
            String DATABASE = UserSessionDetails.get("Database");
            String SERVER = UserSessionDetails.get("Server");
            HashMap<String,String>DataAndTags = new HashMap<String, String>();
            DataAndTags.put("Consolidate",params[0]);
            DataAndTags.put("server",SERVER);
            DataAndTags.put("database",DATABASE);
            SoapObject MethodCall = SoapHelper.WebServiceCallWithProperties(UrlService,MethodName,Namespace,DataAndTags);
            return MethodCall.getProperty(0).toString();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Follows the same rule as closing. A result of 1 gives the opening text and a result
            // below 1 the opened text, both with option 1 before the reload. A result above 1 does
            // nothing.
            int Result = Integer.parseInt(s);
            if(Result ==1){
                message = getString(R.string.OpeningConsolidate);
                option= 1;
                LoadConsolidate();
            }else if(Result<1){
                message = getString(R.string.OpenedConsolidate);
                option = 1;
                LoadConsolidate();
            }

        }
    }
}
