/*
 * Records a new status for a consolidate through SOAP calls that SoapHelper makes. On creation the
 * screen loads status names from the server into a spinner. Pressing Done checks the form, then
 * starts a chain of AsyncTasks: GetConsolidateDetails looks up the consolidate, GetAllBagNumber
 * counts its waybills, and after the user confirms, InsertStatusConsolidate sends the new status.
 * The fields GetConsolidateId, GetDate, GetComments and statusSelected carry form values from the
 * UI thread to that last task. EnableItem locks the save button while a task runs, and ShowInfo
 * shows a banner that hides itself.
 */
package belderen.controlbox.net;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import belderen.controlbox.net.Utils.Conectivity;
import belderen.controlbox.net.Utils.SessionManagment;
import belderen.controlbox.net.Utils.SoapHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class Activity_StatusConsolidate extends AppCompatActivity{

   /**
    * Endpoint and namespace for every SoapHelper call. Both are read from string resources in
    * onPostCreate before any task can start.
    */
   String URLConfig;
   String NameSpace;
   /**
    * Each task's doInBackground replaces this with a new instance, then reads the server, database
    * and user id from it.
    */
   SessionManagment SessionM;
   LinearLayout conten;
    Animation rotar ;
   /**
    * GetConsolidateId, GetDate and GetComments are captured in ClickDone. InsertStatusConsolidate
    * reads them later in the background, so it sends the values as they were when Done was
    * pressed, not the current form text.
    */
   String GetConsolidateId;
   String GetDate;
   String GetComments;
    EditText txtConsolidateid;
    TextView txtDate;
    EditText txtComments;
    ImageButton btncalendar;
    ImageButton btnreload;
    /**
     * Set only by the spinner listener that LoadStatus installs, and null until the spinner
     * reports a selection. It is sent as the status description.
     */
    String statusSelected ;
    Spinner DropDownStatus;
    Button btnSaveNewStatusConsolidate;
    final Handler InfoHandler = new Handler();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setContentView(R.layout.activity_status_consolidate);

        URLConfig = getString(R.string.Server_config);
        NameSpace = getString(R.string.NameSpace_config);
        Addview();
        ToolBar();
        LoadSpinner();

    }



    /**
     * Binds the views and loads the rotation used by the calendar button. The reload button and
     * the info panel start hidden. The date field is disabled, so a date can only come from the
     * picker.
     */
    private void Addview (){
        rotar = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotar);
        btnSaveNewStatusConsolidate = (Button) findViewById(R.id.btnSaveNewStuscons);
        btncalendar = (ImageButton) findViewById(R.id.buttoncalendar);
        btnreload = (ImageButton) findViewById(R.id.buttonreloadspinner);
        btnreload.setVisibility(View.GONE);
        DropDownStatus = (Spinner) findViewById(R.id.spinnerConsolidadoDetails);
        txtConsolidateid = (EditText) findViewById(R.id.txtConsolidateId);
        txtComments = (EditText) findViewById(R.id.txtCommentsPending);
        txtDate = (TextView) findViewById(R.id.txtConsolidateDate);
        txtDate.setEnabled(false);
        conten = (LinearLayout) findViewById(R.id.InfoStatus);
        conten.setVisibility(View.GONE);
    }

    /**
     * The toolbar's own title is blanked because a separate TextView shows the header. The
     * navigation icon leads back to Activity_main the same way the back key does.
     */
    private void ToolBar (){
         TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
            toolbarTitle.setText(R.string.StatusConsolidate_header);
           Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_statusconsolidate);
           toolbar.setTitle("");
           toolbar.setNavigationIcon(R.drawable.ic_back);
           setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent main = new Intent(getApplicationContext(),Activity_main.class);
                startActivity(main);
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
                finish();
            }
        });
    }
    /**
     * Does not call super. It starts Activity_main explicitly, plays the slide transition and
     * finishes this screen, so the main screen is always the one that appears.
     */
    public void onBackPressed() {
            Intent main = new Intent(getApplicationContext(),Activity_main.class);
            startActivity(main);
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
            finish();
    }
    /**
     * Spins the calendar button and opens a date picker that starts on today's date.
     */
    public void clickCalendar (View v){
        btncalendar.startAnimation(rotar);
        DatePickerDialog selectDate = showDatePickerDialog();
        selectDate.show();

    }
    /**
     * Retries the status download after a failed connectivity check.
     */
    public void ClickReload (View v){
           LoadSpinner();
    }
    /**
     * LoadStatus starts only when there is a connection. Otherwise the network message is shown
     * and the reload button appears, so the user can retry through ClickReload.
     */
    private void LoadSpinner (){
        if (Conectivity.IsConected(getApplicationContext()) ) {
            btnreload.setVisibility(View.GONE);
        LoadStatus loadStatus = new LoadStatus();
        loadStatus.execute();
        }else {
            String msgMark = getString(R.string.NetWorkConnection);
            ShowInfo(msgMark,false);
            btnreload.setVisibility(View.VISIBLE);
        }
    }
    /**
     * The checks run in order: an empty id marks the id field, then an empty date fills the date
     * field with the prompt, and only then is the connection checked and the lookup chain started.
     */
    public void ClickDone (View v){
        GetConsolidateId = txtConsolidateid.getText().toString();
        GetDate = txtDate.getText().toString().trim();
        GetComments = txtComments.getText().toString().trim();

        if (GetConsolidateId.equals("")){
            txtConsolidateid.setError(getString(R.string.PleaseFillthisField));
        }else {
                // The date field also shows the prompt when it fails the check. The prompt text
                // has to count as empty too, or a second press would send it as a date.
                if (GetDate.equals("") || GetDate.equals(getString(R.string.PleaseFillthisField))) {
                    txtDate.setTextColor(getResources().getColor(R.color.ColorPrimaryText));
                    txtDate.setText(getString(R.string.PleaseFillthisField));
                } else if (Conectivity.IsConected(getApplicationContext())) {

                    // First link of the chain. It receives the id as typed, untrimmed.
                    GetConsolidateDetails getConsolidateDetails = new GetConsolidateDetails();
                    getConsolidateDetails.execute(GetConsolidateId);
                } else {
                    ShowInfo(getString(R.string.NetWorkConnection), false);
                }
            }
    }

    /**
     * State 1 disables the button and shows the loading text while a task runs. State 2 restores
     * it. Any other value changes nothing.
     */
    private void EnableItem (int state){
        if (state == 1){
            btnSaveNewStatusConsolidate.setEnabled(false);
            btnSaveNewStatusConsolidate.setBackgroundResource(R.drawable.view_buttons_enable);
            btnSaveNewStatusConsolidate.setText(R.string.Loading);

        }else
            if (state == 2) {
                btnSaveNewStatusConsolidate.setEnabled(true);
                btnSaveNewStatusConsolidate.setBackgroundResource(R.drawable.view_buttons_style);
                btnSaveNewStatusConsolidate.setText(R.string.btn_done);
            }
    }

    /**
     * isInfo true hides the alert icon, for a success message. false shows it, for a problem.
     */
    private void ShowInfo (String msg,boolean isInfo){
        TextView txtInfo = (TextView) findViewById(R.id.txtinfo);
        txtInfo.setText(msg);
        ImageView alerta = (ImageView) findViewById(R.id.imgalert);
        conten.setVisibility(View.VISIBLE);
        if (isInfo){
            alerta.setVisibility(View.GONE);
        }else {
            alerta.setVisibility(View.VISIBLE);
        }
        // The handler is created on the UI thread, and it hides the panel 5000 ms after this call.
        // A hide still pending for an earlier message is dropped first.
        InfoHandler.removeCallbacksAndMessages(null);
        InfoHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                conten.setVisibility(View.GONE);
            }
        }, 5000); 
    }

    /**
     * Returns the dialog without showing it, preset to the current year, month and day.
     */
    public DatePickerDialog showDatePickerDialog() {
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The time part is the phone's clock when the date is picked, so the user never
                // chooses it.
                String Time = getDatePhone();
                txtDate.setTextColor(getResources().getColor(R.color.Color_black ));
                // DatePicker months count from zero, so one is added, and there is no zero
                // padding. For example, month 2 and day 5 give "-3-5" after the year, followed by
                // a time such as 14:05:09.
                txtDate.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth + " "+   Time);

            }
        }, mYear, mMonth, mDay);

        return datePickerDialog;

    }
    private String getDatePhone (){
        Calendar cal = new GregorianCalendar();
        Date dat = cal.getTime();
        // "HH" is the hour on a 24-hour clock, so 14:05:09 stays 14:05:09.
        SimpleDateFormat FormatDate = new SimpleDateFormat("HH:mm:ss");
        String DateFormat = FormatDate.format(dat);
        return DateFormat;
    }
    /**
     * The message places the waybill count between two string resources. OK starts
     * InsertStatusConsolidate. Cancel only closes the dialog, and the button is already enabled
     * because GetAllBagNumber restored it.
     */
    public AlertDialog CreateDialogWaybill (String CountWaybills){
        AlertDialog.Builder  builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.ThisConsolidate)+ " "+ CountWaybills + " "+ getString(R.string.HaveCountWaybills))
                .setPositiveButton(getString(R.string.bntOk), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        InsertStatusConsolidate insertStatusConsolidate = new InsertStatusConsolidate();
                        insertStatusConsolidate.execute();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
         return builder.create();
    }
    /**
     * Empties the three text fields after a saved status. The spinner choice and the captured Get
     * fields keep their values.
     */
    public void CleanFormulary(){

        txtConsolidateid.setText("");
        txtComments.setText("");
        txtDate.setText("");
    }

    /**
     * Fills the status spinner. A dialog that cannot be cancelled blocks the screen until
     * onPostExecute dismisses it.
     */
    public class LoadStatus extends AsyncTask<String,Integer,ArrayList>{

        ProgressDialog LoadStatusDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadStatusDialog = new ProgressDialog(Activity_StatusConsolidate.this);
            LoadStatusDialog.setMessage(getString(R.string.LoadingStatus));
            LoadStatusDialog.setCancelable(false);
            LoadStatusDialog.show();
        }

        @Override
        protected ArrayList doInBackground(String... params) {
            String MethodName = "GetStatusConsolidate";
            SessionM =new SessionManagment(Activity_StatusConsolidate.this);
            HashMap<String, String> UserSessionDetails = SessionM.GetUserPreferences();
            String DATABASE = UserSessionDetails.get("Database");
            String SERVER = UserSessionDetails.get("Server");
            HashMap<String,String> DataAndTags = new HashMap<String, String>();
            DataAndTags.put("server", SERVER);
            DataAndTags.put("database",DATABASE);
            // Only the server and database from the session are sent. The method name picks the
            // list of statuses.
            SoapObject MethodCall = SoapHelper.WebServiceCallWithProperties(URLConfig, MethodName, NameSpace, DataAndTags);
            ArrayList StatusListsType = new ArrayList<>();
            // The reply's first property holds one child per status. Each child's strComments
            // becomes a spinner entry, in the order of the reply.
            SoapObject Response = (SoapObject) MethodCall.getProperty(0);
            for (int index =0 ; index < Response.getPropertyCount();index++){
                String StatusType = ((SoapObject)Response.getProperty(index)).getProperty("strComments").toString();
                StatusListsType.add(StatusType);
            }
            return StatusListsType;
        }

        @Override
        protected void onPostExecute(ArrayList arrayList) {
            super.onPostExecute(arrayList);
            ArrayAdapter StatusAdapter = new ArrayAdapter(Activity_StatusConsolidate.this ,android.R.layout.simple_spinner_dropdown_item,arrayList  );
            DropDownStatus.setAdapter(StatusAdapter);
            DropDownStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The text of the chosen entry is what InsertStatusConsolidate later sends.
                    statusSelected = DropDownStatus.getItemAtPosition(position).toString();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // The dialog closes only after the adapter and listener are in place.
            LoadStatusDialog.dismiss();
        }
    }

    /**
     * First link of the Done chain. It asks the server for the consolidate's id and stops the
     * chain if none comes back.
     */
    public class GetConsolidateDetails extends AsyncTask<String,Integer,String[]>{
       String consoId;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The button is locked here and unlocked by a later link, or by onPostExecute when the
            // lookup fails.
            EnableItem(1);
        }

        @Override
        protected String[] doInBackground(String... params) {
            String MethodName = "GetConsolidateDetails";
            SessionM =new SessionManagment(getApplicationContext());
            HashMap<String, String> UserSessionDetails = SessionM.GetUserPreferences();
            String DATABASE = UserSessionDetails.get("Database");
            String SERVER = UserSessionDetails.get("Server");
             consoId = params[0];

            HashMap<String,String> DataAndTags = new HashMap<String, String>();
            DataAndTags.put("ConsolidateId", consoId);
            DataAndTags.put("server", SERVER);
            DataAndTags.put("Database",DATABASE);
            SoapObject MethodCall = SoapHelper.WebServiceCallWithProperties(URLConfig,MethodName,NameSpace,DataAndTags);
            String[] Results;
            // Only slot 0 is ever filled. The loop overwrites it for each child, so the last entry
            // wins: children with ids 7 and 9 leave "9". An empty reply leaves it null.
            Results = new String[10];
            SoapObject Response= (SoapObject) MethodCall.getProperty(0);
            for (int index = 0;index < Response.getPropertyCount();index++){
               Results[0]  = ((SoapObject)Response.getProperty(index)).getProperty("intIdConsolidate").toString();
            }
             return Results;
        }

        @Override
        protected void onPostExecute(String[] strings) {
            super.onPostExecute(strings);
            Log.i("Valor cerro del array",String.valueOf(strings[0]));
            // An id of "0", or none when the answer has no entry, means the consolidate was not
            // found. In that case the chain stops and the button is enabled again.
            if (strings[0] == null || strings[0].equals( "0")){
                ShowInfo(getString(R.string.ConsolidateNotFound),false);
                EnableItem(2);
            }else {
                GetAllBagNumber getAllBagNumber = new GetAllBagNumber();
                // The id returned by the server, not the typed text, is passed on to the count
                // step.
                getAllBagNumber.execute(strings[0]);
            }
        }
    }



    /**
     * Second link. It asks how many waybills the consolidate holds and, depending on the count,
     * either reports it or asks the user to confirm the new status.
     */
    public class GetAllBagNumber extends AsyncTask<String, Integer , Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            String MethodName = "WaybillNumberCountInConsolidate";

            SessionM =new SessionManagment(Activity_StatusConsolidate.this);
            HashMap<String, String> UserSessionDetails = SessionM.GetUserPreferences();
            String DATABASE = UserSessionDetails.get("Database");
            String SERVER = UserSessionDetails.get("Server");
            HashMap<String,String> DataAndTags = new HashMap<String, String>();
            DataAndTags.put("consolidateId", params[0]);
            DataAndTags.put("server", SERVER);
            DataAndTags.put("Database", DATABASE);

            SoapObject MethodCall = SoapHelper.WebServiceCallWithProperties(URLConfig, MethodName, NameSpace, DataAndTags);
            // The reply's first property is read as a decimal integer. Text that is not one makes
            // parseInt throw NumberFormatException in the background.
            String SoapResults = MethodCall.getProperty(0).toString();
            int Result = Integer.parseInt(SoapResults);
            return Result;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
             // The button is unlocked before the count is checked, so it is ready again whether
             // the message or the dialog follows.
             EnableItem(2);
            String CountNumber = String.valueOf(integer);
            // A count of zero only shows a message and ends the chain. Any other count, such as 4,
            // opens the confirmation dialog that shows "4".
            if ("0".equals(CountNumber)){
                ShowInfo(getString(R.string.ThisConsolidate)+" "+CountNumber+" "+ getString(R.string.Waybills_),false);
            }else {
                AlertDialog createDialogWaybill = CreateDialogWaybill(CountNumber);
                createDialogWaybill.show();
            }
        }
    }

    /**
     * Last link, started only from the OK button of the confirmation dialog.
     */
    private class InsertStatusConsolidate extends AsyncTask <String,Integer,ArrayList>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            EnableItem(1);
        }

        @Override
        protected ArrayList doInBackground(String... params) {
            String MethodName = "SetNewStatusConsolidate";
            SessionM = new SessionManagment(Activity_StatusConsolidate.this);
            HashMap<String, String> UserSessionDetails = SessionM.GetUserPreferences();
            String DATABASE = UserSessionDetails.get("Database");
            String SERVER = UserSessionDetails.get("Server");
            String User = UserSessionDetails.get("CbmUserUserId");

            HashMap<String,String> DataAndTags = new HashMap<String, String>();
            // The typed id captured in ClickDone is sent, not the id that GetConsolidateDetails
            // returned.
            DataAndTags.put("consolidateId", GetConsolidateId);
            DataAndTags.put("server", SERVER);
            DataAndTags.put("Database", DATABASE);
            DataAndTags.put("StateDescription", statusSelected);
            // The user id comes from the stored session under CbmUserUserId. Date and comments
            // come from the values captured in ClickDone.
            DataAndTags.put("user",User);
            DataAndTags.put("Date",GetDate);
            DataAndTags.put("Comments",GetComments);

            SoapObject MethodCall = SoapHelper.WebServiceCallWithProperties(URLConfig, MethodName, NameSpace, DataAndTags);

            // Every top-level property of the reply is stored as a string. onPostExecute reads the
            // first, the new status id.
            ArrayList ReplyData = new ArrayList();
           for (int index = 0; index < MethodCall.getPropertyCount(); index++){
                String Data = MethodCall.getProperty(index).toString();
                ReplyData.add(Data);
           }
            return ReplyData;
        }

        @Override
        protected void onPostExecute(ArrayList arrayList) {
            super.onPostExecute(arrayList);
            EnableItem(2);
            // The reply is the new status id. Any other reply (0, or no number) means the status
            // was not saved: the error is shown and the form is kept.
            if (arrayList.isEmpty() || !arrayList.get(0).toString().matches("[1-9][0-9]*")) {
                ShowInfo(getString(R.string.GenericError_body),false);
                return;
            }
            // The success banner hides the alert icon. Only the text fields are cleared, so a
            // second status can be entered without reopening the screen.
            ShowInfo(getString(R.string.ThatWasSuccess),true);
            CleanFormulary();
        }
    }

}
