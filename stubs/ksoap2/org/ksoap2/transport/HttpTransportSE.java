// Stand-in for ksoap2, written for this project: only the members the app calls (the library
// is not served by any registry here). SOAP 1.1 over HTTP with HttpURLConnection; the response
// is read with the platform's XmlPullParser.
package org.ksoap2.transport;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {

    private static final String ENVELOPE_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final int DEFAULT_TIMEOUT = 20000;

    private final String url;
    private final int timeout;

    public HttpTransportSE(String url) {
        this(url, DEFAULT_TIMEOUT);
    }

    /** timeout: milliseconds, for connecting and for reading. */
    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /**
     * Posts the envelope's request and stores the first element of the response Body in
     * envelope.bodyIn. A SOAP Fault or an HTTP error status throws IOException.
     */
    public void call(String soapAction, SoapSerializationEnvelope envelope)
            throws IOException, XmlPullParserException {
        envelope.bodyIn = null;
        byte[] request = envelope.toRequestXml().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            connection.setFixedLengthStreamingMode(request.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request);
            }

            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw errorFor(connection, status);
            }
            try (InputStream in = connection.getInputStream()) {
                envelope.bodyIn = readResponse(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The SOAP Fault in the error body if there is one, else the HTTP status. */
    private static IOException errorFor(HttpURLConnection connection, int status) {
        InputStream errorStream = connection.getErrorStream();
        if (errorStream != null) {
            try (InputStream in = errorStream) {
                readResponse(in);
            } catch (FaultException fault) {
                return fault;
            } catch (IOException | XmlPullParserException notSoap) {
                // Not a SOAP document: report the status below.
            }
        }
        String message;
        try {
            message = connection.getResponseMessage();
        } catch (IOException e) {
            message = null;
        }
        return new IOException("HTTP " + status + (message == null ? "" : " " + message));
    }

    /** Reads Envelope > (Header) > Body and returns the Body's first element. */
    private static SoapObject readResponse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENVELOPE_NAMESPACE, "Envelope");
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.START_TAG
                && ENVELOPE_NAMESPACE.equals(parser.getNamespace())
                && "Header".equals(parser.getName())) {
            readContent(parser, new SoapObject(ENVELOPE_NAMESPACE, "Header"));
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, ENVELOPE_NAMESPACE, "Body");
        if (parser.nextTag() != XmlPullParser.START_TAG) {
            throw new IOException("the SOAP Body is empty");
        }

        SoapObject element = new SoapObject(parser.getNamespace(), parser.getName());
        boolean fault = ENVELOPE_NAMESPACE.equals(parser.getNamespace()) && "Fault".equals(parser.getName());
        readContent(parser, element);
        if (fault) {
            throw new FaultException(element);
        }
        return element;
    }

    /**
     * Reads the current element's content up to its end tag: each child element becomes a
     * property of object. Returns the element's own text.
     */
    private static String readContent(XmlPullParser parser, SoapObject object)
            throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.END_TAG) {
                return text.toString();
            } else if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                object.addProperty(name, readValue(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", parser, null);
            }
        }
    }

    /**
     * A child element: its text when it has text and no child elements, else a SoapObject
     * (empty for an empty element, which prints as "anyType{}").
     */
    private static Object readValue(XmlPullParser parser) throws IOException, XmlPullParserException {
        SoapObject object = new SoapObject(parser.getNamespace(), "anyType");
        String text = readContent(parser, object);
        if (object.getPropertyCount() == 0 && text.length() > 0) {
            return text;
        }
        return object;
    }

    /** A SOAP Fault from the service, reported with its faultcode and faultstring. */
    private static class FaultException extends IOException {

        private static final long serialVersionUID = 1L;

        FaultException(SoapObject fault) {
            super("SOAP fault " + field(fault, "faultcode") + ": " + field(fault, "faultstring"));
        }

        private static String field(SoapObject fault, String name) {
            try {
                return String.valueOf(fault.getProperty(name));
            } catch (RuntimeException missing) {
                return "";
            }
        }
    }
}
