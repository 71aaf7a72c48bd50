/*
 * Collects a panel user name and password, checks them with the SOAP service, and on success
 * passes the server details to the second login screen. onCreate reads the service URL and
 * namespace from string resources, wires the button and asks for storage and camera permissions.
 * The button handler starts SetUserLogin only when both fields are filled, the device is connected
 * and both permissions are held. The task disables the button while it works and builds an 11-slot
 * result array in the background. Back on the UI thread it either shows an error dialog or starts
 * Activity_Login with the results as extras.
 */
package belderen.controlbox.net;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import belderen.controlbox.net.Utils.Conectivity;
import belderen.controlbox.net.Utils.SoapHelper;

import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class Activity_Initial extends AppCompatActivity {

    Button btnLogin;
    String Url,Namespace;
    /**
     * Checked in onPostExecute before leaving this screen; it starts true and is public, so other
     * code can block the move to the next screen.
     */
    public boolean bam =true;

    TextView TxtuserCBPanel,TxtPasswordCBPanel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_configuration);

        // The background task's SOAP call uses Url and Namespace, so they must be set here before
        // any click can start it.
        Url = getString(R.string.Server_config);
        Namespace = getString(R.string.NameSpace_config);

        Addview();

        // Asks for missing permissions at startup, so that the first click usually finds them
        // already granted; the return value is ignored here.
        CheckPermissions();
    }

    private void Addview(){

         btnLogin = (Button)findViewById(R.id.btnNext);
         TxtuserCBPanel =(TextView)findViewById(R.id.txtUser);
         TxtPasswordCBPanel =(TextView)findViewById(R.id.txtPassword);




        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The user field is checked first, so when both fields are empty only the user
                // field gets the error mark.
                if(TxtuserCBPanel.getText().toString().equals("")){
                    TxtuserCBPanel.setError(getString(R.string.PleaseFillthisField));

                }else if (TxtPasswordCBPanel.getText().toString().equals("")){
                    TxtPasswordCBPanel.setError(getString(R.string.PleaseFillthisField));

                }else {

                    String User = TxtuserCBPanel.getText().toString();
                    String Password = TxtPasswordCBPanel.getText().toString();



                    // The && short-circuits, so nothing happens here when there is no connection.
                    // Otherwise CheckPermissions both tests and re-requests whatever is missing,
                    // so a click without permissions brings up the system prompt instead of
                    // logging in.
                    if(Conectivity.IsConected(getApplicationContext()) && CheckPermissions()){
                        SetUserLogin SetuSerlogin = new SetUserLogin();
                        SetuSerlogin.execute(User,Password);
                    }
                }

            }
        });


    }

    /**
     * Builds the dialog but does not show it. Param 1 gives the generic error text and 2 the
     * not-a-panel-user text; any other value leaves title and message empty. Both button handlers
     * are empty, so either button just closes the dialog.
     */
    public AlertDialog AlertDialogError(int Param){
        String Title="",Message="";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (Param){

            case 1: Title=getString(R.string.GenericError);
                    Message=getString(R.string.GenericError_body);
            break;
            case 2: Title=getString(R.string.YouAreNotUserCBpanel);
                    Message=getString(R.string.YouAreNotuser_body);
            break;
        }


        builder.setTitle(Title)
                .setMessage(Message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface v, int id) {

                    }
                });

        return builder.create();
    }

    /**
     * Both checks always run, so missing storage and camera permissions are both requested in the
     * same call. Returns true only when neither was missing.
     */
    public boolean CheckPermissions (){
        Boolean Retorno = true;
        Conectivity Permissions = new Conectivity(this);

        if (Conectivity.AceptGroupPermissionStorage() == false) {
            Permissions.requestPermissionForExternalStorage(Conectivity.EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_BY_LOAD_PROFILE);
            Retorno=false;
        }//acceso al almacenamiento

        if (Conectivity.checkPermissionForCamera() == false) {
            Permissions.requestPermissionForCamera();
            Retorno=false;
        } //acceso a la camara

      return  Retorno;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions,  int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is read for each request code; other request codes are
        // ignored.
        switch(requestCode){
            case Conectivity.EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_BY_LOAD_PROFILE:{
                // An empty result array, as after a cancelled prompt, counts as denied.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    // Re-checking after a granted storage answer requests whatever is still
                    // missing, so the camera prompt follows the storage one. A denial is not asked
                    // again here: a permanent one would answer at once, without end.
                    CheckPermissions();
                }else{
                    Toast.makeText(this, getString(R.string.Permission_mesage), Toast.LENGTH_SHORT).show();
                }
            }break;
            // A granted camera permission needs no further step; a denial only shows the toast.
            case Conectivity.CAMERA_PERMISSION_REQUEST_CODE:{
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                }else{
                    Toast.makeText(this, getString(R.string.Permission_mesage), Toast.LENGTH_SHORT).show();
                }


            }break;

        }
    }


    /**
     * Runs the SetLogin SOAP call with the user at params[0] and the password at params[1], and
     * returns the slot array described in doInBackground.
     */
    private class SetUserLogin extends AsyncTask<String,Integer,String[]> {

        ProgressDialog Loading;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Disabling the button stops a second task from starting while one is running;
            // onPostExecute re-enables it.
            btnLogin.setText(getString(R.string.Loading));
            btnLogin.setBackgroundResource(R.drawable.view_buttons_enable);
            btnLogin.setEnabled(false);

        }

        @Override
        protected String[] doInBackground(String... params) {

            String MethodName="SetLogin";

            HashMap<String,String> DataAndTags = new HashMap<String, String>();
            DataAndTags.put("UserCb",params[0]);
            DataAndTags.put("PasswordCb",params[1]);

            // Slots 0 to 7 hold the server fields in the order read below, 8 and 9 the typed user
            // and password, and 10 the company name.
            String Validations[] = new String[11];
            SoapObject WebResponse = SoapHelper.WebServiceCallWithProperties(Url,MethodName,Namespace,DataAndTags);
            SoapObject SetResults;
            // A failed call (null response) or a missing property leaves every server slot null,
            // which onPostExecute shows as the generic error.
            try {
                SoapObject SetReponse = (SoapObject)WebResponse.getProperty("SetLoginResult");

                // The bound counts the outer response's properties, but each pass reads the same
                // nested clsValidations object, so extra passes rewrite the same values.
                for (int Index = 0; Index < WebResponse.getPropertyCount(); Index++){

                    SetResults = (SoapObject) SetReponse.getProperty("clsValidations");

                    Validations[0] = SetResults.getProperty("ValidLicence").toString();
                    Validations[1] = SetResults.getProperty("ValidUser").toString();
                    Validations[2] = SetResults.getProperty("NumberLicence").toString();
                    Validations[3] = SetResults.getProperty("UserType").toString();
                    Validations[4] = SetResults.getProperty("Ubication").toString();
                    Validations[5] = SetResults.getProperty("LoginSuccess").toString();
                    Validations[6] = SetResults.getProperty("Server").toString();
                    Validations[7] = SetResults.getProperty("Database").toString();
                    Validations[10] = SetResults.getProperty("CompanyName").toString();

                }
            } catch (RuntimeException e) {
                // A fresh array drops any slots filled before the failing read, so a partial
                // response is handled like no response.
                Validations = new String[11];
            }

            // These are written after the try, so the typed credentials reach the next screen even
            // when the call failed.
            Validations[8] = params[0];
            Validations[9] = params[1];

            return Validations;
        }

        @Override
        protected void onPostExecute(String[] Results) {
            super.onPostExecute(Results);

            btnLogin.setText(getString(R.string.btn_text_next));
            btnLogin.setBackgroundResource(R.drawable.view_buttons_style);
            btnLogin.setEnabled(true);
            // Slot 3 is the server's UserType. The exact string "False" marks a non-panel user and
            // takes priority over LoginSuccess; because the literal comes first, a null slot just
            // compares false.
            if ("False".equals(Results[3])){
                AlertDialog dialog = AlertDialogError(2);
                dialog.show();


            }else {
                // Only the exact lowercase "true" in LoginSuccess counts as success. For example,
                // UserType "Admin" with LoginSuccess "True" falls to the generic error, and so
                // does the null left by a failed call.
                if ("true".equals(Results[5])){

                    Intent Login = new Intent(getApplicationContext(), Activity_Login.class);
                    Login.putExtra("Pperval", String.valueOf(1));

                    Login.putExtra("Ubication",Results[4]);
                    Login.putExtra("Server",Results[6]);
                    // CbPanelUserId carries slot 1, which is the server's ValidUser value.
                    Login.putExtra("CbPanelUserId",Results[1]);
                    Login.putExtra("CbPanelUser",Results[8]);
                    Login.putExtra("CbPanelPassword",Results[9]);
                    Login.putExtra("Database",Results[7]);
                    Login.putExtra("CompanyName",Results[10]);

                    if(bam) {
                        startActivity(Login);
                        // finish removes this screen from the back stack, so Back from the login
                        // screen does not return here.
                        finish();
                    }

                }else{

                    AlertDialog dialog = AlertDialogError(1);
                    dialog.show();
                }
            }

        }
    }
}
