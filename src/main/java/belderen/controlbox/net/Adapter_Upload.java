/*
 * Shows upload status records in a RecyclerView: each row binds one entry of the shared static
 * list StatusPOD.AllInformation, and tapping a row queries the local database for that record's
 * upload status and shows it in a Snackbar. onCreateViewHolder inflates the rows and keeps the
 * parent's context, which the click handler later needs for the database helper and string
 * resources. getItemCount reads the same list, so the list must be filled before the adapter is
 * shown.
 */
package belderen.controlbox.net;

import android.content.Context;
import android.database.Cursor;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import belderen.controlbox.net.Models.StatusPOD;
import belderen.controlbox.net.Utils.SqlHelper;

public class Adapter_Upload extends RecyclerView.Adapter<Adapter_Upload.ViewHolder> {
    /**
     * Set in onCreateViewHolder, so it holds a value only once at least one row has been created.
     */
    Context context;
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View ListUploadStatus = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_upload, parent, false);
        context=parent.getContext();
        return new ViewHolder(ListUploadStatus);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        StatusPOD Items=StatusPOD.AllInformation.get(position);
        holder.TxtLafuente.setText(Items.getLafuente());
        holder.lblGuideNumber.setText(Items.getNrogui());
        holder.TxtComments.setText(Items.getDescription());
        holder.TxtDate.setText(Items.getCreationDate());
        holder.TxtStatus.setText(Items.getComments());
        // The record id rides on the row view, so the click handler reads the id of whatever entry
        // the view was last bound to, even after the view is recycled for another position.
        holder.itemView.setTag(Items.getId());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SqlHelper sqlHelper=new SqlHelper(context);
                Cursor ReturnStatusUpload=sqlHelper.GetStatusCodeUpload(String.valueOf(holder.itemView.getTag()));
                String StatusUploadId="";

                // Every row is visited and each overwrites the value, so the last row's
                // UPLOADSTATUS wins: with rows A then B it shows B, and with no rows it stays
                // empty.
                for(int i=0;i<ReturnStatusUpload.getCount();i++) {
                    ReturnStatusUpload.moveToNext();
                    StatusUploadId=ReturnStatusUpload.getString(ReturnStatusUpload.getColumnIndex("UPLOADSTATUS"));
                }
                ReturnStatusUpload.close();
                sqlHelper.close();
                Snackbar.make(v, context.getString(R.string.StatusIdUpload)+" "+StatusUploadId, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

    }

    @Override
    public int getItemCount() {
        return StatusPOD.AllInformation.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder{

        private TextView lblGuideNumber;
        private TextView TxtDate;
        private TextView TxtComments;
        private TextView TxtStatus;
        private TextView TxtLafuente;
        public ViewHolder(View itemView) {
            super(itemView);
            lblGuideNumber=(TextView) itemView.findViewById(R.id.lblGuideNumberPending);
            TxtDate=(TextView)itemView.findViewById(R.id.txtDatePending);
            TxtComments=(TextView)itemView.findViewById(R.id.txtCommentsPending);
            TxtStatus=(TextView)itemView.findViewById(R.id.txtStatus);
            TxtLafuente =(TextView)itemView.findViewById(R.id.lblLafuente);
        }
    }
}
