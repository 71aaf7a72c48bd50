/*
 * Data holder for a consolidation record: agency, closing and flight dates, AWB, bag and waybill
 * counts, and country. It is filled through the full constructor and read through getters. Only
 * the id can be changed after construction. The static ConsolidateDetails list is a shared store
 * of these records.
 */
package belderen.controlbox.net.Models;

import android.app.Application;

import java.util.ArrayList;

public class Consolidate extends Application
{
//OBJECT PROPIETIES
    public static final  ArrayList<Consolidate> ConsolidateDetails = new ArrayList<>();
    private int IdConsolidate;
    private  String AgencyName;
    private String DateClosed;
    private String FlightDate;
    private  String AWB;
    private int BagsNumber;
    private int WaybillsNumber;
    private String CountryName;



    /**
     * The parameter order differs from the field order: the AWB comes last, after the country
     * name, so callers must pass it in that position.
     */
    public Consolidate(int idConsolidate, String agencyName, String dateClosed, String flightDate, int bagsNumber,int waybillsNumber, String countryName,String awb)
    {
        this.IdConsolidate=idConsolidate;
        this.AgencyName=agencyName;
        this.DateClosed=dateClosed;
        this.FlightDate=flightDate;
        this.AWB=awb;
        this.BagsNumber=bagsNumber;
        this.WaybillsNumber=waybillsNumber;
        this.CountryName=countryName;
    }

    /**
     * Leaves every string null and every count 0.
     */
    public  Consolidate()
    {}


   //SETTER BLOCK
    public void setIdConsolidate(int idConsolidate) {
        IdConsolidate = idConsolidate;
    }

   //GETTERS BLOCK
    public int getIdConsolidate() {
        return IdConsolidate;
    }

    public String getAgencyName() {
        return AgencyName;
    }

    public int getBagsNumber() {
        return BagsNumber;
    }

    public String getAWB() {
        return AWB;
    }

    public String getCountryName()
    {
        return CountryName;
    }

    public int getWaybillsNumber() {
        return WaybillsNumber;
    }
    public String getDateClosed()
    {
        return DateClosed;
    }
    public String getFlightDate()
    {
        return FlightDate;
    }

}
