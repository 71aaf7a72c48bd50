/*
 * Mutable record that pairs a waybill and id with the paths and names of its signature and POD
 * files. Every field starts as null or 0 and is filled through setters. The static
 * AllGuidesToUpload list is a shared store for these records.
 */
package belderen.controlbox.net.Models;

import java.util.ArrayList;

public class FileUpload
{
    public static final ArrayList<FileUpload> AllGuidesToUpload          = new   ArrayList<>();
    private int Id;
    private String WayBill;
    private String PathSignature;
    private String PathPOD;
    private String SignatureName;
    private String PODName;


    public int getId() {return Id;}

    public void setId(int id) {Id = id;}

    public String getWayBill() {return WayBill;}

    public void setWayBill(String wayBill) {WayBill = wayBill;}

    public String getPathSignature() {return PathSignature;}

    public void setPathSignature(String pathSignature) {PathSignature = pathSignature;}

    public String getPathPOD() {return PathPOD;}

    public void setPathPOD(String pathPOD) {PathPOD = pathPOD;}

    public String getSignatureName() {return SignatureName;}

    public void setSignatureName(String signatureName) {SignatureName = signatureName;}

    public String getPODName() {return PODName;}

    /**
     * The parameter has the same name as the field, so this. is needed to assign the field rather
     * than the parameter.
     */
    public void setPODName(String PODName) {this.PODName = PODName;}
}
