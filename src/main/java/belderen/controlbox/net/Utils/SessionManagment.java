/*
 * Persists the client's session and setup data in one private SharedPreferences file, and starts
 * the main activity. The constructor opens the file and keeps a single editor that every save
 * method reuses and commits synchronously. The save methods write user and connection strings from
 * a positional array, a show-instructions flag and a database-configured flag. The getters read
 * these back, with null or false as defaults when a value is unset. Logout wipes the whole file
 * before returning to the main activity.
 */
package belderen.controlbox.net.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import belderen.controlbox.net.Activity_main;

import java.util.HashMap;

public class SessionManagment {

    public static final String ConfiguredDatabase = "ConfiguredDatabase";
    public static final String Check_Instructions = "checkInstruction";

    SharedPreferences ClientPreferences;
    SharedPreferences.Editor EditPreferences;
    Context _context;

    /**
     * 0 is the value of Context.MODE_PRIVATE, so only this app can read the file.
     */
    int PRIVATE_MODE = 0;
    private static final String Preferences_Name = "CBMobileClientPreferences";
    private static final String Is_Login = "IsLoggedIn";
    public static final String Key_Server = "Server";
    public static final String Key_Database = "Database";
    public static final String Key_Ubication = "Ubication";
    public static final String Key_CbUserId = "CbUserid";
    public static final String Key_CbUser = "CbUser";
    public static final String Key_CbmUserId = "CbmUserUserId";
    public static final String Key_CbmUser = "CbmUser";
    public static final String Key_CbmPassword = "CbmPassword";
    public static final String Key_CbmLicenceId = "CbmLicenceId";
    public static final String Key_CbmCompanyName= "CbmUserName";
    public static final String Key_Remember = "IsRemember";
    public static final String Key_dateExpLic= "dateExpLic";
    public static final String Key_usuariolafuente = "usuariolafuente";

    public SessionManagment(Context context){

        this._context = context;
        ClientPreferences = _context.getSharedPreferences(Preferences_Name, PRIVATE_MODE);
        EditPreferences = ClientPreferences.edit();
    }

    /**
     * The array must hold at least 11 entries, in this order: Key_Server, Key_Database,
     * Key_Ubication, Key_CbUserId, Key_CbUser, Key_CbmUserId, Key_CbmUser, Key_CbmLicenceId,
     * Key_CbmCompanyName, Key_dateExpLic, Key_usuariolafuente. A shorter array throws
     * ArrayIndexOutOfBoundsException before commit, which leaves the earlier puts pending on the
     * shared editor until the next save commits them.
     */
    public void SaveUserConfiguration(String[] UserPreferences){

        EditPreferences.putString(Key_Server, UserPreferences[0]);
        EditPreferences.putString(Key_Database,UserPreferences[1]);
        EditPreferences.putString(Key_Ubication,UserPreferences[2]);
        EditPreferences.putString(Key_CbUserId,UserPreferences[3]);
        EditPreferences.putString(Key_CbUser,UserPreferences[4]);
        EditPreferences.putString(Key_CbmUserId,UserPreferences[5]);
        EditPreferences.putString(Key_CbmUser,UserPreferences[6]);
        EditPreferences.putString(Key_CbmLicenceId,UserPreferences[7]);
        EditPreferences.putString(Key_CbmCompanyName,UserPreferences[8]);
        EditPreferences.putString(Key_dateExpLic,UserPreferences[9]);
        EditPreferences.putString(Key_usuariolafuente,UserPreferences[10]);

        // commit writes to disk before it returns, so the values can be read right away; its
        // boolean success result is ignored.
        EditPreferences.commit();

    }

    public void SaveInstructions(Boolean ShowInstruction){
        //Save Preferences for showing instructions
        EditPreferences.putBoolean(Check_Instructions,ShowInstruction);
        EditPreferences.commit();

    }

    public void SaveConfiguredDatabase(Boolean Configured){

        EditPreferences.putBoolean(ConfiguredDatabase,Configured);
        EditPreferences.commit();

    }

    /**
     * Returns false until SaveConfiguredDatabase stores true, and false again after Logout clears
     * the file.
     */
    public Boolean GetConfiguredDatabase(){
        Boolean ConfigDb = ClientPreferences.getBoolean(ConfiguredDatabase,false);
        return ConfigDb;
    }

    public Boolean GetCheckInstructions(){
        Boolean check;
        check = ClientPreferences.getBoolean(Check_Instructions,false);
        return check;
    }

    /**
     * Builds a new map holding every key, with each key mapped to null if it was never saved.
     * Key_CbmPassword is read here, but SaveUserConfiguration does not write it, so through this
     * class its value stays null.
     */
    public HashMap<String, String> GetUserPreferences()
    {
        HashMap<String, String> GetUserPreferencesDetails = new HashMap<String, String>();

        GetUserPreferencesDetails.put(Key_Server, ClientPreferences.getString(Key_Server,null ));
        GetUserPreferencesDetails.put(Key_Database, ClientPreferences.getString(Key_Database,null));
        GetUserPreferencesDetails.put(Key_Ubication, ClientPreferences.getString(Key_Ubication,null));
        GetUserPreferencesDetails.put(Key_CbUserId,ClientPreferences.getString(Key_CbUserId,null));
        GetUserPreferencesDetails.put(Key_CbUser,ClientPreferences.getString(Key_CbUser,null));
        GetUserPreferencesDetails.put(Key_CbmUserId,ClientPreferences.getString(Key_CbmUserId,null));
        GetUserPreferencesDetails.put(Key_CbmUser,ClientPreferences.getString(Key_CbmUser,null));
        GetUserPreferencesDetails.put(Key_CbmPassword,ClientPreferences.getString(Key_CbmPassword,null));
        GetUserPreferencesDetails.put(Key_CbmLicenceId,ClientPreferences.getString(Key_CbmLicenceId,null));
        GetUserPreferencesDetails.put(Key_CbmCompanyName,ClientPreferences.getString(Key_CbmCompanyName,null));
        GetUserPreferencesDetails.put(Key_dateExpLic,ClientPreferences.getString(Key_dateExpLic,null));
        GetUserPreferencesDetails.put(Key_usuariolafuente,ClientPreferences.getString(Key_usuariolafuente,null));
        return  GetUserPreferencesDetails;

    }


    /**
     * Reads no saved value and always restarts Activity_main; the flags ask Android to clear the
     * activities above it and its task, so pressing back does not return to the caller.
     */
    public void CheckLogin(){

        Intent i = new Intent(_context,Activity_main.class);
        // setFlags replaces any flags already on the intent, and addFlags then adds CLEAR_TASK on
        // top.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        _context.startActivity(i);

    }


    public void Logout(){

        // clear removes every key in the file, including the instructions and configured-database
        // flags, not only the user fields.
        EditPreferences.clear();
        EditPreferences.commit();

        Intent i = new Intent(_context,Activity_main.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        _context.startActivity(i);
    }


}
