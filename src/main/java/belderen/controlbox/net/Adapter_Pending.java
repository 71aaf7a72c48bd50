/*
 * Shows locally stored pending waybill status updates in a list and sends each one to the server
 * when tapped. onCreateViewHolder captures the context, the web-service endpoint, the namespace
 * and the session helper. Every later step uses them, so binding and click handling depend on it
 * having run first. A tap runs InsertNewStatus, which reads the row from SQLite and calls a SOAP
 * method. On a non-zero result it stores the returned status id locally, uploads the signature
 * image (and the POD image when there is one, whose success triggers SaveArchives), and starts
 * CheckAndSentEmail. A long press asks for confirmation, then deletes the row from SQLite and from
 * the shared PendingGuides list.
 */
package belderen.controlbox.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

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

public class  Adapter_Pending extends RecyclerView.Adapter<Adapter_Pending.ViewHolder> {
    /**
     * Created in onCreateViewHolder; its GetUserPreferences map supplies Database, Server and
     * CbmUserUserId for every SOAP call.
     */
    SessionManagment SessionM;
    /**
     * Taken from the parent view in onCreateViewHolder and reused by dialogs, toasts, SqlHelper
     * and the background tasks, so it is null until the first view holder exists.
     */
    Context context;

    //WebService
    String NameSpace;
    /**
     * Endpoint and namespace are read from string resources in onCreateViewHolder and passed to
     * every SoapHelper call.
     */
    String URLConfig;

    /**
     * Multipart endpoint shared by the signature and POD uploads; both post the fields imagen (the
     * file) and titulo (the name it gets on the server).
     */
    private String CONTROL_BOX_UPLOAD_URL = "https://files.example/appService/uploadfile.aspx";

    @Override
    public Adapter_Pending.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //List Items
        View ListUploadPending = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_pending, parent, false);
        context = parent.getContext();
        //WebService
        URLConfig = context.getString(R.string.Server_config);
        NameSpace = context.getString(R.string.NameSpace_config);
        //UserSessions
        SessionM = new SessionManagment(context);
        return new ViewHolder(ListUploadPending);
    }

    @Override
    public void onBindViewHolder(final Adapter_Pending.ViewHolder holder, final int position) {

        // PendingGuides is a static list, so position indexes straight into it and getItemCount
        // reports its size.
        StatusPOD items = StatusPOD.PendingGuides.get(position);
        holder.TxtLafuente.setText(items.getLafuente());
        holder.lblGuideNumber.setText(items.getNrogui());
        holder.TxtDate.setText(items.getCreationDate());
        holder.TxtComments.setText(items.getDescription());
        holder.TxtStatus.setText(items.getComments());
        //Id of the pending item
        holder.itemView.setTag(items.getId());

        //Send information to the server
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection only a Snackbar appears and nothing is sent.
                if (Conectivity.IsConected(context)) {
                    InsertNewStatus insertNewStatus = new InsertNewStatus();
                    // The tag holds the local row id, so the task works on the row shown in this
                    // holder when it was clicked.
                    insertNewStatus.execute(String.valueOf(holder.itemView.getTag()));
                } else {
                    Snackbar.make(v, context.getString(R.string.NetWorkConnection), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        });
        // The position captured at bind time is the one later removed from PendingGuides if
        // deletion is confirmed.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                //Confirm dialog to delete the guides
                AlertToDelete(String.valueOf(holder.itemView.getTag()), position);
                // Returning true consumes the long press so the click listener does not also fire
                // and start an upload.
                return true;
            }
        });

    }

    @Override
    public int getItemCount() {
        return StatusPOD.PendingGuides.size();
    }

    //Holder of a pending guide item
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView lblGuideNumber;
        private TextView TxtDate;
        private TextView TxtComments;
        private TextView TxtStatus;
        private TextView TxtLafuente;

        /**
         * Views are looked up once per inflated row so binding only has to set text.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            lblGuideNumber = (TextView) itemView.findViewById(R.id.lblGuideNumberPending);
            TxtDate = (TextView) itemView.findViewById(R.id.txtDatePending);
            TxtComments = (TextView) itemView.findViewById(R.id.txtCommentsPending);
            TxtStatus = (TextView) itemView.findViewById(R.id.txtStatusPending);
            TxtLafuente = (TextView) itemView.findViewById(R.id.lblLafuente);
        }
    }

    /**
     * Takes one parameter, the local row id as a string; doInBackground makes the SOAP call off
     * the UI thread and returns the server's status id.
     */
    public class InsertNewStatus extends AsyncTask<String, Integer, String> {
        String db;
        /**
         * Kept as a field because onPostExecute needs the same id to update the row and start the
         * uploads.
         */
        String TagId="";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            String StatusDescription = "";
            String comments = "";
            String date = "";
            String nrogui = "";
            String lafuente ="";

            //UseSession
            HashMap<String, String> UserSessionDetails = SessionM.GetUserPreferences();
            String DATABASE = UserSessionDetails.get("Database");
            String SERVER = UserSessionDetails.get("Server");
            String User = UserSessionDetails.get("CbmUserUserId");
            //Database sqlite
            SqlHelper sqlHelper = new SqlHelper(context);
            //TAG
            TagId = params[0];
            db = DATABASE;

            // Integer.parseInt requires the tag to hold a numeric id. Each cursor row overwrites
            // the fields, so with several rows the last wins, and with none every field stays an
            // empty string.
            Cursor result = sqlHelper.GetWaybillInfoToUpload(Integer.parseInt(TagId));
            for (int i = 0; i < result.getCount(); i++) {
                result.moveToNext();
                StatusDescription = result.getString(result.getColumnIndex("STATUSCOMMENTS"));
                nrogui = result.getString(result.getColumnIndex("NROGUI"));
                comments = result.getString(result.getColumnIndex("COMMENTS"));
                date = result.getString(result.getColumnIndex("DATE"));
                lafuente = result.getString(result.getColumnIndex("LAFUENTE"));
            }
            result.close();
            HashMap<String, String> DataAndTags = new HashMap();
            DataAndTags.put("StatusDescription", StatusDescription);
            DataAndTags.put("nrogui", nrogui);
            DataAndTags.put("Comments", comments);
            DataAndTags.put("date", date);
            DataAndTags.put("user", User);
            DataAndTags.put("server", SERVER);
            DataAndTags.put("database", DATABASE);
            //Choose the web service method depending on lafuente
            String Result;
            // An empty LAFUENTE selects SaveStatusGuide and any other value selects
            // SaveStatusGuideLF. Both receive the same seven properties, so lafuente itself only
            // picks the method.
            if (lafuente.isEmpty()){
                String MethodName = "SaveStatusGuide";
                SoapObject MethodCall = SoapHelper.WebServiceCallWithProperties(URLConfig, MethodName, NameSpace, DataAndTags);
                // A null SoapObject becomes "0", the value onPostExecute treats as failure.
                Result = MethodCall == null ? "0" : MethodCall.getProperty(0).toString();

            }else {

                String MethodNameLafuente = "SaveStatusGuideLF";
                SoapObject MethodCallFuente = SoapHelper.WebServiceCallWithProperties(URLConfig, MethodNameLafuente, NameSpace, DataAndTags);
                Result = MethodCallFuente == null ? "0" : MethodCallFuente.getProperty(0).toString();
            }

            return Result;
        }

        @Override
        protected void onPostExecute(String statusId) {
            super.onPostExecute(statusId);
            // Any value other than "0" must be an integer string, since it is parsed and stored as
            // the row's status id.
            if (statusId.equals("0")) {
                Toast.makeText(context, context.getString(R.string.ErrorUploading), Toast.LENGTH_LONG).show();

            } else {
                SqlHelper sqlHelper = new SqlHelper(context);
                int Statusid = Integer.parseInt(statusId);
                // The status id is written before the uploads start. UploadToserver and
                // CheckAndSentEmail both run asynchronously, so the success toast appears before
                // either finishes.
                sqlHelper.UpdateStatus(Statusid, TagId);
                UploadToserver(TagId);
                Toast.makeText(context, context.getString(R.string.SaveSuccess) + " " + statusId, Toast.LENGTH_LONG).show();
                CheckAndSentEmail checkAndSentEmail = new CheckAndSentEmail();
                checkAndSentEmail.execute(TagId);
            }
        }
    }

    /**
     * Shows a non-cancelable confirmation. OK deletes the row by id from SQLite, removes the entry
     * at _position from the shared list and redraws the whole list.
     */
    public void AlertToDelete(final String ElementId, final int _position) {
        //Dialog to confirm the action
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.DeleteElementTitle))
                .setCancelable(false)
                .setMessage(context.getString(R.string.DeleteElementNotUploaded))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SqlHelper sqlHelper = new SqlHelper(context);
                        sqlHelper.DeleteWrongItem(ElementId);
                        StatusPOD.PendingGuides.remove(_position);
                        notifyDataSetChanged();
                    }
                }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                builder.create().dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Resizes the signature image in place and posts it; on success it chains the POD upload when
     * the row has a POD path.
     */
    public void UploadToserver(String ElementId) {
        String pathsel = "";//path complet

       String nroguiName = "";//Nro gui to the file name

        SqlHelper sqlHelper = new SqlHelper(context);
        //Get path of the signature
        Cursor getPathUri = sqlHelper.GetPathSignature(ElementId);

        // As with the other cursor loops, the last matching row supplies the path and waybill
        // number.
        for (int i = 0; i < getPathUri.getCount(); i++) {
            getPathUri.moveToNext();
            nroguiName = getPathUri.getString(getPathUri.getColumnIndex("NROGUI"));
            pathsel = getPathUri.getString(getPathUri.getColumnIndex("PATHSIGNATURE"));
        }
        getPathUri.close();

        //gets the media of the file
        File mySelectedFile = new File(pathsel);

        // Decode failures are only logged; newResized then stays null, the file is not rewritten
        // and the original is posted unchanged.
        Bitmap bitmap = null;
        Bitmap newResized = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.fromFile(mySelectedFile));
            if (bitmap != null)
                newResized = Bitmap.createScaledBitmap(bitmap, 500, 200, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileOutputStream out = null;
        try {
            if (newResized != null) {
                out = new FileOutputStream(pathsel);
                newResized.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream even when compress throws.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        RequestParams params = new RequestParams();
        try {
            // RequestParams.put with a File throws FileNotFoundException when the file is missing;
            // that is only logged and the post still goes out with titulo alone.
            params.put("imagen", mySelectedFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // Example: waybill number 123 gives the server file name Signature_123.jpg.
        params.put("titulo", "Signature_" + nroguiName + ".jpg");

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(CONTROL_BOX_UPLOAD_URL, params,  new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String str=new String(responseBody);
                Toast.makeText(context, context.getString( R.string.ImageSendToserver )+ " "+str, Toast.LENGTH_LONG).show();
                // A PATHURL of "0" marks a row without a POD photo. Any other value triggers
                // UploadPODtoServer, once for each matching row.
                Cursor CheckPOD=sqlHelper.GetPathPOD(ElementId);
                for (int i =0;i<CheckPOD.getCount();i++){
                    CheckPOD.moveToNext();
                    if (!CheckPOD.getString(CheckPOD.getColumnIndex("PATHURL")).equals("0")){
                        UploadPODtoServer(ElementId);
                    }
                }
                CheckPOD.close();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure the POD upload is not attempted.
                Toast.makeText(context, context.getString( R.string.NetWorkError ), Toast.LENGTH_LONG).show();
            }
        });

    }

    //Save POD on the server
    public void UploadPODtoServer(String ElementId) {
        // Works like UploadToserver for the POD photo, using the last row's PATHURL. It scales the
        // image to 300x300, writes it back over the file at JPEG quality 60, and names it
        // Imgcbm_<nrogui>.jpg, e.g. Imgcbm_123.jpg.
        String pathsel = "";//path complet
        String nroguiName = "";//Nro gui to the file name
        SqlHelper sqlHelper = new SqlHelper(context);
        //Get path of the POD
        Cursor getPathUri = sqlHelper.GetPathPOD(ElementId);
        for (int i = 0; i < getPathUri.getCount(); i++) {
            getPathUri.moveToNext();
            pathsel = getPathUri.getString(getPathUri.getColumnIndex("PATHURL"));
            nroguiName = getPathUri.getString(getPathUri.getColumnIndex("NROGUI"));
        }
        getPathUri.close();

        //gets the media of the file
        File mySelectedFile = new File(pathsel);

        Bitmap bitmap = null;
        Bitmap newResized = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.fromFile(mySelectedFile));
            if (bitmap != null)
                newResized = Bitmap.createScaledBitmap(bitmap, 300, 300, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileOutputStream out = null;
        try {
            if (newResized != null) {
                out = new FileOutputStream(pathsel);
                newResized.compress(Bitmap.CompressFormat.JPEG, 60, out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //params to send the POD
        RequestParams params = new RequestParams();
        try {
            params.put("imagen", mySelectedFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // Copied into final locals so the response handler can pass them on to SaveArchives.
        final String FinalNrogui = nroguiName;
        final String FinalName = "Imgcbm_" + nroguiName + ".jpg";
        params.put("titulo", "Imgcbm_" + nroguiName + ".jpg");
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(CONTROL_BOX_UPLOAD_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String str = new String(responseBody);
                //Save to archive the image in the server
                SaveArchives saveArchives = new SaveArchives();
                // The file is registered through SaveArchives only after it reaches the server,
                // using the waybill number and the same file name.
                saveArchives.execute(FinalNrogui, FinalName);
                Toast.makeText(context, context.getString(R.string.ImageSendToserver) + " " + str, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(context, context.getString(R.string.NetWorkError), Toast.LENGTH_LONG).show();
            }
        });
    }

    //Save the POD in the server
    private class SaveArchives extends AsyncTask<String, Integer, String> {

        /**
         * Non-cancelable progress dialog, shown in onPreExecute and dismissed in onPostExecute
         * after the result toast.
         */
        ProgressDialog SaveAndUpload;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SaveAndUpload = new ProgressDialog(context);
            SaveAndUpload.setMessage(context.getString(R.string.SavingImage));
            SaveAndUpload.setCancelable(false);
            SaveAndUpload.show();
        }

        @Override
        protected String doInBackground(String... params) {
            //WebService
            String MethodName = "InsertPODorSignature";
            String Result;
            //Usersession
            HashMap<String, String> UserSessionDetails = SessionM.GetUserPreferences();
            String DATABASE = UserSessionDetails.get("Database");
            String SERVER = UserSessionDetails.get("Server");

            HashMap<String,String> DataAndTags=new HashMap();
            // Expects params[0] to be the waybill number and params[1] the uploaded file name.
            DataAndTags.put("nrogui",params[0]);
            DataAndTags.put("archivo",params[1]);
            DataAndTags.put("server",SERVER);
            DataAndTags.put("Database",DATABASE);
            SoapObject MethodCall =
                    SoapHelper.WebServiceCallWithProperties(URLConfig, MethodName, NameSpace,DataAndTags);
            // A null SOAP response maps to "0", which onPostExecute reports the same way as a
            // server result of 0.
            Result = MethodCall == null ? "0" : MethodCall.getProperty(0).toString();
            return Result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Result codes: 0 shows the check-waybill message, 1 the file-updated message, and any
            // other number is appended to the success message. Parsing requires an integer string.
            int ReturnFromCall = Integer.parseInt(s);
            if (ReturnFromCall == 0) {
                Toast.makeText(context, context.getString(R.string.CheckTheWaybillNumber), Toast.LENGTH_LONG).show();
            } else if (ReturnFromCall == 1) {
                Toast.makeText(context, context.getString(R.string.FileUpdate), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, context.getString(R.string.SaveSuccess) + " " + s, Toast.LENGTH_LONG).show();
            }
            SaveAndUpload.dismiss();
        }

    }

    //Check if the status has email to be sent
    private class CheckAndSentEmail extends AsyncTask<String, Integer, String> {

        //UserSession
        HashMap<String, String> UserSessionDetails = SessionM.GetUserPreferences();

        @Override
        protected String doInBackground(String... params) {
            //Variables
            String MethodName = "SendEmailChangingStatus";
            String nrogui = "";
            String Comments = "";
            String Date = "";
            String StatusDescription = "";
            //UseSession
            HashMap<String, String> UserSessionDetails = SessionM.GetUserPreferences();
            String DATABASE = UserSessionDetails.get("Database");
            String SERVER = UserSessionDetails.get("Server");
            String User = UserSessionDetails.get("CbmUserUserId");
            //Database sqlite
            SqlHelper sqlHelper = new SqlHelper(context);
            // Reads the same row as InsertNewStatus, without LAFUENTE, again keeping the last row
            // when several match.
            Cursor InfoToUpload = sqlHelper.GetWaybillInfoToUpload(Integer.parseInt(params[0]));
            for (int i = 0; i < InfoToUpload.getCount(); i++) {
                InfoToUpload.moveToNext();
                nrogui = InfoToUpload.getString(InfoToUpload.getColumnIndex("NROGUI"));
                Comments = InfoToUpload.getString(InfoToUpload.getColumnIndex("COMMENTS"));
                StatusDescription = InfoToUpload.getString(InfoToUpload.getColumnIndex("STATUSCOMMENTS"));
                Date = InfoToUpload.getString(InfoToUpload.getColumnIndex("DATE"));

            }
            InfoToUpload.close();

            HashMap<String, String> DataAndTags = new HashMap();
            String Result;

            // Property names here are Database, Date, Comments and User, differing in case from
            // the keys sent to SaveStatusGuide, so each SOAP method keeps its own key set.
            DataAndTags.put("server", SERVER);
            DataAndTags.put("Database", DATABASE);
            DataAndTags.put("StatusDescription", StatusDescription);
            DataAndTags.put("nrogui", nrogui);
            DataAndTags.put("Date", Date);
            DataAndTags.put("Comments", Comments);
            DataAndTags.put("User", User);

            SoapObject MethodCall = SoapHelper.WebServiceCallWithProperties(URLConfig, MethodName, NameSpace, DataAndTags);
            Result = MethodCall == null ? "0" : MethodCall.getProperty(0).toString();
            return Result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }
}
