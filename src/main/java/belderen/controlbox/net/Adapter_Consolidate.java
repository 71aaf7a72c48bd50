/*
 * Renders the shared static list ConsolidateDetails in a RecyclerView, one
 * list_details_consolidate row per entry. Both the row count and each row's contents are read from
 * that list at the moment they are asked for. Changes to the list therefore show up only when the
 * view next asks, such as after a new adapter is set or the view is notified.
 */
package belderen.controlbox.net;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import belderen.controlbox.net.Models.Consolidate;

import static belderen.controlbox.net.Models.Consolidate.ConsolidateDetails;

public class Adapter_Consolidate extends RecyclerView.Adapter<Adapter_Consolidate.ViewHolder> {
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View ListView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_details_consolidate, parent, false);
        ViewHolder Item = new ViewHolder(ListView);
        return Item;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position indexes ConsolidateDetails directly, so the list must still hold at least as
        // many entries as getItemCount last reported.
        Consolidate consolidate = ConsolidateDetails.get(position);
        // Id, bag count and waybill count pass through String.valueOf before setText; the other
        // five fields are set as returned.
        String IdConsolidate = String.valueOf(consolidate.getIdConsolidate());
        String BagsNumber = String.valueOf(consolidate.getBagsNumber());
        String WaybillsNumber = String.valueOf(consolidate.getWaybillsNumber());
        holder.txtConsolidateId.setText(IdConsolidate);
        holder.txtAgencyName.setText(consolidate.getAgencyName());
        holder.txtBagsNumber.setText(BagsNumber);
        holder.txtAWB.setText(consolidate.getAWB());
        holder.txtWaybillsNumber.setText(WaybillsNumber);
        holder.txtCountryName.setText(consolidate.getCountryName());
        holder.txtFlightDate.setText(consolidate.getFlightDate());
        holder.txtDateClosed.setText(consolidate.getDateClosed());
    }

    @Override
    public int getItemCount() {
        return ConsolidateDetails.size();
    }


    /**
     * Looks up the eight TextViews once per inflated row, so each bind only sets their text.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView txtConsolidateId, txtAgencyName, txtAWB, txtDateClosed, txtFlightDate, txtCountryName, txtBagsNumber, txtWaybillsNumber;


        public ViewHolder(View itemView) {
            super(itemView);
            txtConsolidateId = (TextView) itemView.findViewById(R.id.txtIdConsolidate);
            txtAgencyName = (TextView) itemView.findViewById(R.id.txtAgency);
            txtAWB = (TextView) itemView.findViewById(R.id.txtAwb);
            txtDateClosed = (TextView) itemView.findViewById(R.id.txtDateClosed);
            txtFlightDate = (TextView) itemView.findViewById(R.id.txtAirFlightDate);
            txtCountryName = (TextView) itemView.findViewById(R.id.txtCountry);
            txtBagsNumber = (TextView) itemView.findViewById(R.id.txtBags);
            txtWaybillsNumber = (TextView) itemView.findViewById(R.id.txtWayBills);

        }
    }
}
