/*
 * Collects the number, weight and package type for closing a bag and hands them to the hosting
 * activity through ListenerDialog. On open it prefills the bag number from the BagNumber argument.
 * When online, it fetches package type names from a SOAP service on a background task to fill the
 * spinner. Offline, it disables the close button and after three seconds reports empty values to
 * the host and closes. The spinner listener keeps the chosen type in a field that the close button
 * reads.
 */
package belderen.controlbox.net;

import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import belderen.controlbox.net.Models.PackageType;
import belderen.controlbox.net.Utils.Conectivity;
import belderen.controlbox.net.Utils.SessionManagment;
import belderen.controlbox.net.Utils.SoapHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class Dialog_closebag extends DialogFragment {
    String BagNumber;
    EditText txtConsolidateCloseBagNumber;
    EditText txtConsolidateCloseBagWeigth;
    Button btnClosed;
    String UrlService;
    String Namespace;
    SessionManagment SessionM;
    Spinner LoadPackageType;
    /**
     * Holds the spinner's current text; it stays null until the spinner reports a selection, and
     * that null is what the host receives if closing happens first.
     */
    String PackageType;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view =inflater.inflate(R.layout.dialog_closebag, container);
        Addview(view);
        return view;
    }

    private void Addview(View v){

        getDialog().setTitle(getString(R.string.CloseBag));
        // Falls back to an empty string when no BagNumber argument was given, so the field starts
        // blank.
        BagNumber=getArguments().getString("BagNumber","");
        SessionM=new SessionManagment(getActivity());
        UrlService=getString(R.string.Server_config);
        Namespace=getString(R.string.NameSpace_config);
        txtConsolidateCloseBagNumber=(EditText)v.findViewById(R.id.txtbolsa);
        txtConsolidateCloseBagWeigth=(EditText)v.findViewById(R.id.txtPeso);
        txtConsolidateCloseBagNumber.setText(BagNumber);
        btnClosed=(Button)v.findViewById(R.id.btnClosedBag);
        LoadPackageType=(Spinner)v.findViewById(R.id.spinnerPackageTypeClosebag);
        if (Conectivity.IsConected(getActivity())) {
            GetAllPackageType getAllPackageType = new GetAllPackageType();
            getAllPackageType.execute();
        }
        else
        {
            btnClosed.setText(getString(R.string.NetWorkConnection));
            btnClosed.setBackgroundResource(R.drawable.view_buttons_enable);
            btnClosed.setEnabled(false);

            // The Handler is created on the UI thread, so the delayed runnable runs there after
            // 3000 ms.
            Handler handler=new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run() {

                    // The user may have closed the dialog (or turned the screen) meanwhile: then
                    // this fragment is detached and has no host to tell.
                    if (!isAdded())
                        return;
                    ((ListenerDialog)getActivity()).ListenerDialogCloseBag("","","");
                    dismiss();
                }
            },3000);
        }
        LoadPackageType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Stores the text of the chosen item, not its position or id.
                PackageType=LoadPackageType.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        btnClosed.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                String BagClosNumberValue=txtConsolidateCloseBagNumber.getText().toString();
                String BagWeight=txtConsolidateCloseBagWeigth.getText().toString();

                // Both fields are checked untrimmed, number first, so only one error shows per
                // press; the weight only has to be non-empty and is passed on as typed.
                if(BagClosNumberValue.equals("")) {
                    txtConsolidateCloseBagNumber.setError(getString(R.string.PleaseFillthisField));
                }
                else if(BagWeight.equals("")){
                    txtConsolidateCloseBagWeigth.setError(getString(R.string.PleaseFillthisField));
                }
                else {
                    // The host activity must implement ListenerDialog, otherwise this cast throws
                    // ClassCastException.
                    ListenerDialog listenerDialog = (ListenerDialog) getActivity();
                    listenerDialog.ListenerDialogCloseBag(BagClosNumberValue,BagWeight,PackageType);

                    dismiss();
                }
            }
        });
    }

    public interface ListenerDialog{
        void ListenerDialogCloseBag(String BagNumber,String BagWeigth,String PackageType);
    }

    /**
     * Runs the SOAP call off the UI thread and returns the package type names, in the order the
     * service lists them, for onPostExecute to put into the spinner.
     */
    public class GetAllPackageType extends AsyncTask<String,Integer, ArrayList> {

        @Override
        protected ArrayList doInBackground(String... params) {
            String MethodName="GetAllPackageType";
            // The server and database names saved in the user's session go out as the request's
            // server and Database properties.
            HashMap<String, String> UserSessionDetails = SessionM.GetUserPreferences();
            String DATABASE = UserSessionDetails.get("Database");
            String SERVER = UserSessionDetails.get("Server");
            HashMap<String, String> dataAndTags = new HashMap<>();
            dataAndTags.put("server",SERVER);
            dataAndTags.put("Database", DATABASE);
            ArrayList<String> ResponseArray = new ArrayList<>();
            // Each child of GetAllPackageTypeResult is one package type with Id, Name and Weigth
            // properties; Id must parse as an integer, and only the names are collected.
            SoapObject AllPackageType = (SoapObject) SoapHelper.WebServiceCallWithProperties(UrlService, MethodName, Namespace,dataAndTags).getProperty("GetAllPackageTypeResult");
            for (int i = 0; i < AllPackageType.getPropertyCount(); i++) {
                SoapObject CastPackageType = (SoapObject) AllPackageType.getProperty(i);
                PackageType packageTypeObject = new PackageType();
                packageTypeObject.set_id(Integer.parseInt(CastPackageType.getProperty("Id").toString()));
                packageTypeObject.set_name(CastPackageType.getProperty("Name").toString());
                packageTypeObject.set_weigth(CastPackageType.getProperty("Weigth").toString());
                ResponseArray.add(packageTypeObject.get_name());
            }

            return ResponseArray;
        }

        @Override
        protected void onPostExecute(ArrayList o) {
            super.onPostExecute(o);

            // Runs on the UI thread, where the spinner can safely be given its adapter. A dialog
            // closed before the answer came is detached and has no context for it.
            if (!isAdded())
                return;
            // Names are shown with the platform's simple one-line list item layout.
            ArrayAdapter SpinnerLoadPackagetype = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, o);
            LoadPackageType.setAdapter(SpinnerLoadPackagetype);
        }
    }
}
