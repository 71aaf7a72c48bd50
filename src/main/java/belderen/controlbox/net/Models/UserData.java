/*
 * Plain holder for a user's session details: two sets of user id, name and password told apart by
 * the Cb and Cbm prefixes, a licence id, and the server, database and Ubication values. Every
 * field starts null and changes only through its setter. There is no constructor with arguments
 * and no checking of values, so callers must set each value they later read.
 */
package belderen.controlbox.net.Models;

public class UserData
{
    public String getServer() {return Server;}

    public void setServer(String server) {Server = server;}

    public String getDatabase() {return Database;}

    public void setDatabase(String database) {Database = database;}

    public String getUbication() {return Ubication;}

    public void setUbication(String ubication) {Ubication = ubication;}

    private String CbUserId;
    private String CbUser;
    private String CbUserPassword;

    private  String CbmUserId;
    private   String CbmUser;
    private   String CbmPassword;
    private   String CbmLicenceId;
    /**
     * The accessors for Server, Database and Ubication sit at the top of the class, ahead of these
     * field declarations.
     */
    private   String Server;
    private   String Database;
    private   String Ubication;

    public String getCbUserId() {
        return CbUserId;
    }

    public void setCbUserId(String cbUserId) {
        CbUserId = cbUserId;
    }

    public String getCbUser() {
        return CbUser;
    }

    public void setCbUser(String cbUser) {
        CbUser = cbUser;
    }

    public String getCbUserPassword() {
        return CbUserPassword;
    }

    public void setCbUserPassword(String cbUserPassword) {
        CbUserPassword = cbUserPassword;
    }

    public String getCbmUserId() {
        return CbmUserId;
    }

    public void setCbmUserId(String cbmUserId) {
        CbmUserId = cbmUserId;
    }

    public String getCbmUser() {
        return CbmUser;
    }

    public void setCbmUser(String cbmUser) {
        CbmUser = cbmUser;
    }

    public String getCbmPassword() {
        return CbmPassword;
    }

    public void setCbmPassword(String cbmPassword) {
        CbmPassword = cbmPassword;
    }

    public String getCbmLicenceId() {
        return CbmLicenceId;
    }

    public void setCbmLicenceId(String cbmLicenceId) {
        CbmLicenceId = cbmLicenceId;
    }
}
