/*
 * Records a status and a signature for a waybill, online through SOAP calls and a multipart
 * upload, or offline through a local SQLite helper. On start it sets up file paths, then either
 * loads the status list from the server or asks whether to work offline and loads the locally
 * configured statuses. The Done button sends the status. On a reply other than "0", the signature
 * is saved as a JPEG, added to the media store, scaled and posted to the upload endpoint, and a
 * second SOAP call records the uploaded file name with the waybill before an email call runs.
 * Offline, the signature and status go into a local table, and a snackbar offers to go on to the
 * image upload screen. Fields such as uri, FinalName, name and StatusSelected are shared by the
 * click handlers, the HTTP callback and the background tasks, so each must be set before the step
 * that reads it.
 */
package belderen.controlbox.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import belderen.controlbox.net.Utils.Conectivity;
import belderen.controlbox.net.Utils.SessionManagment;
import belderen.controlbox.net.Utils.SoapHelper;
import belderen.controlbox.net.Utils.SqlHelper;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * SessionM must exist before any task runs, because every SOAP task reads the server, database and
 * user from the stored session.
 */
public class Activity_Pod_Lafuente extends AppCompatActivity {
    SignaturePad mSignaturePad;
    View mView;
    /**
     * Static and recomputed in each onCreate through Prefile; it points to a folder on external
     * storage, and the entries directly inside it are deleted every time the activity is created.
     */
    public static String tempDir;
    String GuideNumber;
    /**
     * Becomes true only when the user accepts the offline dialog; with no connection, the Done
     * button does nothing unless this is set.
     */
    private boolean SetOffline = false;
    /**
     * A file in the private app directory, chosen once in Prefile, so every signature saved during
     * one activity instance overwrites the same file.
     */
    File mypath; // full path of image
    /**
     * Set in UploadToserver just before the POST and read later by SaveArchives, so the upload and
     * the server record use the same name.
     */
    String FinalName; //Name of uploaded file: Signature_lafuente + waybill + "_" + timestamp
    /**
     * The waybill text captured together with FinalName, sent as nrogui by SaveArchives.
     */
    String name;

    /**
     * ID of the last row returned by the local helper, passed to the upload screen as IdInsert; it
     * keeps its previous value when the cursor is empty.
     */
    String IdResult = "";
    /**
     * Null until the spinner reports a selection, then the text of the chosen entry; sent as the
     * status description both online and offline.
     */
    String StatusSelected;

    /**
     * Target of the multipart POST in UploadToserver, which sends the image file as "imagen" and
     * its final name as "titulo".
     */
    private String CONTROL_BOX_UPLOAD_URL = "https://upload.example/appService/uploadfile.aspx";
    private String FilePath;
    /**
     * Media-store content URI of the last saved signature; set to null when saving fails, which
     * makes the offline branch stop before writing anything locally.
     */
    private Uri uri;
    SessionManagment SessionM;
    String URLConfig;
    String NameSpace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pod);

        // Endpoint and namespace used by every SoapHelper call made by the tasks below.
        URLConfig = getString(R.string.Server_config);
        NameSpace = getString(R.string.NameSpace_config);
        TextView OpenCamera = (TextView) findViewById(R.id.lblTakeApicture);
        final EditText txtGuideNumber = (EditText) findViewById(R.id.txtWayBill);
        final EditText txtComments = (EditText) findViewById(R.id.txtCommentsPending);

        //  *****Initialize Signature Pad
        mSignaturePad = (SignaturePad) findViewById(R.id.signature_pad);
        // mView is the pad itself; SaveSignature paints it onto the bitmap it saves.
        mView = mSignaturePad;
        // ***Declare Actionbar
        ToolBar();
        // Paths must be ready before any signature is saved, because SaveSignature writes to
        // mypath.
        Prefile();
        // Online, statuses come from the server; offline, the camera label is hidden and the
        // dialog decides whether statuses are loaded from the local table instead.
        if (Conectivity.IsConected(getApplicationContext())) {
            LoadStatus LoadCombo = new LoadStatus();
            // SessionM is assigned before execute so the background thread can read the stored
            // session.
            SessionM = new SessionManagment(this);
            LoadCombo.execute();
        } else {
            SessionM = new SessionManagment(this);
            CreateDialogConnection();
            OpenCamera.setVisibility(View.INVISIBLE);
        }


        TextView ClearSignatureAction = (TextView) findViewById(R.id.ClearSignature);
        ClearSignatureAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSignaturePad.clear();
            }
        });
        TextView OpenScanerBar = (TextView) findViewById(R.id.lblScanBarcodePOD);
        OpenScanerBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan result comes back through onActivityResult, which writes it into the
                // waybill field.
                IntentIntegrator scanIntegrator = new IntentIntegrator(Activity_Pod_Lafuente.this);
                scanIntegrator.initiateScan();
            }
        });
        OpenCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GuideNumber = txtGuideNumber.getText().toString();
                // An empty waybill shows an inline error and opens nothing; otherwise the upload
                // screen receives the typed waybill as GuideNumber.
                if (GuideNumber.equals("")) {
                    txtGuideNumber.setError(getString(R.string.PleaseFillthisField));
                } else {

                    Intent OpenCPODForMe = new Intent(Activity_Pod_Lafuente.this, Activity_PodUpload_Lafuente.class);
                    OpenCPODForMe.putExtra("GuideNumber", GuideNumber);
                    startActivity(OpenCPODForMe);
                }

            }
        });
        Button btnSaveImageSignature = (Button) findViewById(R.id.btnDoneStatus);
        btnSaveImageSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String Guidenumber = txtGuideNumber.getText().toString();
                String Comments = txtComments.getText().toString();
                // Passed as the fourth task argument, but InsertNewStatus reads only the first
                // three and stamps its own date from getDatePhone.
                String Date = getTodaysDate();

                if (Guidenumber.equals("")) {
                    txtGuideNumber.setError("Please fill this field");
                } else {
                    // Connectivity is checked again at click time, so a connection that appears
                    // after starting offline sends the status online; with no connection, nothing
                    // happens unless the user accepted the offline dialog.
                    if (Conectivity.IsConected(getApplicationContext())) {
                        InsertNewStatus InsertStatus = new InsertNewStatus();
                        InsertStatus.execute(Guidenumber, StatusSelected, Comments, Date);
                    } else if (SetOffline == true) {
                        SqlHelper InsertLocal = new SqlHelper(Activity_Pod_Lafuente.this);
                        // Saving comes first because the local row stores the file path resolved
                        // from the uri that SaveSignature sets; a failed save leaves uri null, and
                        // the return skips both the insert and the snackbar.
                        SaveSignature(mView);
                        if (uri == null) return;
                        String filePath = getPathFromURI(uri);
                        // Offline rows store the full "yyyy-MM-dd HH:mm:ss" phone time and the
                        // fixed "La Fuente" label.
                        InsertLocal.InsertWaybillOffline(Guidenumber, StatusSelected, Comments, getDatePhone(), filePath, "La Fuente");
                        // The snackbar stays for 30000 ms, that is 30 seconds; its action opens
                        // the upload screen for the row just inserted.
                        Snackbar.make(v, getString(R.string.SaveOffline) + " " + Guidenumber, 30000).setAction(getString(R.string.UploadPODImage), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SqlHelper HelperLast = new SqlHelper(Activity_Pod_Lafuente.this);

                                // The loop walks to the last row, so IdResult ends with that row's
                                // ID; with rows holding IDs 7 and 8 it ends as "8".
                                Cursor GetLastId = HelperLast.ReturnLastId();
                                for (int i = 0; i < GetLastId.getCount(); i++) {
                                    GetLastId.moveToNext();
                                    IdResult = GetLastId.getString(GetLastId.getColumnIndex("ID"));
                                }
                                GetLastId.close();
                                Intent LoadPOD = new Intent(Activity_Pod_Lafuente.this, Activity_PodUpload_Lafuente.class);
                                LoadPOD.putExtra("IdInsert",IdResult);
                                LoadPOD.putExtra("GuideNumber",Guidenumber);
                                startActivity(LoadPOD);
                            }
                        }).show();

                        // Runs right after the snackbar is shown and clears the waybill, comments
                        // and pad; the action still has the waybill because it captured the local
                        // Guidenumber.
                        CleanFormulary();
                    }
                }
            }
        });

        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {

            }

            @Override
            public void onSigned() {

            }

            @Override
            public void onClear() {

            }
        });
    }

    /**
     * Replaces the default title with the toolbar's own text view; the back arrow behaves like
     * onBackPressed, reopening the main screen with the right-slide animation and finishing this
     * one.
     */
    private void ToolBar() {
        TextView HeaderText = (TextView) findViewById(R.id.toolbar_title);
        HeaderText.setText(R.string.Pod_lafuente_header);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_pod);

        toolbar.setTitle("");


        toolbar.setNavigationIcon(R.drawable.ic_back);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent LaunchActivityStatusAgain = new Intent(getApplicationContext(), Activity_main.class);
                startActivity(LaunchActivityStatusAgain);
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
                finish();
            }
        });
    }

    /**
     * Back starts the main screen explicitly instead of returning to whatever screen opened this
     * one, then finishes this activity.
     */
    public void onBackPressed() {
        Intent LaunchActivityStatusAgain = new Intent(getApplicationContext(), Activity_main.class);
        startActivity(LaunchActivityStatusAgain);
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
        finish();
    }

    /**
     * tempDir is on external storage, while mypath sits in the private directory returned by
     * getDir, so emptying tempDir does not remove saved signatures.
     */
    private void Prefile() { //************Create the files
        tempDir = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.external_dir) + "/";
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir(getResources().getString(R.string.external_dir), Context.MODE_PRIVATE);
        prepareDirectory();
        // A date value D, a time of 140709 and a random value of 0.42 give the name
        // "D_140709_0.42.jpg".
        String uniqueId = getTodaysDate() + "_" + getCurrentTime() + "_" + Math.random(); // getting current time for unique name

        String current = uniqueId + ".jpg";
        mypath = new File(directory, current);
    }

    /**
     * Writes the pad's drawing at JPEG quality 100 to mypath, then adds it to the media store and
     * sets uri; online it goes straight on to UploadToserver, which needs uri to be set first.
     */
    private void SaveSignature(View v) {
        Bitmap mBitmap = null;
        if (mBitmap == null) {
            mBitmap = mSignaturePad.getSignatureBitmap();
        }
        // The canvas wraps the signature bitmap, so v.draw paints the pad's current drawing onto
        // that bitmap before compression.
        Canvas canvas = new Canvas(mBitmap);
        try {
            FileOutputStream mFileOutStream = new FileOutputStream(mypath);

            v.draw(canvas);
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, mFileOutStream); // convert Canvas to actual image


            mFileOutStream.flush();
            mFileOutStream.close();
            // insertImage returns the new content URL as a string, which is only logged here;
            // getImageUri adds the same bitmap again, and that entry's URI is the one kept.
            String url = MediaStore.Images.Media.insertImage(getContentResolver(), mBitmap, "title", null);
            Log.w("log_tag", "url: " + url);
            uri = getImageUri(getApplicationContext(), mBitmap);

            if (Conectivity.IsConected(getApplicationContext())) {
                UploadToserver(mBitmap);
            } else {
                Toast.makeText(getApplicationContext(), "Working offline", Toast.LENGTH_LONG).show();
            }


        } catch (Exception e) {
            // Any failure while writing or inserting lands here; uri is cleared so callers can
            // tell that no image was saved.
            Log.e("log_tag", e.toString());
            uri = null;
            Toast.makeText(getApplicationContext(), "Could not initiate File System.. Is Sdcard mounted properly?", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resolves a media-store content URI to the file path in its DATA column through a query;
     * returns null when the query yields no rows.
     */
    public String getPathFromURI(Uri contentUri) {
        String res = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor.moveToFirst()) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            res = cursor.getString(column_index);
        }
        cursor.close();
        return res;
    }

    /**
     * Returns the result of makedirs, turning any exception into false plus a toast about storage.
     */
    private boolean prepareDirectory() {
        try {
            if (makedirs()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Could not initiate File System.. Is Sdcard mounted properly?", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Creates tempDir if needed, then deletes each entry directly inside it; a subdirectory that
     * still has content cannot be deleted and is only reported on standard output. The result says
     * whether the path ends up as a directory.
     */
    private boolean makedirs() {
        File tempdir = new File(tempDir);
        if (!tempdir.exists())
            tempdir.mkdirs();
        if (tempdir.isDirectory()) {
            File[] files = tempdir.listFiles();
            for (File file : files) {
                if (!file.delete()) {
                    System.out.println("Failed to delete " + file);
                }
            }
        }
        return (tempdir.isDirectory());
    }

    /**
     * Overwrites the media-store file behind uri with a 500 by 200 copy at JPEG quality 60, then
     * posts that file; the bitmap is stretched to exactly those sizes whatever its aspect ratio.
     */
    public void UploadToserver(Bitmap img) {
        String pathsel = getPathFromURI(uri);
        FileOutputStream outputStream = null;
        // The path comes from uri, so the upload sends the smaller re-encoded file, not the
        // quality-100 copy in mypath.
        File mySelectedFile = new File(pathsel);

        try {
            outputStream = new FileOutputStream(pathsel);

            Bitmap imgCompres = Bitmap.createScaledBitmap(img, 500, 200, true);
            imgCompres.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        RequestParams parameters = new RequestParams();
        EditText txtGuideNumber = (EditText) findViewById(R.id.txtWayBill);
        // Seconds since the epoch keep names unique per waybill; waybill 4521 at second T gives
        // "Signature_lafuente4521_T.jpg", with no separator between the prefix and the waybill.
        Long timestamp = System.currentTimeMillis() / 1000;
        String nameComplement = timestamp.toString();
        FinalName = "Signature_lafuente" + txtGuideNumber.getText().toString() + "_" + nameComplement + ".jpg";
        name = txtGuideNumber.getText().toString();
        try {
            // put with a File throws FileNotFoundException when the file is missing; in that case
            // only "titulo" is sent.
            parameters.put("imagen", mySelectedFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        parameters.put("titulo", FinalName);
        AsyncHttpClient clientConect = new AsyncHttpClient();
        // Only an HTTP success goes on to record the file name through SaveArchives; a failure
        // just shows a network error and makes no SOAP call.
        clientConect.post(CONTROL_BOX_UPLOAD_URL, parameters, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String s = new String(responseBody);

                SaveArchives InsertImage = new SaveArchives();
                InsertImage.execute();

                Toast.makeText(getApplicationContext(), getString(R.string.ImageSendToserver) + " " + s, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(getApplicationContext(), getString(R.string.NetWorkError), Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Adds the bitmap to the media store under the title "Title" and parses the returned content
     * URL into a Uri; it runs inside SaveSignature's try block, so a failure here clears uri.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Packs the date as YYYYMMDD in one int; Calendar.MONTH starts at zero, hence the +1, so month
     * index 8 and day 5 add 900 and 5 and the value ends in "0905".
     */
    private String getTodaysDate() {

        final Calendar c = Calendar.getInstance();
        int todaysDate = (c.get(Calendar.YEAR) * 10000) +
                ((c.get(Calendar.MONTH) + 1) * 100) +
                (c.get(Calendar.DATE));
        Log.w("DATE:", String.valueOf(todaysDate));
        return (String.valueOf(todaysDate));

    }

    /**
     * Phone-local time formatted as "yyyy-MM-dd HH:mm:ss", used as the status date both online and
     * offline.
     */
    private String getDatePhone() {
        Calendar cal = new GregorianCalendar();
        // Get the current date
        Date dat = cal.getTime();
        SimpleDateFormat FormatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String DateFormat = FormatDate.format(dat);
        return DateFormat;
    }

    /**
     * Packs the time as HHMMSS in one int; leading zeros drop, so 09:05:03 gives 90503 and
     * 14:07:09 gives 140709.
     */
    private String getCurrentTime() {
        final Calendar c = Calendar.getInstance();
        int currentTime = (c.get(Calendar.HOUR_OF_DAY) * 10000) +
                (c.get(Calendar.MINUTE) * 100) +
                (c.get(Calendar.SECOND));
        return (String.valueOf(currentTime));
    }

    /**************************************************************************************************************
     SAVE NEW STATUS WITH SOAP CALL
     *********************************************************************************************************/
    public class InsertNewStatus extends AsyncTask<String, Integer, String> {
        /**
         * The task sends the status through SaveStatusGuideLF with arguments in the order waybill,
         * status, comments; its fields keep those values for the email task started on success.
         */
        ProgressDialog LoadStatusDialog;
        String nrogui;
        String StatusDescription;
        String Comments;
        String Date;
        String db;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadStatusDialog = new ProgressDialog(Activity_Pod_Lafuente.this);
            LoadStatusDialog.setMessage(getString(R.string.Loading));
            LoadStatusDialog.setCancelable(false);
            LoadStatusDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String MethodName = "SaveStatusGuideLF";
            // Session values supply the server, database and user; a missing key puts null into
            // the request map.
            HashMap<String, String> UserSessionDetails = SessionM.GetUserPreferences();
            String DATABASE = UserSessionDetails.get("Database");
            String SERVER = UserSessionDetails.get("Server");
            String User = UserSessionDetails.get("CbmUserUserId");

            nrogui = params[0];
            StatusDescription = params[1];
            Comments = params[2];
            // Kept so the email call reports the date in the same format as the status call.
            Date = getDatePhone();
            db = DATABASE;

            HashMap<String, String> DataAndTags = new HashMap<>();

            DataAndTags.put("StatusDescription", params[1]);
            DataAndTags.put("nrogui", params[0]);
            DataAndTags.put("Comments", params[2]);
            DataAndTags.put("date", getDatePhone());
            DataAndTags.put("user", User);
            DataAndTags.put("server", SERVER);
            DataAndTags.put("database", DATABASE);


            SoapObject MethodCall = SoapHelper.WebServiceCallWithProperties(URLConfig, MethodName, NameSpace, DataAndTags);
            // The first property of the SOAP response is the reply text; onPostExecute treats "0"
            // as failure.
            String Result = MethodCall.getProperty(0).toString();
            Log.e("Resultado", Result);

            return Result;

        }


        @Override
        protected void onPostExecute(String statusId) {
            super.onPostExecute(statusId);

            // Any reply other than "0" counts as stored and is shown to the user as the status ID.
            if (statusId.equals("0")) {
                Toast.makeText(getApplicationContext(), getString(R.string.PleaseCheck), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "Status Id: " + statusId + " stored Successfully", Toast.LENGTH_LONG).show();
                // Must run before CleanFormulary, because SaveSignature reads the pad and
                // UploadToserver reads the waybill field; clearing first would upload a blank
                // signature under an empty waybill.
                SaveSignature(mView);

                //***Result intent returned to the calling activity************** */
                Bundle b = new Bundle();
                b.putString("status", "done");
                Intent intent = new Intent();
                intent.putExtras(b);

                // RESULT_OK with status "done" reaches a caller that started this screen for a
                // result.
                setResult(RESULT_OK, intent);
                CleanFormulary();
                CheckAndSentEmail Send = new CheckAndSentEmail();
                // Arguments go waybill, status, date, comments, which is the order
                // CheckAndSentEmail reads them in.
                Send.execute(nrogui, StatusDescription, Date, Comments);

            }
            // The dialog is dismissed on both outcomes.
            LoadStatusDialog.dismiss();
        } // PostExecute
    }

    /**************************************************************************************************************
     SAVE AND UPLOAD THE NAMES TO SERVER
     *********************************************************************************************************/
    private class SaveArchives extends AsyncTask<String, Integer, String> {
        /**
         * The task sends name and FinalName, both set earlier by UploadToserver, through
         * InsertPODorSignatureLF; it is started only from the upload success callback.
         */
        ProgressDialog SaveAndUpload;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SaveAndUpload = new ProgressDialog(Activity_Pod_Lafuente.this);
            SaveAndUpload.setMessage(getString(R.string.SavingImage));
            SaveAndUpload.setCancelable(false);
            SaveAndUpload.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String MethodName = "InsertPODorSignatureLF";
            SessionM.GetUserPreferences();

            HashMap<String, String> DataAndTags = new HashMap<>();

            DataAndTags.put("nrogui", name);
            DataAndTags.put("archivo", FinalName);

            SoapObject MethodCall = SoapHelper.WebServiceCallWithProperties(URLConfig, MethodName, NameSpace, DataAndTags);
            String Result = MethodCall.getProperty(0).toString();
            return Result;

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // The reply is parsed as an int: 0 shows the check-waybill message, 1 shows the
            // file-updated message, and anything else shows success with the value; a non-numeric
            // reply throws NumberFormatException here.
            int ReturnFromCall = Integer.parseInt(s);

            if (ReturnFromCall == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.CheckTheWaybillNumber), Toast.LENGTH_LONG).show();
            } else if (ReturnFromCall == 1) {
                Toast.makeText(getApplicationContext(), getString(R.string.FileUpdate), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.SaveSuccess) + " " + s, Toast.LENGTH_LONG).show();
            }
            SaveAndUpload.dismiss();
        }

    }

    /*************************************************************************************
     ***********************      CHECK AND SENT EMAIL    **********************************
     **********************************************************************************************
     */
    public class CheckAndSentEmail extends AsyncTask<String, Integer, String> {
        /**
         * This initializer runs when the task is constructed on the UI thread; doInBackground
         * reads the preferences again into a local variable of the same name.
         */
        HashMap<String, String> UserSessionDetails = SessionM.GetUserPreferences();

        @Override
        protected String doInBackground(String... params) {
            String MethodName = "SendEmailChangingStatus";

            HashMap<String, String> UserSessionDetails = SessionM.GetUserPreferences();
            String DATABASE = UserSessionDetails.get("Database");
            String SERVER = UserSessionDetails.get("Server");
            String User = UserSessionDetails.get("CbmUserUserId");

            HashMap<String, String> DataAndTags = new HashMap<>();
            DataAndTags.put("server", SERVER);
            DataAndTags.put("Database", DATABASE);
            DataAndTags.put("StatusDescription", params[1]);
            DataAndTags.put("nrogui", params[0]);
            DataAndTags.put("Date", params[2]);
            DataAndTags.put("Comments", params[3]);
            DataAndTags.put("User",User);

            SoapObject MethodCall = SoapHelper.WebServiceCallWithProperties(URLConfig, MethodName, NameSpace, DataAndTags);
            String Result = MethodCall.getProperty(0).toString();
            return Result;

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // "0" only writes a log entry; any other reply shows the sending-email toast.
            if (s.equals("0")) {
                Log.e("Email", "Service Disabled");
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.SendingEmail), Toast.LENGTH_LONG).show();

            }

        }


    }

    /**************************************************************************************************************
     LOAD SPINNER STATUS FROM SOAP CALL
     *********************************************************************************************************/
    private class LoadStatus extends AsyncTask<String, Integer, ArrayList> {
        ProgressDialog LoadStatusDialog;
        Spinner DropDownStatus;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadStatusDialog = new ProgressDialog(Activity_Pod_Lafuente.this);
            LoadStatusDialog.setMessage(getString(R.string.LoadingStatus));
            LoadStatusDialog.setCancelable(false);
            LoadStatusDialog.show();
        }

        @Override
        protected ArrayList doInBackground(String... params) {
            String MethodName = "GetStatusDelivery";
            HashMap<String, String> UserSessionDetails = SessionM.GetUserPreferences();
            String DATABASE = UserSessionDetails.get("Database");
            String SERVER = UserSessionDetails.get("Server");

            HashMap<String, String> DataAndTags = new HashMap<>();
            DataAndTags.put("server", SERVER);
            DataAndTags.put("Database", DATABASE);
            SoapObject MethodCall = SoapHelper.WebServiceCallWithProperties(URLConfig, MethodName, NameSpace, DataAndTags);
            ArrayList StatusListsType = new ArrayList();
            SoapObject Response = (SoapObject) MethodCall.getProperty("GetStatusDeliveryResult");
            for (int i = 0; i < Response.getPropertyCount(); i++) {
                SoapObject Prop = (SoapObject) Response.getProperty(i);
                String StatusType = Prop.getProperty("strComments").toString();
                StatusListsType.add(StatusType);
            }
            return StatusListsType;
        }

        @Override
        protected void onPostExecute(ArrayList arrayList) {
            super.onPostExecute(arrayList);
            DropDownStatus = (Spinner) findViewById(R.id.statusSpinnerPOD);
            ArrayAdapter StatusAdapter = new ArrayAdapter(Activity_Pod_Lafuente.this, android.R.layout.simple_list_item_1, arrayList);
            DropDownStatus.setAdapter(StatusAdapter);
            // A spinner normally reports its initial position once its adapter is laid out, so
            // StatusSelected takes the first entry even if the user never touches the list.
            DropDownStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    StatusSelected = DropDownStatus.getItemAtPosition(position).toString();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // The dialog is dismissed only here, so it stays up until the status list has been
            // received and bound.
            LoadStatusDialog.dismiss();

        }
    }

    /**************************************************************************************************************
     BARCODE READER INTEGRATION
     *********************************************************************************************************/
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results it does not recognise, and those show "Read
        // Canceled"; a cancelled scan returns a result with null contents, which empties the
        // waybill field.
        super.onActivityResult(requestCode, resultCode, intent);
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanningResult != null) {
            String Content = scanningResult.getContents();
            EditText editTextWayBill = (EditText) findViewById(R.id.txtWayBill);
            editTextWayBill.setText(Content);
        } else {
            Toast.makeText(getApplicationContext(), "Read Canceled", Toast.LENGTH_SHORT).show();
        }


    }

    /*************************************************************************
     ***************    LOAD STATUS OFFLINE      ****************************
     *************************************************************************
     */
    public class LoadStatusOffline extends AsyncTask<Void, Void, ArrayList> {
        Spinner DropDownStatus;

        @Override
        protected ArrayList doInBackground(Void... params) {
            SqlHelper HelperMain = new SqlHelper(Activity_Pod_Lafuente.this);
            Cursor Results = HelperMain.ReturnStatusConfigured();
            ArrayList FillResults = new ArrayList();
            for (int i = 0; i < Results.getCount(); i++) {
                Results.moveToNext();
                FillResults.add(Results.getString(2));
            }
            Results.close();
            return FillResults;
        }

        @Override
        protected void onPostExecute(ArrayList arrayList) {
            super.onPostExecute(arrayList);

            // With no local statuses, offline work cannot go on, so the dialog sends the user to
            // the offline guides screen.
            if (arrayList.size() == 0) {
                ConfiguredStatus();
            } else {
                DropDownStatus = (Spinner) findViewById(R.id.statusSpinnerPOD);
                ArrayAdapter AdapterBag = new ArrayAdapter(Activity_Pod_Lafuente.this, android.R.layout.simple_spinner_dropdown_item, arrayList);
                DropDownStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        StatusSelected = DropDownStatus.getItemAtPosition(position).toString();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                DropDownStatus.setAdapter(AdapterBag);

            }

        }

    }

    /*************************************************************************
     ***************    DIALOG IF NO STATUS CONFIGURED      ****************************
     *************************************************************************
     */
    public void ConfiguredStatus() {
        // The dialog cannot be cancelled, so OK is the only way out; it opens the offline guides
        // screen and finishes this one.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.toConfigureStatus))
                .setCancelable(false)
                .setMessage(getString(R.string.NotConfiguredStatus))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent LaunchPODOffline = new Intent(Activity_Pod_Lafuente.this, Activity_OfflineGuides.class);
                        startActivity(LaunchPODOffline);
                        finish();
                    }
                });

        AlertDialog alertDialog1 = alertDialog.create();
        alertDialog1.show();

    }

    /*************************************************************************
     ***************    DIALOG IF INTERNET CONNECTION NOT AVAILABLE      ****************************
     *************************************************************************
     */
    public void CreateDialogConnection() {
        // The dialog cannot be cancelled: OK turns on offline mode and loads the local statuses,
        // while Back returns to the main screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.WishWorkOffline))
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SetOffline = true;
                        LoadStatusOffline LoadStatusOffline = new LoadStatusOffline();
                        LoadStatusOffline.execute();
                    }
                })
                .setNegativeButton("Back", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent BackActivity = new Intent(Activity_Pod_Lafuente.this, Activity_main.class);
                        startActivity(BackActivity);
                        finish();
                    }
                });
        AlertDialog alertDialog1 = builder.create();
        alertDialog1.show();
    }

    /**
     * Clears the waybill, comments and signature pad; StatusSelected and the spinner keep their
     * values.
     */
    public void CleanFormulary() {
        EditText txtWayBill = (EditText) findViewById(R.id.txtWayBill);
        EditText txtComments = (EditText) findViewById(R.id.txtCommentsPending);

        txtWayBill.setText("");
        txtComments.setText("");
        mSignaturePad.clear();
    }

}
