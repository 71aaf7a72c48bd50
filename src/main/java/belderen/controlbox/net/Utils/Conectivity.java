/*
 * Answers whether the device has a connected active network, and checks or requests the
 * write-external-storage and camera runtime permissions. The constructor stores the given Activity
 * in two static fields. The static permission checks and the instance request methods all read
 * those fields, so an instance must be built before any of them runs, and a later construction
 * replaces the activity for every caller. Request results come back to that activity's permission
 * callback under the request code that was used.
 */
package belderen.controlbox.net.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

public class Conectivity {

    /**
     * These codes let the activity's permission callback tell camera answers (3) from storage
     * answers (2); requestPermissionForExternalStorage takes its code from the caller, so the
     * storage constant applies only when a caller passes it.
     */
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 3;
    public static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_BY_LOAD_PROFILE= 2;
    /**
     * Shared by every instance and null until the constructor runs.
     */
    static Context mContext= null;
    static Activity mActivity=null;

    /**
     * Starts from true and flips to false only when no active network is connected; the parameter
     * shadows the static field, so this works without constructing the class.
     */
    public static Boolean IsConected(Context mContext){

        Boolean Result = true;

        if(!isNetDisponible(mContext)){
            Result = false;
        }

        return  Result;
    }

    private static boolean isNetDisponible(Context context){
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo actNetInfo = connectivityManager.getActiveNetworkInfo();

        // A null NetworkInfo means there is no active network, and it counts as offline just like
        // a network that exists but is not connected.
        return (actNetInfo!=null && actNetInfo.isConnected());
    }

    @SuppressWarnings("unused")
    private static Boolean isOnlineNet(){
        try {
            Process p = Runtime.getRuntime().exec("ping -c 1 www.google.es");
            int val = p.waitFor();
            return val == 0;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    public  Conectivity(Activity context){
        mContext=context;
        mActivity= context;
    }

    /**
     * Returns true only for PERMISSION_GRANTED, and any other result gives false.
     */
    public static Boolean AceptGroupPermissionStorage(){

        int result = ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (result == PackageManager.PERMISSION_GRANTED){

            return true;

        }else{

            return false;

        }

    }

    public static boolean checkPermissionForCamera(){

        int result = ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.CAMERA);

        if (result == PackageManager.PERMISSION_GRANTED){

            return true;

        } else {

            return false;
        }
    }

    public void requestPermissionForExternalStorage(int request_code) {

        // When the system says a rationale should be shown, this call only shows a toast and
        // requests nothing; otherwise the system permission dialog is requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                mActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            Toast.makeText(mContext.getApplicationContext(),
                    "External Storage permission needed. Please allow in App Settings for additional functionality.",
                    Toast.LENGTH_LONG).show();

        } else {

            ActivityCompat.requestPermissions(mActivity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request_code);
        }
    }

    public void requestPermissionForCamera() {

        if (ActivityCompat.shouldShowRequestPermissionRationale(
                mActivity,
                Manifest.permission.CAMERA)) {

            Toast.makeText(mContext.getApplicationContext(),
                    "Camera permission needed. Please allow in App Settings for additional functionality.",
                    Toast.LENGTH_LONG).show();
        } else {

            ActivityCompat.requestPermissions(mActivity,
                    new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
        }
    }

}
