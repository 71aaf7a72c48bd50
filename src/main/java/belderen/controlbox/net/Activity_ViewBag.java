/*
 * Lets the user browse the bags of one consolidate, list each bag's waybills, insert and remove
 * waybills, and open and close bags, all through SOAP calls made in AsyncTasks. Loading starts in
 * onPostCreate, which calls StartBag. StartBag runs SelectBagIds, which fetches the bag numbers
 * and then starts BagsClosed (status text) and LoadViewBagObjects (waybill list) for the chosen
 * bag. Spinner choices go through DisplayDialogOption, BagVerify and StatusBag to a dialog, and
 * the dialog fragments call back through the listener methods, which start OpenBag, CloseBag,
 * InsertWaybill or RemoveWaybill. Their onPostExecute updates the banner and status text or
 * reloads the list. State is shared through fields such as BagNumber, NewBagNumber and SessionM,
 * and through the text of txtBagNumber and txtBagStatus, which later steps read back as the
 * current bag and its status.
 */
package belderen.controlbox.net;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import belderen.controlbox.net.Utils.Conectivity;
import belderen.controlbox.net.Utils.SessionManagment;
import belderen.controlbox.net.Utils.SoapHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * The four listener interfaces are the callbacks of the dialog fragments: option answers the
 * open-bag dialog, ListenerDialogCloseBag the close dialog, ListenerDialogInsertwaybill the insert
 * dialog and ListenerDialogRemovewaybill the remove dialog; each one starts the matching AsyncTask
 * with ConsolidateId as one of its arguments.
 */
public class Activity_ViewBag extends AppCompatActivity implements
        Dialog_openbag.ListenerDialogOpenBag,
        Dialog_closebag.ListenerDialog,
        Dialog_insertwaybill.ListenerDialog,
        Dialog_removewaybill.ListenerDialog {

    //////////////Start Classes Declarations
    boolean firsttime = true;
    String UrlService;// UrlService IP ADD
    String Namespace;//NameSpace Service Web
    /**
     * Created only in SelectBagIds.doInBackground, yet every other task reads it for the Database
     * and Server preferences sent with each SOAP call, so those tasks rely on SelectBagIds having
     * run first.
     */
    SessionManagment SessionM;
    String ConsolidateId;
    TextView txtidConsolidado;
    TextView txtidConsolidadoNumber;
    TextView txtBagNumber;
    TextView txtBagStatus;
    /**
     * The bag most actions work on. It is set to the loaded bag in
     * LoadViewBagObjects.onPostExecute, or to NewBagNumber by DialogInsert and by SelectBagIds
     * when the consolidate has no bag. It is sent by OpenBag and RefreshListBag and passed to the
     * close dialog.
     */
    String BagNumber;
    CardView cardView;
    LinearLayout conteninfo;
    Animation fade_in;
    Animation fade_out;
    ImageButton btnreload;
    ListView listView;
    Spinner spinOptionsBag;
    EditText txtGuideNumberInsert;
    /**
     * The waybill picked by a long press in the list, later handed to CreateDialogWaybill through
     * StatusBag(1).
     */
    String waybill;
    /**
     * The last bag number returned by GetBagNumber plus one; for example bags 1, 2 and 3 give 4.
     * DialogInsert prefills it when a waybill goes into a new bag.
     */
    String NewBagNumber;
    /**
     * True for the plain insert option, which keeps the bag already shown. False for the new-bag
     * option and for a consolidate with no bags, where DialogInsert prefills NewBagNumber.
     */
    boolean insertwaybilloption = false;
    /**
     * Filled by BagsClosed on its background thread, and the same array is handed to its
     * onPostExecute.
     */
    String[] ClosedBags;
    /**
     * Written by LoadViewBagObjects with the bag number it was asked to load, before any rows are
     * read.
     */
    String BagNumberToload;
    /**
     * Created on the main thread, so the delayed hide of the info banner runs there. It is kept as
     * a field so ShowInfo can cancel a hide still pending for an earlier message.
     */
    final Handler InfoHandler = new Handler();
    ////////Load views declaraions//////

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // setContentView must come before Addview, because Addview looks up the views and loads
        // the service config that ToolBar and StartBag rely on.
        super.onPostCreate(savedInstanceState);
        setContentView(R.layout.activity_view_bag);
        Addview();
        ToolBar();
        StartBag();
    }

    /**
     * Reads the service URL and namespace from string resources, binds the views, and hides the
     * banner, card, list, spinner and reload button until a task or ShowInfo reveals them. The
     * activity must be started with a String extra named ConsolidateId, because the extras are
     * read and cast without any check.
     */
    private void Addview() {
        UrlService = getString(R.string.Server_config);
        Namespace = getString(R.string.NameSpace_config);
        txtidConsolidado = (TextView) findViewById(R.id.TextconsolidateidBag);
        txtidConsolidadoNumber = (TextView) findViewById(R.id.TextconsolidateidBagNumber);
        txtBagStatus = (TextView) findViewById(R.id.textView8);
        txtBagNumber = (TextView) findViewById(R.id.txtBagNumber);
        conteninfo = (LinearLayout) findViewById(R.id.InfoBag);
        conteninfo.setVisibility(View.GONE);
        cardView = (CardView) findViewById(R.id.card2);
        cardView.setVisibility(View.INVISIBLE);
        listView = (ListView) findViewById(R.id.ListViewBagDetails);
        listView.setVisibility(View.INVISIBLE);
        spinOptionsBag = (Spinner) findViewById(R.id.SpinerOptionsBag);
        spinOptionsBag.setVisibility(View.INVISIBLE);
        btnreload = (ImageButton) findViewById(R.id.buttonreloadviewbag);
        btnreload.setVisibility(View.INVISIBLE);
        Intent intent = getIntent();
        ConsolidateId = (String) intent.getExtras().get("ConsolidateId");
        // The consolidate label and number are filled once here and not changed while the screen
        // is open.
        txtidConsolidado.setText(getString(R.string.Consolidate_number));
        txtidConsolidadoNumber.setText(ConsolidateId);
//Start Animations for alert box
        fade_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        // Both fade animations are loaded once and reused by EnableSpinner and LoadViewBagObjects.
        fade_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
    }

    /**
     * The title goes into a custom TextView, and the toolbar's own title is cleared so it does not
     * show twice. The navigation icon leaves the screen the same way onBackPressed does.
     */
    private void ToolBar() {
        TextView tool = (TextView) findViewById(R.id.toolbar_title);
        tool.setText(R.string.ViewBag);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_viewbag);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_back);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a new Activity_Consolidate with the right-slide animation and finishes
                // this activity, instead of only popping back.
                Intent consolidate = new Intent(getApplicationContext(), Activity_Consolidate.class);
                startActivity(consolidate);
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
                finish();
            }
        });
    }

    /**
     * Back button returns to the consolidate screen
     */
    @Override
    public void onBackPressed() {
        // finish() removes this screen from the stack, so going back from the consolidate screen
        // does not return here.
        Intent consolidate = new Intent(getApplicationContext(), Activity_Consolidate.class);
        startActivity(consolidate);
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
        finish();
    }

    /////////////////Main Start BAG Objetos
    private void StartBag() {
        // Checks connectivity before the first request. Offline, it shows the network error and
        // reveals the reload button, whose click goes through ClickReload and Reload(1) to try the
        // same request again.
        if (Conectivity.IsConected(getApplicationContext())) {
            SelectBagIds selec = new SelectBagIds();
            selec.execute(ConsolidateId);
        } else {
            ShowInfo(getString(R.string.NetWorkConnection), false);
            btnreload.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the banner text and alert icon by id on each call and makes the banner visible; the
     * banner stays visible until the delayed hide below runs.
     */
    private void ShowInfo(String msg, boolean isInfo) {
        TextView txtInfo = (TextView) findViewById(R.id.textinfo);
        txtInfo.setText(msg);
        ImageView alerta = (ImageView) findViewById(R.id.imgalert);
        conteninfo.setVisibility(View.VISIBLE);
        if (isInfo == true) {
            alerta.setVisibility(View.GONE);
        } else {
            alerta.setVisibility(View.VISIBLE);
        }
        // The banner hides itself after 5000 ms, and a hide still pending for an earlier message
        // is dropped first. isInfo true hides the alert icon for success or progress messages, and
        // false shows it for errors.
        InfoHandler.removeCallbacksAndMessages(null);
        InfoHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                conteninfo.setVisibility(View.GONE);
            }
        }, 5000);
    }

    public void ClickReload(View v) {
        // Option 1 repeats the SelectBagIds request that StartBag makes.
        Reload(1);
    }

    /**
     * With a connection, the reload button is hidden and option 1 reruns SelectBagIds; option 2
     * starts no task. Offline, the network error is shown and the reload button revealed, whatever
     * the option.
     */
    private void Reload(int opt) {
        if (Conectivity.IsConected(getApplicationContext())) {
            btnreload.setVisibility(View.INVISIBLE);
            switch (opt) {
                case 1://for global bag objects and bag objects
                    SelectBagIds selec = new SelectBagIds();
                    selec.execute(ConsolidateId);
                    break;
                case 2://for bag switch
                    break;
            }
        } else {
            ShowInfo(getString(R.string.NetWorkConnection), false);
            btnreload.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Enabling fades the spinner in only when it is hidden, so repeated calls from finished tasks
     * do not replay the animation; the item listener is set again on each call. Disabling fades it
     * out and hides it after 700 ms, so the animation can finish first.
     */
    private void EnableSpinner(boolean enable) {
        if (enable == true) {
            if (spinOptionsBag.getVisibility() == View.INVISIBLE) {
                spinOptionsBag.startAnimation(fade_in);
                spinOptionsBag.setVisibility(View.VISIBLE);
            }
            //Spinner Options///////
            spinOptionsBag.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String OptionSelected = spinOptionsBag.getItemAtPosition(position).toString();
                    DisplayDialogOption(OptionSelected);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            spinOptionsBag.startAnimation(fade_out);
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    spinOptionsBag.setVisibility(View.INVISIBLE);
                }
            }, 700);
        }
    }

    /**
     * Shows every bag number as a single-choice item with the first one preselected. Picking a bag
     * writes it to txtBagNumber first, then, if online, starts BagsClosed and LoadViewBagObjects
     * for it.
     */
    private void BagOptions(final CharSequence[] SelectItems) {
        // builds our dialog, creates one radio button for each item

        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_ViewBag.this);
        // These radio buttons represent the bags of the consolidate
        builder.setTitle(getString(R.string.BagInside))
                .setSingleChoiceItems(SelectItems, 0, new DialogInterface.OnClickListener() {
                    // event handler for the radio buttons
                    public void onClick(DialogInterface dialog, int which) {
                        ShowInfo(getString(R.string.LoadingBag), true);
                        String BagSelected = SelectItems[which].toString();
                        txtBagNumber.setText(BagSelected);
                        LoadViewBagObjects RefreshList = new LoadViewBagObjects();
                        if(Conectivity.IsConected(getApplicationContext())) {
                            BagsClosed bagsClosed = new BagsClosed();
                            bagsClosed.execute();
                            RefreshList.execute(ConsolidateId, BagSelected);
                        }else{
                            Reload(2);
                        }
                        // The dialog closes on the first pick, and its positive button only closes
                        // it without loading anything.
                        dialog.cancel();
                    }
                }).setPositiveButton(R.string.yes_scanner, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // create the dialog and display it to the user
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * A bag whose status text reads closed always goes to the open-bag dialog, whatever option was
     * asked for. Otherwise option 1 confirms removing the long-pressed waybill, 2 opens the remove
     * dialog and 3 the insert dialog. For example, a long press on a waybill of a closed bag asks
     * to open the bag instead of deleting.
     */
    private void StatusBag(int option) {
        if (txtBagStatus.getText().toString().equals(getString(R.string.statusBagClosed)) ) {
            DialogOpen();
        } else {
            if (option == 1) {
                CreateDialogWaybill(waybill);
            } else if (option == 2) {
                DialogRemove();
            } else if (option == 3) {
                DialogInsert();
            }
        }
    }
/////////////On Item select Spinner Listener/////

    public void DisplayDialogOption(String positionSelected) {
        // Resetting to position 0 first lets the same option be chosen again later, because a
        // Spinner reports a selection only when it changes.
        this.spinOptionsBag.setSelection(0);
        // Options are told apart by their displayed text compared with string resources, so the
        // spinner entries and these resources must match exactly.
        if (positionSelected.equals(getString(R.string.InsertWaybill))) {
            this.insertwaybilloption = true;
            StatusBag(3);
        } else
        if (positionSelected.equals(getString(R.string.Waybill_in_New_Bag))) {
            insertwaybilloption = false;
            StatusBag(3);
        } else
        if (positionSelected.equals(getString(R.string.RemoveWaybill))) {

            // Remove only checks that a bag is shown; StatusBag then sends a closed bag to the
            // open dialog.
            if (BagVerify(0)) {
                StatusBag(2);
            }
        } else
        if (positionSelected.equals(getString(R.string.CloseBag))) {
            // Closing is refused when the status text equals Close, and opening is refused when it
            // equals Open.
            if (BagVerify(1)) {
                DialogCloseBag();
            }
        } else
        if (positionSelected.equals(getString(R.string.OpenBag))) {
            if (BagVerify(2)) {
                DialogOpen();
            }
        } else
        if (positionSelected.equals(getString(R.string.SelectBag))) {
            // With firsttime already false after the first load, a rerun of SelectBagIds only
            // opens the bag picker when there are several bags, and does not reload the shown bag.
            if (Conectivity.IsConected(getApplicationContext())) {
                SelectBagIds selec = new SelectBagIds();
                selec.execute(ConsolidateId);
            }
        }
    }

    /**
     * Fails with an alert when no bag number is shown. Option 1 (close) fails when the status
     * reads Close, option 2 (open) fails when it reads Open, and any other option passes once a
     * bag is shown.
     */
    private boolean BagVerify(int opt) {
        boolean valid = true;
        String status = txtBagStatus.getText().toString();
        if (txtBagNumber.getText().toString().isEmpty()) {
            ShowInfo(getString(R.string.Empy_bag), false);
            valid = false;
        } else {
            switch (opt) {
                case 1:
                    if (status.equals(getString(R.string.Close))) {
                        valid = false;
                        ShowInfo(getString(R.string.Bag_is_close), false);
                    } else {
                        valid = true;
                    }
                    break;
                case 2:
                    if (status.equals(getString(R.string.Open))) {
                        valid = false;
                        ShowInfo(getString(R.string.Bag_is_open), false);
                    } else {
                        valid = true;
                    }

                    break;
                default:
                    valid = true;
                    break;
            }
        }
        return valid;
    }

    /**
     * Chooses the prefilled bag first. With insertwaybilloption true it keeps the shown bag, or
     * uses NewBagNumber when none is shown; otherwise it always uses NewBagNumber. For example,
     * with bag 3 shown and NewBagNumber 5, the insert option prefills 3 and the new-bag option
     * prefills 5. BagNumber keeps that choice afterwards.
     */
    private void DialogInsert() {
        android.app.AlertDialog.Builder build = new android.app.AlertDialog.Builder(this);
        build.setTitle(R.string.InsertWaybill);
        View v = getLayoutInflater().inflate(R.layout.dialog_insert_waybill, null);
        if (insertwaybilloption == true) {
            if (txtBagNumber.getText().toString().isEmpty()) {
                this.BagNumber = NewBagNumber;
            } else {
                this.BagNumber = txtBagNumber.getText().toString();
            }
        } else {
            this.BagNumber = NewBagNumber;
        }
        // Kept as a field because onActivityResult writes the scanned code into this field of the
        // open dialog.
        txtGuideNumberInsert = (EditText) v.findViewById(R.id.txtGuideNumber);
        final EditText txtBagNumberInsert = (EditText) v.findViewById(R.id.txtBagnumber);
        TextView ScanBarcode = (TextView) v.findViewById(R.id.lblScanBarcode);
        ScanBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenScan();
            }
        });
        txtBagNumberInsert.setText(BagNumber);
        final Button btnInsertNewWaybill = (Button) v.findViewById(R.id.btnInsertWayBill);
        ScanBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenScan();
            }
        });
        txtBagNumberInsert.setText(BagNumber);
        txtBagNumberInsert.setTextColor(Color.BLACK);
        btnInsertNewWaybill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed and must be non-empty. The first empty field gets an
                // error, and nothing is sent until both are filled.
                String GuideNumberInsert = txtGuideNumberInsert.getText().toString().trim();
                String BagNumberInsert = txtBagNumberInsert.getText().toString().trim();
                if (GuideNumberInsert.equals("")) {
                    txtGuideNumberInsert.setError(getString(R.string.PleaseFillthisField));
                } else {
                    if (BagNumberInsert.equals("")) {
                        txtBagNumberInsert.setError(getString(R.string.PleaseFillthisField));
                    } else {
                        InsertWaybill insert = new InsertWaybill();
                        // The arguments follow InsertWaybill's order of waybill, bag, consolidate.
                        // The dialog stays open afterwards, so more waybills can be entered.
                        insert.execute(GuideNumberInsert, BagNumberInsert, ConsolidateId);
                    }
                }
            }
        });
        build.setView(v);
        android.app.AlertDialog dialog = build.create();
        dialog.show();
    }

    /**
     * Dialogo para remover una guia
     */
    private void DialogRemove() {
        Dialog_removewaybill dialogoPersonalizado = new Dialog_removewaybill();
        dialogoPersonalizado.show(getFragmentManager(), "personalizadoremove");
        Fragment frag = getFragmentManager().findFragmentByTag("personalizadoremove");
        if (frag != null) {
            getFragmentManager().beginTransaction().remove(frag).commit();
        }
    }

    /**
     * Dialogo para cerrar una bolsa
     */
    private void DialogCloseBag() {
        Bundle bundle = new Bundle();
        // The close dialog receives the current bag number as its BagNumber argument and returns
        // bag, weight and type through ListenerDialogCloseBag.
        bundle.putString("BagNumber", BagNumber);
        Dialog_closebag dialogoPersonalizado = new Dialog_closebag();
        dialogoPersonalizado.setArguments(bundle);
        dialogoPersonalizado.show(getFragmentManager(), "personalizadoclosebag");
        Fragment frag = getFragmentManager().findFragmentByTag("personalizadoclosebag");
        if (frag != null) {
            getFragmentManager().beginTransaction().remove(frag).commit();
        }
    }

    /**
     * Dialogo para abrir una bolsa
     */
    private void DialogOpen() {
        Dialog_openbag dialogoPersonalizado = new Dialog_openbag();
        dialogoPersonalizado.show(getFragmentManager(), "personalizado");
        Fragment frag = getFragmentManager().findFragmentByTag("personalizado");
        if (frag != null) {
            getFragmentManager().beginTransaction().remove(frag).commit();
        }
    }

    /**
     * Asks to confirm removing one waybill. On OK, and only when online, it starts RemoveWaybill
     * with the consolidate and then the waybill, the order that task reads. Offline, OK does
     * nothing.
     */
    public void CreateDialogWaybill(final String Waybill) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_ViewBag.this);
        builder.setMessage(getString(R.string.DoYouWantDeleteWaybill) + " " + Waybill)
                .setPositiveButton(getString(R.string.bntOk), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (Conectivity.IsConected(getApplicationContext())) {
                            RemoveWaybill remove = new RemoveWaybill();
                            remove.execute(ConsolidateId,Waybill);
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /////////////////////AsyncTasks bag switches//////////////
    private class SelectBagIds  extends AsyncTask<String, Integer, CharSequence[]> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected CharSequence[] doInBackground(String... params) {

            String MethodName = "GetBagNumber";
            // This is the only place SessionM is assigned, so this task must run before any task
            // that reads the session preferences.
            SessionM=new SessionManagment(Activity_ViewBag.this);
            Intent intent = getIntent();
            String IdConsolidate = (String) intent.getExtras().get("ConsolidateId");
            HashMap<String, String> user = SessionM.GetUserPreferences();
            String DATABASE= user.get("Database");
            String SERVER= user.get("Server");
            SoapObject MethodCall;
            HashMap<String, String> DataAndTags = new HashMap<String, String>();
            DataAndTags.put("ConsolidateId", IdConsolidate);
            DataAndTags.put("server", SERVER);
            DataAndTags.put("database", DATABASE);
            MethodCall = SoapHelper.WebServiceCallWithProperties(UrlService, MethodName, Namespace, DataAndTags);
            SoapObject response = (SoapObject) MethodCall.getProperty(0);
            CharSequence[]  Results = new CharSequence[response.getPropertyCount()];
            for (int i = 0; i < response.getPropertyCount(); i++) {

                SoapObject bagItem = (SoapObject) response.getProperty(i);
                Results[i] = bagItem.getProperty("BagsNumbers").toString();
            }

            return Results;
        }

        @Override
        protected void onPostExecute(CharSequence[] Results) {
            super.onPostExecute(Results);
                 // An empty list is reported as a network error, and nothing else is changed.
                 if (Results.length == 0) {
                     ShowInfo(getString(R.string.NetWorkError), false);
                } else {
                // the next bag number follows the last existing one
                int finalbolsa= Results.length-1;
                // The last entry must parse as an integer. For example, bags 1, 2 and 7 give
                // finalbolsa 2 and NewBagNumber 8.
                int numbernewbag=Integer.parseInt(Results[finalbolsa].toString());
                numbernewbag = numbernewbag + 1;
                NewBagNumber=String.valueOf(numbernewbag);
                String BagNumberLocal = Results[0].toString();
                EnableSpinner(true);
                // A single entry of "0" means the consolidate has no bag yet: finalbolsa is 0,
                // NewBagNumber is 0+1=1, and the insert dialog opens at once for bag 1. A single
                // real bag is loaded directly without the picker.
                if (Results.length == 1) {
                    if (BagNumberLocal.equals("0")) {
                        BagNumber = NewBagNumber;
                        insertwaybilloption = false;
                        DialogInsert();
                    } else {
                        txtBagNumber.setText(BagNumberLocal);
                        BagsClosed bagsClosed = new BagsClosed();
                        bagsClosed.execute();
                        LoadViewBagObjects RefreshList = new LoadViewBagObjects();
                        RefreshList.execute(ConsolidateId, BagNumberLocal);
                    }

                } else {
                        // With several bags, the picker opens on every run. The first bag is
                        // loaded in the background only on the first run, so later runs leave the
                        // shown bag alone until the user picks one.
                        BagOptions(Results);
                        if (firsttime == true) {
                            txtBagNumber.setText(BagNumberLocal);
                            BagsClosed bagsClosed = new BagsClosed();
                            bagsClosed.execute();
                            LoadViewBagObjects RefreshList = new LoadViewBagObjects();
                            RefreshList.execute(ConsolidateId, BagNumberLocal);
                            firsttime = false;
                        }
                }
            }
        }
    }
    /*Async Task loads the waybills of a bag of the consolidate*/
    private class LoadViewBagObjects extends AsyncTask<String, Integer, ArrayList> {
        /**
         * Hides the activity's ConsolidateId inside this task; doInBackground fills it from
         * params[0].
         */
        String ConsolidateId;
        String Bag;

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            String MethodName = "ViewDetailsBag";
            SoapObject MethodCall = null;
            HashMap<String, String> user = SessionM.GetUserPreferences();
            String DATABASE= user.get("Database");
            String SERVER= user.get("Server");
            this.ConsolidateId = params[0];
            BagNumberToload = params[1];
            Bag = params[1];
            HashMap<String, String> Tags = new HashMap<String, String>();
            Tags.put("Idconsolidate", ConsolidateId);
            Tags.put("BagNumber", BagNumberToload);
            Tags.put("server", SERVER);
            Tags.put("database", DATABASE);
            MethodCall = SoapHelper.WebServiceCallWithProperties(UrlService, MethodName, Namespace, Tags);
            String[] Result = new String[8];
            ArrayList<String> BagDetails = new ArrayList<String>();
            SoapObject Serialization = (SoapObject) MethodCall.getProperty("ViewDetailsBagResult");
            for (int index = 0; index < Serialization.getPropertyCount(); index++) {
                SoapObject ResultSerialize = (SoapObject) Serialization.getProperty(index);
                // Bag is overwritten once per row, so it ends as the bag of the last row. With no
                // rows it stays the bag asked for, and onPostExecute shows that value.
                Bag = ResultSerialize.getProperty("strBag").toString();
                Result[1] = ResultSerialize.getProperty("strWaybill").toString();
                Result[2] = ResultSerialize.getProperty("intId").toString();
                BagDetails.add(Result[1]);
            }
            Result[0] =Bag;
            return BagDetails;
        }

        @Override
        protected void onPostExecute(ArrayList strings) {
            super.onPostExecute(strings);
            // The spinner is enabled after every list load, so the bag options are offered once a
            // bag is on screen.
            EnableSpinner(true);
            // BagNumber is written here, on the UI thread that reads it.
            BagNumber = Bag;
            txtBagNumber.setText(BagNumber);

            // With no waybills, the card and list fade out and are hidden after 700 ms. Otherwise
            // both are shown, and a new adapter replaces the list contents.
            if (strings.isEmpty()) {
                cardView.startAnimation(fade_out);
                listView.startAnimation(fade_out);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cardView.setVisibility(View.INVISIBLE);
                        listView.setVisibility(View.INVISIBLE);
                    }
                }, 700);

            } else {
                cardView.startAnimation(fade_in);
                cardView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
                ArrayAdapter<String> AdapterBag = new ArrayAdapter<String>(Activity_ViewBag.this, android.R.layout.simple_list_item_1, strings);
                listView.setAdapter(AdapterBag);
                // A long press records the waybill and goes through StatusBag(1): a delete
                // confirmation when the bag is open, the open-bag dialog when it is closed.
                // Returning false leaves the event unconsumed.
                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        //grab the number selected
                        String WaybillSelected = listView.getItemAtPosition(position).toString();
                        waybill = WaybillSelected;
                        StatusBag(1);
                        return false;
                    }
                });

            }
        }
    }
    /**
     *  Dialog listeners
     */
    @Override //Open bag
    public void option(int putOption) {
        // Answers Dialog_openbag. putOption is not read, and OpenBag always targets the current
        // BagNumber.
        OpenBag abrir = new OpenBag();
        abrir.execute(ConsolidateId, BagNumber);
    }

    @Override
    public void ListenerDialogCloseBag(String bolsa, String peso, String type) {

        // All three values empty is handled as a connection problem and nothing is sent. Otherwise
        // they go to CloseBag in the order consolidate, bag, type, weight, which matches the
        // params indexes CloseBag reads.
        if (bolsa.isEmpty() && peso.isEmpty() && type.isEmpty()) {
            ShowInfo(getString(R.string.NetWorkConnection), false);
            Reload(2);
        } else {
            if (Conectivity.IsConected(getApplicationContext())) {
                CloseBag close = new CloseBag();
                close.execute(ConsolidateId, bolsa, type, peso);
            } else {
                ShowInfo(getString(R.string.NetWorkConnection), false);
                Reload(2);
            }
        }
    }

    @Override
    public void ListenerDialogInsertwaybill(String waybill, String bag) {
        // Follows the same insert path as the button in DialogInsert, with arguments in waybill,
        // bag, consolidate order.
        if (Conectivity.IsConected(getApplicationContext())) {
            InsertWaybill insert = new InsertWaybill();
            insert.execute(waybill, bag, ConsolidateId);
        } else {
            ShowInfo(getString(R.string.NetWorkConnection), false);
            Reload(2);
        }
    }

    @Override
    public void ListenerDialogRemovewaybill(String waybill) {
        if (Conectivity.IsConected(getApplicationContext())) {
            RemoveWaybill remove = new RemoveWaybill();
            remove.execute(ConsolidateId, waybill);
        } else {
            ShowInfo(getString(R.string.NetWorkConnection), false);
            Reload(2);
        }
    }

    //////Dialog Actions//////////
    private void RefreshListBag() {
        // Reloads the waybills of BagNumber, the bag last set by LoadViewBagObjects, DialogInsert
        // or SelectBagIds.
        LoadViewBagObjects loadbag = new LoadViewBagObjects();
        loadbag.execute(ConsolidateId, BagNumber);
    }
    ////////////Scanne code
    public void OpenScan() {
        // Starts a ZXing scan; the scanned text comes back through onActivityResult.
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.initiateScan();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // parseActivityResult gives null for a result that is not the scanner's, and that case
        // shows the toast. A scan result goes into the guide field of the insert dialog, the only
        // place a scan is started.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanningResult != null) {
            String Content = scanningResult.getContents();
            txtGuideNumberInsert.setText(Content);
        } else {
            Toast toast = Toast.makeText(getApplicationContext(),
                    "Read Canceled", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    //confirm open bag information WebService with ksoap2 , AsyncTask////
    private class OpenBag extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ShowInfo(getString(R.string.Loading)+" "+getString(R.string.OpenBag), true);
        }
        @Override
        protected String doInBackground(String... params) {
            String MethodName = "OpenBag";
            SoapObject MethodCall;
            HashMap<String, String> DataAndTags = new HashMap<String, String>();
            HashMap<String, String> user = SessionM.GetUserPreferences();
            String DATABASE= user.get("Database");
            String SERVER= user.get("Server");
            String BagNumber = params[1].trim();
            DataAndTags.put("Consolidate", params[0]);
            DataAndTags.put("BagNumber", BagNumber);
            DataAndTags.put("server", SERVER);
            DataAndTags.put("database",DATABASE);

            MethodCall = SoapHelper.WebServiceCallWithProperties(UrlService, MethodName, Namespace, DataAndTags);
            String result = MethodCall.getProperty(0).toString();
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // 1 means the bag was opened, and any value below 1 is reported as already open; both
            // set the status to Open. Values above 1 change nothing.
            int ResultValue = Integer.parseInt(s);
            if (ResultValue == 1) { //open succesfull
                ShowInfo(getString(R.string.BagOpened), true);
                txtBagStatus.setText(getString(R.string.Open));
            } else if (ResultValue < 1) { //if this bad just notify user
                ShowInfo(getString(R.string.BagIsOpen), true);
                txtBagStatus.setText(getString(R.string.Open));
            }
        }
    }
    /**
     *
     * Run task when user selected  button close bag
     */
    private class CloseBag extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ShowInfo(getString(R.string.Loading) + getString(R.string.CloseBag), true);
        }

        @Override
        protected String doInBackground(String... params) {
            String MethodName = "CloseBag";
            HashMap<String, String> user = SessionM.GetUserPreferences();
            String DATABASE= user.get("Database");
            String SERVER= user.get("Server");
            SoapObject MethodCall = null;
            HashMap<String, String> DataAndTags = new HashMap<String, String>();
            // The params arrive as consolidate, bag, type, weight, so index 3 feeds Peso and index
            // 2 feeds tipo.
            DataAndTags.put("Consolidate", params[0]);
            DataAndTags.put("BagNumber", params[1].trim());
            DataAndTags.put("Peso", params[3]);
            DataAndTags.put("tipo", params[2]);
            DataAndTags.put("server", SERVER);
            DataAndTags.put("database", DATABASE);

            MethodCall = SoapHelper.WebServiceCallWithProperties(UrlService, MethodName, Namespace, DataAndTags);
            String result = MethodCall.getProperty(0).toString();
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // 1 (closed now) and 2 (already closed) both set the status to Close. 0 asks the user
            // to check the data and leaves the status as it is, and other codes change nothing.
            int ResultCode = Integer.parseInt(s);
            if (ResultCode == 1) {
                ShowInfo(getString(R.string.BagWasClosed), true);
                txtBagStatus.setText(getString(R.string.Close));
            } else {
                if (ResultCode == 0) {
                    ShowInfo(getString(R.string.PleaseCheck), false);
                } else {
                    if (ResultCode == 2) {
                        ShowInfo(getString(R.string.BagAreClosed), true);
                        txtBagStatus.setText(getString(R.string.Close));
                    }
                }
            }

        }
    }

    /**
     *
     * Fetch all bag closed for this consolidate
     */
    private class BagsClosed extends AsyncTask<String, Integer, String[]> {
        @Override
        protected String[] doInBackground(String... params) {
            String MethodName = "GetClosedBags";
            HashMap<String, String> user = SessionM.GetUserPreferences();
            String DATABASE= user.get("Database");
            String SERVER= user.get("Server");
            SoapObject MethodCall = null;
            HashMap<String, String> DataAndTags = new HashMap<String, String>();
            DataAndTags.put("Consolidado", ConsolidateId);
            DataAndTags.put("server", SERVER);
            DataAndTags.put("database", DATABASE);
            MethodCall = SoapHelper.WebServiceCallWithProperties(UrlService, MethodName, Namespace, DataAndTags);
            SoapObject Response = (SoapObject) MethodCall.getProperty("GetClosedBagsResult");
            ClosedBags =new String[Response.getPropertyCount()];
            for (int i = 0; i < Response.getPropertyCount(); i++) {
                SoapObject closedBagItem = (SoapObject) Response.getProperty(i);
                ClosedBags[i] = closedBagItem.getProperty("BagsNumbers").toString();
            }
            return ClosedBags;
        }
        @Override
        protected void onPostExecute(String[] results) {
            super.onPostExecute(results);
            // No closed bags, or a first entry of "0", counts as open. For example, results "2"
            // and "5" with bag 5 shown give closed; with bag 3 shown they give open.
            if (results.length == 0 || "0".equals(results[0])) {
                txtBagStatus.setText(getString(R.string.statusBagOpen));
            } else {
                Boolean b = false;
                for (int i = 0; i <= results.length - 1; i++) {
                    // The match is against the bag number that txtBagNumber shows, which every
                    // caller writes before starting this task.
                    if (results[i].equals(txtBagNumber.getText().toString())) {
                        b = true;
                    }
                }
                if (b) {
                    txtBagStatus.setText(getString(R.string.statusBagClosed));
                } else {
                    txtBagStatus.setText(getString(R.string.statusBagOpen));
                }
            }
        }
    }
    /**
     * Run task when user want to remove a guide
     **/
    private class RemoveWaybill extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ShowInfo(getString(R.string.Loading) + " " + getString(R.string.RemoveWaybill), true);
        }

        @Override
        protected String doInBackground(String... params) {
            String MethodName = "RemoveWayBill";
            SoapObject MethodCall = null;
            HashMap<String, String> DataAndTags = new HashMap<String, String>();
            HashMap<String, String> user = SessionM.GetUserPreferences();
            String DATABASE= user.get("Database");
            String SERVER= user.get("Server");
            DataAndTags.put("ConsolidateId", params[0]);
            DataAndTags.put("Waybill", params[1]);
            DataAndTags.put("server", SERVER);
            DataAndTags.put("database", DATABASE);
            MethodCall = SoapHelper.WebServiceCallWithProperties(UrlService, MethodName, Namespace, DataAndTags);
            String Response = MethodCall.getProperty(0).toString();
            return Response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            int Result;
            // 1 means removed, with a banner and a list reload; -1 reports a bad waybill number
            // and 0 a server error. The spinner is enabled again for every result.
            Result = Integer.parseInt(s);
            if (Result == 1) {
                ShowInfo(getString(R.string.WaybillWasRemove), true);
                RefreshListBag();
            } else if (Result == -1) {
                ShowInfo(getString(R.string.CheckTheWaybillNumber), false);
            } else if (Result == 0) {
                ShowInfo(getString(R.string.WaybillError), false);
            }
            EnableSpinner(true);
        }
    }

    /**
     *
     * Consume webservice to insert guide number
     */
    private class InsertWaybill extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ShowInfo(getString(R.string.SavingGeneral), true);
        }
        @Override
        protected String doInBackground(String... params) {
            String MethodName = "InsertGuideConsolidate";
            SoapObject MethodCall;
            HashMap<String, String> DataAndTags = new HashMap<String, String>();
            HashMap<String, String> user = SessionM.GetUserPreferences();
            String DATABASE= user.get("Database");
            String SERVER= user.get("Server");
            String User= user.get("CbmUserUserId");
            // The guide number is upper-cased before sending, and the user id is taken from the
            // same session preferences as server and database.
            String BagNumberInside = params[1].trim();
            DataAndTags.put("conso", params[2]);
            DataAndTags.put("bolsa", BagNumberInside);
            DataAndTags.put("guideNumber", params[0].toUpperCase());
            DataAndTags.put("user", User);
            DataAndTags.put("server", SERVER);
            DataAndTags.put("Database", DATABASE);
            MethodCall = SoapHelper.WebServiceCallWithProperties(UrlService, MethodName, Namespace, DataAndTags);
            String  Results = MethodCall.getProperty(0).toString();
            return Results;
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Codes 1 and 4 mean inserted. On 1 with no bag shown, as for the first bag of a new
            // consolidate, StartBag reloads the bag list so the new bag appears; otherwise, and
            // always on 4, the shown bag's list reloads. 2, 3, 5 and 6 show their errors, and any
            // other code asks to try again.
            int Result = Integer.parseInt(s);
            EnableSpinner(true);
            switch (Result) {
                case 1://Guia Insertada
                    ShowInfo(getString(R.string.WaybillInserted), true);
                    if (txtBagNumber.getText().toString().isEmpty()) {
                        StartBag();
                    } else {
                        RefreshListBag();
                    }
                    break;
                case 2://Favor de revisar la guia
                    ShowInfo(getString(R.string.CheckWaybill), false);
                    break;
                case 3://Paises o productos no son iguales
                    ShowInfo(getString(R.string.CountryOrProduct), false);
                    break;
                case 4://Guia Insertada
                    ShowInfo(getString(R.string.WaybillInserted), true);
                    RefreshListBag();
                    break;
                case 5://Error al agregar guia
                    ShowInfo(getString(R.string.WaybillError), false);
                    break;
                case 6://Guia insertada en otra bolsa
                    ShowInfo(getString(R.string.WaybillOtherBag), false);
                    break;
                default:
                    ShowInfo(getString(R.string.TryAgain), false);
                    break;
            }
        }
    }
}
