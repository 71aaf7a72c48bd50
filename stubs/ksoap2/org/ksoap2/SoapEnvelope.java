// Stand-in for ksoap2, written for this project: only the members the app calls (the library
// is not served by any registry here). Only SOAP 1.1 is supported.
package org.ksoap2;

public class SoapEnvelope {

    public static final int VER11 = 110;

    public SoapEnvelope(int version) {
        if (version != VER11) {
            throw new IllegalArgumentException("only SOAP 1.1 (VER11) is supported: " + version);
        }
    }
}
