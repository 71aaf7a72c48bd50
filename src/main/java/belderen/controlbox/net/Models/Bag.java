/*
 * Holds one bag's waybill and id; the bag number is set later through setBagNumber. The static
 * BagDetails list is a shared store of such objects that any class can reach.
 */
package belderen.controlbox.net.Models;

import java.util.ArrayList;

public class Bag
{
//HERE I DEFINE THE PROPIETIES TO FORM UP AN OBJECT
    public static final  ArrayList<Bag> BagDetails = new ArrayList<>();
    private  int Id2;
    private String BagNumber;
    private  String Waybill;
    private int Id;

//CONSTRUCTOR
    public Bag(String waybill, int id)
    {
        this.Waybill = waybill;
        this.Id = id;
    }

    public Bag()
    {
    }
    public void setBagNumber(String bagNumber)
    {
        BagNumber=bagNumber;
    }

    public String getBagNumber()
    {
        return BagNumber;
    }


    public String getWaybill()
    {
        return Waybill;
    }



}
