/*
 * Asks for a waybill (guide) number and the bag it goes into, then passes both, trimmed, to the
 * hosting activity through ListenerDialog. The waybill can be typed, or read by a barcode scan
 * started from a label, whose result comes back through onActivityResult into the waybill field.
 * The bag number comes from the BagNumber argument; when that is empty the bag field starts blank
 * with a hint, and validation rejects it until it holds text.
 */
package belderen.controlbox.net;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class Dialog_insertwaybill extends  DialogFragment {
    String bagnumber;
    EditText txtGuideNumberInsert;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view =inflater.inflate(R.layout.dialog_insert_waybill, container);
        Addview(view);
        return view;
    }
    private void Addview(View v){
        getDialog().setTitle(getString(R.string.InsertWaybill));
        bagnumber= getArguments().getString("BagNumber","");
        txtGuideNumberInsert=(EditText)v.findViewById(R.id.txtGuideNumber);
        final TextView txtBagNumberInsert=(TextView)v.findViewById(R.id.txtBagnumber);
        final  TextView ScanBarcode=(TextView)v.findViewById(R.id.lblScanBarcode);
        ScanBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenScan();
            }
        });
        if(bagnumber.isEmpty()){
            txtBagNumberInsert.setHint(getString(R.string.Create_bag));
        }
        else{
            txtBagNumberInsert.setText(bagnumber);
            txtBagNumberInsert.setTextColor(Color.BLACK);
        }
        Button btnInsertNewWaybill=(Button)v.findViewById(R.id.btnInsertWayBill);
        btnInsertNewWaybill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String GuideNumberInsert=txtGuideNumberInsert.getText().toString().trim();
                String BagNumberInsert=txtBagNumberInsert.getText().toString().trim();
                // The waybill is checked before the bag, so an empty waybill is reported even when
                // the bag is also empty.
                if(GuideNumberInsert.equals("")){

                    txtGuideNumberInsert.setError(getString(R.string.PleaseFillthisField));
                }
                else if(BagNumberInsert.equals("")){
                    txtBagNumberInsert.setError(getString(R.string.PleaseFillthisField));
                }
                else{
                    // The host activity must implement this class's ListenerDialog, or the cast
                    // throws ClassCastException.
                    ListenerDialog listenerDialog = (ListenerDialog) getActivity();
                    listenerDialog.ListenerDialogInsertwaybill(GuideNumberInsert,BagNumberInsert);
                    dismiss();
                }
            }
        });
    }

    public void OpenScan(){
        // IntentIntegrator is built from the activity, so the scan is launched from the activity
        // with the scanner's own request code.
        IntentIntegrator scanIntegrator = new IntentIntegrator(getActivity());
        scanIntegrator.initiateScan();

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        super.onActivityResult(requestCode,resultCode,data);
        // parseActivityResult returns null when the request code is not the scanner's, which leads
        // to the toast; otherwise the scanned contents replace the waybill text.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanningResult != null)
        {
            String Content=scanningResult.getContents();
            txtGuideNumberInsert.setText(Content);
        }
        else
        {
            Toast.makeText(getActivity(),"Read Canceled",Toast.LENGTH_SHORT).show();
        }
    }
    public interface ListenerDialog{
        void ListenerDialogInsertwaybill(String Waybill,String Bagnumber);
    }

}
