/*
 * Binds each entry of the static Status.AllStatus list to a tracking-detail row showing the user,
 * the status type, the description and the date. The item count is read from that same list, so
 * the adapter reflects whatever the list holds when RecyclerView is notified.
 */
package belderen.controlbox.net;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import belderen.controlbox.net.Models.Status;

public class Adapter_Traking extends RecyclerView.Adapter<Adapter_Traking.ViewHolder> {
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView txtUserName;
        private TextView txtStatusType;
        private TextView txtDate;
        private TextView txtDescription;

        /**
         * Looks up the four text views once per inflated row; the date uses the view with id
         * txtDatePending.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            txtUserName = (TextView) itemView.findViewById(R.id.txtUserName);
            txtStatusType = (TextView) itemView.findViewById(R.id.txtStatus);
            txtDate = (TextView) itemView.findViewById(R.id.txtDatePending);
            txtDescription = (TextView) itemView.findViewById(R.id.txtDescripcion);

        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //List Items
        View ListView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_tracking_details, parent, false);
        return new Adapter_Traking.ViewHolder(ListView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position indexes straight into the shared list, so the list must not shrink between
        // getItemCount and binding.
        Status ItemStatusGuide = Status.AllStatus.get(position);
        holder.txtUserName.setText(ItemStatusGuide.getUserName());
        holder.txtStatusType.setText(ItemStatusGuide.getType());
        holder.txtDescription.setText(ItemStatusGuide.getDescription());
        holder.txtDate.setText(ItemStatusGuide.getDate());
    }

    @Override
    public int getItemCount() {
        return Status.AllStatus.size();
    }
}
