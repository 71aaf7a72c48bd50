/*
 * Sends SOAP 1.1 requests with ksoap2 and returns the parsed response object. Each public call
 * builds a request SoapObject for the method and namespace and adds no, one or many string
 * properties. It then wraps the request in a .NET-style envelope through GetEnvelope. MakeCall or
 * MakeCallMultiple posts the envelope over HTTP and blocks until the server answers.
 */
package belderen.controlbox.net.Utils;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds SOAP 1.1 requests. Every call returns null on IOException, XmlPullParserException or a
 * SOAP fault answer, so callers must null-check the result. Android throws if a call runs on the
 * main thread.
 */
public class SoapHelper {

    public static SoapObject WebServiceCallWithProperties(
            String URL,
            String MethodName,
            String NAMESPACE,
            HashMap<String, String> Data
    ) {

        SoapObject request = GetSoapObject(MethodName, NAMESPACE);

        // Properties are added in HashMap iteration order, not in insertion order, so the server
        // receives parameters in hash order; Data must not be null.
        Iterator it = Data.entrySet().iterator();

        while (it.hasNext()) {

            Map.Entry e = (Map.Entry) it.next();
            request.addProperty(e.getKey().toString(), e.getValue());

        }

        SoapSerializationEnvelope envelope = GetEnvelope(request);


        // Goes through MakeCallMultiple, so the whole response body comes back, not only its first
        // child.
        return MakeCallMultiple(URL, envelope, NAMESPACE, MethodName);

    }


    /*
     * Call to SOAP WebService with single Property
     */
    public static SoapObject WebServiceCallSingleProperty(
            String URL,
            String MethodName,
            String NAMESPACE,
            String Tag,
            String Value
    ) {
        SoapObject request = GetSoapObject(MethodName, NAMESPACE);

        request.addProperty(Tag, Value);

        SoapSerializationEnvelope envelope = GetEnvelope(request);

        // MakeCall returns only the first child of the response body.
        return MakeCall(URL, envelope, NAMESPACE, MethodName);
    }


    public static SoapObject WebServiceCallSingle(String URL, String MethodName, String NAMESPACE) {
        SoapObject request = GetSoapObject(MethodName, NAMESPACE);
        SoapSerializationEnvelope envelope = GetEnvelope(request);
        return MakeCall(URL, envelope, NAMESPACE, MethodName);
    }

    public static SoapObject GetSoapObject(String methodName, String NAMESPACE) {
        return new SoapObject(NAMESPACE, methodName);
    }

    public static SoapSerializationEnvelope GetEnvelope(SoapObject Soap) {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

        // dotNet makes ksoap2 write the parameters namespace-qualified, which is the form
        // .NET-style services expect.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Soap);

        return envelope;
    }


    public static SoapObject MakeCallMultiple(String URL, SoapSerializationEnvelope Envelope, String NAMESPACE, String METHOD_NAME) {

        // Passed to HttpTransportSE as the transport timeout.
        final int TIMEOUT = 1000000000;

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,TIMEOUT);

        try {

            // The SOAPAction is a plain concatenation, so NAMESPACE must end with its separator:
            // "urn:svc/" with "GetData" gives "urn:svc/GetData".
            androidHttpTransport.call(NAMESPACE + METHOD_NAME, Envelope);
            // A SOAP fault answer leaves a fault object, not a SoapObject, in bodyIn: that call
            // failed, and returns null as the other failures do.
            return Envelope.bodyIn instanceof SoapObject ? (SoapObject) Envelope.bodyIn : null;

        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Error first Exception:", " " + e);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            Log.e("Error Second Exception:", " " + e);
        }

        return null;
    }


    public static SoapObject MakeCall(String URL,
                                      SoapSerializationEnvelope Envelope,
                                      String NAMESPACE,
                                      String METHOD_NAME) {

        // Built without a timeout argument, so the transport's default timeout applies, unlike in
        // MakeCallMultiple.
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);


        try {

            androidHttpTransport.call(NAMESPACE + METHOD_NAME, Envelope);
            // getResponse throws SoapFault, which is an IOException, when the body is a fault, so
            // a fault answer lands in the catch below and the method returns null.
            return (SoapObject) Envelope.getResponse();

        } catch (IOException e) {

            e.printStackTrace();
            Log.e("Error first Exception:", " " + e);

        } catch (XmlPullParserException e) {

            e.printStackTrace();
            Log.e("Error Second Exception:", " " + e);

        }

        return null;
    }

}
