// Stand-in for the fleet server's HTTP API, which can't be had here. Own code, written from the app's
// calls (com.quavano.driver_id.Model.GTAPIInterface): state in memory, seeded from fleet-seed.json.
package fleetserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * A small working fleet server. Sign-in issues bearer tokens that later calls must carry; five wrong
 * passwords in a row lock the account ("lockedout") until its password is reset with an emailed code
 * (printed to the console). It keeps the client's vehicles, the devices and their vehicle links, the
 * alerts that vehicles raise (raiseAlert, or POST /stub/alerts), disarm schedules, logs and audits.
 * Start: FleetServer.main [port] (default 8089).
 */
public class FleetServer {

    public static final int DEFAULT_PORT = 8089;
    public static final int MAX_FAILED_SIGN_INS = 5;
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String[] DAYS = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};

    // ---- records
    public static class Account {
        public String email, password, userId, clientId;
        transient int failedSignIns;
        transient boolean lockedOut;
    }

    public static class Vehicle {
        public String vehicleId, clientId, name, make, model, vehicleRegistration, colour;
        public double lat, lng;
    }

    public static class Device {
        public String didDeviceId, clientId, deviceType, deviceModel, pushNotificationId, appVersion, hardwareDeviceId;
    }

    public static class Link {
        public String didDeviceId, vehicleId;
        public boolean isManual, isSilent, isInactive, primaryDriver;
        public Date serviceMode;
    }

    public static class Alert {
        public String alertId, vehicleId;
        public boolean isDIDReactive;
        public double lat, lng;
        public transient boolean reported;
        public transient String deletedReason;
    }

    public static class Schedule {
        public String id, vehicleId, clientId, daysOfWeek;
        public Date startDateTime, endDateTime;
    }

    /** The seed file; its "clients" list only names the clients that accounts and vehicles belong to. */
    private static class Seed {
        List<Account> accounts;
        List<Vehicle> vehicles;
    }

    /** An answer that is not 200: its status and message. */
    private static class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Vehicle> vehicles = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> resetCodes = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final List<Link> links = new ArrayList<>();
    private final List<Alert> alerts = new ArrayList<>();
    private final List<Alert> closedAlerts = new ArrayList<>();
    private final Map<String, Schedule> schedules = new LinkedHashMap<>();
    private final List<String> logs = new ArrayList<>();
    private final List<String> audits = new ArrayList<>();
    private HttpServer http;
    private int port;

    public FleetServer() {
        try (InputStream in = FleetServer.class.getResourceAsStream("/fleet-seed.json")) {
            Seed seed = gson.fromJson(new InputStreamReader(Objects.requireNonNull(in), StandardCharsets.UTF_8), Seed.class);
            for (Account account : seed.accounts) accounts.put(account.email.toLowerCase(), account);
            for (Vehicle vehicle : seed.vehicles) vehicles.put(vehicle.vehicleId, vehicle);
        } catch (IOException e) {
            throw new IllegalStateException("fleet-seed.json unreadable", e);
        }
    }

    public static void main(String[] args) throws IOException {
        FleetServer server = new FleetServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("[fleet stand-in] listening on http://localhost:" + server.port + "/ ; raise an alert with"
                + " POST /stub/alerts {\"vehicleId\":..., \"lat\":..., \"lng\":..., \"isDIDReactive\":false}");
    }

    public FleetServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        this.port = http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        return this;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
        }
    }

    // ---- what a run or a test reads or does, as the fleet's telematics and mail would

    /** A vehicle reports a journey start at a position; an alert is raised unless the vehicle is disarmed now. */
    public synchronized Alert raiseAlert(String vehicleId, double lat, double lng, boolean isDIDReactive) {
        Vehicle vehicle = vehicles.get(vehicleId);
        if (vehicle == null) throw new Refusal(404, "unknown vehicle");
        vehicle.lat = lat;
        vehicle.lng = lng;
        if (isDisarmed(vehicleId, new Date())) return null;
        Alert alert = new Alert();
        alert.alertId = UUID.randomUUID().toString();
        alert.vehicleId = vehicleId;
        alert.lat = lat;
        alert.lng = lng;
        alert.isDIDReactive = isDIDReactive;
        alerts.add(alert);
        return alert;
    }

    /**
     * The vehicle's unit heard the phone's beacon: the alert is closed ("ble") and the data of the
     * "key" push the server sends the phone is given back.
     */
    public synchronized Map<String, String> verifiedByBeacon(String vehicleId) {
        Alert alert = alerts.stream().filter(a -> a.vehicleId.equals(vehicleId)).findFirst().orElseThrow(() -> new Refusal(404, "no alert"));
        deleteAlerts(vehicleId, "ble");
        return Map.of("key", alert.alertId);
    }

    public synchronized List<Alert> openAlerts() { return new ArrayList<>(alerts); }

    public synchronized List<Alert> closedAlerts() { return new ArrayList<>(closedAlerts); }

    public synchronized List<Link> links() { return new ArrayList<>(links); }

    public synchronized Device device(String didDeviceId) { return devices.get(didDeviceId); }

    public synchronized List<Schedule> schedules() { return new ArrayList<>(schedules.values()); }

    public synchronized List<String> logs() { return new ArrayList<>(logs); }

    public synchronized List<String> audits() { return new ArrayList<>(audits); }

    public synchronized String resetCode(String email) { return resetCodes.get(email.toLowerCase()); }

    // ---- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        byte[] png = null;
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            if (path.startsWith("icons/")) {
                png = icon(path.substring(6).replace(".png", ""));
                answer = null;
            } else {
                synchronized (this) {
                    answer = route(exchange.getRequestMethod(), path.split("/"), exchange);
                }
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            JsonObject message = new JsonObject();
            message.addProperty("message", refusal.getMessage());
            answer = message;
        } catch (RuntimeException e) {
            status = 400;
            JsonObject message = new JsonObject();
            message.addProperty("message", String.valueOf(e.getMessage()));
            answer = message;
        }
        byte[] body = png != null ? png : gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", png != null ? "image/png" : "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object route(String method, String[] p, HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String route = method + " " + String.join("/", p).replaceAll("^api/", "");
        if (route.equals("POST account/signin")) return signIn(body(ex, JsonObject.class));
        if (route.equals("POST account/forgotpassword")) return forgotPassword(body(ex, JsonObject.class));
        if (route.equals("POST account/resetpassword")) return resetPassword(body(ex, JsonObject.class));
        if (route.equals("POST logs")) { logs.add(body(ex, String.class)); return ok(); }
        if (route.equals("POST stub/alerts")) {
            JsonObject a = body(ex, JsonObject.class);
            return raiseAlert(a.get("vehicleId").getAsString(), a.get("lat").getAsDouble(), a.get("lng").getAsDouble(),
                    a.has("isDIDReactive") && a.get("isDIDReactive").getAsBoolean());
        }
        if (p.length == 6 && route.startsWith("PUT did/devices/") && p[4].equals("hardware")) {
            return updateHardwareId(p[3], p[5], ex.getRequestHeaders().getFirst("Client-Id"));
        }

        Account account = authorise(ex);
        String clientId = account.clientId;
        if (route.equals("POST did/links")) return createLink(clientId, body(ex, Device.class), q);
        if (route.equals("DELETE did/links")) return deleteLink(clientId, body(ex, Device.class), q.get("vehicleId"));
        if (route.equals("PUT did/devices/pushtoken")) return updatePushToken(clientId, q.get("oldToken"), q.get("newToken"));
        if (route.startsWith("GET did/devices/hardware/")) return deviceByHardwareId(p[4]);
        if (route.startsWith("GET did/devices/pushtoken/")) {
            return devices.values().stream().filter(d -> p[4].equals(d.pushNotificationId))
                    .flatMap(d -> lookups(d.didDeviceId).stream()).collect(Collectors.toList());
        }
        if (p.length == 5 && route.startsWith("PUT did/devices/") && p[4].equals("client")) return changeClient(clientId, p[3], q.get("newClientId"));
        if (p.length == 5 && route.startsWith("GET did/devices/") && p[4].equals("links")) return lookups(ownDevice(clientId, p[3]).didDeviceId);
        if (p.length == 7 && route.startsWith("PUT did/devices/") && p[6].equals("silent")) {
            Link link = link(p[3], ownVehicle(clientId, p[5]).vehicleId);
            link.isSilent = Boolean.parseBoolean(q.get("isSilent"));
            return ok();
        }
        if (route.startsWith("GET did/alerts/")) {
            ownVehicle(clientId, p[3]);
            return alerts.stream().filter(a -> a.vehicleId.equals(p[3])).findFirst().orElseThrow(() -> new Refusal(404, "no alert"));
        }
        if (route.startsWith("DELETE did/alerts/")) return deleteAlerts(ownVehicle(clientId, p[3]).vehicleId, q.get("reason"));
        if (route.startsWith("POST did/alerts/") && p.length == 5 && p[4].equals("report")) {
            Alert alert = alerts.stream().filter(a -> a.alertId.equals(p[3])).findFirst().orElseThrow(() -> new Refusal(404, "no alert"));
            ownVehicle(clientId, alert.vehicleId);
            alert.reported = true;
            return ok();
        }
        if (route.equals("GET vehicles")) return vehicleList(clientId);
        if (p.length == 4 && p[1].equals("vehicles")) {
            Vehicle vehicle = ownVehicle(clientId, p[2]);
            List<Link> vehicleLinks = links.stream().filter(l -> l.vehicleId.equals(vehicle.vehicleId)).collect(Collectors.toList());
            switch (method + " " + p[3]) {
                case "PUT reactive":
                    vehicleLinks.forEach(l -> l.isManual = Boolean.parseBoolean(q.get("isReactive")));
                    return ok();
                case "PUT inactive":
                    vehicleLinks.forEach(l -> l.isInactive = Boolean.parseBoolean(q.get("isInactive")));
                    return ok();
                case "POST servicemode":
                    int hours = Integer.parseInt(q.get("hours"));
                    if (hours < 1 || hours > 10) throw new Refusal(400, "service mode lasts 1 to 10 hours");
                    Date end = new Date(System.currentTimeMillis() + hours * 3_600_000L);
                    vehicleLinks.forEach(l -> l.serviceMode = end);
                    return ok();
                case "DELETE servicemode":
                    vehicleLinks.forEach(l -> l.serviceMode = null);
                    return ok();
                case "GET lastposition":
                    JsonObject position = new JsonObject();
                    position.addProperty("vehicleId", vehicle.vehicleId);
                    position.addProperty("lat", vehicle.lat);
                    position.addProperty("lng", vehicle.lng);
                    return position;
                default:
                    break;
            }
        }
        if (route.equals("POST schedules")) return createSchedule(clientId, body(ex, JsonObject.class));
        if (route.equals("PUT schedules")) return updateSchedule(clientId, body(ex, Schedule.class));
        if (route.startsWith("GET schedules/")) {
            ownVehicle(clientId, p[2]);
            return schedules.values().stream().filter(s -> s.vehicleId.equals(p[2])).collect(Collectors.toList());
        }
        if (route.startsWith("DELETE schedules/") && p.length == 4) {
            Schedule schedule = schedules.get(p[3]);
            if (schedule == null || !schedule.vehicleId.equals(ownVehicle(clientId, p[2]).vehicleId)) return result(false, "no such schedule");
            schedules.remove(p[3]);
            return result(true, null);
        }
        if (route.equals("POST audit")) {
            JsonObject audit = body(ex, JsonObject.class);
            audits.add(audit.get("vehicleId").getAsString() + ": " + audit.get("data").getAsString());
            return audit;
        }
        throw new Refusal(404, "no such endpoint: " + route);
    }

    // ---- accounts

    private Object signIn(JsonObject login) {
        Account account = accounts.get(login.get("email").getAsString().toLowerCase());
        if (account == null) throw new Refusal(401, "Incorrect email or password");
        if (account.lockedOut) throw new Refusal(401, "lockedout");
        if (!account.password.equals(login.get("password").getAsString())) {
            account.failedSignIns++;
            if (account.failedSignIns >= MAX_FAILED_SIGN_INS) {
                account.lockedOut = true;
                throw new Refusal(401, "lockedout");
            }
            throw new Refusal(401, "Incorrect email or password");
        }
        account.failedSignIns = 0;
        String token = UUID.randomUUID().toString().replace("-", "") + Long.toHexString(random.nextLong());
        tokens.put(token, account.email.toLowerCase());
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        answer.addProperty("clientId", account.clientId);
        answer.addProperty("userId", account.userId);
        return answer;
    }

    private Object forgotPassword(JsonObject request) {
        String email = request.get("email").getAsString().toLowerCase();
        if (!accounts.containsKey(email)) throw new Refusal(404, "unknown address");
        String code = String.format("%06d", random.nextInt(1_000_000));
        resetCodes.put(email, code);
        System.out.println("[fleet stand-in mail] to " + email + ": your password code is " + code);
        return ok();
    }

    private Object resetPassword(JsonObject request) {
        String email = request.get("email").getAsString().toLowerCase();
        String code = resetCodes.get(email);
        if (code == null || !code.equals(request.get("code").getAsString())) throw new Refusal(400, "wrong code");
        String password = request.get("password").getAsString();
        if (!password.equals(request.get("confirmPassword").getAsString())) throw new Refusal(400, "passwords differ");
        if (password.length() < 8) throw new Refusal(400, "password too short");
        Account account = accounts.get(email);
        account.password = password;
        account.failedSignIns = 0;
        account.lockedOut = false;
        resetCodes.remove(email);
        return ok();
    }

    private Account authorise(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.toLowerCase().startsWith("bearer ") ? header.substring(7).trim() : null;
        String email = token == null ? null : tokens.get(token);
        if (email == null) throw new Refusal(401, "unauthorized");
        return accounts.get(email);
    }

    // ---- devices and links

    private Object createLink(String clientId, Device sent, Map<String, String> q) {
        Vehicle vehicle = ownVehicle(clientId, q.get("vehicleId"));
        if (sent.didDeviceId == null) throw new Refusal(400, "device id missing");
        Device device = devices.computeIfAbsent(sent.didDeviceId, id -> new Device());
        if (device.clientId != null && !device.clientId.equals(clientId)) throw new Refusal(403, "device belongs to another client");
        device.didDeviceId = sent.didDeviceId;
        device.clientId = clientId;
        device.deviceType = sent.deviceType;
        device.deviceModel = sent.deviceModel;
        device.appVersion = sent.appVersion;
        device.pushNotificationId = firstNonNull(sent.pushNotificationId, device.pushNotificationId);
        device.hardwareDeviceId = firstNonNull(sent.hardwareDeviceId, device.hardwareDeviceId);
        Link link = links.stream().filter(l -> l.didDeviceId.equals(device.didDeviceId) && l.vehicleId.equals(vehicle.vehicleId))
                .findFirst().orElse(null);
        if (link == null) {
            link = new Link();
            link.didDeviceId = device.didDeviceId;
            link.vehicleId = vehicle.vehicleId;
            links.add(link);
        }
        link.isManual = Boolean.parseBoolean(q.get("reactiveMode"));
        link.primaryDriver = Boolean.parseBoolean(q.get("primaryDriver"));
        return device;
    }

    private Object deleteLink(String clientId, Device sent, String vehicleId) {
        ownDevice(clientId, sent.didDeviceId);
        if (!links.remove(link(sent.didDeviceId, vehicleId))) throw new Refusal(404, "no such link");
        return ok();
    }

    private Object changeClient(String clientId, String didDeviceId, String newClientId) {
        if (!clientId.equals(newClientId)) throw new Refusal(403, "a device moves only to the signed-in client");
        Device device = devices.get(didDeviceId);
        if (device == null) throw new Refusal(404, "no such device");
        device.clientId = newClientId;
        links.removeIf(l -> l.didDeviceId.equals(didDeviceId));
        return ok();
    }

    private Object updatePushToken(String clientId, String oldToken, String newToken) {
        List<Device> matching = devices.values().stream()
                .filter(d -> clientId.equals(d.clientId) && Objects.equals(d.pushNotificationId, oldToken))
                .collect(Collectors.toList());
        if (matching.isEmpty() || newToken == null) throw new Refusal(404, "no device has that token");
        matching.forEach(d -> d.pushNotificationId = newToken);
        return ok();
    }

    private Object updateHardwareId(String didDeviceId, String hardwareId, String clientId) {
        Device device = devices.get(didDeviceId);
        if (device == null || !Objects.equals(device.clientId, clientId)) throw new Refusal(404, "no such device");
        device.hardwareDeviceId = hardwareId;
        return true;
    }

    private Device deviceByHardwareId(String hardwareId) {
        return devices.values().stream().filter(d -> hardwareId.equals(d.hardwareDeviceId)).findFirst()
                .orElseThrow(() -> new Refusal(404, "no such device"));
    }

    private List<Map<String, Object>> lookups(String didDeviceId) {
        List<Map<String, Object>> answer = new ArrayList<>();
        for (Link link : links) {
            if (!link.didDeviceId.equals(didDeviceId)) continue;
            Vehicle vehicle = vehicles.get(link.vehicleId);
            Map<String, Object> lookup = new LinkedHashMap<>();
            lookup.put("didDeviceId", link.didDeviceId);
            lookup.put("vehicleId", vehicle.vehicleId);
            lookup.put("icon", iconUrl(vehicle));
            lookup.put("name", vehicle.name);
            lookup.put("make", vehicle.make);
            lookup.put("model", vehicle.model);
            lookup.put("registrationNumber", vehicle.vehicleRegistration);
            lookup.put("isManual", link.isManual);
            lookup.put("isSilent", link.isSilent);
            lookup.put("isInactive", link.isInactive);
            lookup.put("serviceMode", link.serviceMode);
            answer.add(lookup);
        }
        return answer;
    }

    private Device ownDevice(String clientId, String didDeviceId) {
        Device device = devices.get(didDeviceId);
        if (device == null || !clientId.equals(device.clientId)) throw new Refusal(404, "no such device");
        return device;
    }

    private Link link(String didDeviceId, String vehicleId) {
        return links.stream().filter(l -> l.didDeviceId.equals(didDeviceId) && l.vehicleId.equals(vehicleId)).findFirst()
                .orElseThrow(() -> new Refusal(404, "no such link"));
    }

    // ---- vehicles and alerts

    private Vehicle ownVehicle(String clientId, String vehicleId) {
        Vehicle vehicle = vehicleId == null ? null : vehicles.get(vehicleId);
        if (vehicle == null || !vehicle.clientId.equals(clientId)) throw new Refusal(404, "no such vehicle");
        return vehicle;
    }

    private List<Map<String, Object>> vehicleList(String clientId) {
        List<Map<String, Object>> answer = new ArrayList<>();
        for (Vehicle vehicle : vehicles.values()) {
            if (!vehicle.clientId.equals(clientId)) continue;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("vehicleId", vehicle.vehicleId);
            item.put("name", vehicle.name);
            item.put("make", vehicle.make);
            item.put("model", vehicle.model);
            item.put("vehicleRegistration", vehicle.vehicleRegistration);
            item.put("vehicleIconURL", iconUrl(vehicle));
            answer.add(item);
        }
        return answer;
    }

    private String iconUrl(Vehicle vehicle) {
        return "http://localhost:" + port + "/icons/" + vehicle.vehicleId + ".png";
    }

    /** A 64x64 square in the vehicle's colour. */
    private byte[] icon(String vehicleId) throws IOException {
        Vehicle vehicle = vehicles.get(vehicleId);
        if (vehicle == null) throw new Refusal(404, "no such icon");
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(vehicle.colour));
        g.fillRect(4, 4, 56, 56);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private Object deleteAlerts(String vehicleId, String reason) {
        List<Alert> closed = alerts.stream().filter(a -> a.vehicleId.equals(vehicleId)).collect(Collectors.toList());
        closed.forEach(a -> a.deletedReason = reason);
        alerts.removeAll(closed);
        closedAlerts.addAll(closed);
        JsonObject answer = new JsonObject();
        answer.addProperty("deleted", closed.size());
        return answer;
    }

    /** Disarmed: a link marks the vehicle inactive or in service mode, or a schedule covers the time. */
    boolean isDisarmed(String vehicleId, Date at) {
        for (Link link : links) {
            if (link.vehicleId.equals(vehicleId) && (link.isInactive || (link.serviceMode != null && link.serviceMode.after(at)))) return true;
        }
        Calendar now = Calendar.getInstance();
        now.setTime(at);
        String today = DAYS[now.get(Calendar.DAY_OF_WEEK) - 1];
        int minute = minuteOfDay(at);
        for (Schedule schedule : schedules.values()) {
            if (!schedule.vehicleId.equals(vehicleId) || !List.of(schedule.daysOfWeek.split(",")).contains(today)) continue;
            int start = minuteOfDay(schedule.startDateTime), end = minuteOfDay(schedule.endDateTime);
            boolean inside = start <= end ? minute >= start && minute < end : minute >= start || minute < end;
            if (inside) return true;
        }
        return false;
    }

    private static int minuteOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    // ---- schedules

    private Object createSchedule(String clientId, JsonObject request) {
        Schedule schedule = new Schedule();
        schedule.id = UUID.randomUUID().toString();
        schedule.vehicleId = ownVehicle(clientId, request.get("vehicleId").getAsString()).vehicleId;
        schedule.clientId = clientId;
        schedule.daysOfWeek = request.has("daysOfWeek") ? request.get("daysOfWeek").getAsString() : "";
        schedule.startDateTime = gson.fromJson(request.get("startDate"), Date.class);
        schedule.endDateTime = gson.fromJson(request.get("endDate"), Date.class);
        String invalid = invalid(schedule);
        if (invalid != null) return result(false, invalid);
        schedules.put(schedule.id, schedule);
        return result(true, null);
    }

    private Object updateSchedule(String clientId, Schedule sent) {
        Schedule schedule = sent.id == null ? null : schedules.get(sent.id);
        if (schedule == null || !schedule.clientId.equals(clientId)) return result(false, "no such schedule");
        String invalid = invalid(sent);
        if (invalid != null) return result(false, invalid);
        schedule.daysOfWeek = sent.daysOfWeek;
        schedule.startDateTime = sent.startDateTime;
        schedule.endDateTime = sent.endDateTime;
        return result(true, null);
    }

    private static String invalid(Schedule schedule) {
        if (schedule.daysOfWeek == null || schedule.daysOfWeek.isEmpty()) return "no days";
        for (String day : schedule.daysOfWeek.split(",")) {
            if (!List.of(DAYS).contains(day)) return "unknown day " + day;
        }
        if (schedule.startDateTime == null || schedule.endDateTime == null) return "start and end are needed";
        return null;
    }

    // ---- helpers

    private <T> T body(HttpExchange ex, Class<T> type) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            T value = gson.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), type);
            if (value == null) throw new Refusal(400, "body missing");
            return value;
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static JsonObject result(boolean success, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("isSuccess", success);
        answer.addProperty("message", message);
        return answer;
    }

    private static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "OK");
        return answer;
    }

    private static String firstNonNull(String a, String b) {
        return a != null ? a : b;
    }
}
