package belderen.controlbox.net;

import android.os.Bundle;

import java.util.HashMap;

/**
 * The POD picture screen: the same as La Fuente's, but it records the picture through
 * InsertPODorSignature with the company's server and database.
 */
public class Activity_PodUpload extends Activity_PodUpload_Lafuente {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MethodName = "InsertPODorSignature";
        Title = R.string.UploadPODImage;
        super.onCreate(savedInstanceState);
    }

    @Override
    void PutCompanyData(HashMap<String, String> DataAndTags) {
        HashMap<String, String> UserSessionDetails = SessionM.GetUserPreferences();
        DataAndTags.put("server", UserSessionDetails.get("Server"));
        DataAndTags.put("Database", UserSessionDetails.get("Database"));
    }
}
