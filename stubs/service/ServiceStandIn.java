/*
 * Stand-in for the company's web service (SOAP 1.1, ASP.NET style, at
 * /appService/WebService.asmx) and for its upload page (/appService/uploadfile.aspx, over HTTPS
 * on port 443 only), written for this project's runs and tests: the real ones cannot be reached
 * here. Plain JDK only. It does the work on its own in-memory state, loaded from a seed file
 * (stubs/service/seed.txt, or the system property standin.seed), and stores uploaded files in a
 * folder. Its TLS key is the keystore that the build makes (target/standin-tls.p12, or the system
 * property standin.keystore; password "standin"); without it the upload page is not served.
 *
 * It is also the licence server, and it refuses every licence: SetLogin answers ValidLicence
 * "False" and NumberLicence "0"; SetAccountLogin answers LicenceNumber "0". Nothing grants one.
 *
 * Run:   java stubs/service/ServiceStandIn.java [port] [uploadDir]   (from the project root;
 *        defaults: port 80 on 127.0.0.1, uploadDir target/uploads)
 * Tests: ServiceStandIn.startOnce(), then reset() before each test and the read accessors.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public final class ServiceStandIn {

    public static final String NAMESPACE = "http://tempuri.org/";
    public static final String SOAP_PATH = "/appService/WebService.asmx";
    public static final String UPLOAD_PATH = "/appService/uploadfile.aspx";
    /** The company of the default seed file (its server and database names). */
    public static final String SEED_SERVER = "sql.example";
    public static final String SEED_DATABASE = "CourierDemo";

    static final String NO_DATE = "0001-01-01T00:00:00";
    /** dateExpLic of every mobile account: the licence always ran out. */
    static final String LICENCE_EXPIRED_ON = "2020-01-01T00:00:00";
    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String MARKER = "ServiceStandIn";
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final Pattern DATE = Pattern.compile(
            "(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[ T](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?(?:\\.\\d+)?)?");

    // ---- what the tests read ----------------------------------------------------------------

    /** One SOAP call received: the method and its parameters in body order ("" for empty). */
    public record Call(String method, Map<String, String> params) {}

    /** A status of a waybill or of a consolidate; date as yyyy-MM-ddTHH:mm:ss when it parsed. */
    public record StatusEntry(int id, String status, String user, String date, String comments,
                              boolean laFuente) {}

    /** A file recorded for a waybill by InsertPODorSignature (laFuente false) or ...LF (true). */
    public record FileEntry(int id, String name, boolean laFuente) {}

    /** An e-mail SendEmailChangingStatus would have sent (none is sent). */
    public record Email(String to, String waybill, String status, String date, String comments,
                        String user) {}

    /** A bag: weight and package type as CloseBag received them (null while none). */
    public record BagState(int number, boolean closed, String weight, String packageType,
                           List<String> waybills) {}

    /** A consolidate: closeDate NO_DATE while open; statuses from SetNewStatusConsolidate. */
    public record ConsolidateState(String id, boolean closed, String closeDate, List<BagState> bags,
                                   List<StatusEntry> statuses) {}

    // ---- state --------------------------------------------------------------------------------

    private static final class Waybill {
        String number, country, product, email;
        final List<StatusEntry> history = new ArrayList<>();
        final List<FileEntry> files = new ArrayList<>();
    }

    private static final class Bag {
        int number;
        boolean closed;
        String weight, type;
        final List<String> waybills = new ArrayList<>();
    }

    private static final class Consolidate {
        String id, agency, country, product, closeDate = NO_DATE, flightDate = NO_DATE, awb = "";
        boolean closed;
        final TreeMap<Integer, Bag> bags = new TreeMap<>();
        final List<StatusEntry> statuses = new ArrayList<>();
    }

    private record Account(String login, String password, String id, String name, String flag,
                           boolean known) {}

    private record Status(String id, String name, boolean mail) {}

    private final boolean inProcess;
    private final Path seed;
    private final File uploadDir;

    private String server, database, companyName, location;
    private final List<Account> panelUsers = new ArrayList<>();
    private final List<Account> mobileUsers = new ArrayList<>();
    private final List<Status> guideStatuses = new ArrayList<>();
    private final List<Status> deliveryStatuses = new ArrayList<>();
    private final List<Status> consolidateStatuses = new ArrayList<>();
    private final List<String[]> packageTypes = new ArrayList<>();
    private final Map<String, Waybill> waybills = new LinkedHashMap<>();
    private final Map<String, Consolidate> consolidates = new LinkedHashMap<>();
    private final List<Email> emails = new ArrayList<>();
    private final List<Call> calls = new ArrayList<>();
    private int nextStatusId, nextFileId, nextConsolidateStatusId;

    private static ServiceStandIn once;

    private ServiceStandIn(boolean inProcess, Path seed, File uploadDir) {
        this.inProcess = inProcess;
        this.seed = seed;
        this.uploadDir = uploadDir;
    }

    // ---- starting -------------------------------------------------------------------------------

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        File uploads = new File(args.length > 1 ? args[1] : defaultUploads());
        ServiceStandIn service = start(port, defaultSeed(), uploads);
        System.out.println(MARKER + ": http://127.0.0.1:" + port + SOAP_PATH + " and https://127.0.0.1" + UPLOAD_PATH
                + ", seed " + service.seed + ", uploads in " + uploads.getAbsolutePath());
    }

    /**
     * The stand-in on port 80, started once per JVM (per class loader). If port 80 is already
     * held by a stand-in started elsewhere (for instance by hand), it answers that one: then the
     * state accessors throw IllegalStateException, reset() does nothing and inProcess() is false.
     */
    public static synchronized ServiceStandIn startOnce() throws IOException {
        if (once == null) {
            try {
                once = start(80, defaultSeed(), new File(defaultUploads()));
            } catch (BindException busy) {
                if (!answersOnPort80()) {
                    throw new IOException("port 80 is held by something that is not the stand-in", busy);
                }
                once = new ServiceStandIn(false, defaultSeed(), new File(defaultUploads()));
            }
        }
        return once;
    }

    /** Starts a stand-in on 127.0.0.1:port with the given seed file and upload folder. */
    public static ServiceStandIn start(int port, Path seed, File uploadDir) throws IOException {
        ServiceStandIn service = new ServiceStandIn(true, seed, uploadDir);
        service.reset();
        HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 50);
        http.createContext(SOAP_PATH, service::handleSoap);
        Executor threads = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, MARKER);
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(threads);
        http.start();
        Path keystore = Paths.get(System.getProperty("standin.keystore", "target/standin-tls.p12"));
        if (Files.isRegularFile(keystore)) {
            HttpsServer https = HttpsServer.create(
                    new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(tls(keystore)));
            https.createContext(UPLOAD_PATH, service::handleUpload);
            https.setExecutor(threads);
            https.start();
        }
        return service;
    }

    /** A TLS context with the keystore's key (password "standin"). */
    private static SSLContext tls(Path keystore) throws IOException {
        char[] password = "standin".toCharArray();
        try (InputStream in = Files.newInputStream(keystore)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("no TLS key in " + keystore, e);
        }
    }

    private static Path defaultSeed() {
        return Paths.get(System.getProperty("standin.seed", "stubs/service/seed.txt"));
    }

    private static String defaultUploads() {
        return System.getProperty("standin.uploads", "target/uploads");
    }

    private static boolean answersOnPort80() {
        try {
            HttpURLConnection probe = (HttpURLConnection) new URL("http://127.0.0.1" + SOAP_PATH).openConnection();
            probe.setConnectTimeout(2000);
            probe.setReadTimeout(2000);
            try (InputStream in = probe.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(MARKER);
            } finally {
                probe.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }

    // ---- accessors for tests --------------------------------------------------------------------

    /** False when startOnce found another stand-in on port 80: no state can be read then. */
    public boolean inProcess() {
        return inProcess;
    }

    /** Reloads the seed, forgets the calls and e-mails, and deletes the uploaded files. */
    public synchronized void reset() throws IOException {
        if (!inProcess) {
            return;
        }
        load(Files.readAllLines(seed, StandardCharsets.UTF_8));
        calls.clear();
        emails.clear();
        Files.createDirectories(uploadDir.toPath());
        File[] stored = uploadDir.listFiles(File::isFile);
        if (stored != null) {
            for (File file : stored) {
                Files.delete(file.toPath());
            }
        }
    }

    /** Where uploaded files are stored, one file per titulo. */
    public File uploadDir() {
        return uploadDir;
    }

    /** The SOAP calls received since the last reset, in order. */
    public synchronized List<Call> calls() {
        requireInProcess();
        return List.copyOf(calls);
    }

    /** A waybill's status history, oldest first; empty for an unknown waybill. */
    public synchronized List<StatusEntry> history(String waybill) {
        requireInProcess();
        Waybill found = waybills.get(key(waybill));
        return found == null ? List.of() : List.copyOf(found.history);
    }

    /** The files recorded for a waybill; empty for an unknown waybill. */
    public synchronized List<FileEntry> files(String waybill) {
        requireInProcess();
        Waybill found = waybills.get(key(waybill));
        return found == null ? List.of() : List.copyOf(found.files);
    }

    /** The e-mails that would have been sent, in order. */
    public synchronized List<Email> emails() {
        requireInProcess();
        return List.copyOf(emails);
    }

    /** A consolidate with its bags and statuses; null when unknown. */
    public synchronized ConsolidateState consolidate(String id) {
        requireInProcess();
        Consolidate found = consolidates.get(key(id));
        if (found == null) {
            return null;
        }
        List<BagState> bags = new ArrayList<>();
        for (Bag bag : found.bags.values()) {
            bags.add(new BagState(bag.number, bag.closed, bag.weight, bag.type, List.copyOf(bag.waybills)));
        }
        return new ConsolidateState(found.id, found.closed, found.closeDate, List.copyOf(bags),
                List.copyOf(found.statuses));
    }

    /** One bag of a consolidate; null when there is no such bag. */
    public BagState bag(String consolidate, int number) {
        ConsolidateState state = consolidate(consolidate);
        if (state != null) {
            for (BagState bag : state.bags()) {
                if (bag.number() == number) {
                    return bag;
                }
            }
        }
        return null;
    }

    private void requireInProcess() {
        if (!inProcess) {
            throw new IllegalStateException("the stand-in on port 80 runs outside this JVM or class loader");
        }
    }

    // ---- seed -------------------------------------------------------------------------------------

    private void load(List<String> lines) {
        server = database = companyName = location = null;
        panelUsers.clear();
        mobileUsers.clear();
        guideStatuses.clear();
        deliveryStatuses.clear();
        consolidateStatuses.clear();
        packageTypes.clear();
        waybills.clear();
        consolidates.clear();
        nextStatusId = 1;
        nextFileId = 2;
        nextConsolidateStatusId = 1;
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i].trim();
                if (f[i].equals("-")) {
                    f[i] = "";
                }
            }
            try {
                loadRecord(f);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(seed + " line " + (n + 1) + ": " + e.getMessage(), e);
            }
        }
        if (server == null) {
            throw new IllegalArgumentException(seed + ": no company line");
        }
    }

    private void loadRecord(String[] f) {
        switch (fields(f, f[0])) {
            case "company" -> {
                server = f[1];
                database = f[2];
                companyName = f[3];
                location = f[4];
            }
            case "panel" -> panelUsers.add(new Account(f[1], f[2], f[3], "", "", f[4].equals("True")));
            case "mobile" -> mobileUsers.add(new Account(f[1], f[2], f[3], f[4], f[5], f[6].equals("yes")));
            case "guidestatus" -> guideStatuses.add(new Status(f[1], f[2], f[3].equals("yes")));
            case "deliverystatus" -> deliveryStatuses.add(new Status(f[1], f[2], f[3].equals("yes")));
            case "consostatus" -> consolidateStatuses.add(new Status(f[1], f[2], false));
            case "packagetype" -> packageTypes.add(new String[]{f[1], f[2], f[3]});
            case "waybill" -> {
                Waybill waybill = new Waybill();
                waybill.number = f[1];
                waybill.country = f[2];
                waybill.product = f[3];
                waybill.email = f[4];
                waybills.put(key(f[1]), waybill);
            }
            case "history" -> {
                Waybill waybill = waybills.get(key(f[1]));
                if (waybill == null) {
                    throw new IllegalArgumentException("unknown waybill " + f[1]);
                }
                waybill.history.add(new StatusEntry(nextStatusId++, f[2], f[3], date(f[4]), f[5], false));
            }
            case "consolidate" -> {
                Consolidate consolidate = new Consolidate();
                consolidate.id = f[1];
                consolidate.agency = f[2];
                consolidate.country = f[3];
                consolidate.product = f[4];
                consolidate.closed = f[5].equals("closed");
                consolidate.closeDate = f[6].isEmpty() ? NO_DATE : date(f[6]);
                consolidate.flightDate = f[7].isEmpty() ? NO_DATE : date(f[7]);
                consolidate.awb = f[8];
                consolidates.put(key(f[1]), consolidate);
            }
            case "bag" -> {
                Consolidate consolidate = consolidates.get(key(f[1]));
                if (consolidate == null) {
                    throw new IllegalArgumentException("unknown consolidate " + f[1]);
                }
                Bag bag = new Bag();
                bag.number = Integer.parseInt(f[2]);
                bag.closed = f[3].equals("closed");
                bag.weight = f[4].isEmpty() ? null : f[4];
                bag.type = f[5].isEmpty() ? null : f[5];
                for (String waybill : f[6].split(",")) {
                    if (!waybill.isBlank()) {
                        if (!waybills.containsKey(key(waybill))) {
                            throw new IllegalArgumentException("unknown waybill " + waybill);
                        }
                        bag.waybills.add(waybill.trim());
                    }
                }
                consolidate.bags.put(bag.number, bag);
            }
            default -> throw new IllegalArgumentException("unknown record " + f[0]);
        }
    }

    private static String fields(String[] f, String kind) {
        int wanted = switch (kind) {
            case "consostatus" -> 3;
            case "guidestatus", "deliverystatus", "packagetype" -> 4;
            case "company", "panel", "waybill" -> 5;
            case "history" -> 6;
            case "mobile", "bag" -> 7;
            case "consolidate" -> 9;
            default -> f.length;
        };
        if (f.length != wanted) {
            throw new IllegalArgumentException(kind + " needs " + wanted + " fields, has " + f.length);
        }
        return kind;
    }

    // ---- SOAP ---------------------------------------------------------------------------------

    private void handleSoap(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (exchange.getRequestMethod().equals("GET")) {
                send(exchange, 200, "text/plain; charset=utf-8", MARKER + ": SOAP 1.1 stand-in, POST only\n");
                return;
            }
            if (!exchange.getRequestMethod().equals("POST")) {
                send(exchange, 405, "text/plain; charset=utf-8", "POST only\n");
                return;
            }
            String method;
            Map<String, String> params = new LinkedHashMap<>();
            try {
                Element call = bodyElement(exchange.getRequestBody().readAllBytes());
                method = call.getLocalName();
                String action = exchange.getRequestHeaders().getFirst("SOAPAction");
                action = action == null ? "" : action.trim().replaceAll("^\"|\"$", "");
                if (!NAMESPACE.equals(call.getNamespaceURI())) {
                    throw new IllegalArgumentException("the method element " + method
                            + " is not in namespace " + NAMESPACE);
                }
                if (!action.equals(NAMESPACE + method)) {
                    throw new IllegalArgumentException("SOAPAction '" + action + "' does not name the body's method "
                            + NAMESPACE + method);
                }
                for (Node child = call.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child instanceof Element) {
                        params.put(child.getLocalName(), child.getTextContent());
                    }
                }
            } catch (Exception bad) {
                fault(exchange, "soap:Client", bad.getMessage());
                return;
            }
            String result;
            synchronized (this) {
                if (inProcess) {
                    calls.add(new Call(method, Collections.unmodifiableMap(params)));
                }
                result = answer(method, params);
            }
            if (result == null) {
                fault(exchange, "soap:Client", "Server did not recognize the value of HTTP Header SOAPAction: "
                        + NAMESPACE + method + ".");
                return;
            }
            String resultElement = result.isEmpty()
                    ? "<" + method + "Result />"
                    : "<" + method + "Result>" + result + "</" + method + "Result>";
            send(exchange, 200, "text/xml; charset=utf-8", envelope(
                    "<" + method + "Response xmlns=\"" + NAMESPACE + "\">" + resultElement
                            + "</" + method + "Response>"));
        } catch (RuntimeException e) {
            e.printStackTrace();
            fault(exchange, "soap:Server", String.valueOf(e));
        }
    }

    private static Element bodyElement(byte[] request) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler()); // report by exception only
        Document document = builder.parse(new ByteArrayInputStream(request));
        Element root = document.getDocumentElement();
        if (!SOAP_ENV.equals(root.getNamespaceURI()) || !"Envelope".equals(root.getLocalName())) {
            throw new IllegalArgumentException("not a SOAP 1.1 envelope");
        }
        for (Node part = root.getFirstChild(); part != null; part = part.getNextSibling()) {
            if (part instanceof Element && "Body".equals(part.getLocalName())) {
                for (Node call = part.getFirstChild(); call != null; call = call.getNextSibling()) {
                    if (call instanceof Element) {
                        return (Element) call;
                    }
                }
            }
        }
        throw new IllegalArgumentException("the SOAP Body holds no method element");
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_ENV
                + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>" + body
                + "</soap:Body></soap:Envelope>";
    }

    private static void fault(HttpExchange exchange, String code, String message) throws IOException {
        send(exchange, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>" + code
                + "</faultcode><faultstring>" + escape(message) + "</faultstring></soap:Fault>"));
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The content of the MResult element, or null for a method it does not know. */
    private String answer(String m, Map<String, String> p) {
        return switch (m) {
            case "SetLogin" -> setLogin(p.get("UserCb"), p.get("PasswordCb"));
            case "SetAccountLogin" -> setAccountLogin(p);
            case "Installit" -> el("strResult", company(p, "Database")
                    ? "AllSuccess" : "Error: unknown server or database");
            case "GetTraking" -> tracking(p);
            case "GetAllGuideStatus" -> statusRows(company(p, "database"), guideStatuses);
            case "GetStatusDelivery" -> statusRows(company(p, "Database"), deliveryStatuses);
            case "GetStatusConsolidate" -> statusRows(company(p, "database"), consolidateStatuses);
            case "SaveStatusGuide" -> saveStatus(p, false);
            case "SaveStatusGuideLF" -> saveStatus(p, true);
            case "SendEmailChangingStatus" -> sendEmail(p);
            case "InsertPODorSignature" -> insertFile(p, company(p, "Database"), false);
            case "InsertPODorSignatureLF" -> insertFile(p, true, true);
            case "GetConsolidateDetails" -> consolidateDetails(p);
            case "OpenConsolidate" -> openOrCloseConsolidate(p, false);
            case "CloseConsolidate" -> openOrCloseConsolidate(p, true);
            case "WaybillNumberCountInConsolidate" -> waybillCount(p);
            case "SetNewStatusConsolidate" -> newConsolidateStatus(p);
            case "GetBagNumber" -> bagNumbers(p, "ConsolidateId", false);
            case "GetClosedBags" -> bagNumbers(p, "Consolidado", true);
            case "ViewDetailsBag" -> bagDetails(p);
            case "GetAllPackageType" -> packageTypes(p);
            case "OpenBag" -> openBag(p);
            case "CloseBag" -> closeBag(p);
            case "RemoveWayBill" -> removeWaybill(p);
            case "InsertGuideConsolidate" -> insertIntoConsolidate(p);
            default -> null;
        };
    }

    /** True when server and the database parameter (named as the method names it) are the company's. */
    private boolean company(Map<String, String> p, String databaseParameter) {
        return server.equals(p.get("server")) && database.equals(p.get(databaseParameter));
    }

    private String setLogin(String login, String password) {
        Account account = find(panelUsers, login, password);
        boolean ok = account != null;
        boolean panel = ok && account.known();
        return node("clsValidations",
                el("ValidLicence", "False")
                        + el("ValidUser", ok ? account.id() : "0")
                        + el("NumberLicence", "0")
                        + el("UserType", ok ? (panel ? "True" : "False") : "")
                        + el("Ubication", panel ? location : "")
                        + el("LoginSuccess", ok ? "true" : "false")
                        + el("Server", panel ? server : "")
                        + el("Database", panel ? database : "")
                        + el("CompanyName", panel ? companyName : ""));
    }

    private String setAccountLogin(Map<String, String> p) {
        Account account = company(p, "database") ? find(mobileUsers, p.get("user"), p.get("password")) : null;
        return node("SecondLogin",
                el("UserId", account == null ? "0" : account.id())
                        + el("LicenceNumber", "0")
                        + el("ErrorMensaje", account == null ? "1" : account.known() ? "2" : "3")
                        + el("UserName", account == null ? "" : account.name())
                        + el("dateExpLic", account == null ? NO_DATE : LICENCE_EXPIRED_ON)
                        + el("usuariolafuente", account == null ? "false" : account.flag()));
    }

    private static Account find(List<Account> accounts, String login, String password) {
        for (Account account : accounts) {
            if (account.login().equalsIgnoreCase(trim(login)) && account.password().equals(password)) {
                return account;
            }
        }
        return null;
    }

    private String tracking(Map<String, String> p) {
        Waybill waybill = company(p, "database") ? waybills.get(key(p.get("guia"))) : null;
        StringBuilder rows = new StringBuilder();
        if (waybill != null) {
            for (StatusEntry entry : waybill.history) {
                rows.append(node("clsTracking", el("strUser", userName(entry.user()))
                        + el("strStateType", entry.status())
                        + el("datRealDate", entry.date())
                        + el("strComments", entry.comments())));
            }
        }
        return rows.toString();
    }

    /** The name of the mobile user with that id, else the value itself. */
    private String userName(String user) {
        for (Account account : mobileUsers) {
            if (account.id().equals(user)) {
                return account.name();
            }
        }
        return user;
    }

    private static String statusRows(boolean company, List<Status> statuses) {
        StringBuilder rows = new StringBuilder();
        if (company) {
            for (Status status : statuses) {
                rows.append(node("clsStatus", el("intIdStatus", status.id()) + el("strComments", status.name())));
            }
        }
        return rows.toString();
    }

    /** The status of that name in the given lists, or null. */
    @SafeVarargs
    private static Status status(String name, List<Status>... lists) {
        for (List<Status> list : lists) {
            for (Status status : list) {
                if (status.name().equalsIgnoreCase(trim(name))) {
                    return status;
                }
            }
        }
        return null;
    }

    private String saveStatus(Map<String, String> p, boolean laFuente) {
        Waybill waybill = waybills.get(key(p.get("nrogui")));
        Status status = status(p.get("StatusDescription"), guideStatuses, deliveryStatuses);
        if (!company(p, "database") || waybill == null || status == null) {
            return "0";
        }
        StatusEntry entry = new StatusEntry(nextStatusId++, status.name(), text(p.get("user")),
                date(p.get("date")), text(p.get("Comments")), laFuente);
        waybill.history.add(entry);
        return String.valueOf(entry.id());
    }

    private String sendEmail(Map<String, String> p) {
        Waybill waybill = waybills.get(key(p.get("nrogui")));
        Status status = status(p.get("StatusDescription"), guideStatuses, deliveryStatuses);
        if (!company(p, "Database") || waybill == null || status == null || !status.mail()) {
            return "0";
        }
        emails.add(new Email(waybill.email, waybill.number, status.name(), date(p.get("Date")),
                text(p.get("Comments")), text(p.get("User"))));
        return "1";
    }

    private String insertFile(Map<String, String> p, boolean company, boolean laFuente) {
        Waybill waybill = waybills.get(key(p.get("nrogui")));
        String name = trim(p.get("archivo"));
        if (!company || waybill == null || name.isEmpty()) {
            return "0";
        }
        for (int i = 0; i < waybill.files.size(); i++) {
            FileEntry file = waybill.files.get(i);
            if (file.name().equals(name)) {
                waybill.files.set(i, new FileEntry(file.id(), name, laFuente));
                return "1";
            }
        }
        FileEntry file = new FileEntry(nextFileId++, name, laFuente);
        waybill.files.add(file);
        return String.valueOf(file.id());
    }

    private Consolidate consolidate(Map<String, String> p, String idParameter, String databaseParameter) {
        return company(p, databaseParameter) ? consolidates.get(key(p.get(idParameter))) : null;
    }

    private String consolidateDetails(Map<String, String> p) {
        Consolidate c = consolidate(p, "ConsolidateId", "Database");
        if (c == null) {
            return node("clsConsolidate", el("intIdConsolidate", "0") + el("strAgency", "")
                    + el("datCloseDate", NO_DATE) + el("datFlightDate", NO_DATE) + el("intBags", "0")
                    + el("intWaybills", "0") + el("strCountry", "") + el("strAwb", ""));
        }
        return node("clsConsolidate", el("intIdConsolidate", c.id) + el("strAgency", c.agency)
                + el("datCloseDate", c.closeDate) + el("datFlightDate", c.flightDate)
                + el("intBags", String.valueOf(c.bags.size())) + el("intWaybills", String.valueOf(count(c)))
                + el("strCountry", c.country) + el("strAwb", c.awb));
    }

    private static int count(Consolidate c) {
        int waybills = 0;
        for (Bag bag : c.bags.values()) {
            waybills += bag.waybills.size();
        }
        return waybills;
    }

    private String openOrCloseConsolidate(Map<String, String> p, boolean close) {
        Consolidate c = consolidate(p, "Consolidate", "database");
        if (c == null || c.closed == close) {
            return "0";
        }
        c.closed = close;
        if (close) {
            String when = date(p.get("Date"));
            c.closeDate = when.isEmpty() ? LocalDateTime.now().format(ISO) : when;
        } else {
            c.closeDate = NO_DATE;
        }
        return "1";
    }

    private String waybillCount(Map<String, String> p) {
        Consolidate c = consolidate(p, "consolidateId", "Database");
        return c == null ? "0" : String.valueOf(count(c));
    }

    private String newConsolidateStatus(Map<String, String> p) {
        Consolidate c = consolidate(p, "consolidateId", "Database");
        Status status = status(p.get("StateDescription"), consolidateStatuses);
        if (c == null || status == null) {
            return "0";
        }
        StatusEntry entry = new StatusEntry(nextConsolidateStatusId++, status.name(), text(p.get("user")),
                date(p.get("Date")), text(p.get("Comments")), false);
        c.statuses.add(entry);
        return String.valueOf(entry.id());
    }

    private String bagNumbers(Map<String, String> p, String idParameter, boolean closedOnly) {
        Consolidate c = consolidate(p, idParameter, "database");
        if (c == null) {
            return "";
        }
        StringBuilder rows = new StringBuilder();
        for (Bag bag : c.bags.values()) {
            if (bag.closed || !closedOnly) {
                rows.append(node("clsBag", el("BagsNumbers", String.valueOf(bag.number))));
            }
        }
        return rows.length() > 0 ? rows.toString() : node("clsBag", el("BagsNumbers", "0"));
    }

    private Bag bag(Consolidate c, String number) {
        try {
            return c == null ? null : c.bags.get(Integer.parseInt(trim(number)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String bagDetails(Map<String, String> p) {
        Bag bag = bag(consolidate(p, "Idconsolidate", "database"), p.get("BagNumber"));
        StringBuilder rows = new StringBuilder();
        if (bag != null) {
            for (int i = 0; i < bag.waybills.size(); i++) {
                rows.append(node("clsBagDetail", el("strBag", String.valueOf(bag.number))
                        + el("strWaybill", bag.waybills.get(i)) + el("intId", String.valueOf(i + 1))));
            }
        }
        return rows.toString();
    }

    private String packageTypes(Map<String, String> p) {
        StringBuilder rows = new StringBuilder();
        if (company(p, "Database")) {
            for (String[] type : packageTypes) {
                rows.append(node("clsPackageType", el("Id", type[0]) + el("Name", type[1]) + el("Weigth", type[2])));
            }
        }
        return rows.toString();
    }

    private String openBag(Map<String, String> p) {
        Bag bag = bag(consolidate(p, "Consolidate", "database"), p.get("BagNumber"));
        if (bag == null || !bag.closed) {
            return "0";
        }
        bag.closed = false;
        bag.weight = null;
        bag.type = null;
        return "1";
    }

    private String closeBag(Map<String, String> p) {
        Bag bag = bag(consolidate(p, "Consolidate", "database"), p.get("BagNumber"));
        if (bag == null) {
            return "0";
        }
        if (bag.closed) {
            return "2";
        }
        String weight = trim(p.get("Peso"));
        if (!weight.matches("\\d+(\\.\\d+)?|\\.\\d+") || Double.parseDouble(weight) <= 0) {
            return "0";
        }
        bag.closed = true;
        bag.weight = weight;
        bag.type = text(p.get("tipo"));
        return "1";
    }

    private String removeWaybill(Map<String, String> p) {
        Consolidate c = consolidate(p, "ConsolidateId", "database");
        if (c == null) {
            return "0";
        }
        String waybill = key(p.get("Waybill"));
        for (Bag bag : c.bags.values()) {
            for (String inside : bag.waybills) {
                if (key(inside).equals(waybill)) {
                    if (bag.closed || c.closed) {
                        return "0";
                    }
                    bag.waybills.remove(inside);
                    return "1";
                }
            }
        }
        return "-1";
    }

    private String insertIntoConsolidate(Map<String, String> p) {
        Consolidate c = consolidate(p, "conso", "Database");
        if (c == null) {
            return "5";
        }
        Waybill waybill = waybills.get(key(p.get("guideNumber")));
        if (waybill == null) {
            return "2";
        }
        for (Consolidate any : consolidates.values()) {
            for (Bag bag : any.bags.values()) {
                for (String inside : bag.waybills) {
                    if (key(inside).equals(key(waybill.number))) {
                        return "6";
                    }
                }
            }
        }
        if (!waybill.country.equalsIgnoreCase(c.country) || !waybill.product.equalsIgnoreCase(c.product)) {
            return "3";
        }
        int number;
        try {
            number = Integer.parseInt(trim(p.get("bolsa")));
        } catch (NumberFormatException e) {
            return "5";
        }
        if (c.closed) {
            return "5";
        }
        Bag bag = c.bags.get(number);
        if (bag != null) {
            if (bag.closed) {
                return "5";
            }
            bag.waybills.add(waybill.number);
            return "4";
        }
        int next = c.bags.isEmpty() ? 1 : c.bags.lastKey() + 1;
        if (number != next) {
            return "5";
        }
        bag = new Bag();
        bag.number = number;
        bag.waybills.add(waybill.number);
        c.bags.put(number, bag);
        return "1";
    }

    // ---- upload page ----------------------------------------------------------------------------

    private void handleUpload(HttpExchange exchange) throws IOException {
        try (exchange) {
            String answer = "KO";
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = exchange.getRequestBody().readAllBytes();
            String boundary = parameter(type, "boundary");
            if (exchange.getRequestMethod().equals("POST") && type != null
                    && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") && boundary != null) {
                byte[] file = null;
                String title = null, fileName = null;
                for (Part part : multipart(body, boundary)) {
                    if ("imagen".equals(part.name())) {
                        file = part.content();
                        fileName = part.fileName();
                    } else if ("titulo".equals(part.name())) {
                        title = new String(part.content(), StandardCharsets.UTF_8).trim();
                    }
                }
                String name = safeName(title != null && !title.isEmpty() ? title : fileName);
                if (file != null && file.length > 0 && name != null) {
                    synchronized (this) {
                        Files.createDirectories(uploadDir.toPath());
                        Files.write(uploadDir.toPath().resolve(name), file);
                    }
                    answer = "OK";
                }
            }
            send(exchange, 200, "text/plain; charset=utf-8", answer);
        }
    }

    private record Part(String name, String fileName, byte[] content) {}

    /** The parts of a multipart/form-data body, split on the boundary in the raw bytes. */
    static List<Part> multipart(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int after = at + delimiter.length;
            if (after + 1 < body.length && body[after] == '-' && body[after + 1] == '-') {
                break;
            }
            int lineEnd = indexOf(body, new byte[]{'\n'}, after);
            if (lineEnd < 0) {
                break;
            }
            int headersStart = lineEnd + 1;
            int headersEnd = headersStart;
            int contentStart = -1;
            while (headersEnd < body.length) {
                int eol = indexOf(body, new byte[]{'\n'}, headersEnd);
                if (eol < 0) {
                    break;
                }
                int lineLength = eol - headersEnd - (eol > headersEnd && body[eol - 1] == '\r' ? 1 : 0);
                if (lineLength == 0) {
                    contentStart = eol + 1;
                    break;
                }
                headersEnd = eol + 1;
            }
            if (contentStart < 0) {
                break;
            }
            int next = indexOf(body, nextDelimiter, contentStart - 1);
            int contentEnd = next < 0 ? body.length : next;
            if (next >= 0 && contentEnd > contentStart && body[contentEnd - 1] == '\r') {
                contentEnd--;
            }
            byte[] content = Arrays.copyOfRange(body, contentStart, Math.max(contentStart, contentEnd));
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            String disposition = null;
            for (String header : headers.split("\r?\n")) {
                int colon = header.indexOf(':');
                if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("content-disposition")) {
                    disposition = header.substring(colon + 1);
                }
            }
            parts.add(new Part(parameter(disposition, "name"), parameter(disposition, "filename"), content));
            at = next < 0 ? -1 : next + 1;
        }
        return parts;
    }

    /** A parameter of a header value such as multipart/form-data; boundary="x", or null. */
    private static String parameter(String header, String name) {
        if (header == null) {
            return null;
        }
        Matcher m = Pattern.compile("(?i)(?:^|;)\\s*" + name + "\\s*=\\s*(\"([^\"]*)\"|[^;\\s]+)").matcher(header);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : null;
    }

    /** The last path segment of a name; null when nothing usable is left. */
    private static String safeName(String name) {
        if (name == null) {
            return null;
        }
        String last = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1).trim();
        return last.isEmpty() || last.equals(".") || last.equals("..") ? null : last;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- small helpers ---------------------------------------------------------------------------

    /** The lookup key of a waybill or consolidate number: trimmed, upper case. */
    private static String key(String number) {
        return trim(number).toUpperCase(Locale.ROOT);
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    /** A date as yyyy-MM-ddTHH:mm:ss when it reads as y-M-d [H:m[:s]], else the text as given. */
    static String date(String value) {
        String text = trim(value);
        Matcher m = DATE.matcher(text);
        if (m.matches()) {
            try {
                return LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                        Integer.parseInt(m.group(3)), m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
                        m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
                        m.group(6) == null ? 0 : Integer.parseInt(m.group(6))).format(ISO);
            } catch (DateTimeException e) {
                return text;
            }
        }
        return text;
    }

    /** An element holding escaped text, or an empty element for empty text. */
    private static String el(String name, String text) {
        return text == null || text.isEmpty() ? "<" + name + " />" : node(name, escape(text));
    }

    /** An element holding child elements (XML already written). */
    private static String node(String name, String children) {
        return "<" + name + ">" + children + "</" + name + ">";
    }

    private static String escape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&' -> out.append("&amp;");
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '"' -> out.append("&quot;");
                case '\r' -> out.append("&#13;");
                default -> {
                    if (c < 0x20 && c != '\n' && c != '\t') {
                        out.append(' ');
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        return out.toString();
    }
}
