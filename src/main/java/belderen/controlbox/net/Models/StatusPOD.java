/*
 * Mutable record for one guide's status row: guide number, description, comments, dates, file
 * paths, source, user and id. The constructor fills six fields; PathPOD, PathSignature, Date and
 * User stay null until their setters run. Two static lists, PendingGuides and AllInformation, are
 * shared stores. The upload fragment clears and refills AllInformation from the database on each
 * load.
 */
package belderen.controlbox.net.Models;

import java.util.ArrayList;

public class StatusPOD
{
//THIS IS AN OBJECT OF GENERIC STATE
    private String Nrogui;
    private String Description;
    private String Comments;
    private String Date;
    private String PathPOD;
    private String CreationDate;
    private String PathSignature;
    private  String Lafuente;
    private int ID;
    private String User;
    public  static final  ArrayList<StatusPOD>PendingGuides =new ArrayList<>();
    public  static final  ArrayList<StatusPOD>AllInformation =new ArrayList<>();


    /**
     * Fields are taken by position. The upload fragment passes the COMMENTS column as description,
     * DATE as creationDate and STATUSCOMMENTS as comments.
     */
    public StatusPOD(int id,String nrogui, String description, String creationDate, String comments, String lafuente )
    {
        this.ID=id;
        this.Nrogui= nrogui;
        this.Description =description;
        this.CreationDate=creationDate;
        this.Comments =comments;
        this.Lafuente=lafuente;
    }

    public int getId()
    {
        return ID;
    }
    public void setId(int id)
    {
        ID=id;
    }


    public String getLafuente()
    {
        return Lafuente;
    }
    public void  setLafuente(String lafuente)
    {
        this.Lafuente=lafuente;
    }

    public String getDescription()
    {
        return Description;
    }
    public void  setDescription(String description)
    {
        this.Description=description;
    }

    public String getCreationDate()
    {
        return CreationDate;
    }

    public void  setCreationDate(String creationDate)
    {
        this.CreationDate=creationDate;
    }
    /**
     * Date is separate from CreationDate: the constructor never sets it, so it stays null until
     * setDate is called.
     */
    public String getDate()
    {
        return Date;
    }

    public void  setDate(String date)
    {
        this.Date=date;
    }

    public String getNrogui() {return Nrogui;}

    public void setNrogui(String nrogui) {this.Nrogui = nrogui;}

    public String getComments() {return Comments;}

    public void setComments(String comments) {this.Comments = comments;}

    public String getPathPOD() {return PathPOD;}

    public void setPathPOD(String pathPOD) {PathPOD = pathPOD;}

    public String getPathSignature() {return PathSignature;}

    public void setPathSignature(String pathSignature) {PathSignature = pathSignature;}

    public String getUser()
    {
        return  User;
    }

    public void setUser(String user)
    {
        this.User=user;
    }

}
