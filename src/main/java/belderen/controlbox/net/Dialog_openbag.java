/*
 * Asks whether to open a bag: the yes button calls option(1) on the hosting activity and closes,
 * while the no button only closes without telling the host.
 */
package belderen.controlbox.net;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class Dialog_openbag extends DialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.dialog_openbag, container);
        Addview(view);
        return view;
    }

    private void Addview(View v){

        getDialog().setTitle(getString(R.string.OpenBag));
        Button btnok=(Button) v.findViewById(R.id.btnokbag);
        btnok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The host activity must implement ListenerDialogOpenBag or this cast throws; 1 is
                // the only value sent from here.
                ListenerDialogOpenBag listenerDialogOpenBag=(ListenerDialogOpenBag) getActivity();
                listenerDialogOpenBag.option(1);
                dismiss();
            }
        });
        Button btnno=(Button) v.findViewById(R.id.btnnobag);
        btnno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Dismissing alone sends no answer, so the host hears nothing when the user
                // declines.
                dismiss();

            }
        });
    }

    public interface ListenerDialogOpenBag{
        void option(int option);
    }
}
