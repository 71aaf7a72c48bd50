// Stand-in for ksoap2, written for this project: only the members the app calls (the library
// is not served by any registry here), plus toRequestXml(), which the transport uses to send.
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {

    static final String ENVELOPE_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";

    /** True: the request's property elements are in the method's namespace (ASP.NET style). */
    public boolean dotNet;

    /** The parsed response: the first element of the SOAP Body, set by the transport. */
    public Object bodyIn;

    private Object bodyOut;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first property of the response; a response without one throws. */
    public Object getResponse() throws IOException {
        if (!(bodyIn instanceof SoapObject) || ((SoapObject) bodyIn).getPropertyCount() == 0) {
            throw new IOException("the SOAP response holds no result");
        }
        return ((SoapObject) bodyIn).getProperty(0);
    }

    /** The whole SOAP 1.1 request document for the output object. */
    public String toRequestXml() {
        if (!(bodyOut instanceof SoapObject)) {
            throw new IllegalStateException("no output SoapObject set");
        }
        SoapObject request = (SoapObject) bodyOut;
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<soap:Envelope xmlns:soap=\"").append(ENVELOPE_NAMESPACE).append("\">");
        xml.append("<soap:Body>");
        String tag;
        if (dotNet) {
            // Default namespace: the property elements below inherit it.
            tag = request.name;
            xml.append('<').append(tag).append(" xmlns=\"").append(escape(request.namespace)).append("\">");
        } else {
            // Prefixed namespace: only the method element is qualified.
            tag = "n0:" + request.name;
            xml.append('<').append(tag).append(" xmlns:n0=\"").append(escape(request.namespace)).append("\">");
        }
        writeProperties(xml, request);
        xml.append("</").append(tag).append('>');
        xml.append("</soap:Body></soap:Envelope>");
        return xml.toString();
    }

    private static void writeProperties(StringBuilder xml, SoapObject object) {
        for (int i = 0; i < object.propertyNames.size(); i++) {
            String name = object.propertyNames.get(i);
            Object value = object.propertyValues.get(i);
            if (value == null) {
                xml.append('<').append(name).append("/>");
            } else if (value instanceof SoapObject) {
                xml.append('<').append(name).append('>');
                writeProperties(xml, (SoapObject) value);
                xml.append("</").append(name).append('>');
            } else {
                xml.append('<').append(name).append('>');
                xml.append(escape(value.toString()));
                xml.append("</").append(name).append('>');
            }
        }
    }

    private static String escape(String text) {
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\r': escaped.append("&#13;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
