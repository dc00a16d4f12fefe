// Stand-in for the back-end server: its data (seed.xml plus what the app sends) and the answers to the app's questions.
package standin.server;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Master data from seed.xml and everything the app sent, in memory. Each answer is computed from
 * the request and this data. All methods are synchronized: HTTP and Kronos run on other threads.
 */
public class StandInData {

    /** Sync zones in the app's order: zone, table, seed element, columns sent. */
    private static final String[][] ZONES = {
        {"pracownicy", "pracownicy", "employee", "id,imie,nazwisko,login,haslo,qrcode,nfc,access,szablony_inspekcji,positionName,idPosterunku"},
        {"posterunki", "posterunki", "post", "id,id_obiektu,obiekt,klient,adres,nazwa,kod,uwagi,opis,qrcode,nfc,beacon_ident,latitude,longitude"},
        {"kontrola_szablon", "kontrola_szablon", "template", "id,nazwa,kolor,identification_number"},
        {"kontrola_szablon_pola", "kontrola_szablon_pola", "field", "id,id_szablonu,pytanie,typ_pytania,parametry_pytania,config,minimum,seq,required,not_applicable"},
        {"posterunki_szablony", "posterunki_szablony", "post_template", "id,id_posterunku,id_szablonu"},
        {"obiekty_inspektorzy", "obiekty_inspektorzy", "inspector_post", "id,id_posterunku,id_obiektu,id_pracownika"},
        {"incydenty_rodzaje", "incydenty_rodzaje", "incident_kind", "id,id_rodzaju,id_obiektu,id_posterunku,id_szablonu,nazwa,kolor"},
        {"incydenty_status", "incydenty_statusy", "incident_status", "idStatusu,nazwa,opis,isdefault,procent,incident_kind_id"}};

    private static final DateTimeFormatter UTC_T = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** What the app sent in one frame: its flat elements, and the rows of its lists (Answers, Images). */
    public static class Payload {
        public int id;   // the ID the server answered for a saved inspection or incident
        public final Map<String, String> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public final Map<String, List<Map<String, String>>> lists = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        public String get(String name) {
            String value = fields.get(name);
            return value == null ? "" : value.trim();
        }

        public List<Map<String, String>> list(String name) {
            List<Map<String, String>> rows = lists.get(name);
            return rows == null ? Collections.emptyList() : rows;
        }

        static Payload parse(String xml) throws Exception {
            Payload p = new Payload();
            for (Element e : children(parseXml("<d>" + xml.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "") + "</d>"))) {
                List<Element> rows = children(e);
                if (rows.isEmpty()) {
                    p.fields.put(e.getTagName(), e.getTextContent());
                } else {
                    List<Map<String, String>> list = new ArrayList<>();
                    for (Element row : rows) {
                        Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                        for (Element value : children(row)) values.put(value.getTagName(), value.getTextContent().trim());
                        list.add(values);
                    }
                    p.lists.put(e.getTagName(), list);
                }
            }
            return p;
        }
    }

    /** An incident as the server keeps it: seeded or reported by the app, with its current status and comment. */
    private static class Incident {
        int id, number, year, kind, status, post, employee, scheme;
        String date, opis, uwagi = "";
        final List<String[]> answers = new ArrayList<>();   // {idKontrolaPola, idSzablonKontrolaPola, typPytania, odpowiedz}
    }

    private String agencyName = "", agencyKey = "";
    private final Map<String, String> settings = new LinkedHashMap<>();
    private final Map<String, List<Map<String, String>>> rows = new LinkedHashMap<>();
    private final List<Incident> incidents = new ArrayList<>();
    private final Set<Integer> doneControls = new HashSet<>();
    private final Instant started = Instant.now();
    private long syncDate = started.getEpochSecond();

    private final List<Integer> questionTypes = new ArrayList<>();
    private final List<Payload> inspections = new ArrayList<>(), reportedIncidents = new ArrayList<>(),
            incidentUpdates = new ArrayList<>(), systemLog = new ArrayList<>();
    private final Map<Integer, String> confirmedMessages = new LinkedHashMap<>();
    private final List<Map<String, String>> kronosSignals = new ArrayList<>();

    public StandInData() {
        try (InputStream in = StandInData.class.getResourceAsStream("seed.xml")) {
            for (Element e : children(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement())) {
                String name = e.getTagName();
                if (name.equals("agency")) {
                    agencyName = e.getAttribute("name");
                    agencyKey = e.getAttribute("key");
                } else if (name.equals("setting")) {
                    settings.put(e.getAttribute("name"), e.getAttribute("value"));
                } else if (name.equals("incident")) {
                    Incident inc = new Incident();
                    inc.id = Integer.parseInt(e.getAttribute("id"));
                    inc.kind = Integer.parseInt(e.getAttribute("kind"));
                    inc.post = Integer.parseInt(e.getAttribute("post"));
                    inc.employee = Integer.parseInt(e.getAttribute("employee"));
                    inc.status = Integer.parseInt(e.getAttribute("status"));
                    inc.opis = e.getAttribute("opis");
                    inc.date = UTC_T.format(started.plusSeconds(60L * Integer.parseInt(e.getAttribute("minutes"))));
                    inc.scheme = intOf(kind(inc.kind).get("id_szablonu"));
                    for (Element a : children(e)) {
                        String field = a.getAttribute("field");
                        inc.answers.add(new String[]{inc.id * 1000 + inc.answers.size() + 1 + "", field,
                                row("field", "id", field).getOrDefault("typ_pytania", "3"), a.getTextContent()});
                    }
                    addIncident(inc);
                } else {
                    Map<String, String> row = attributes(e);
                    if (name.equals("template")) {
                        for (Element f : children(e)) {
                            Map<String, String> field = attributes(f);
                            List<String> parameters = new ArrayList<>();
                            for (Element p : children(f)) parameters.add(p.getTextContent());
                            field.put("parametry_pytania", String.join("<!>", parameters));
                            field.put("id_szablonu", row.get("id"));
                            field.put("seq", Integer.toString(children(e).indexOf(f) + 1));
                            table("field").add(field);
                        }
                    }
                    table(name).add(row);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("seed.xml", e);
        }
    }

    // ---------------------------------------------------------------- the app's questions

    /** The decoded reply payload for question type qt; agency is the JSON envelope's koios-agency. */
    public synchronized String answer(int qt, String payload, String agency) throws Exception {
        Payload p = Payload.parse(payload);
        switch (qt) {
            case 521: return login(p, agency);
            case 607:
                for (Map<String, String> e : table("employee"))
                    if (!p.get("Email").isEmpty() && p.get("Email").equalsIgnoreCase(e.get("email"))) return "<Result>True</Result>";
                return "<Result>False</Result>";
            case 666: return sync(p);
            case 665: return "<Result>True</Result>" + el("SyncDate", syncDate);
            case 672:
                systemLog.add(p);
                return "<Result>True</Result>";
            case 551: return saveInspection(p);
            case 602: return saveIncident(p);
            case 604: return updateIncident(p);
            case 601: return incidentList(p);
            case 505: return inspectionDetails(p);
            case 512: return messages(p);
            case 552: {
                int id = intOf(p.get("idMessage"));
                if (row("message", "id", id + "").isEmpty()) return "<Result>False</Result>";
                confirmedMessages.put(id, p.get("readedTime"));
                return "<Result>True</Result>" + el("idMessage", id) + el("readedTime", p.get("readedTime"));
            }
            case 667: {
                StringBuilder sb = new StringBuilder("<Events>");
                for (Map<String, String> e : table("event"))
                    if (e.get("post").equals(p.get("idPosterunku")))
                        sb.append("<Event>").append(el("id", e.get("id"))).append(el("name", e.get("name"))).append(el("kolor", e.get("kolor"))).append("</Event>");
                return sb.append("</Events>").toString();
            }
            default: return "<Result>False</Result>";
        }
    }

    private String login(Payload p, String jsonAgency) {
        String agency = p.get("AgencyName").isEmpty() ? jsonAgency : p.get("AgencyName");
        if (!agencyName.equalsIgnoreCase(agency)) return error(8);
        if (!agencyKey.equals(p.get("AgencyKey"))) return error(9);
        String code = p.get("Code");
        for (Map<String, String> e : table("employee")) {
            boolean match = code.isEmpty()
                    ? !p.get("Login").isEmpty() && p.get("Login").equals(e.get("login")) && sha256Hex(p.get("Password")).equals(e.get("haslo"))
                    : code.equals(e.get("qrcode")) || code.equalsIgnoreCase(e.get("nfc"));
            if (match) {
                return "<Result>True</Result>" + el("UserId", e.get("id")) + el("UserName", e.get("imie") + " " + e.get("nazwisko"))
                        + el("access", e.get("access")) + el("EmployeeTemplates", e.get("szablony_inspekcji"))
                        + el("idPosterunku", e.get("idPosterunku")) + el("positionName", e.get("positionName"))
                        + el("SyncDate", syncDate) + el("StartDnia", settings.get("START_DNIA")) + el("StartNocy", settings.get("START_NOCY"))
                        + "<Settings>" + el("APP_GPS_TIME", settings.get("APP_GPS_TIME")) + el("APP_GPS_DISTANCE", settings.get("APP_GPS_DISTANCE"))
                        + el("GoogleMapsRouting", settings.get("GoogleMapsRouting")) + el("GOOGLE_MAPS_KEY", settings.get("GOOGLE_MAPS_KEY")) + "</Settings>";
            }
        }
        return error(2);
    }

    /** One page of one zone, as a rooted document with no whitespace between rows (the app counts child nodes). */
    private String sync(Payload p) {
        String zone = p.get("Zone");
        int part = intOf(p.get("Part"));
        int perPart = p.get("RowsPerPart").isEmpty() ? 100 : intOf(p.get("RowsPerPart"));
        StringBuilder sb = new StringBuilder("<d>");
        if (zone.equals("ustawienia")) {
            sb.append("<TABLE name=\"ustawienia\" count=\"0\"></TABLE><SETTINGS>");
            for (String name : new String[]{"mobileColor", "mobileTextColor", "mobileLogo", "START_DNIA", "START_NOCY"})
                sb.append(el(name, settings.getOrDefault(name, "")));
            sb.append(el("SYNC_DATE", syncDate)).append("</SETTINGS>");
        } else {
            String[] z = {zone, zone, "", ""};
            for (String[] known : ZONES) if (known[0].equals(zone)) z = known;
            List<Map<String, String>> all = table(z[2]);
            sb.append("<TABLE name=\"").append(esc(z[1])).append("\" count=\"").append(all.size()).append("\">");
            for (int i = part * perPart; i < Math.min(all.size(), part * perPart + perPart); i++) {
                sb.append("<r>");
                for (String column : z[3].split(",")) sb.append(el(column, all.get(i).getOrDefault(column, "")));
                sb.append("</r>");
            }
            sb.append("</TABLE>");
        }
        return sb.append("</d>").toString();
    }

    private String saveInspection(Payload p) {
        for (Payload old : inspections)
            if (!p.get("InternalId").isEmpty() && old.get("InternalId").equals(p.get("InternalId"))) return "<Result>True</Result>" + el("ID", old.id);
        p.id = inspections.size() + 1;
        inspections.add(p);
        if (!row("planned", "id", p.get("IdControl")).isEmpty()) doneControls.add(intOf(p.get("IdControl")));
        return "<Result>True</Result>" + el("ID", p.id);
    }

    private String saveIncident(Payload p) {
        for (Payload old : reportedIncidents)
            if (!p.get("InternalId").isEmpty() && old.get("InternalId").equals(p.get("InternalId"))) return "<Result>True</Result>" + el("ID", old.id);
        Incident inc = new Incident();
        inc.id = incidents.isEmpty() ? 1 : incidents.get(incidents.size() - 1).id + 1;
        inc.kind = intOf(p.get("Incident_idRodzaju"));
        inc.post = intOf(p.get("Incident_idPosterunku"));
        inc.employee = intOf(p.get("Incident_idPracownika"));
        inc.scheme = intOf(p.get("IdScheme"));
        inc.opis = p.get("Incident_Description");
        for (Map<String, String> s : table("incident_status"))
            if (s.get("isdefault").equals("1") && (s.get("incident_kind_id").equals("-1") || intOf(s.get("incident_kind_id")) == inc.kind)) inc.status = intOf(s.get("idStatusu"));
        inc.date = p.get("ControlDateUTC").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d") ? p.get("ControlDateUTC").replace(' ', 'T') : UTC_T.format(Instant.now());
        for (Map<String, String> a : p.list("Answers")) {
            String answer = a.getOrDefault("QuestionAnswer", "");
            String type = a.getOrDefault("QuestionType", "3");
            if (type.equals("2") || type.equals("10")) {   // photos and signatures come in Images
                List<String> images = new ArrayList<>();
                for (Map<String, String> image : p.list("Images"))
                    if (image.getOrDefault("IdControlSchemeField", "").equals(a.get("IdControlSchemeField")))
                        images.add(image.getOrDefault("ImageData", "").replaceAll("\\s", ""));
                answer = String.join(";", images);
            }
            String idField = a.getOrDefault("IdControlField", "").isEmpty() ? inc.id * 1000 + inc.answers.size() + 1 + "" : a.get("IdControlField");
            inc.answers.add(new String[]{idField, a.getOrDefault("IdControlSchemeField", ""), type, answer});
        }
        addIncident(inc);
        p.id = inc.id;
        reportedIncidents.add(p);
        return "<Result>True</Result>" + el("ID", inc.id);
    }

    private String updateIncident(Payload p) {
        incidentUpdates.add(p);
        for (Incident inc : incidents) {
            if (p.get("Incident_Id").isEmpty() ? p.get("Incident_Number").split("/")[0].equals(inc.number + "") : intOf(p.get("Incident_Id")) == inc.id) {
                inc.status = intOf(p.get("Incident_idStatusu"));
                inc.uwagi = p.get("Incident_komentarz");
                return "<Result>True</Result>";
            }
        }
        return error(200);
    }

    private String incidentList(Payload p) {
        int post = intOf(p.get("idPosterunku"));
        StringBuilder sb = new StringBuilder("<Incidents>");
        for (Incident inc : incidents) {
            if (post > 0 && inc.post != post) continue;
            Map<String, String> kind = kind(inc.kind), postRow = row("post", "id", inc.post + ""),
                    status = row("incident_status", "idStatusu", inc.status + ""), author = row("employee", "id", inc.employee + "");
            sb.append("<Incident>").append(el("id", inc.id)).append(el("numer", inc.number + "/" + inc.year)).append(el("data", inc.date))
                    .append(el("utworzyl", author.isEmpty() ? "" : author.get("imie") + " " + author.get("nazwisko")))
                    .append(el("rodzaj", kind.get("nazwa"))).append(el("status", status.get("nazwa")))
                    .append(el("idRodzaju", inc.kind)).append(el("idStatusu", inc.status)).append(el("idPosterunku", inc.post))
                    .append(el("idObiektu", postRow.get("id_obiektu"))).append(el("uwagi", inc.uwagi)).append(el("opis", inc.opis))
                    .append(el("source_inspection_id", -1)).append(el("RodzajKolor", kind.get("kolor")))
                    // idControl: the incident's own control, numbered apart from the incidents
                    .append("<Control>").append(el("idControl", 100000 + inc.id)).append(el("IdScheme", inc.scheme)).append(el("name", kind.get("nazwa")))
                    .append(el("postName", postRow.get("nazwa"))).append(el("postPointType", 0)).append(el("accountName", postRow.get("obiekt")))
                    .append(el("accountRemarks", postRow.get("uwagi"))).append(el("controlDate", inc.date)).append(el("controlDateUTC", inc.date))
                    .append(el("daily", true)).append(el("nightly", true)).append(el("changedDate", false)).append("</Control><ControlFieldsList>");
            for (String[] a : inc.answers) appendField(sb, a[0], row("field", "id", a[1]), a[1], a[2], a[3]);
            sb.append("</ControlFieldsList></Incident>");
        }
        return sb.append("</Incidents>").toString();
    }

    private String inspectionDetails(Payload p) {
        Map<String, String> planned = row("planned", "id", p.get("IdControl"));
        if (planned.isEmpty()) return error(203);
        if (doneControls.contains(intOf(planned.get("id")))) return error(201);
        Map<String, String> template = row("template", "id", planned.get("template")), post = row("post", "id", planned.get("post"));
        StringBuilder sb = new StringBuilder("<Result>True</Result>").append(el("IdControl", planned.get("id")))
                .append(el("IdScheme", template.get("id"))).append(el("IdPost", post.get("id"))).append(el("SchemeName", template.get("nazwa")))
                .append("<ControlData>").append(el("AccountName", post.get("obiekt"))).append(el("AccountCode", post.get("kod")))
                .append(el("AccountRemarks", post.get("uwagi"))).append(el("PostName", post.get("nazwa"))).append("</ControlData><ControlFieldsList>");
        for (Map<String, String> f : table("field"))
            if (f.get("id_szablonu").equals(template.get("id")))
                appendField(sb, intOf(planned.get("id")) * 1000 + intOf(f.get("seq")) + "", f, f.get("id"), f.get("typ_pytania"), null);
        return sb.append("</ControlFieldsList>").toString();
    }

    private String messages(Payload p) {
        StringBuilder sb = new StringBuilder("<Result>True</Result><Messages>");
        for (Map<String, String> m : table("message")) {
            int id = intOf(m.get("id"));
            if (m.get("employee").equals(p.get("IdEmployee")) && id > intOf(p.get("LastId"))) {
                sb.append("<Message>").append(el("id", id)).append("<contents><![CDATA[").append(m.get("contents").replace("]]>", "]]]]><![CDATA[>"))
                        .append("]]></contents>").append(el("time", LOCAL.format(LocalDateTime.ofInstant(
                                started.plusSeconds(60L * intOf(m.get("minutes"))), ZoneId.systemDefault()))))
                        .append(el("readedTime", confirmedMessages.getOrDefault(id, ""))).append("</Message>");
            }
        }
        return sb.append("</Messages>").toString();
    }

    /** GET get_scheduling_data: the agency's planned, not yet done inspections of the worker whose date lies in [begin, end]. */
    public synchronized String schedule(String agency, int workerId, String begin, String end) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, String> planned : agencyName.equalsIgnoreCase(agency) ? table("planned") : Collections.<Map<String, String>>emptyList()) {
            Instant at = started.plusSeconds(60L * intOf(planned.get("minutes")));
            LocalDateTime local = LocalDateTime.ofInstant(at, ZoneId.systemDefault());
            if (intOf(planned.get("employee")) != workerId || doneControls.contains(intOf(planned.get("id")))
                    || local.isBefore(dateOr(begin, LocalDateTime.MIN)) || local.isAfter(dateOr(end, LocalDateTime.MAX))) continue;
            Map<String, String> template = row("template", "id", planned.get("template")), post = row("post", "id", planned.get("post"));
            String[] address = post.get("adres").split(",\\s*", 2);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("inspection_id", intOf(planned.get("id")));
            item.put("template_id", intOf(template.get("id")));
            item.put("name", template.get("nazwa"));
            item.put("point_id", intOf(post.get("id")));
            item.put("point_name", post.get("nazwa"));
            item.put("point_type", 0);
            item.put("facility_code", post.get("kod"));
            item.put("facility_name", post.get("obiekt"));
            item.put("facility_remarks", post.get("uwagi"));
            item.put("date_control", UTC_T.format(at));
            item.put("control_date_utc", UTC_T.format(at));
            item.put("daily", true);
            item.put("nightly", true);
            item.put("is_changed_term", false);
            item.put("color", template.get("kolor"));
            item.put("calendar_id", intOf(planned.get("calendar")));
            item.put("date_inserted", UTC_T.format(started));
            item.put("city", address[0]);
            item.put("street_number", address.length > 1 ? address[1] : "");
            item.put("longitude", Double.parseDouble(post.get("longitude")));
            item.put("latitude", Double.parseDouble(post.get("latitude")));
            item.put("identification_number", intOf(template.get("identification_number")));
            list.add(item);
        }
        return new Gson().toJson(Collections.singletonMap("response", list));
    }

    synchronized void addKronosLine(String line) {
        Map<String, String> pairs = new LinkedHashMap<>();
        for (String pair : line.split(";"))
            if (pair.contains("=")) pairs.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        kronosSignals.add(pairs);
    }

    synchronized void received(int qt) {
        questionTypes.add(qt);
    }

    synchronized String color() {
        return settings.getOrDefault("mobileTextColor", "#FFFFFF");
    }

    // ---------------------------------------------------------------- for tests

    /** Master data change: renames a post and moves the data version (SyncDate), as an edit in the back office would. */
    public synchronized void setPostName(int postId, String name) {
        row("post", "id", postId + "").put("nazwa", name);
        syncDate++;
    }

    /** A planned inspection the dispatcher adds (as seed.xml's planned: minutes from the server's start). */
    public synchronized void addPlanned(int id, int template, int post, int employee, int minutes) {
        Map<String, String> planned = new LinkedHashMap<>();
        planned.put("id", id + "");
        planned.put("template", template + "");
        planned.put("post", post + "");
        planned.put("employee", employee + "");
        planned.put("minutes", minutes + "");
        planned.put("calendar", id + "");
        table("planned").add(planned);
    }


    public synchronized long getSyncDate() { return syncDate; }
    public synchronized List<Integer> questionTypes() { return new ArrayList<>(questionTypes); }
    /** 551 payloads (de-duplicated), each with the ID answered; answers in list("Answers"), images in list("Images"). */
    public synchronized List<Payload> inspections() { return new ArrayList<>(inspections); }
    /** 602 payloads (de-duplicated), each with the incident ID answered. */
    public synchronized List<Payload> incidents() { return new ArrayList<>(reportedIncidents); }
    public synchronized List<Payload> incidentUpdates() { return new ArrayList<>(incidentUpdates); }
    public synchronized List<Payload> systemLog() { return new ArrayList<>(systemLog); }
    /** Message id to the readedTime the app confirmed it with. */
    public synchronized Map<Integer, String> confirmedMessages() { return new LinkedHashMap<>(confirmedMessages); }
    /** One KEY=value map per Kronos line received. */
    public synchronized List<Map<String, String>> kronosSignals() { return new ArrayList<>(kronosSignals); }

    // ---------------------------------------------------------------- helpers

    private void addIncident(Incident inc) {
        inc.year = LocalDate.now().getYear();
        inc.number = 1;
        for (Incident other : incidents) if (other.year == inc.year) inc.number = Math.max(inc.number, other.number + 1);
        incidents.add(inc);
    }

    /** One Field of a ControlFieldsList (505, 601); typPytania comes before odpowiedz, as the app needs. */
    private static void appendField(StringBuilder sb, String idKontrolaPola, Map<String, String> field, String idField, String type, String answer) {
        sb.append("<Field>").append(el("idKontrolaPola", idKontrolaPola)).append(el("idSzablonu", field.get("id_szablonu")))
                .append(el("idSzablonKontrolaPola", idField)).append(el("pytanie", field.get("pytanie"))).append(el("typPytania", type));
        if (answer != null) sb.append(el("odpowiedz", answer));
        sb.append("<parametryPytania>");
        String parameters = field.getOrDefault("parametry_pytania", "");
        if (!parameters.isEmpty()) for (String parameter : parameters.split("<!>")) sb.append(el("parameter", parameter));
        sb.append("</parametryPytania>").append(el("minimum", field.getOrDefault("minimum", "0")))
                .append(el("required", "True".equalsIgnoreCase(field.get("required")) ? 1 : 0))
                .append(el("not_applicable", "True".equalsIgnoreCase(field.get("not_applicable")))).append("</Field>");
    }

    private Map<String, String> kind(int idRodzaju) {
        return row("incident_kind", "id_rodzaju", idRodzaju + "");
    }

    private List<Map<String, String>> table(String name) {
        return rows.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** The first row of a seed table whose column equals value, or an empty map. */
    private Map<String, String> row(String table, String column, String value) {
        for (Map<String, String> r : table(table)) if (value.equals(r.get(column))) return r;
        return new LinkedHashMap<>();
    }

    private static String error(int code) {
        return "<Result>False</Result>" + el("ErrorCode", code);
    }

    static String el(String name, Object value) {
        return "<" + name + ">" + esc(value == null ? "" : value.toString()) + "</" + name + ">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static int intOf(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static LocalDateTime dateOr(String s, LocalDateTime otherwise) {
        try {
            return LocalDateTime.parse(s, LOCAL);
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    static String sha256Hex(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> attributes(Element e) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < e.getAttributes().getLength(); i++) map.put(e.getAttributes().item(i).getNodeName(), e.getAttributes().item(i).getNodeValue());
        return map;
    }

    static Element parseXml(String xml) throws Exception {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler());   // throws on bad XML without printing it
        return builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = e.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) list.add((Element) nodes.item(i));
        return list;
    }
}
