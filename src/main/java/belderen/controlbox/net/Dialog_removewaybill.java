/*
 * Asks for the waybill number to remove and hands it, trimmed, to the hosting activity through
 * ListenerDialog, staying open with a field error while the input is blank.
 */
package belderen.controlbox.net;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

public class Dialog_removewaybill extends DialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.dialog_remove_waybill, container);
        Addview(view);
        return view;
    }

    private void Addview(View v){

        getDialog().setTitle(getString(R.string.RemoveWaybill));
        final EditText txtWayBill =(EditText)v.findViewById(R.id.txtGuideNumberRemove);
        Button btnRemoveWaybill=(Button)v.findViewById(R.id.btnRemoveWaybill);
        btnRemoveWaybill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming first means input of only spaces counts as empty and is rejected.
                String WayBill=txtWayBill.getText().toString().trim();
                if(WayBill.equals(""))
                {
                    txtWayBill.setError(getString(R.string.PleaseFillthisField));
                }
                else {
                    // The host activity must implement this ListenerDialog, otherwise the cast
                    // throws ClassCastException; the dialog closes only after the host call
                    // returns.
                    ListenerDialog listenerDialog = (ListenerDialog) getActivity();
                    listenerDialog.ListenerDialogRemovewaybill(WayBill);
                    dismiss();
                }
            }
        });
    }

    public interface ListenerDialog {
        void ListenerDialogRemovewaybill(String WayBill);

    }
}
