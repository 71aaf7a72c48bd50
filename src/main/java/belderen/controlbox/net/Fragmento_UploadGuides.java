/*
 * Shows locally stored guide status rows in a pull-to-refresh list. onCreateView inflates the
 * layout, gives the RecyclerView a vertical LinearLayoutManager, creates the adapter and starts a
 * LoadGuideStatus task. The task reads rows from SqlHelper on a background thread into the shared
 * static list StatusPOD.AllInformation. Then, on the UI thread, it attaches the adapter, sets the
 * swipe listener and stops the spinner. Each later swipe starts a fresh task that clears and
 * refills the same list.
 */
package belderen.controlbox.net;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import belderen.controlbox.net.Models.StatusPOD;
import belderen.controlbox.net.Utils.SqlHelper;

public class Fragmento_UploadGuides extends Fragment
{
    Adapter_Upload adapterUpload;
    SwipeRefreshLayout RefreshingUploadGuides;
    LinearLayoutManager linearLayout;
    RecyclerView listUpload;


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View  UploadGuides = inflater.inflate(R.layout.fragmento_upload, container, false);
        listUpload = (RecyclerView) UploadGuides.findViewById(R.id.ReciclerList);
        RefreshingUploadGuides = (SwipeRefreshLayout) UploadGuides.findViewById(R.id.RefreshUploadGuides);
        linearLayout = new LinearLayoutManager(getActivity());
        listUpload.setLayoutManager(linearLayout);
        // The adapter is attached to the list only in onPostExecute, after the first load has
        // filled StatusPOD.AllInformation, so the list has no adapter until then.
        adapterUpload = new Adapter_Upload();
        // An AsyncTask instance can run only once, so a new one is created here and again on every
        // swipe.
        LoadGuideStatus loadGuideStatus = new LoadGuideStatus();
        loadGuideStatus.execute();
        return UploadGuides;
    }

    public static Fragment newInstance()
    {
        Fragmento_UploadGuides fragment = new Fragmento_UploadGuides ();
        return fragment;
    }

    /**
     * This is an inner, non-static class, so it reaches the fragment's fields and getActivity()
     * directly.
     */
    public class LoadGuideStatus extends AsyncTask<String, Integer, String>
    {

        @Override
        protected String doInBackground(String... params)
        {

            SqlHelper sqlHelper = new SqlHelper(getActivity());
            Cursor ConsultResults = sqlHelper.SelectUploading();
            // Clearing first means each run replaces the shared list instead of appending to it; a
            // query that returns 3 rows leaves exactly 3 entries.
            StatusPOD.AllInformation.clear();

            // The cursor starts before the first row, so the moveToNext at the top of each pass
            // visits rows 0 to getCount()-1; with a count of 0 the body never runs.
            for(int index=0;index<ConsultResults.getCount();index++)
            {
                ConsultResults.moveToNext();
                String lafuente = ConsultResults.getString(ConsultResults.getColumnIndex("LAFUENTE"));
                String nrogui = ConsultResults.getString(ConsultResults.getColumnIndex("NROGUI"));
                String Date = ConsultResults.getString(ConsultResults.getColumnIndex("DATE"));
                String Comments = ConsultResults.getString(ConsultResults.getColumnIndex("COMMENTS"));
                String Status = ConsultResults.getString(ConsultResults.getColumnIndex("STATUSCOMMENTS"));
                // The ID column is read as text and then parsed, so a value that isn't an integer
                // throws NumberFormatException and ends the task.
                int ID = Integer.parseInt(ConsultResults.getString(ConsultResults.getColumnIndex("ID")));
                // Arguments map by position onto StatusPOD(id, nrogui, description, creationDate,
                // comments, lafuente): COMMENTS becomes the description, DATE the creation date
                // and STATUSCOMMENTS the comments.
                StatusPOD.AllInformation.add(new StatusPOD(ID,nrogui,Comments,Date,Status,lafuente));
            }
            ConsultResults.close();
            sqlHelper.close();
        return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

        // The listener is set again after every load and replaces the previous one.
        RefreshingUploadGuides.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh()
            {
                 LoadGuideStatus loadGuideStatus = new LoadGuideStatus();
                 loadGuideStatus.execute();
            }
        });
            listUpload.setAdapter(adapterUpload);
            // Turns off the spinner that a swipe showed, once the reload has finished.
            RefreshingUploadGuides.setRefreshing(false);
        }
    }

}
