/*
 * Lets the user record a new status for a waybill. On start, if the device is online, LoadStatus
 * fetches status texts from a SOAP service and fills the spinner. The user types or scans a
 * waybill number and picks a date, to which the phone's current time is added. The Done button
 * then runs InsertNewStatus; when the service returns a non-zero id, that task starts
 * CheckAndSentEmail and clears the form. Shared state: StatusSelected is written by the spinner
 * listener and read by the Done button, and the date field holds either the chosen date or the
 * validation message. Each call reads server, database and user from the stored session.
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

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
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

public class Activity_StatusWaybill extends AppCompatActivity {
    ImageButton btnCalendar;
    EditText selectDateDialog;
    /**
     * Written only by the spinner listener installed in LoadStatus.onPostExecute, and null until
     * that listener reports a selection.
     */
    String StatusSelected;
    LinearLayout conten;
    Animation rotar;
    SessionManagment SessionM;
    /**
     * URLConfig and NameSpace are read from string resources in onCreate and used by every SOAP
     * call in the three tasks, so no task may start before onCreate sets them.
     */
    String URLConfig;
    String NameSpace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        URLConfig = getString(R.string.Server_config);
        NameSpace = getString(R.string.NameSpace_config);
        // Must be created before LoadStatus is constructed, because LoadStatus and
        // CheckAndSentEmail read the session in field initializers at construction time.
        SessionM = new SessionManagment(Activity_StatusWaybill.this);
        // Runs before the load task and before any click can reach ShowInfo or the date picker,
        // since it binds btnCalendar, rotar, selectDateDialog and conten, which those use.
        Addview();
        ToolBar();
        // When offline, no status list is loaded and the spinner stays empty; only the connection
        // dialog appears.
        if(Conectivity.IsConected(getApplicationContext())){
            LoadStatus loadStatus = new LoadStatus();
            loadStatus.execute();
        } else{
            CreateDialogConnection();
        }


    }

    private void Addview() {
        btnCalendar = (ImageButton) findViewById(R.id.buttoncalendar);
        rotar = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotar);
        selectDateDialog = (EditText) findViewById(R.id.txtDatePending);
        // Disabled so its text changes only through the date picker or the validation message
        // written by the Done button.
        selectDateDialog.setEnabled(false);
        conten = (LinearLayout) findViewById(R.id.InfoStatus);
        // conten is the info panel, hidden until ShowInfo makes it visible.
        conten.setVisibility(LinearLayout.GONE);
        TextView txtOpenScan = (TextView) findViewById(R.id.lblScanBarcodePOD);
        txtOpenScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenScan();
            }
        });
        Button saveNewStatusButton = (Button) findViewById(R.id.btnDoneStatus);
        saveNewStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Indexes 0 to 3 follow the order InsertNewStatus.doInBackground reads: date,
                // waybill, comments, status. Index 4 is never set.
                String[] Values = new String[5];
                EditText txtWayBill = (EditText) findViewById(R.id.txtWayBill);
                EditText txtComments = (EditText) findViewById(R.id.txtCommentsPending);
                // The waybill is checked before the date, and comments are optional. The date
                // counts as empty when it still holds the validation message, because that message
                // is written into the field itself.
                if (txtWayBill.getText().toString().isEmpty()) {
                    txtWayBill.setError(getString(R.string.PleaseFillthisField));
                } else if (selectDateDialog.getText().toString().isEmpty() || selectDateDialog.getText().toString().equals(getString(R.string.PleaseFillthisField))) {
                    // The error goes into the disabled field in the primary text colour. onDateSet
                    // switches the colour back to black when a real date is chosen.
                    selectDateDialog.setTextColor(getResources().getColor(R.color.ColorPrimaryText));
                    selectDateDialog.setText(getString(R.string.PleaseFillthisField));
                } else {
                    Values[0] = selectDateDialog.getText().toString();
                    Values[1] = txtWayBill.getText().toString();
                    Values[2] = txtComments.getText().toString();
                    Values[3] = StatusSelected;
                    // Connectivity is checked again at save time, because it may have changed
                    // since onCreate.
                    if (Conectivity.IsConected(getApplicationContext())) {
                        InsertNewStatus insertNewStatus = new InsertNewStatus();
                        insertNewStatus.execute(Values);
                    } else {
                        CreateDialogConnection();
                    }
                }
            }
        });
    }

    private void ToolBar() {
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.Status_header);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_status);
        // The empty title lets the custom toolbar_title TextView act as the visible header.
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_back);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts Activity_main again and finishes this screen, with the same slide
                // animation that onBackPressed uses.
                Intent main = new Intent(getApplicationContext(), Activity_main.class);
                startActivity(main);
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Mirrors the toolbar navigation handler, so both ways back behave the same.
        Intent main = new Intent(getApplicationContext(), Activity_main.class);
        startActivity(main);
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
        finish();
    }

    private void ShowInfo(String msg, boolean isInfo) {
        TextView txtInfo = (TextView) findViewById(R.id.txtinfo);
        txtInfo.setText(msg);
        ImageView alerta = (ImageView) findViewById(R.id.imgalert);
        conten.setVisibility(LinearLayout.VISIBLE);
        // isInfo true marks success and hides the alert icon; false shows it.
        if (isInfo == true) {
            alerta.setVisibility(View.GONE);
        } else {
            alerta.setVisibility(View.VISIBLE);
        }
        // The Handler binds to the calling thread's looper. Its callers here, onPostExecute and
        // onActivityResult, run on the UI thread, so hiding the panel touches views on that
        // thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                conten.setVisibility(LinearLayout.GONE);
            }

        }, 5000);
    }

    public void clickCalendar(View v) {
        // Spins the calendar button with the rotar animation, then opens a picker preset to today.
        btnCalendar.startAnimation(rotar);
        DatePickerDialog datePickerDialog = showDatePickerDialog();
        datePickerDialog.show();
    }

    //Se llamo al activity para escanear el codigo de barras del POD
    public void OpenScan() {
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.initiateScan();
    }

    //recogo los resultados del scaneo y se lo asigno al TextBox
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result means IntentIntegrator did not recognise this activity result as a scan,
        // and the user is told the read was cancelled. Otherwise the scanned contents are copied
        // into the waybill field unchanged.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanningResult != null) {
            String Content = scanningResult.getContents();
            EditText editTextWayBill = (EditText) findViewById(R.id.txtWayBill);
            editTextWayBill.setText(Content);
        } else {
            ShowInfo("Read Canceled", false);
        }
    }


    /**
     * Calendar and DatePicker both count months from zero. onDateSet therefore adds one, and the
     * parts are not zero-padded: monthOfYear 2 and dayOfMonth 5 at 14:07:09 produce "<year>-3-5
     * 14:07:09".
     */
    public DatePickerDialog showDatePickerDialog() {
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR); // current year
        int mMonth = c.get(Calendar.MONTH); // current month
        int mDay = c.get(Calendar.DAY_OF_MONTH); // current day

        // create the date picker dialog with default date set to current date
        DatePickerDialog datePickerDialog = new DatePickerDialog(Activity_StatusWaybill.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The time comes from the phone clock when the user confirms the date, not when
                // the picker opened.
                String Time = getDatePhone();
                selectDateDialog.setTextColor(getResources().getColor(R.color.Color_black));
                selectDateDialog.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth + " " + Time);
            }
        }, mYear, mMonth, mDay);

        return datePickerDialog;
    }

    /**
     * Formats only the current 24-hour time as HH:mm:ss in the default time zone. The date part
     * comes from the picker.
     */
    private String getDatePhone() {
        Calendar cal = new GregorianCalendar();
        Date dat = cal.getTime();
        SimpleDateFormat FormatDate = new SimpleDateFormat("HH:mm:ss");
        String DateFormat = FormatDate.format(dat);
        return DateFormat;
    }

    /**
     * Not cancelable, so the only way out is Back, which starts Activity_main without finishing
     * this activity.
     */
    public void CreateDialogConnection() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_StatusWaybill.this);
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.NetWorkConnection))
                .setNegativeButton("Back", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent Login = new Intent(Activity_StatusWaybill.this, Activity_main.class);
                        startActivity(Login);
                    }
                });
        AlertDialog myAlertDialog = builder.create();
        myAlertDialog.show();
    }
    /**
     * Only the three text fields are cleared. The spinner and StatusSelected keep their values, so
     * the next save reuses the same status unless the user changes it.
     */
    public void CleanFormulary() {
        EditText txtDate = (EditText) findViewById(R.id.txtDatePending);
        EditText txtWayBill = (EditText) findViewById(R.id.txtWayBill);
        EditText txtComments = (EditText) findViewById(R.id.txtCommentsPending);
        txtDate.setText("");
        txtWayBill.setText("");
        txtComments.setText("");

    }

    //Task para 1.Guardar el nuevo estatus y 2.Enviar un email al cliente.
    public class InsertNewStatus extends AsyncTask<String, Integer, String> {
        ProgressDialog Loading;
        //variables para guardar el nuevo estatus
        String nrogui;
        String comments;
        String date;
        String statusDescription;
        String db;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Loading = new ProgressDialog(Activity_StatusWaybill.this);
            Loading.setMessage(getString(R.string.SavingStatusLoading));
            // Cancelling the dialog only hides it. The task keeps running, and onPostExecute still
            // calls dismiss.
            Loading.setCancelable(true);
            Loading.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String MethodName = "SaveStatusGuide";
            // The argument order is fixed by the Values array built in the Done button handler.
            // The parts are kept in fields so onPostExecute can pass them on to CheckAndSentEmail.
            nrogui = params[1];
            comments = params[2];
            date = params[0];
            statusDescription = params[3];
            HashMap<String, String> UserSessionDetails = SessionM.GetUserPreferences();
            String DATABASE = UserSessionDetails.get("Database");
            String SERVER = UserSessionDetails.get("Server");
            String User = UserSessionDetails.get("CbmUserUserId");
            db = DATABASE;
            HashMap<String, String> DataAndTags = new HashMap<String, String>();
            DataAndTags.put("StatusDescription", statusDescription);
            DataAndTags.put("nrogui", nrogui);
            DataAndTags.put("Comments", comments);
            DataAndTags.put("date", date);
            DataAndTags.put("user", User);
            DataAndTags.put("server", SERVER);
            DataAndTags.put("database", DATABASE);
            // Runs on the background thread. The first property of the reply is read as the new
            // status id in string form.
            SoapObject MethodCall = SoapHelper.WebServiceCallWithProperties(URLConfig, MethodName, NameSpace, DataAndTags);
            String Result = MethodCall.getProperty(0).toString();
            Log.e("Resultado", Result);

            return Result;

        }

        @Override
        protected void onPostExecute(String statusId) {
            super.onPostExecute(statusId);
            // "0" means the service saved nothing and is reported as a waybill problem. Any other
            // value is shown as the saved status id.
            if (statusId.equals("0")) {
                ShowInfo(getString(R.string.CheckTheWaybillNumber), false);
            } else {
                ShowInfo(getString(R.string.StatusId)+" "+ statusId+" " + getString(R.string.SaveSuccess), true);
                CheckAndSentEmail checkAndSentEmail = new CheckAndSentEmail();
                // The email task gets the values captured in fields, so clearing the form on the
                // next line does not affect what it sends. Its argument order (waybill, status,
                // date, comments) differs from this task's own input order.
                checkAndSentEmail.execute(nrogui, statusDescription, date, comments);
                CleanFormulary();
            }
            // Reached on both branches, so the progress dialog closes whether or not the save
            // succeeded.
            Loading.dismiss();
        }
    }

    //Task para 1.Verificar si hay que enviar un email 2.Enviar email al cliente de acuerdo al nuevo estatus.
    public class CheckAndSentEmail extends AsyncTask<String, Integer, String> {
        /**
         * Read when the task is constructed on the UI thread. doInBackground reads the session
         * again into a local that shadows this field.
         */
        HashMap<String, String> UserSessionDetails = SessionM.GetUserPreferences();

        @Override
        protected String doInBackground(String... params) {
            String MethodName = "SendEmailChangingStatus";
            HashMap<String, String> UserSessionDetails = SessionM.GetUserPreferences();
            String DATABASE = UserSessionDetails.get("Database");
            String SERVER = UserSessionDetails.get("Server");
            String User = UserSessionDetails.get("CbmUserUserId");
            HashMap<String, String> DataAndTags = new HashMap<String, String>();
            // These keys are used as SOAP property names. Here "Database", "Date" and "User" are
            // capitalised, while SaveStatusGuide uses lowercase, so each map must match its own
            // service method's parameter names.
            DataAndTags.put("server", SERVER);
            DataAndTags.put("Database", DATABASE);
            DataAndTags.put("StatusDescription", params[1]);
            // Indexes follow the call in InsertNewStatus.onPostExecute: 0 waybill, 1 status
            // description, 2 date, 3 comments.
            DataAndTags.put("nrogui", params[0]);
            DataAndTags.put("Date", params[2]);
            DataAndTags.put("Comments", params[3]);
            DataAndTags.put("User", User);
            SoapObject MethodCall = SoapHelper.WebServiceCallWithProperties(URLConfig, MethodName, NameSpace, DataAndTags);
            String Result = MethodCall.getProperty(0).toString();
            return Result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s.equals("0")) {
            }

        }
    }

    //Task para cargar todos los estatus de la BD
    public class LoadStatus extends AsyncTask<String, Integer, ArrayList> {
        /**
         * Read at construction in onCreate, before execute, so the background thread only reads an
         * already-built map.
         */
        HashMap<String, String> UserSessionDetails = SessionM.GetUserPreferences();
        ProgressDialog LoadStatusDialog;
        Spinner DropDownStatus;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadStatusDialog = new ProgressDialog(Activity_StatusWaybill.this);
            LoadStatusDialog.setMessage(getString(R.string.LoadingStatus));
            // Not cancelable, so the screen stays blocked until the status list arrives and
            // onPostExecute dismisses the dialog.
            LoadStatusDialog.setCancelable(false);
            LoadStatusDialog.show();
        }

        @Override
        protected ArrayList doInBackground(String... params) {
            String MethodName = "GetAllGuideStatus";
            String DATABASE = UserSessionDetails.get("Database");
            String SERVER = UserSessionDetails.get("Server");
            HashMap<String, String> DataAndTags = new HashMap<String, String>();
            DataAndTags.put("server", SERVER);
            DataAndTags.put("database", DATABASE);
            SoapObject MethodCall = SoapHelper.WebServiceCallWithProperties(URLConfig, MethodName, NameSpace, DataAndTags);
            ArrayList StatusListsType = new ArrayList<String>();
            // Each child of GetAllGuideStatusResult is a SoapObject whose strComments text becomes
            // one spinner entry, in server order. An empty result gives an empty list and an empty
            // spinner.
            SoapObject Response = (SoapObject) MethodCall.getProperty("GetAllGuideStatusResult");
            for (int index = 0; index < Response.getPropertyCount(); index++) {
                String StatusType = ((SoapObject) Response.getProperty(index)).getProperty("strComments").toString();
                StatusListsType.add(StatusType);
            }
            return StatusListsType;
        }

        @Override
        protected void onPostExecute(ArrayList arrayList) {
            super.onPostExecute(arrayList);
            DropDownStatus = (Spinner) findViewById(R.id.statusSpinner);
            // Uses simple_list_item_1 both for the closed spinner and for its dropdown rows,
            // showing each entry's text.
            ArrayAdapter StatusAdapter = new ArrayAdapter<String>(Activity_StatusWaybill.this, android.R.layout.simple_list_item_1, arrayList);
            DropDownStatus.setAdapter(StatusAdapter);
            DropDownStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Stores the displayed text, not an id. InsertNewStatus sends that text as
                    // StatusDescription.
                    StatusSelected = DropDownStatus.getItemAtPosition(position).toString();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            LoadStatusDialog.dismiss();
        }
    }

}
