/*
 * Constants for the column names, table names and database file name of the local SQLite store,
 * kept in a nested class. The fragment that lists uploads reads its columns with literal strings
 * equal to the POD_ values, so changing a value here does not change those reads.
 */
package belderen.controlbox.net.Models;

import android.provider.BaseColumns;

public class PODdatabaseContract
{

    public PODdatabaseContract()
    {
    }
    //useful constants
    public static abstract class PODEntry implements BaseColumns
    {
        /**
         * This has the same value as POD_COMMENTS, and STATUS_ID has the same value as POD_ID, so
         * the STATUS and POD names resolve to the same column names.
         */
        public  static final String STATUS_COMMENTS        = "COMMENTS";
        public static final String TABLE_NAME_STATUS      = "STATUS";
        public static final String TABLE_NAME_POD         ="POD";
        public static final String POD_ID                 ="ID";
        public static final String POD_WAYBILL            ="NROGUI";
        public static final String POD_DATE               ="DATE";
        public static final String POD_COMMENTS           ="COMMENTS";
        public static final String POD_STATUSCOMMENTS     ="STATUSCOMMENTS";
        public static final String POD_LAFUENTESTATUS     ="LAFUENTE";
        public static final String STATUS_IDA             = "_ID";
        public static final String STATUS_ID              = "ID";
        public static final  String POD_PATHPOD           = "PATHURL";
        public static final String POD_PATHSIGNATURE      = "PATHSIGNATURE";
        public static final String POD_UPLOADSTATUS       ="UPLOADSTATUS";
        public static final String PENDING_WAYBILLS_COUNTER = "COUNTER";


        public static final String DATABASE_NAME           = "PODOffline.db";

    }
}
