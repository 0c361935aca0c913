// Stand-in for the app's backend: the state behind the stand-in server (stubs/server). Seeded from seed.json,
// kept in memory while the server runs: users, OTPs and tokens, addresses, carts and checkouts, orders with
// their schedules, coupons, cash box, payments, single-meal carts and orders, notifications, devices.
// Prices, totals, discounts and cash-box use are computed here from that state.
import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Store {
    static final DateTimeFormatter MDY = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("HH:mm dd/MM/yyyy");
    static final SecureRandom RND = new SecureRandom();

    final JSONObject seed, settings;
    private int nextId = 20000;

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, Otp> otps = new HashMap<>();
    final Map<String, String> verifications = new HashMap<>();   // verification id -> phone key
    final Map<Integer, Address> addresses = new LinkedHashMap<>();
    final Map<Integer, Checkout> checkouts = new LinkedHashMap<>();
    final Map<Integer, Order> orders = new LinkedHashMap<>();
    final Map<String, Payment> payments = new LinkedHashMap<>();
    final Map<Integer, SmCart> smCarts = new HashMap<>();
    final Map<Integer, SmOrder> smOrders = new LinkedHashMap<>();
    final List<Note> notes = new ArrayList<>();
    final Map<String, JSONObject> devices = new LinkedHashMap<>();
    final List<JSONObject> companies = new ArrayList<>();
    final List<JSONObject> requests = new ArrayList<>();          // corporate orders, new-location wishes
    final Map<String, Integer> gifts = new HashMap<>();           // invited phone key -> inviting user id
    final Map<Integer, List<Integer>> couponUse = new HashMap<>(); // voucher id -> user ids

    Store(JSONObject seed) throws Exception {
        this.seed = seed;
        settings = seed.getJSONObject("Settings");
        for (JSONObject u : list(seed.getJSONArray("Users"))) {
            User user = new User(u.getInt("UserID"), u.getString("CountryCode"), u.getString("MobileNumber"));
            user.first = u.getString("FirstName"); user.last = u.getString("LastName"); user.email = u.getString("Email");
            user.gender = u.getInt("GenderID"); user.password = u.getString("Password"); user.referral = u.getString("ReferralCode");
            user.complete = true;
            if (u.getDouble("CashBox") > 0) user.credit(u.getDouble("CashBox"), "Welcome credit");
            users.put(user.id, user);
        }
        for (JSONObject a : list(seed.getJSONArray("Addresses"))) {
            Address ad = new Address(a.getInt("AddressID"), a.getInt("UserID"), a);
            addresses.put(ad.id, ad);
        }
        for (JSONObject c : list(seed.getJSONObject("SingleMeal").getJSONArray("Companies"))) companies.add(c);
        for (JSONObject s : list(seed.getJSONArray("Orders"))) {   // plan orders placed in cash before the start, under their own numbers
            Checkout c = new Checkout(s.getInt("UserID"), "");
            JSONObject p = pkg(s.getInt("PackageID")), plan = plan(p, s.getInt("DayMapID"));
            Order o = new Order(s.getInt("SubscriptionDetailID"), c.id);
            o.packageId = p.getInt("PackageID"); o.dayMapId = plan.getInt("DayMapID"); o.name = p.getString("Name"); o.meals = plan.getInt("NoOfMeals");
            o.mealTypeId = ints(p.getJSONArray("MealTypeIDs")).get(0); o.foodTypeId = ints(p.getJSONArray("FoodCategoryTypeIDs")).get(0);
            o.price = plan.getDouble("Price"); o.special = special(p, plan);
            startOn(o, today().plusDays(1));
            c.legacy = true; c.addressId = s.getInt("AddressID"); c.provider = 3; c.placedAt = LocalDateTime.now(); c.status = o.status = s.getInt("StatusID");
            checkouts.put(c.id, c); orders.put(o.id, o); c.orderIds.add(o.id);
        }
        for (JSONObject s : list(seed.getJSONArray("SingleMealOrders"))) {   // single meals delivered yesterday, paid in cash
            SmOrder o = new SmOrder(s.getInt("UserID"), s.getInt("SingleMealID"));
            Address a = addresses.get(s.getInt("AddressID"));
            o.addressId = a.id; o.areaId = a.areaId; o.deliveryTypeId = s.getInt("DeliveryTypeID"); o.date = today().minusDays(1);
            for (JSONObject i : list(s.getJSONArray("Items"))) { SmLine l = new SmLine(); l.itemId = i.getInt("ItemID"); l.qty = i.getInt("Qty"); o.lines.add(l); }
            o.placed = true; o.status = 6; o.provider = 3; o.placedAt = LocalDateTime.now().minusDays(2);
            smOrders.put(o.id, o);
        }
        for (JSONObject n : list(seed.optJSONArray("Notifications") == null ? new JSONArray() : seed.getJSONArray("Notifications")))
            note(users.get(n.getInt("UserID")), n.getString("Message"), n.optInt("StatusID"), n.optInt("SubscriptionDetailID"), n.optInt("SingleMealID"));
    }

    int id() { return ++nextId; }
    static String hex(int bytes) { StringBuilder b = new StringBuilder(); for (int i = 0; i < bytes; i++) b.append(String.format("%02x", RND.nextInt(256))); return b.toString(); }
    static LocalDate today() { return LocalDate.now(); }
    static double r3(double v) { return Math.round(v * 1000.0) / 1000.0; }
    static String m3(double v) { return String.format(Locale.ROOT, "%.3f", v); }
    static String kd(double v) { return m3(v) + " KD"; }
    static String mdy(LocalDate d) { return d.format(MDY); }
    static String day3(LocalDate d) { return d.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH); }
    static LocalDate parseDate(String s) {
        try { return LocalDate.parse(s.trim().split("[ T]")[0], MDY); } catch (Exception e) { throw new StubServer.Fail("Invalid date: " + s); }
    }
    static List<JSONObject> list(JSONArray a) { List<JSONObject> l = new ArrayList<>(); for (int i = 0; i < a.length(); i++) l.add(a.optJSONObject(i)); return l; }
    static List<Integer> ints(JSONArray a) { List<Integer> l = new ArrayList<>(); if (a != null) for (int i = 0; i < a.length(); i++) l.add(a.optInt(i)); return l; }
    static String phoneKey(String cc, String mobile) {
        String m = mobile.replaceAll("\\D", ""), c = cc.replaceAll("\\D", "");
        if (c.isEmpty()) c = "965";
        if (m.startsWith(c) && m.length() > 8) m = m.substring(c.length());
        return c + ":" + m;
    }

    // ---------------------------------------------------------------- users, OTPs, tokens

    class User {
        final int id; final String cc, mobile;
        String first = "", last = "", email = "", password = "", referral;
        int gender; boolean complete;
        final List<Cash> cash = new ArrayList<>();
        User(int id, String cc, String mobile) { this.id = id; this.cc = cc; this.mobile = mobile; referral = "REF" + id; }
        String name() { return (first + " " + last).trim(); }
        String phone() { return cc + mobile; }
        double balance() { double b = 0; for (Cash c : cash) b += c.type == 1 ? c.amount : -c.amount; return r3(b); }
        /** Balance minus what open checkouts and single-meal orders (other than the given one) have reserved. */
        double available(Object except) {
            double held = 0;
            for (Checkout c : checkouts.values()) if (c != except && c.userId == id && c.status == 0 && c.cashbox) held += c.cashApplied;
            for (SmOrder o : smOrders.values()) if (o != except && o.userId == id && !o.placed && o.cashbox) held += o.cashApplied;
            return Math.max(0, r3(balance() - held));
        }
        Cash credit(double amount, String remarks) { return entry(1, amount, remarks); }
        Cash debit(double amount, String remarks) { return entry(2, amount, remarks); }
        private Cash entry(int type, double amount, String remarks) { Cash c = new Cash(id(), type, r3(amount), remarks); cash.add(c); return c; }
        JSONObject profile() {
            return StubServer.J.o("UserID", String.valueOf(id), "Name", name(), "FirstName", first, "LastName", last, "Email", email,
                    "GenderID", gender, "CountryCode", cc, "MobileNumber", mobile, "Mobile", mobile, "ReferralCode", referral);
        }
    }

    static class Cash {
        final int id, type; final double amount; final String remarks; final LocalDateTime at = LocalDateTime.now();
        Cash(int id, int type, double amount, String remarks) { this.id = id; this.type = type; this.amount = amount; this.remarks = remarks; }
    }

    static class Otp { String code; LocalDateTime expires; int tries; boolean verified; LocalDateTime verifiedAt; }

    User userByPhone(String cc, String mobile) {
        String key = phoneKey(cc, mobile);
        for (User u : users.values()) if (phoneKey(u.cc, u.mobile).equals(key)) return u;
        return null;
    }

    User newUser(String cc, String mobile) {
        String[] k = phoneKey(cc, mobile).split(":");
        User u = new User(id(), k[0], k[1]);
        users.put(u.id, u);
        return u;
    }

    String issueToken(User u) { String t = hex(24); tokens.put(t, u.id); return t; }
    User userForToken(String t) { Integer id = tokens.get(t); return id == null ? null : users.get(id); }

    String sendOtp(String cc, String mobile) {
        String key = phoneKey(cc, mobile);
        if (key.split(":")[1].length() < 8) throw new StubServer.Fail("Please enter a valid mobile number");
        Otp o = new Otp();
        o.code = String.format("%04d", RND.nextInt(10000));
        o.expires = LocalDateTime.now().plusMinutes(settings.optInt("OtpMinutes", 10));
        otps.put(key, o);
        System.out.println("OTP for " + key.split(":")[1] + ": " + o.code);
        return o.code;
    }

    String currentOtp(String mobile) {
        String digits = mobile.replaceAll("\\D", "");
        for (Map.Entry<String, Otp> e : otps.entrySet()) {
            String[] k = e.getKey().split(":");
            if (digits.equals(k[1]) || digits.equals(k[0] + k[1])) return e.getValue().code;
        }
        return null;
    }

    /** Checks a typed code; on success the phone counts as verified for a while and a verification id is handed out. */
    String verifyOtp(String cc, String mobile, String code) {
        String key = phoneKey(cc, mobile);
        Otp o = otps.get(key);
        if (o == null) throw new StubServer.Fail("Please request an OTP first");
        if (o.expires.isBefore(LocalDateTime.now())) { otps.remove(key); throw new StubServer.Fail("The OTP has expired, please request a new one"); }
        if (!o.code.equals(code.trim())) {
            if (++o.tries >= 5) otps.remove(key);
            throw new StubServer.Fail("Invalid OTP, please try again");
        }
        o.verified = true; o.verifiedAt = LocalDateTime.now(); o.code = "used-" + hex(4);
        String vid = "VER-" + hex(12);
        verifications.put(vid, key);
        return vid;
    }

    /** True when the phone passed an OTP check in the last 15 minutes (legacy register / set-password flows). */
    boolean recentlyVerified(String key) {
        Otp o = otps.get(key);
        return o != null && o.verified && o.verifiedAt.isAfter(LocalDateTime.now().minusMinutes(15));
    }

    // ---------------------------------------------------------------- areas and places

    List<JSONObject> areas() {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject g : list(seed.optJSONArray("Governorates"))) for (JSONObject a : list(g.optJSONArray("Areas"))) {
            JSONObject c = StubServer.J.copy(a);
            StubServer.J.put(c, "GovernorateName", g.optString("GovernorateName"));
            l.add(c);
        }
        return l;
    }

    JSONObject area(int id) { for (JSONObject a : areas()) if (a.optInt("ID") == id) return a; return null; }

    /** Every named place: the served areas themselves plus the gazetteer entries. */
    List<JSONObject> places() {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject a : areas())
            l.add(StubServer.J.o("PlaceID", a.optString("PlaceID"), "Name", a.optString("AreaName"), "Type", "locality", "Lat", a.optDouble("Lat"),
                    "Lng", a.optDouble("Lng"), "AreaID", a.optInt("ID"), "Governorate", a.optString("GovernorateName") + " Governorate"));
        l.addAll(list(seed.optJSONArray("Places")));
        return l;
    }

    JSONObject place(String placeId) { for (JSONObject p : places()) if (p.optString("PlaceID").equals(placeId)) return p; return null; }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dl = Math.toRadians(lat2 - lat1), dn = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dl / 2) * Math.sin(dl / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dn / 2) * Math.sin(dn / 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    JSONObject nearestPlace(double lat, double lng, boolean areasOnly) {
        JSONObject best = null; double bd = Double.MAX_VALUE;
        for (JSONObject p : places()) {
            if (areasOnly && !p.optString("Type").equals("locality")) continue;
            double d = km(lat, lng, p.optDouble("Lat"), p.optDouble("Lng"));
            if (d < bd) { bd = d; best = p; }
        }
        if (best != null) StubServer.J.put(best, "DistanceKm", bd);
        return best;
    }

    /** The served area containing a point (the nearest area centre within the service radius), or null. */
    JSONObject areaAt(double lat, double lng) {
        JSONObject p = nearestPlace(lat, lng, true);
        if (p == null || p.optDouble("DistanceKm") > settings.optDouble("ServiceRadiusKm", 3.5) || !p.has("AreaID")) return null;
        return area(p.optInt("AreaID"));
    }

    /** The served area a place id belongs to, or null. */
    JSONObject areaOfPlace(String placeId) {
        JSONObject p = place(placeId);
        return p == null || !p.has("AreaID") ? null : area(p.optInt("AreaID"));
    }

    JSONObject areaByName(String name) {
        for (JSONObject a : areas()) if (a.optString("AreaName").equalsIgnoreCase(name.trim())) return a;
        return null;
    }

    // ---------------------------------------------------------------- addresses

    class Address {
        final int id, userId; int areaId; JSONObject f;
        Address(int id, int userId, JSONObject fields) { this.id = id; this.userId = userId; update(fields); }
        void update(JSONObject fields) {
            f = StubServer.J.copy(fields);
            areaId = f.optInt("AreaID");
        }
        JSONObject json() {
            JSONObject a = area(areaId);
            JSONObject o = StubServer.J.copy(f);
            for (String k : new String[]{"AreaID", "UserID"}) o.remove(k);
            StubServer.J.put(o, "AddressID", id);
            StubServer.J.put(o, "LocationID", areaId);
            StubServer.J.put(o, "AreaName", a == null ? f.optString("AreaName") : a.optString("AreaName"));
            StubServer.J.put(o, "StreeNo", f.optString("StreetNo"));
            StubServer.J.put(o, "IsDeliverable", a != null);
            return o;
        }
        double charge() { JSONObject a = area(areaId); return a == null ? 0 : a.optDouble("DeliveryCharge", 0); }
    }

    Address address(User u, int id) {
        Address a = addresses.get(id);
        if (a == null || a.userId != u.id) throw new StubServer.Fail("Address not found");
        return a;
    }

    // ---------------------------------------------------------------- catalogue

    JSONObject pkg(int id) { for (JSONObject p : list(seed.optJSONArray("Packages"))) if (p.optInt("PackageID") == id) return p; return null; }
    JSONObject plan(JSONObject pkg, int dayMapId) { for (JSONObject p : list(pkg.optJSONArray("Plans"))) if (p.optInt("DayMapID") == dayMapId) return p; return null; }
    JSONObject named(String array, String idKey, int id) { for (JSONObject o : list(seed.optJSONArray(array))) if (o.optInt(idKey) == id) return o; return null; }
    String nameOf(String array, String idKey, int id) { JSONObject o = named(array, idKey, id); return o == null ? "" : o.optString("Name"); }

    /** Price of a plan after the package's percentage offer. */
    static double special(JSONObject pkg, JSONObject plan) {
        JSONObject offer = pkg.optJSONObject("Offer");
        double price = plan.optDouble("Price");
        if (offer == null || plan.optInt("NoOfMeals") < offer.optInt("MinMeals", 0)) return r3(price);
        return r3(price * (100 - offer.optDouble("Percent", 0)) / 100.0 - offer.optDouble("Amount", 0));
    }

    boolean isOffDay(LocalDate d) {
        int dow = d.getDayOfWeek().getValue() % 7;   // the app's WeekendDay scale: Sunday 0 ... Saturday 6
        for (int w : ints(settings.optJSONArray("Weekends"))) if (w == dow) return true;
        for (int i = 0; i < settings.optJSONArray("Holidays").length(); i++) if (settings.optJSONArray("Holidays").optString(i).equals(mdy(d))) return true;
        return false;
    }

    /** Delivery dates offered for a plan: the next working days from tomorrow, the first n of them chosen. */
    List<LocalDate> nextDays(LocalDate from, int n) {
        List<LocalDate> l = new ArrayList<>();
        for (LocalDate d = from; l.size() < n; d = d.plusDays(1)) if (!isOffDay(d)) l.add(d);
        return l;
    }

    /** The menu of a date for a food category: items served on that weekday. */
    List<JSONObject> menuOf(LocalDate d, int foodTypeId) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject m : list(seed.optJSONArray("MenuItems")))
            if (ints(m.optJSONArray("FoodCategoryTypeIDs")).contains(foodTypeId) && m.optJSONArray("Days").toString().contains("\"" + day3(d) + "\"")) l.add(m);
        return l;
    }

    /** Default pick for a date: as many curry items as the plan allows, else the non-curry allowance. */
    List<Integer> defaultMenu(LocalDate d, int foodTypeId, int curryCount, int nonCurryCount, List<Integer> curryTypes) {
        List<Integer> pick = new ArrayList<>();
        for (JSONObject m : menuOf(d, foodTypeId)) if (curryTypes.contains(m.optInt("MenuItemTypeID")) && pick.size() < curryCount) pick.add(m.optInt("MenuItemID"));
        if (pick.isEmpty()) for (JSONObject m : menuOf(d, foodTypeId)) if (m.optInt("MenuItemTypeID") == 2 && pick.size() < nonCurryCount) pick.add(m.optInt("MenuItemID"));
        return pick;
    }

    JSONObject coupon(String code) {
        for (JSONObject c : list(seed.optJSONArray("Coupons"))) if (c.optString("VoucherCode").equalsIgnoreCase(code.trim())) return c;
        return null;
    }
    JSONObject coupon(int id) { return named("Coupons", "VoucherID", id); }

    /** Checks a coupon for a user and an amount in a scope ("subscription" or "singlemeal"); throws with the reason. */
    void checkCoupon(JSONObject c, User u, double amount, String scope) {
        if (c == null) throw new StubServer.Fail("Invalid coupon code");
        if (parseDate(c.optString("ExpiryDate")).isBefore(today())) throw new StubServer.Fail("This coupon has expired");
        if (!c.optString("Scope").equals("all") && !c.optString("Scope").equals(scope)) throw new StubServer.Fail("This coupon is not valid for this order");
        if (amount < c.optDouble("MinAmount", 0)) throw new StubServer.Fail("This coupon needs an order of at least " + kd(c.optDouble("MinAmount")));
        if (c.optBoolean("OncePerUser") && couponUse.getOrDefault(c.optInt("VoucherID"), List.of()).contains(u.id))
            throw new StubServer.Fail("You have already used this coupon");
    }

    static double couponValue(JSONObject c, double amount) {
        double v = c.optDouble("Percent", 0) > 0 ? amount * c.optDouble("Percent") / 100.0 : c.optDouble("Amount", 0);
        return r3(Math.min(Math.min(v, c.optDouble("MaxDiscount", v)), amount));
    }

    // ---------------------------------------------------------------- subscription checkouts and orders

    /** A checkout: the open cart while status is 0, a placed order group afterwards. */
    class Checkout {
        final int id; int userId; String device; final String number; int status; boolean legacy;
        final List<Integer> orderIds = new ArrayList<>();
        int couponId, addressId, provider, cashDetailId; boolean cashbox; double cashApplied;
        LocalDateTime placedAt; String lastPayState = "";
        Checkout(int userId, String device) { id = id(); this.userId = userId; this.device = device; number = "SN" + id; }
        List<Order> orders() { List<Order> l = new ArrayList<>(); for (int i : orderIds) if (orders.containsKey(i)) l.add(orders.get(i)); return l; }
        User user() { return users.get(userId); }
        Totals totals() {
            Totals t = new Totals();
            for (Order o : orders()) { t.sub += o.special + o.boxPrice; t.actual += o.price + o.boxPrice; t.box += o.boxPrice; }
            // The plan screens' cart learns no address before paying, so what it shows and charges has no delivery charge.
            t.delivery = !legacy && addressId > 0 && addresses.containsKey(addressId) ? addresses.get(addressId).charge() : 0;
            JSONObject c = couponId > 0 ? coupon(couponId) : null;
            if (c != null) {
                double v = couponValue(c, t.sub);
                if (c.optBoolean("Cashback")) t.cashback = v; else t.voucher = v;
            }
            double due = r3(t.sub + t.delivery - t.voucher);
            if (cashbox && status == 0) cashApplied = Math.min(cashApplied, due);
            t.cash = cashbox ? cashApplied : 0;
            t.total = r3(due - t.cash);
            t.sub = r3(t.sub); t.actual = r3(t.actual);
            return t;
        }
        String couponMessage(Totals t) {
            JSONObject c = couponId > 0 ? coupon(couponId) : null;
            if (c == null) return cashbox ? kd(t.cash) + " from your cash box is applied" : "";
            return c.optBoolean("Cashback") ? c.optString("VoucherCode") + " applied: " + kd(t.cashback) + " will be added to your cash box"
                    : c.optString("VoucherCode") + " applied: you save " + kd(t.voucher);
        }
    }

    static class Totals { double sub, actual, box, delivery, voucher, cashback, cash, total; }

    class Order {
        final int id; final int checkoutId; final String number;
        int packageId, dayMapId, mealTypeId, foodTypeId, cuisineId, boxId, meals, days, status, kitchenId = 1;
        double price, special, boxPrice; String name = "";
        final List<Sched> sched = new ArrayList<>();
        List<Integer> prefs = new ArrayList<>();
        Order(int checkoutId) { this(id(), checkoutId); }
        Order(int id, int checkoutId) { this.id = id; this.checkoutId = checkoutId; number = String.valueOf(id); }
        JSONObject pkg() { return Store.this.pkg(packageId); }
        Checkout checkout() { return checkouts.get(checkoutId); }
        int remaining() { int n = 0; for (Sched s : sched) if (s.sub && !s.date.isBefore(today())) n++; return n; }
        boolean editable() { return (status == 2 || status == 5 || status == 6) && remaining() > 0; }
    }

    /** Schedules an order's meals on the working days from start, each with the plan's default menu. */
    void startOn(Order o, LocalDate start) {
        o.sched.clear();
        JSONObject p = o.pkg();
        for (LocalDate d : nextDays(start, o.meals)) {
            Sched s = new Sched(id(), d, true);
            s.menu = defaultMenu(d, o.foodTypeId, p.optInt("CurryCount"), p.optInt("NonCurryCount"), ints(p.optJSONArray("CurryTypeIDs")));
            o.sched.add(s);
        }
        o.days = (int) (o.sched.get(o.sched.size() - 1).date.toEpochDay() - o.sched.get(0).date.toEpochDay()) + 1;
    }

    static class Sched { final int id; LocalDate date; boolean sub; List<Integer> menu = new ArrayList<>(); Sched(int id, LocalDate d, boolean sub) { this.id = id; date = d; this.sub = sub; } }

    /** The user's open subscription cart, created on demand; a guest's cart is kept by device id. */
    Checkout cart(User u, String device) {
        for (Checkout c : checkouts.values())
            if (c.status == 0 && !c.legacy && (u != null ? c.userId == u.id : c.userId == 0 && device.equals(c.device))) return c;
        Checkout c = new Checkout(u == null ? 0 : u.id, u == null ? device : "");
        checkouts.put(c.id, c);
        return c;
    }

    /** Moves a device's guest cart into the user's cart (after login). */
    void mergeGuestCart(User u, String device) {
        if (device == null || device.isEmpty()) return;
        for (Checkout g : new ArrayList<>(checkouts.values()))
            if (g.status == 0 && g.userId == 0 && device.equals(g.device) && !g.orderIds.isEmpty()) {
                Checkout mine = cart(u, device);
                mine.orderIds.addAll(g.orderIds);
                g.orderIds.clear();
            }
    }

    Checkout checkoutOf(User u, int id) {
        Checkout c = checkouts.get(id);
        if (c == null || c.userId != u.id) throw new StubServer.Fail("Order not found");
        return c;
    }

    Order orderOf(User u, int id) {
        Order o = orders.get(id);
        if (o == null || o.checkout().userId != u.id) throw new StubServer.Fail("Order not found");
        return o;
    }

    /** Places a checkout: cash box debited, coupon used, cash back credited, orders given the status. */
    void place(Checkout c, int status, int provider) {
        Totals t = c.totals();
        User u = c.user();
        if (c.cashbox && t.cash > 0) c.cashDetailId = u.debit(t.cash, "Used for order #" + c.number).id;
        if (c.couponId > 0) couponUse.computeIfAbsent(c.couponId, k -> new ArrayList<>()).add(u.id);
        if (t.cashback > 0) u.credit(t.cashback, "Cash back on order #" + c.number);
        c.status = status; c.provider = provider; c.placedAt = LocalDateTime.now();
        for (Order o : c.orders()) o.status = status;
        for (Order o : c.orders())
            note(u, (provider == 3 ? "Order #" + o.number + " (" + o.name + ") is placed; please pay in cash on delivery."
                    : "Payment received for order #" + o.number + " (" + o.name + ").")
                    + (o.sched.isEmpty() ? "" : " Your meals start on " + mdy(o.sched.get(0).date) + "."), status, o.id, 0);
    }

    static String statusName(int s) {
        String[] n = {"In cart", "Processing", "Payment Active", "Payment Failed", "Payment Cancelled", "Cash Processing", "Approved", "Rejected",
                "Paused/Started", "Completed", "Order Cancelled", "Refunded", "Expired"};
        return s >= 0 && s < n.length ? n[s] : "Unknown";
    }

    // ---------------------------------------------------------------- payments (the gateway stand-in)

    class Payment {
        final String id = String.valueOf(100000000L + RND.nextInt(899999999)), track = "TRK" + hex(4), tran = String.valueOf(200000000L + RND.nextInt(799999999));
        String kind, flavor, returnUrl = "", errorUrl = "", state = "pending", ref = "REF" + hex(5), udf1 = "";
        int targetId, userId; double amount; final LocalDateTime created = LocalDateTime.now(); LocalDateTime doneAt;
        JSONObject json() {
            return StubServer.J.o("PaymentID", id, "TrackID", track, "TranID", tran, "Kind", kind, "For", flavor, "TargetID", targetId,
                    "Amount", amount, "State", state, "UserID", userId);
        }
    }

    Payment newPayment(User u, String kind, String flavor, int targetId, double amount, String returnUrl, String errorUrl) {
        for (Payment p : payments.values())   // a new attempt replaces a pending one for the same order
            if (p.state.equals("pending") && p.flavor.equals(flavor) && p.targetId == targetId) fail(p, "cancelled");
        Payment p = new Payment();
        p.kind = kind; p.flavor = flavor; p.targetId = targetId; p.amount = r3(amount); p.userId = u.id;
        p.returnUrl = returnUrl; p.errorUrl = errorUrl.isEmpty() ? returnUrl : errorUrl; p.udf1 = String.valueOf(targetId);
        payments.put(p.id, p);
        return p;
    }

    Payment lastPendingPayment() {
        Payment last = null;
        for (Payment p : payments.values()) if (p.state.equals("pending")) last = p;
        return last;
    }

    /** The gateway captured the payment (only the test-only endpoint calls this): the order it pays for is placed. */
    void capture(Payment p) {
        p.state = "paid"; p.doneAt = LocalDateTime.now();
        if (p.flavor.equals("sm")) {
            SmOrder o = smOrders.get(p.targetId);
            if (o != null) placeSm(o, 2, p.kind.equals("visa") ? 2 : 1);
        } else {
            Checkout c = checkouts.get(p.targetId);
            if (c != null && c.status == 0) { c.lastPayState = "paid"; place(c, 2, p.kind.equals("visa") ? 2 : 1); }
        }
    }

    /** The payer did not pay (failed or cancelled): the order stays unpaid and can be paid again. */
    void fail(Payment p, String state) {
        if (!p.state.equals("pending")) return;
        p.state = state; p.doneAt = LocalDateTime.now();
        User u = users.get(p.userId);
        if (p.flavor.equals("sm")) {
            SmOrder o = smOrders.get(p.targetId);
            if (o != null && !o.placed) o.status = state.equals("failed") ? 3 : 4;
        } else if (checkouts.containsKey(p.targetId) && checkouts.get(p.targetId).status == 0) {
            checkouts.get(p.targetId).lastPayState = state;
        }
        Checkout c = p.flavor.equals("sm") ? null : checkouts.get(p.targetId);
        if (u != null) note(u, "Payment " + p.id + " of " + kd(p.amount) + " was " + state + ".", state.equals("failed") ? 3 : 4,
                c == null || c.orderIds.isEmpty() ? 0 : c.orderIds.get(0), p.flavor.equals("sm") ? p.targetId : 0);
    }

    // ---------------------------------------------------------------- single meals

    static class SmLine { int itemId, qty; final Map<Integer, Integer> addons = new LinkedHashMap<>(); }

    class SmCart { final int id = id(); final int userId; final List<SmLine> lines = new ArrayList<>(); SmCart(int u) { userId = u; } }

    class SmOrder {
        final int id, userId; final String number; List<SmLine> lines = new ArrayList<>();
        int deliveryTypeId, addressId, companyId, areaId, status = 1, provider, couponId, cashDetailId;
        boolean company, corporate = true, cashbox, placed; double cashApplied; LocalDate date;
        LocalDateTime placedAt;
        SmOrder(int u) { this(u, id()); }
        SmOrder(int u, int id) { userId = u; this.id = id; number = "SM" + id; }
        JSONObject companyJson() { for (JSONObject c : companies) if (c.optInt("CompanyID") == companyId) return c; return null; }
        SmTotals totals() {
            SmTotals t = new SmTotals();
            for (SmLine l : lines) { t.sub += smLineTotal(l, "DiscountedPrice"); t.base += smLineTotal(l, "Price"); }
            JSONObject dt = deliveryType(deliveryTypeId);
            t.delivery = dt == null ? 0 : dt.optDouble("Charge", 0);
            JSONObject co = company ? companyJson() : null;
            if (co != null && corporate && co.optDouble("DiscountPercent", 0) > 0) t.corporate = r3(t.sub * co.optDouble("DiscountPercent") / 100.0);
            JSONObject c = couponId > 0 ? coupon(couponId) : null;
            if (c != null) t.voucher = couponValue(c, t.sub - t.corporate);
            double due = r3(t.sub + t.delivery - t.corporate - t.voucher);
            if (cashbox && !placed) cashApplied = Math.min(cashApplied, due);
            t.cash = cashbox ? cashApplied : 0;
            t.total = r3(due - t.cash);
            t.base = r3(t.base + t.delivery); t.sub = r3(t.sub);
            return t;
        }
    }

    static class SmTotals { double sub, base, delivery, corporate, voucher, cash, total; }

    JSONObject smItem(int id) {
        for (JSONObject c : list(seed.optJSONObject("SingleMeal").optJSONArray("Categories")))
            for (JSONObject i : list(c.optJSONArray("Items"))) if (i.optInt("ItemID") == id) return i;
        return null;
    }
    /** A cart line: (item price + each chosen add-on) x quantity; an add-on counts when its number is above 0. */
    double smLineTotal(SmLine l, String priceKey) {
        JSONObject it = smItem(l.itemId);
        if (it == null) return 0;
        double unit = it.optDouble(priceKey);
        for (Map.Entry<Integer, Integer> e : l.addons.entrySet()) { JSONObject a = smAddon(it, e.getKey()); if (a != null && e.getValue() > 0) unit += a.optDouble("Price"); }
        return r3(unit * l.qty);
    }

    static JSONObject smAddon(JSONObject item, int addonId) {
        for (JSONObject c : list(item.optJSONArray("AddOns"))) for (JSONObject a : list(c.optJSONArray("Items"))) if (a.optInt("ID") == addonId) return a;
        return null;
    }
    JSONObject deliveryType(int id) {
        for (JSONObject d : list(seed.optJSONObject("SingleMeal").optJSONArray("DeliveryTypes"))) if (d.optInt("ID") == id) return d;
        return null;
    }
    SmCart smCart(User u) { return smCarts.computeIfAbsent(u.id, SmCart::new); }

    SmOrder smOrderOf(User u, int id) {
        SmOrder o = smOrders.get(id);
        if (o == null || o.userId != u.id) throw new StubServer.Fail("Order not found");
        return o;
    }

    void placeSm(SmOrder o, int status, int provider) {
        SmTotals t = o.totals();
        User u = users.get(o.userId);
        if (o.cashbox && t.cash > 0) o.cashDetailId = u.debit(t.cash, "Used for single meal #" + o.number).id;
        if (o.couponId > 0) couponUse.computeIfAbsent(o.couponId, k -> new ArrayList<>()).add(u.id);
        o.placed = true; o.status = status; o.provider = provider; o.placedAt = LocalDateTime.now();
        smCart(u).lines.clear();
        note(u, "Your single meal order #" + o.number + " for " + mdy(o.date) + " is confirmed.", status, 0, o.id);
    }

    // ---------------------------------------------------------------- notifications

    static class Note { int id, userId, statusId, subId, smId; String msg; boolean read; final LocalDateTime at = LocalDateTime.now(); }

    void note(User u, String msg, int statusId, int subId, int smId) {
        Note n = new Note();
        n.id = id(); n.userId = u.id; n.msg = msg; n.statusId = statusId; n.subId = subId; n.smId = smId;
        notes.add(0, n);
    }
}
