/*
 * Immutable record of one status entry for a guide: user, type, date and description, set only
 * through the constructor. The static AllStatus list is a shared store for them.
 */
package belderen.controlbox.net.Models;

import java.util.ArrayList;

public class Status
{

        // OBJECT PROPIETIES
    private  String UserName;
    private  String GuideNumber;
    private  String Description;
    private  String Type;
    private  String Date;
    public static final ArrayList<Status> AllStatus = new ArrayList<>();

      // CONSTRUCTOR
    public Status(String guideNumber, String userName, String type, String date, String description)
    {
        this.GuideNumber=guideNumber;
        this.Type = type;
        this.Description = description;
        this.Date = date;
        this.UserName = userName;
    }

    //GETTER BLOCKS
    public String getGuideNumber() {return GuideNumber;}

    public String getType()
    {
        return Type;
    }

    public String getDate() {return Date;}

    public String getUserName() {return UserName;}


    public String getDescription()
    {
        return Description;
    }

}
