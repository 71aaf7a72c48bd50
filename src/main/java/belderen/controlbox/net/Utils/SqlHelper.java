/*
 * Keeps an on-device SQLite store made of a POD table of queued rows and a STATUS catalogue of
 * status ids and texts. InsertWaybillOffline queues a row with UPLOADSTATUS 0 and PATHURL "0", and
 * SelectPending and CountFromPending find those rows. UpdateStatus and UpdatePODpath change a row
 * by its ID, and DeleteWrongItem removes one. The catalogue is replaced by calling DeleteOldStatus
 * and then InsertNewStatus. Each query method returns an open Cursor, which the caller must close.
 */
package belderen.controlbox.net.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqlHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes onUpgrade run the next time the database is opened.
     */
    private static final int Database_version = 1;
    private static final String DataBase_name = "PODOffline.db";

    public SqlHelper(Context context) {
        super(context, DataBase_name, null, Database_version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // ID is AUTOINCREMENT, so deleted IDs are never reused. UPLOADSTATUS is declared varchar,
        // which gives it text affinity, so the integer 0 put by InsertWaybillOffline is stored as
        // '0'; that is why the status queries compare against the string "0".
        String SQLTablePOD = "Create table POD (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "NROGUI varchar (50) not null," +
                "DATE varchar(50) not null," +
                "STATUSCOMMENTS VARCHAR not null," +
                "COMMENTS varchar, " +
                "PATHURL varchar(200)," +
                "LAFUENTE varchar(50)," +
                "PATHSIGNATURE Varchar (200) not Null, " +
                "UPLOADSTATUS varchar(50));";


        // ID is the primary key, so each status id can appear only once.
        String SQLTableStatus = "Create table STATUS (_ID INTEGER Auto increment," +
                "ID integer primary key," +
                "COMMENTS varchar(200) not null);";


        // onCreate runs only when the database file does not exist yet.
        db.execSQL(SQLTablePOD);
        db.execSQL(SQLTableStatus);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Raising Database_version discards every queued POD row and the status catalogue.
        db.execSQL("Drop table POD");
        db.execSQL("Drop table STATUS");
        onCreate(db);

    }

    /**
     * If ID already exists, insert returns -1 instead of throwing, and the row is silently
     * skipped; reloading the catalogue therefore depends on calling DeleteOldStatus first.
     */
    public void InsertNewStatus(int IdStatus, String Comments) {

        SQLiteDatabase SQLDatabase = this.getReadableDatabase();
        ContentValues Values = new ContentValues();

        Values.put("ID", IdStatus);
        Values.put("COMMENTS", Comments);
        SQLDatabase.insert("STATUS", null, Values);

    }

    public Cursor ReturnStatusConfigured() {

        SQLiteDatabase SqlDatabase = this.getReadableDatabase();

        Cursor ResultsFromDatabase = SqlDatabase.query("STATUS", null, null, null, null, null, null);

        return ResultsFromDatabase;

    }

    /**
     * Always returns one row, max(ID) aliased as ID, which is NULL when POD is empty.
     */
    public Cursor ReturnLastId() {
        SQLiteDatabase SqlDatabase = this.getReadableDatabase();
        Cursor ReturnLastID;
        ReturnLastID = SqlDatabase.rawQuery("SELECT max(ID) as ID FROM POD", null);

        return ReturnLastID;
    }

    /**
     * The row starts pending, with UPLOADSTATUS 0 and PATHURL "0" until UpdatePODpath stores a
     * value.
     */
    public void InsertWaybillOffline(String nrogui, String StatusComments, String Comments,
                                     String Date, String PathSignature, String Lafuente) {

        SQLiteDatabase SqlDatabase = this.getReadableDatabase();
        ContentValues Contenido = new ContentValues();

        Contenido.put("NROGUI", nrogui);
        Contenido.put("STATUSCOMMENTS", StatusComments);
        Contenido.put("COMMENTS", Comments);
        Contenido.put("DATE", Date);
        Contenido.put("PATHURL", "0");
        Contenido.put("PATHSIGNATURE", PathSignature);
        Contenido.put("UPLOADSTATUS", 0);
        Contenido.put("LAFUENTE", Lafuente);
        SqlDatabase.insert("POD", null, Contenido);


    }


    /**
     * ElementId is the row ID, not NROGUI.
     */
    public void UpdateStatus(int StatusId, String ElementId) {

        ContentValues Result = new ContentValues();

        Result.put("UPLOADSTATUS", StatusId);

        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();

        // Matches on the ID column, so an ElementId that names no row updates nothing.
        sqLiteDatabase.update("POD", Result, "ID = ?", new String[]{String.valueOf(ElementId)});

    }

    public Cursor SelectPending() {
        String[] args = new String[]{"0"};
        Cursor WaybillsPending;

        SQLiteDatabase Dbpending = this.getReadableDatabase();
        // distinct merges no rows here because each row has its own ID.
        WaybillsPending = Dbpending.rawQuery("select distinct * from POD WHERE UPLOADSTATUS = ?", args);
        return WaybillsPending;
    }

    public Cursor SelectUploading() {
        Cursor WaybillsUploading;
        SQLiteDatabase DbUploading = this.getReadableDatabase();
        // The bare WHERE tests UPLOADSTATUS as a boolean: '0' converts to 0 and is left out, as is
        // NULL, so a row with status 1 or 2 is returned.
        WaybillsUploading = DbUploading.rawQuery("select distinct * from POD WHERE UPLOADSTATUS", null);
        return WaybillsUploading;
    }

    public Cursor CountFromPending() {
        Cursor CountWaybillsPending;

        String[] args = new String[]{"0"};
        SQLiteDatabase DbCountpending = this.getReadableDatabase();
        // Returns one row with a COUNTER column, which is 0 when nothing is pending.
        CountWaybillsPending = DbCountpending.rawQuery("select count(*) as COUNTER from POD WHERE UPLOADSTATUS = ?", args);
        return CountWaybillsPending;
    }


    public Cursor GetAllStatus() {

        Cursor AllStatusID;
        SQLiteDatabase DbAllStatus = this.getReadableDatabase();
        AllStatusID = DbAllStatus.rawQuery("Select ID from STATUS", null);
        return AllStatusID;

    }


    public Cursor GetWaybillInfoToUpload(int ElementID) {
        Cursor GetInfoByID;
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();

        // The ID is quoted as text, but ID is an INTEGER PRIMARY KEY, so SQLite converts '5' to 5
        // before comparing and the row still matches.
        GetInfoByID = sqLiteDatabase.rawQuery("select * from POD where ID = '" + String.valueOf(ElementID) + "'", null);

        return GetInfoByID;
    }

    public void DeleteWrongItem(String ElementID) {

        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();

        // Removes the row outright, whatever its UPLOADSTATUS is.
        sqLiteDatabase.delete("POD", "ID = ?", new String[]{String.valueOf(ElementID)});

    }

    public Cursor GetStatusCodeUpload(String ElementId) {

        Cursor GetStatusID;
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();

        GetStatusID = sqLiteDatabase.rawQuery("SELECT UPLOADSTATUS FROM POD where ID= ?", new String[]{String.valueOf(ElementId)});
        return GetStatusID;
    }

    public Cursor GetPathSignature(String ElementID) {

        Cursor GetPathSigna;
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();

        // The columns come back in the order PATHSIGNATURE, NROGUI, PATHURL, ID, and callers that
        // read by index depend on it.
        GetPathSigna = sqLiteDatabase.rawQuery("SELECT PATHSIGNATURE,NROGUI,PATHURL,ID FROM POD where ID=?", new String[]{String.valueOf(ElementID)});

        return GetPathSigna;
    }

    public void UpdatePODpath(String Url, String ElementId) {

        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        ContentValues ContentToupdate = new ContentValues();
        ContentToupdate.put("PATHURL", Url);
        sqLiteDatabase.update("POD", ContentToupdate, "ID=?", new String[]{String.valueOf(ElementId)});

    }

    public Cursor GetPathPOD(String ElementId) {

        Cursor ReturnID;
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();

        // PATHURL is "0" until UpdatePODpath has stored a path.
        ReturnID = sqLiteDatabase.rawQuery("select PATHURL,NROGUI from POD Where ID=?", new String[]{String.valueOf(ElementId)});

        return ReturnID;
    }

    /**
     * execSQL throws on failure, so this either returns true or does not return at all; POD rows
     * are left untouched.
     */
    public Boolean DeleteOldStatus() {
        Boolean Deleted;

        String SqlDelete = "Delete from STATUS";
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        sqLiteDatabase.execSQL(SqlDelete);
        Deleted = true;
        return Deleted;

    }

}
