/*
 * Second login step: it takes the server, database and panel-user details passed by
 * Activity_Initial and checks an account user name and password with the SOAP service. On success
 * it asks the service to install on that server and database, saves the collected values in the
 * session and opens the main screen. The click handler starts SetAccountUserLogin, whose
 * onPostExecute counts failed attempts, shows licence or user errors, or fills the remaining slots
 * and starts Installit. ValuesToSave is shared by all three stages: Addview fills slots 0–4 and 8,
 * the account result fills 5–7, 9 and 10, and Installit's onPostExecute passes the whole array to
 * SessionManagment.
 */
package belderen.controlbox.net;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import belderen.controlbox.net.Utils.Conectivity;
import belderen.controlbox.net.Utils.SessionManagment;
import belderen.controlbox.net.Utils.SoapHelper;

import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class Activity_Login extends AppCompatActivity {
    Button btnSubmitData;
    String[] ValuesToSave = new String[12];
    String Url, NameSpace,server,database;
    SessionManagment SessionClient;

    /**
     * Counts responses with UserId "0". It goes back to zero only on reaching three, so attempts
     * in between do not clear it.
     */
    int tryCounter=0;
    boolean bam=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        NameSpace = getString(R.string.NameSpace_config);
        Url = getString(R.string.Server_config);


        Addview();

    }

    private void Addview(){

        Intent intent =getIntent();
        // These extras come from Activity_Initial, and each cast assumes a String value.
        Bundle GetParamsByLogin= intent.getExtras();

        // Kept in fields because both the account check and Installit send them.
        server = (String)GetParamsByLogin.get("Server");
        database =(String)GetParamsByLogin.get("Database");


        final TextView TxtUserCBM = (TextView) findViewById(R.id.txtUserName);
        final TextView TxtPassword =(TextView)findViewById(R.id.txtUserPass);
        String Ubication = (String)GetParamsByLogin.get("Ubication");
        String CBpanelUserId = (String)GetParamsByLogin.get("CbPanelUserId");
        String CBpanelUser = (String)GetParamsByLogin.get("CbPanelUser");
        String CompanyName = (String)GetParamsByLogin.get("CompanyName");



        ValuesToSave[0] = server;
        ValuesToSave[1] = database;
        ValuesToSave[2] = Ubication;
        ValuesToSave[3] = CBpanelUserId;
        ValuesToSave[4] = CBpanelUser;
        ValuesToSave[8] = CompanyName;





        btnSubmitData=(Button)findViewById(R.id.btnLogin);

        btnSubmitData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String UserCBM = TxtUserCBM.getText().toString();
                String PassWordCBM = TxtPassword.getText().toString();


                if(UserCBM.equals("")){
                    TxtUserCBM.setError(getString(R.string.PleaseFillthisField));
                }else if (PassWordCBM.equals("")){
                    TxtPassword.setError(getString(R.string.PleaseFillthisField));
                }else {

                    if(Conectivity.IsConected(getApplicationContext())) {
                        SetAccountUserLogin valuesLogin = new SetAccountUserLogin();
                        // The order server, database, user, password must match the params indices
                        // read in doInBackground.
                        valuesLogin.execute(server, database, UserCBM, PassWordCBM);
                    }
                }
            }
        });
    }

    /**
     * Param is parsed as an integer: 2 gives the expired-licence text, 3 the wrong-user text and 4
     * the attempts-exceeded text; any other number leaves title and message empty. The Cancel
     * handler builds and dismisses a new dialog, and the shown one closes through the button's
     * default behaviour.
     */
    public AlertDialog ExpiredLicence(String Param){
        String Title="",Message="";

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        int option = Integer.parseInt(Param);

        switch (option){
            case 2: Title=getString(R.string.ExpiredLicence);
                    Message=getString(R.string.Expired_licence_body);
                    break;
            case 3: Title=getString(R.string.WrongUser);
                    Message=getString(R.string.Wrong_User_Body);
                    break;
            case 4: Title=getString(R.string.tryCounter);
                    Message=getString(R.string.attempts_exceeded);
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

                        AlertDialog answerGo = builder.create();
                        answerGo.dismiss();
                    }
                });

        return builder.create();
    }

    private class SetAccountUserLogin extends AsyncTask<String,Integer,String[]>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            btnSubmitData.setText(getString(R.string.LoadingInformation));
            btnSubmitData.setBackgroundResource(R.drawable.view_buttons_enable);
            btnSubmitData.setEnabled(false);
        }

        @Override
        protected String[] doInBackground(String... params) {
            String MethodName = "SetAccountLogin";

            HashMap<String,String> DataAndTags = new HashMap<String, String>();
            DataAndTags.put("server",params[0]);
            DataAndTags.put("database",params[1]);
            DataAndTags.put("user",params[2]);
            DataAndTags.put("password",params[3]);

            SoapObject WebResponse = SoapHelper.WebServiceCallWithProperties(Url,MethodName,NameSpace,DataAndTags);
            // The six slots hold, in order, UserId, LicenceNumber, ErrorMensaje, UserName,
            // dateExpLic and usuariolafuente.
            String[] Results = new String[6];
            SoapObject SetReponse = (SoapObject)WebResponse.getProperty("SetAccountLoginResult");
            // The loop bound comes from the outer response, but each pass reads the same
            // SecondLogin object, so repeated passes give the same slots.
            for (int Index =0; Index < WebResponse.getPropertyCount(); Index++){
                SoapObject CastResponse = (SoapObject)SetReponse.getProperty("SecondLogin");

                Results[0] = CastResponse.getProperty("UserId").toString();
                Results[1] = CastResponse.getProperty("LicenceNumber").toString();
                Results[2] = CastResponse.getProperty("ErrorMensaje").toString();
                Results[3] = CastResponse.getProperty("UserName").toString();
                Results[4] = CastResponse.getProperty("dateExpLic").toString();
                Results[5] = CastResponse.getProperty("usuariolafuente").toString();

            }
            return Results;
        }

        @Override
        protected void onPostExecute(String[] Results) {
            super.onPostExecute(Results);
            btnSubmitData.setText(getString(R.string.Submit_button));
            btnSubmitData.setBackgroundResource(R.drawable.view_buttons_style);
            btnSubmitData.setEnabled(true);

            // UserId "0" counts as bad credentials. The first and second failures show a toast;
            // the third shows the attempts dialog and resets the count, so a fourth failure shows
            // a toast again.
            if(Results[0].equals("0")){
                tryCounter++;

                if (tryCounter <3){
                    Toast.makeText(getApplicationContext(),getString(R.string.GenericError_body),Toast.LENGTH_LONG).show();
                }else if (tryCounter==3){
                    AlertDialog DialogTrybyCounter = ExpiredLicence(String.valueOf(4));
                    DialogTrybyCounter.show();
                    tryCounter = 0;

                }

            }else {


                // LicenceNumber "0" with a nonzero UserId means the server refused the login.
                // ErrorMensaje is then passed to ExpiredLicence as the dialog code, so it has to
                // be a number string such as "2" or "3".
                if(Results[1].equals("0")){
                    AlertDialog Dialogerror = ExpiredLicence(Results[2]);
                    Dialogerror.show();

                }else {
                    // The slot order differs from Results: UserName goes to 6 and LicenceNumber to
                    // 7.
                    ValuesToSave[5] = Results[0];
                    ValuesToSave[7] = Results[1];
                    ValuesToSave[6] = Results[3];
                    ValuesToSave[9] =Results[4];
                    ValuesToSave[10] = Results[5];


                    Log.i("Valor date",ValuesToSave[9]);
                    Log.i("Valor lafente",ValuesToSave[10]);

                    // Installation starts only while bam is true. The button was re-enabled above,
                    // before installation finishes.
                    if(bam){
                        Installit Installit = new Installit();
                        Installit.execute();
                    }
                }
            }

        }
    }

    /**
     * Sends the stored server and database under the keys "server" and "Database", capitalised
     * differently from the account call. It returns the service's strResult text.
     */
    private class Installit extends AsyncTask<String,Integer,String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params) {

            String MethodName = "Installit";
            HashMap<String,String> DataAndTags = new HashMap<String, String>();
            DataAndTags.put("server",server);
            DataAndTags.put("Database",database);

            SoapObject WebResponse = SoapHelper.WebServiceCallWithProperties(Url,MethodName,NameSpace,DataAndTags);
            SoapObject PropertyResp = (SoapObject)WebResponse.getProperty("InstallitResult");
            String Result = PropertyResp.getProperty("strResult").toString();

            return Result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            btnSubmitData.setText(getString(R.string.Submit_button));
            btnSubmitData.setBackgroundResource(R.drawable.view_buttons_style);
            btnSubmitData.setEnabled(true);

            // Only the exact text "AllSuccess" saves the session. Any other result shows a toast
            // and leaves the user on this screen to try again.
            if(s.equals("AllSuccess")){
                SessionClient = new SessionManagment(getApplicationContext());

                // Saves the collected values first, then sets the instructions and
                // configured-database flags to false before the main screen opens.
                SessionClient.SaveUserConfiguration(ValuesToSave);
                SessionClient.SaveInstructions(false);
                SessionClient.SaveConfiguredDatabase(false);

                Intent toPrincipalMenu = new Intent(getApplicationContext(),Activity_main.class);
                startActivity(toPrincipalMenu);
                // finish keeps Back on the main screen from returning to this login.
                finish();
            }else{
                Toast.makeText(getApplicationContext(),getString(R.string.ErrorInstalling),Toast.LENGTH_LONG).show();
            }
        }
    }
}
