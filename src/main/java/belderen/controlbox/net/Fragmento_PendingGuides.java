/*
 * Shows the delivery guides saved locally as pending and sends them to the server. Loading reads
 * the pending rows through SqlHelper on a background task, refills the shared static
 * StatusPOD.PendingGuides list and attaches the list adapter. The floating button starts
 * InsertNewStatus, which posts each row's status through a SOAP call, stores the returned status
 * id and starts an email task for each accepted row. Its result array drives ReWriteUploadPOD,
 * which resizes and uploads the signature and photo files over HTTP and fills
 * FileUpload.AllGuidesToUpload. SaveArchives then registers those file names through another SOAP
 * call and reloads the list, which also recounts pending rows to show or hide the button.
 */
package belderen.controlbox.net;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import belderen.controlbox.net.Models.FileUpload;
import belderen.controlbox.net.Models.StatusPOD;
import belderen.controlbox.net.Utils.Conectivity;
import belderen.controlbox.net.Utils.SessionManagment;
import belderen.controlbox.net.Utils.SoapHelper;
import belderen.controlbox.net.Utils.SqlHelper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class Fragmento_PendingGuides extends Fragment{
    /**
     * SOAP endpoint and namespace, read from resources in onCreateView; every SOAP call in the
     * nested tasks reads them, so no task may start before they are set.
     */
    private String URLConfig;
    private  String NameSpace;
    /**
     * Supplies the user preference map whose "Database", "Server" and "CbmUserUserId" entries go
     * into the SOAP payloads.
     */
    private SessionManagment SessionM;
    private RecyclerView listUploadPending;
    private SwipeRefreshLayout RefreshingPendingGuides;
    private LinearLayoutManager linearLayout;
    private Adapter_Pending adapterUpload;
    Animation fade_in;
    Animation fade_out;
    private FloatingActionButton floatButton;

    /**
     * Endpoint shared by both file upload methods; each post sends the file as "imagen" and its
     * generated name as "titulo".
     */
    private  String CONTROL_BOX_UPLOAD_URL = "https://files.example/appService/uploadfile.aspx";
    private String FileName;

    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay
     * public and empty; view setup belongs in onCreateView.
     */
    public Fragmento_PendingGuides() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ViewFragment = inflater.inflate(R.layout.fragment_pending,container,false);
        listUploadPending = (RecyclerView)ViewFragment.findViewById(R.id.listUploadPending);
        RefreshingPendingGuides = (SwipeRefreshLayout)ViewFragment.findViewById(R.id.RefreshPendingGuides);
        linearLayout = new LinearLayoutManager(getContext());
        listUploadPending.setLayoutManager(linearLayout);
        adapterUpload = new Adapter_Pending();
        fade_in = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),R.anim.fade_in);
        fade_out= AnimationUtils.loadAnimation(getActivity().getApplicationContext(),R.anim.fade_out);
        floatButton = (FloatingActionButton)ViewFragment.findViewById(R.id.fab);


        // Read before the load task below is started, because the background tasks use these
        // fields.
        URLConfig = getString(R.string.Server_config);
        NameSpace = getString(R.string.NameSpace_config);
        SessionM = new SessionManagment(getActivity());

        //Lamada al metodo para ver si se debe mostra o no el floatButton
        CountFloating();

        // Sending is only attempted with a network connection; without one a Snackbar is shown and
        // no row is touched.
        floatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Conectivity.IsConected(getActivity())) {
                    InsertNewStatus taskStatusNewG = new InsertNewStatus();
                    taskStatusNewG.execute();
                }else {
                    Snackbar.make(view, getString(R.string.NetWorkConnection), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        });

        // First load of the pending list; its onPostExecute also registers the swipe-refresh
        // listener.
        LoadPendingGuides taskLoadPending = new LoadPendingGuides();
        taskLoadPending.execute();
        return ViewFragment;
    }
    public static Fragmento_PendingGuides newInstance() {
        Fragmento_PendingGuides fragment = new Fragmento_PendingGuides();
        return fragment;
    }

    /**
     * Called from swipe refresh and after SaveArchives finishes; the recount runs at once on the
     * UI thread while the list load runs in the background.
     */
    private void ReloadListView(){
        LoadPendingGuides taskLoadPending = new LoadPendingGuides();
        taskLoadPending.execute();
        CountFloating();
    }
    /**
     * Shows the button when at least one row is pending and fades it out when none are. For
     * example, a COUNTER of 3 makes it visible at once, while 0 plays fade_out and hides it 700 ms
     * later.
     */
    private void CountFloating(){
        int CounterPending = 0;
        SqlHelper sqlHelperCounter = new SqlHelper(getActivity());
        Cursor CountPending = sqlHelperCounter.CountFromPending();
        // If the cursor has several rows the last COUNTER read wins; an empty cursor leaves the
        // count at 0, which hides the button.
        for(int i = 0; i < CountPending.getCount(); i++){
            CountPending.moveToNext();
            CounterPending = Integer.parseInt(CountPending.getString(CountPending.getColumnIndex("COUNTER")));
        }
        CountPending.close();
        if(CounterPending == 0){
            // Skipped when already invisible, so each reload with nothing pending does not replay
            // the fade.
            if(floatButton.getVisibility()!= View.INVISIBLE){
                floatButton.startAnimation(fade_out);
                Handler handler = new Handler();
                // A view animation does not change visibility by itself, so the view is hidden
                // only after the 700 ms delay lets the fade play.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        floatButton.setVisibility(View.INVISIBLE);
                    }
                }, 700);
            }
        }else{
            floatButton.setVisibility(View.VISIBLE);
        }
    }

    //Clase para cargar los datos dela lista un hilo separado del UI
    public class LoadPendingGuides extends AsyncTask<String, Integer,String> {

        /**
         * Rebuilds the list from every pending row. The ID column is read as text and parsed, so a
         * non-numeric value would throw and end the task.
         */
        @Override
        protected String doInBackground(String... strings) {
            SqlHelper sqlHelper = new SqlHelper(getActivity());
            Cursor uploadPending = sqlHelper.SelectPending();
            // Cleared before refilling so a reload does not append duplicates of rows already
            // shown.
            StatusPOD.PendingGuides.clear();
            for(int i = 0; i < uploadPending.getCount(); i++){
                uploadPending.moveToNext();
                String lafuente = uploadPending.getString(uploadPending.getColumnIndex("LAFUENTE"));
                String nrogui = uploadPending.getString(uploadPending.getColumnIndex("NROGUI"));
                String Date = uploadPending.getString(uploadPending.getColumnIndex("DATE"));
                String Comments = uploadPending.getString(uploadPending.getColumnIndex("COMMENTS"));
                String Status = uploadPending.getString(uploadPending.getColumnIndex("STATUSCOMMENTS"));
                int ID = Integer.parseInt(uploadPending.getString(uploadPending.getColumnIndex("ID")));

                StatusPOD.PendingGuides.add(new StatusPOD(ID,nrogui,Comments,Date,Status,lafuente));
            }
            uploadPending.close();
            return null;
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Attached only after the shared list has been refilled on the background thread.
            listUploadPending.setAdapter(adapterUpload);
            // Registered here rather than in onCreateView, so swipe refresh only responds once the
            // first load has finished; each later load replaces the listener.
            RefreshingPendingGuides.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            ReloadListView();
                        }
                    }
            );
            // Stops the refresh spinner started by a swipe.
            RefreshingPendingGuides.setRefreshing(false);
        }
    }
    //Clase para Actualizar los Estutus de los Bws
    public class InsertNewStatus extends AsyncTask<String, Integer, String[]>{
        /**
         * Non-cancelable dialog kept up while statuses are sent; onPostExecute is the only place
         * that dismisses it.
         */
        ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.Uploading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected String[] doInBackground(String... strings) {
            String MethodName = "SaveStatusGuide";
            String MethodNameLafuente = "SaveStatusGuideLF";

            SqlHelper sqlHelper = new SqlHelper(getActivity());
            HashMap<String, String> UserSessionDetails = SessionM.GetUserPreferences();
            String  DATABASE = UserSessionDetails.get("Database");
            String SERVER = UserSessionDetails.get("Server");
            String User = UserSessionDetails.get("CbmUserUserId");

            int BadUpload = 0;

            // One map is reused for every row; all seven keys are overwritten on each pass, so no
            // value carries over from the previous row.
            HashMap<String,String> DataAndTags = new HashMap<>();

            Cursor result = sqlHelper.SelectPending();
            // One slot per pending row, in cursor order: "0" marks a row the server refused or did
            // not answer, otherwise the slot holds the local ID.
            String[] RegIdtoUpload = new String[result.getCount()];
            for(int i = 0; i < result.getCount(); i++){
                result.moveToNext();
                String IdReg = result.getString(result.getColumnIndex("ID"));
                String StatusDescription = result.getString(result.getColumnIndex("STATUSCOMMENTS"));
                String nrogui = result.getString(result.getColumnIndex("NROGUI"));
                String comments = result.getString(result.getColumnIndex("COMMENTS"));
                String date = result.getString(result.getColumnIndex("DATE"));
                String lafuente = result.getString(result.getColumnIndex("LAFUENTE"));
                String STATUSINICAL = result.getString(result.getColumnIndex("UPLOADSTATUS"));
                Log.e("ESTATUS INICIAL", STATUSINICAL);

                String Result;
                DataAndTags.put("StatusDescription",StatusDescription);
                DataAndTags.put("nrogui", nrogui);
                DataAndTags.put("Comments",comments);
                DataAndTags.put("date",date);
                DataAndTags.put("user",User);
                DataAndTags.put("server",SERVER);
                DataAndTags.put("database",DATABASE);

                // Rows with an empty LAFUENTE use SaveStatusGuide, the others SaveStatusGuideLF,
                // both with the same payload.
                if(lafuente.isEmpty()){
                    SoapObject MethodCall = SoapHelper.WebServiceCallWithProperties(URLConfig, MethodName,NameSpace, DataAndTags);
                    // A null SOAP response is treated as the failure value "0".
                    Result = MethodCall == null ? "0" : MethodCall.getProperty(0).toString();
                }else {
                    SoapObject MethodCallFuente = SoapHelper.WebServiceCallWithProperties(URLConfig, MethodNameLafuente,NameSpace, DataAndTags);
                    Result = MethodCallFuente == null ? "0" : MethodCallFuente.getProperty(0).toString();
                }

                if(Result.equals("0")){
                    BadUpload++;
                    RegIdtoUpload[i] = "0";
                }else {
                    RegIdtoUpload[i] = IdReg;
                    // Any non-"0" answer is parsed as the new status id and stored locally; a
                    // non-numeric answer throws and ends the task.
                    int Statusid = Integer.parseInt(Result);
                    Log.e("ESTATUS ITEM SQL", String.valueOf(Statusid));
                    Log.e("WAYBILL ITEM SQL", String.valueOf(IdReg));
                    sqlHelper.UpdateStatus(Statusid,IdReg);
                    // One email task per accepted row, started from this background thread with
                    // the local ID.
                    CheckAndSentEmail taskCheckEmail = new CheckAndSentEmail();
                    taskCheckEmail.execute(IdReg);
                }
            }
            result.close();
            return RegIdtoUpload;
        }
        @Override
        protected void onPostExecute(String[] statusId) {
            super.onPostExecute(statusId);
            int BadUpload = 0;
            // No pending rows: the dialog closes here, and the else branch below still runs with
            // the empty array.
            if(statusId.length == 0){
                progressDialog.dismiss();
            }
            for(int i = 0; i < statusId.length; i++){
                if(statusId[i].equals("0")){
                    BadUpload++;
                    if(BadUpload == statusId.length){
                        progressDialog.dismiss();
                    }
                }
            }
            // The failure toast appears only when every row failed; any single success sends the
            // whole array on to file upload.
            if(statusId.length > 0 && BadUpload == statusId.length){
                Toast.makeText(getActivity(),getString(R.string.GuideFailUpload),Toast.LENGTH_LONG).show();
            }else {
                ReWriteUploadPOD(statusId);
                progressDialog.dismiss();
            }
        }
    }
    //Metodo para generar los nombres de los archivos y subirlos al servidor
    public void ReWriteUploadPOD(String[] Results){
        // Skips "0" slots and builds one FileUpload per signature row returned for each accepted
        // ID, uploading its files as it goes.
        SqlHelper sqlHelper = new SqlHelper(getActivity());
        // Shared static list read later by SaveArchives; cleared so only this round's files are
        // registered.
        FileUpload.AllGuidesToUpload.clear();
        for(int i = 0; i < Results.length; i++){
            if(!Results[i].equals("0")){
                // Seconds since the epoch, taken once per accepted ID so the signature and photo
                // of a row share a suffix. For waybill X1 at 1234 seconds the names are
                // Signature_X1_1234.jpg and Imgcbm_X1_1234.jpg.
                Long tsLong = System.currentTimeMillis()/1000;
                String nameComplement = tsLong.toString();
                Cursor getPathUri = sqlHelper.GetPathSignature(Results[i]);
                for(int j = 0; j < getPathUri.getCount(); j++){
                    getPathUri.moveToNext();
                    FileUpload fileObject = new FileUpload();
                    fileObject.setId(getPathUri.getInt(getPathUri.getColumnIndex("ID")));
                    fileObject.setWayBill(getPathUri.getString(getPathUri.getColumnIndex("NROGUI")));
                    fileObject.setPathPOD(getPathUri.getString(getPathUri.getColumnIndex("PATHURL")));
                    fileObject.setPathSignature(getPathUri.getString(getPathUri.getColumnIndex("PATHSIGNATURE")));
                    fileObject.setSignatureName("Signature_"+fileObject.getWayBill()+"_"+nameComplement+".jpg");
                    fileObject.setPODName("Imgcbm_"+fileObject.getWayBill()+"_"+nameComplement+".jpg");

                    UploadSignatureFile(fileObject.getPathSignature(),fileObject.getSignatureName(),fileObject.getWayBill(),Results[i]);
                    // A PATHURL of "0" means the row has no photo, so only the signature is sent;
                    // SaveArchives applies the same test.
                    if(!fileObject.getPathPOD().equals("0"))
                        UploadImageFile(fileObject.getPathPOD(),fileObject.getPODName(),fileObject.getWayBill(),Results[i]);

                    FileUpload.AllGuidesToUpload.add(fileObject);
                }
                getPathUri.close();
            }
        }
        Log.e("ENTRO A LOS METODOS","SendSaveArchive");
        // The uploads above run asynchronously, so SaveArchives starts without waiting for their
        // responses.
        SendSaveArchives();
    }

    public void UploadSignatureFile(String PathSignature,String Name,final String nrGuide, final String idReg){

        RequestParams newParams = new RequestParams();
        try {
            // Resizes the signature in place to 400 by 200 at JPEG quality 40 before posting it.
            File SignatureF = GenerateResizedImage(PathSignature,400,200,40);
            // RequestParams.put throws FileNotFoundException for a missing file; the post then
            // goes out with the title only.
            newParams.put("imagen",SignatureF);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        newParams.put("titulo",Name);
        AsyncHttpClient newClient = new AsyncHttpClient();
        newClient.post(CONTROL_BOX_UPLOAD_URL,newParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String Result = new String(responseBody);
                // A "KO" body sets the row's stored status back to 0 and names the guide in a
                // toast; any other body is taken as success.
                if("KO".equals(Result)){
                    SqlHelper sqlHelper = new SqlHelper(getActivity());
                    sqlHelper.UpdateStatus(0,idReg);
                    Toast.makeText(getActivity().getApplicationContext(),getString(R.string.Not_upload_asignature)+nrGuide,Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Transport failures only show a toast; the stored status is left as set by
                // InsertNewStatus.
                Toast.makeText(getActivity().getApplicationContext(),getString(R.string.NetWorkError),Toast.LENGTH_LONG).show();

            }
        });

    }

    public void UploadImageFile(String PathPOD,String Name,final String nrGuide, final String idReg){

        RequestParams newParams = new RequestParams();
        try {
            // Photos are resized in place to 500 by 500 at JPEG quality 60.
            File ImageF = GenerateResizedImage(PathPOD,500,500,60);
            newParams.put("imagen",ImageF);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        newParams.put("titulo",Name);
        AsyncHttpClient newClient = new AsyncHttpClient();
        newClient.post(CONTROL_BOX_UPLOAD_URL,newParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String Result = new String(responseBody);
                // Same handling as the signature upload: "KO" sets the stored status back to 0 for
                // this row.
                if("KO".equals(Result)){
                    SqlHelper sqlHelper = new SqlHelper(getActivity());
                    sqlHelper.UpdateStatus(0, idReg);
                    Toast.makeText(getActivity().getApplicationContext(),getString(R.string.Not_upload_image)+nrGuide,Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(getActivity().getApplicationContext(),getString(R.string.NetWorkError),Toast.LENGTH_LONG).show();

            }
        });
    }

    //Enviando la lista estatica de archivos al servicio web para ser procesados
    private class SaveArchives extends AsyncTask<String,Integer,String>{
        /**
         * Non-cancelable dialog shown while file names are registered, dismissed in onPostExecute
         * after the reload starts.
         */
        ProgressDialog SaveAndUpload;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SaveAndUpload = new ProgressDialog(getActivity());
            SaveAndUpload.setCancelable(false);
            SaveAndUpload.setMessage(getString(R.string.SavingPatch));
            SaveAndUpload.show();
        }
        @Override
        protected String doInBackground(String... params) {
            // Registers the signature name for each queued file and the photo name too when one
            // exists, using the same waybill.
            String MethodName = "InsertPODorSignature";
            HashMap<String,String> UserSessionDetails = SessionM.GetUserPreferences();
            String DATABASE = UserSessionDetails.get("Database");
            String SERVER = UserSessionDetails.get("Server");

            HashMap<String,String> DataAndTags = new HashMap<>();
            // Starts empty and is only ever set to "0", so one failed call anywhere in the loop
            // yields a single error toast even if later calls succeed.
            String Result = "";
            for (FileUpload fileInfo : FileUpload.AllGuidesToUpload) {

                DataAndTags.put("nrogui",fileInfo.getWayBill());
                DataAndTags.put("archivo",fileInfo.getSignatureName());
                DataAndTags.put("server", SERVER);
                DataAndTags.put("Database", DATABASE);
                try {
                    // A null response and a thrown exception both count as a failed registration.
                    if(SoapHelper.WebServiceCallWithProperties(URLConfig, MethodName,NameSpace, DataAndTags) == null)
                        Result = "0";
                }catch (Exception e){
                    Result = "0";
                }
                // Second call for the photo, made only when the row has one.
                if(!fileInfo.getPathPOD().equals("0")){
                    DataAndTags.put("nrogui",fileInfo.getWayBill());
                    DataAndTags.put("archivo",fileInfo.getPODName());
                    DataAndTags.put("server", SERVER);
                    DataAndTags.put("Database", DATABASE);
                    try {
                        if(SoapHelper.WebServiceCallWithProperties(URLConfig, MethodName,NameSpace, DataAndTags) == null)
                            Result = "0";
                    }catch (Exception e){
                        Result = "0";
                    }
                }
            }
            return Result;
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // An empty list leaves the result empty, so no toast is shown and the list is still
            // reloaded.
            if(s.equals("0"))
                Toast.makeText(getActivity(),getString(R.string.NetWorkError),Toast.LENGTH_LONG).show();
            // Reloading refreshes both the list and the button after registration.
            ReloadListView();
            SaveAndUpload.dismiss();
        }
    }
    /**
     * Entry point for file-name registration, called at the end of ReWriteUploadPOD.
     */
    private void SendSaveArchives(){
        SaveArchives taskSaveArchive = new SaveArchives();
        taskSaveArchive.execute();
    }
    /**
     * Decodes the image at the path, scales it to exactly the given size without keeping aspect
     * ratio, and writes it back over the same file as JPEG; a 1000 by 600 photo at 500 by 500 is
     * stretched to square. It returns a File for the path whether or not any step worked; errors
     * are only printed and leave the file as it was.
     */
    private File GenerateResizedImage(String _pathSignature,int _dstWidth, int _dstHeight,int _quality){
        File  mySelectedFile = new File(_pathSignature);
        // An empty path skips decoding and writing and is only logged.
        if(!_pathSignature.equals("")){
            Bitmap newResized = null;
            try {
                Bitmap original = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(),Uri.fromFile(mySelectedFile));
                if(original != null)
                    newResized = Bitmap.createScaledBitmap(original,_dstWidth,_dstHeight,true);
            }catch (IOException e){
                e.printStackTrace();
            }
            FileOutputStream out = null;
            try {
                if(newResized != null){
                    // Overwrites the source file, so the full-size original is not kept on disk.
                    out = new FileOutputStream(_pathSignature);
                    newResized.compress(Bitmap.CompressFormat.JPEG,_quality,out);
                }
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                // Closed in finally so a failed compress does not leave the stream open.
                try{
                    if(out != null){
                        out.close();
                    }
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }else {
            Log.e("ERROR COMPRIMIR IMG","SI");
        }

        return mySelectedFile;
    }
    // servicio que se conecta al servicio web de enviar emial
    public class CheckAndSentEmail extends AsyncTask<String,Integer,String>{
        /**
         * Read when the task is built; doInBackground reads its own copy into a local of the same
         * name.
         */
        HashMap<String, String> UserSessionDetails = SessionM.GetUserPreferences();

        @Override
        protected String doInBackground(String... strings) {
            String MethodName = "SendEmailChangingStatus";
            String nrogui ="";
            String Comments = "";
            String Date = "";
            String StatusDescription = "";
            HashMap<String, String> UserSessionDetails = SessionM.GetUserPreferences();

            String DATABASE = UserSessionDetails.get("Database");
            String SERVER = UserSessionDetails.get("Server");
            String User = UserSessionDetails.get("CbmUserUserId");

            SqlHelper sqlHelper = new SqlHelper(getActivity());
            // strings[0] is the local ID passed by InsertNewStatus, parsed to int for the lookup.
            Cursor InfoToUpload = sqlHelper.GetWaybillInfoToUpload(Integer.parseInt(strings[0]));//Obtiene los datos del registro seleccionado
            // With several rows the last one's values are sent; with none, all four fields go out
            // as empty strings.
            for (int i = 0; i < InfoToUpload.getCount(); i++) {
                InfoToUpload.moveToNext();
                nrogui = InfoToUpload.getString(InfoToUpload.getColumnIndex("NROGUI"));
                Comments = InfoToUpload.getString(InfoToUpload.getColumnIndex("COMMENTS"));
                StatusDescription = InfoToUpload.getString(InfoToUpload.getColumnIndex("STATUSCOMMENTS"));
                Date = InfoToUpload.getString(InfoToUpload.getColumnIndex("DATE"));
            }
            InfoToUpload.close();
            HashMap<String, String> DataAndTags = new HashMap<>();
            DataAndTags.put("server",SERVER);
            DataAndTags.put("Database",DATABASE);
            DataAndTags.put("StatusDescription", StatusDescription);
            DataAndTags.put("nrogui",nrogui);
            DataAndTags.put("Date",Date);
            DataAndTags.put("Comments",Comments);
            DataAndTags.put("User",User);
            String Result = "0";
            try {
                // A null response throws on getProperty, which the catch absorbs, leaving the
                // result at "0".
                SoapObject MethodCall = SoapHelper.WebServiceCallWithProperties(URLConfig,MethodName,NameSpace,DataAndTags);
                Result = MethodCall.getProperty(0).toString();
                Log.e("RESULTADO EMAIL",Result);
            }catch (Exception e){
                Log.e("ERROR EMAIL",e.toString());
            }
            return Result;
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // "0" covers both a failed call and a service answer of 0; either way it is only
            // logged.
            if(s.equals("0")){
                Log.e("Service Email", "Service Email disabled");
            }
        }
    }
}
