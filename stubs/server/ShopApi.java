// Stand-in for the app's backend: the subscription shop endpoints under /whitelabel/api (labels and settings,
// devices, login/OTP/registration, profile and addresses, areas, dashboard and packages, cart and checkout,
// coupons, cash box, payment requests, orders and schedules, notifications, help pages, legacy plan screens).
// Every answer carries Status and Message plus the keys the app's callers read; state lives in Store.
import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Every handler registered below reads and writes shared state only through the helpers st() and
 * seed(), and builds its reply with ok() or o(). A handler ends early with a message by throwing
 * the StubServer.Fail that fail() builds, usually through require(), so no half-built reply is
 * ever returned.
 */
public class ShopApi {
    /**
     * The store is fetched from StubServer.store on every call instead of being kept in a field,
     * so each handler works on whichever store is current when the request arrives.
     */
    static Store st() { return StubServer.store; }
    /**
     * The seed holds the fixed catalogue: kitchens, packages, plans, coupons, pages, menus, areas
     * and the like. None of the handlers in this class write to it; changing data lives in the
     * store's own collections (users, checkouts, orders, addresses, payments, notes).
     */
    static JSONObject seed() { return st().seed; }
    /**
     * The varargs alternate key and value, so ok("Page", "Details", d, "PageImages", imgs) gives a
     * reply with the message "Page" plus the keys Details and PageImages.
     */
    static JSONObject ok(String msg, Object... kv) { return StubServer.J.ok(msg, kv); }
    static JSONObject o(Object... kv) { return StubServer.J.o(kv); }
    /**
     * This only builds the exception and does not throw it. Callers either write throw fail(...)
     * or go through require().
     */
    static StubServer.Fail fail(String m) { return new StubServer.Fail(m); }
    /**
     * The login flag is set on the handlers below that read r.user without a null check, such as
     * profile, cart and order routes. Handlers registered with false check r.user themselves
     * wherever they use it.
     */
    static void on(String method, String path, boolean login, StubServer.Handler h) { StubServer.on(method, path, login, h); }
    static List<JSONObject> list(JSONArray a) { return Store.list(a); }
    /**
     * This is the single gate for input checks: when cond is false, the Fail carrying msg is
     * thrown and the rest of the handler is skipped, so no state after the failed check is
     * changed.
     */
    static void require(boolean cond, String msg) { if (!cond) throw fail(msg); }

    /**
     * Each group method below does nothing but register its handlers, so the order here only
     * decides the order in which routes are registered.
     */
    static void register() {
        content();
        users();
        places();
        shop();
        checkout();
        orders();
        legacy();
    }

    // ------------------------------------------------------------------------------------------------ content

    static void content() {
        on("POST", "FormLabels", false, r -> ok("Form labels", "Forms", seed().optJSONArray("Forms")));
        // The kitchen id is passed through kitchen(), so a missing or unknown id is answered as
        // kitchen 1. The splash image URL is wrapped in its own object under SplashImageDetails.
        on("GET", "Banners/getall", false, r -> {
            JSONObject s = st().settings;
            // IsOrderingEnabled is fixed at true, and AppVersions carries a single Android entry
            // holding the LatestAndroidVersion setting.
            return ok("Settings", "Kitchens", seed().optJSONArray("Kitchens"), "KitchenID", kitchen(r.i("kitchenID")),
                    "Banners", seed().optJSONArray("Banners"), "RefferImageURL", s.optString("RefferImageURL"),
                    "CooperateOrderImageURL", s.optString("CooperateOrderImageURL"), "SplashImageDetails", o("ImageURL", s.optString("SplashImageURL")),
                    "IsOrderingEnabled", true, "CountryCode", s.optString("CountryCode"),
                    "AppVersions", List.of(o("OS", "Android", "Version", s.optString("LatestAndroidVersion"))));
        });
        on("POST", "language/getall", false, r -> ok("Languages", "Languages", seed().optJSONArray("Languages")));
        on("POST", "menu/details", false, r -> {
            // A request naming no kitchen comes from a user outside the served areas, who gets the short drawer.
            JSONObject res = ok("Menu", "Menus", seed().optJSONArray(r.body.has("KitchenID") ? "DrawerMenus" : "NoLocationMenus"), "Languages", seed().optJSONArray("Languages"));
            // An anonymous request gets "" for each of the five profile keys. A logged-in request
            // gets whatever the user's profile holds under that key.
            for (String k : new String[]{"Name", "MobileNumber", "Email", "FirstName", "LastName"}) StubServer.J.put(res, k, r.user != null ? r.user.profile().opt(k) : "");
            return res;
        });
        on("POST", "page/get", false, r -> {
            // Pages is an object keyed by the menu id written as text, so MenuID 3 reads
            // Pages["3"]. A missing entry gives null, which the check below turns into "Page not
            // found".
            JSONObject p = seed().optJSONObject("Pages").optJSONObject(String.valueOf(r.i("MenuID")));
            require(p != null, "Page not found");
            List<JSONObject> imgs = new ArrayList<>();
            // Each plain URL string in the page's images array becomes an object {imageurl: url}
            // in PageImages.
            for (int i = 0; i < p.getJSONArray("images").length(); i++) imgs.add(o("imageurl", p.getJSONArray("images").getString(i)));
            return ok("Page", "Details", o("name", p.getString("name"), "desc", p.getString("desc")), "PageImages", imgs);
        });
        on("GET", "cms/getcms", false, r -> {
            // The CMS object is keyed by the raw menuId query text, while the reply's MenuID is
            // the same parameter read as a number through r.i.
            JSONArray pages = seed().optJSONObject("CMS").optJSONArray(r.q("menuId"));
            require(pages != null, "No pages for this menu");
            // The list is under "" as well, the key the help screens read.
            return ok("CMS pages", "", pages, "Data", pages, "MenuID", r.i("menuId"));
        });
        on("POST", "cooperateorder/saveorder", false, r -> {
            // The name, mobile and company fields must each be non-empty. Whitespace alone counts
            // as filled, because only isEmpty is tested.
            require(!r.s("Name").isEmpty() && !r.s("MobileNumber").isEmpty() && !r.s("CompanyName").isEmpty(), "Please fill in name, mobile and company");
            require(r.s("Email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), "Please enter a valid email");
            // When the settings have no CorporateMinMeals, the minimum is 50. So NoOfPeoples 40
            // fails with "The minimum corporate order is 50 meals", and 50 passes.
            int min = st().settings.optInt("CorporateMinMeals", 50);
            require(r.i("NoOfPeoples") >= min, "The minimum corporate order is " + min + " meals");
            // The request is recorded in st().requests under Type "corporate", with a fresh id
            // from st().id(). That same id is echoed back both in the message and as RequestID.
            JSONObject req = o("Type", "corporate", "Name", r.s("Name"), "MobileNumber", r.s("MobileNumber"), "Email", r.s("Email"),
                    "CompanyName", r.s("CompanyName"), "NoOfPeoples", r.i("NoOfPeoples"), "RequestID", st().id());
            st().requests.add(req);
            return ok("Thank you " + r.s("Name") + ". Request #" + req.getInt("RequestID") + " for " + r.i("NoOfPeoples")
                    + " meals is received; our team will call you.", "RequestID", req.getInt("RequestID"));
        });
    }

    static int kitchen(int id) {
        // The id is returned unchanged only when some seed kitchen carries it. Anything else,
        // including 0 for a missing parameter, falls back to 1, whether or not kitchen 1 is in the
        // seed.
        for (JSONObject k : list(seed().optJSONArray("Kitchens"))) if (k.optInt("KitchenID") == id) return id;
        return 1;
    }

    static boolean versionOk(String v) {
        // A missing version, or one that is not dot-separated digits, is let through as up to
        // date. So only well-formed versions can ever be refused.
        if (v == null || !v.matches("\\d+(\\.\\d+)*")) return true;
        // MinAndroidVersion defaults to "0" when not set. With that default, every well-formed
        // version passes.
        String[] a = v.split("\\."), b = st().settings.optString("MinAndroidVersion", "0").split("\\.");
        // Parts are compared left to right as numbers, and a missing part counts as 0. For
        // example, 2.10 against a minimum of 2.9 is decided at the second part, where 10 beats 9,
        // so the result is true. Likewise 1.9 against 2 is false at the first part.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) return x > y;
        }
        // Every part is equal, as in 2.0 against 2, so a version equal to the minimum passes.
        return true;
    }

    // ------------------------------------------------------------------------------------------------ users

    static JSONObject login(Store.User u, String msg) {
        // A new token is issued by st().issueToken on every login. RoleID, RoleName and LoginMode
        // are fixed values, and IsUserDataExists tells the app whether registration is finished.
        JSONObject res = ok(msg, "UserID", String.valueOf(u.id), "access_token", st().issueToken(u), "token_type", "bearer",
                "RoleID", "2", "RoleName", "Customer", "LoginMode", "2", "IsUserDataExists", u.complete);
        JSONObject p = u.profile();
        // Profile keys are copied only where the reply does not already have that key. So UserID,
        // the token and the role fields above are never overwritten by profile values with the
        // same name.
        for (String k : p.keySet()) if (!res.has(k)) StubServer.J.put(res, k, p.opt(k));
        return res;
    }

    /**
     * A request without CountryCode uses the shop's default country code from the settings. Every
     * phone lookup below goes through this helper, so the same number with and without a code maps
     * to the same key only when the code equals the default.
     */
    static String cc(StubServer.Req r) { return r.s("CountryCode").isEmpty() ? st().settings.optString("CountryCode") : r.s("CountryCode"); }

    static void users() {
        on("POST", "user/sendotp", false, r -> {
            // The resend route below calls the same st().sendOtp, so sending and resending differ
            // only in the reply text.
            st().sendOtp(cc(r), r.s("PhoneNumber"));
            return ok("A verification code was sent to +" + cc(r) + " " + r.s("PhoneNumber"));
        });
        on("POST", "user/resendotp", false, r -> {
            st().sendOtp(cc(r), r.s("PhoneNumber"));
            return ok("A new verification code was sent to +" + cc(r) + " " + r.s("PhoneNumber"));
        });
        on("POST", "user/verifyotp", false, r -> {
            // st().verifyOtp yields the verification id that the app later sends back as FID.
            // IsUserDataExists is false both for unknown numbers and for users whose registration
            // is not finished.
            String vid = st().verifyOtp(cc(r), r.s("PhoneNumber"), r.s("OTP"));
            Store.User u = st().userByPhone(cc(r), r.s("PhoneNumber"));
            return ok("Mobile number verified", "VerificationId", vid, "IsUserDataExists", u != null && u.complete);
        });
        on("POST", "user/verifyid", false, r -> {
            // verifications maps a verification id to the phone key it was issued for. The FID
            // must map to the key of the number in this request, otherwise an id verified for one
            // number could log into another.
            String key = st().verifications.get(r.s("FID"));
            require(key != null && key.equals(Store.phoneKey(cc(r), r.s("PhoneNumber"))), "Mobile number verification failed, please try again");
            Store.User u = st().userByPhone(cc(r), r.s("PhoneNumber"));
            // An unknown number gets an incomplete user at once. The login below then returns a
            // token with IsUserDataExists false, and the app goes on to user/register.
            if (u == null) u = st().newUser(cc(r), r.s("PhoneNumber"));
            // The verification and OTP are used up only for complete users. Incomplete users keep
            // them, because user/register checks the same FID against verifications again.
            if (u.complete) { st().verifications.remove(r.s("FID")); st().otps.remove(key); }
            // Items added to the cart of this device before login are moved onto the user's cart.
            st().mergeGuestCart(u, r.s("UDID"));
            return login(u, u.complete ? "Welcome back " + u.first : "Please complete your registration");
        });
        on("POST", "user/register", false, r -> {
            // The key is built from MobileNumber here, while the OTP routes use PhoneNumber. Both
            // go through the same cc() default.
            String key = Store.phoneKey(cc(r), r.s("MobileNumber"));
            // A sign-up with a Facebook or Google profile (SocialMediaID) stands in for the OTP check.
            boolean verified = !r.s("FID").isEmpty() ? key.equals(st().verifications.get(r.s("FID"))) : st().recentlyVerified(key) || !r.s("SocialMediaID").isEmpty();
            // With an FID, only that verification counts. Without one, a recent OTP check for the
            // number or a non-empty SocialMediaID is enough.
            require(verified, "Please verify your mobile number first");
            Store.User u = st().userByPhone(cc(r), r.s("MobileNumber"));
            // An incomplete user, as created by user/verifyid, may still register. Only a finished
            // registration blocks the number.
            require(u == null || !u.complete, "This mobile number is already registered, please log in");
            require(!r.s("FirstName").isEmpty() && !r.s("LastName").isEmpty(), "Please enter your first and last name");
            require(r.s("Email").isEmpty() || r.s("Email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), "Please enter a valid email");
            require(r.i("GenderID") == 1 || r.i("GenderID") == 2, "Please select your gender");
            // Because && binds tighter than ||, this reads as: empty, or 6 to 10 characters. So ""
            // and "secret1" pass, while "abc" and an 11-character password fail.
            require(r.s("Password").isEmpty() || r.s("Password").length() >= 6 && r.s("Password").length() <= 10, "Password must be 6 to 10 characters");
            if (u == null) u = st().newUser(cc(r), r.s("MobileNumber"));
            u.first = r.s("FirstName"); u.last = r.s("LastName"); u.email = r.s("Email"); u.gender = r.i("GenderID"); u.password = r.s("Password");
            // The user is marked complete only after every check above has passed, so a refused
            // registration leaves an existing incomplete user unchanged.
            u.complete = true;
            // The verification and OTP are used up now, so the same FID or OTP cannot register the
            // number a second time.
            st().verifications.remove(r.s("FID"));
            st().otps.remove(key);
            // gifts maps the invited phone key to the inviter's user id. Removing the entry means
            // the gift is paid out at most once, even when the credit below is skipped.
            Integer inviter = st().gifts.remove(key);
            // With GiftMealCredit unset, the credit is 0 and no one is credited. The gift entry is
            // still removed above.
            double credit = st().settings.optDouble("GiftMealCredit", 0);
            // Both users are credited only when the inviter still exists. Invitee and inviter each
            // receive the same amount, and each gets a notification naming the other.
            if (inviter != null && st().users.containsKey(inviter) && credit > 0) {
                Store.User inv = st().users.get(inviter);
                u.credit(credit, "Gift meal from " + inv.name());
                inv.credit(credit, "Gift meal: " + u.name() + " joined");
                st().note(u, inv.name() + " gifted you a meal: " + Store.kd(credit) + " is in your cash box.", 0, 0, 0);
                st().note(inv, u.name() + " joined with your gift: " + Store.kd(credit) + " is in your cash box.", 0, 0, 0);
            }
            // The device's guest cart is merged after registration, so items picked before signing
            // up stay in the cart.
            st().mergeGuestCart(u, r.s("UDID"));
            return login(u, "Registration successful");
        });
        on("POST", "user/login", false, r -> {
            // The phone number arrives in the Username field here and is looked up with the same
            // country code rule as the OTP routes.
            Store.User u = st().userByPhone(cc(r), r.s("Username"));
            require(u != null && u.complete, "This mobile number is not registered");
            // A user who registered without a password has an empty stored password, which never
            // matches. Such a user can only sign in through the OTP routes.
            require(!u.password.isEmpty() && u.password.equals(r.s("Password")), "Invalid mobile number or password");
            return login(u, "Login successful");
        });
        on("POST", "user/verifymobilenumber", false, r -> {
            Store.User u = st().userByPhone(cc(r), r.s("MobileNumber"));
            // The reply is a normal success either way; Registered tells the app whether to ask
            // for a password or to start registration.
            boolean reg = u != null && u.complete;
            return ok(reg ? "Registered number, please enter your password" : "New number, please register", "Registered", reg);
        });
        on("POST", "user/forgotpassword", false, r -> {
            Store.User u = st().userByPhone(cc(r), r.s("MobileNumber"));
            require(u != null && u.complete, "This mobile number is not registered");
            // UserID is returned as text, and user/setpassword later reads it back as a number.
            return ok("Please verify your mobile number to set a new password", "UserID", String.valueOf(u.id));
        });
        on("POST", "user/setpassword", false, r -> {
            Store.User u = st().users.get(r.i("UserID"));
            require(u != null, "User not found");
            // The password can only be changed after the user's own number has passed a recent OTP
            // check. The number comes from the stored user, not from the request.
            require(st().recentlyVerified(Store.phoneKey(u.cc, u.mobile)), "Please verify your mobile number first");
            // Unlike registration, an empty password is refused here: it must be 6 to 10
            // characters.
            require(r.s("Password").length() >= 6 && r.s("Password").length() <= 10, "Password must be 6 to 10 characters");
            u.password = r.s("Password");
            st().otps.remove(Store.phoneKey(u.cc, u.mobile));
            return ok("Your password has been changed");
        });
        on("POST", "user/logout", false, r -> {
            // The route has no login flag, so logging out without a session, or with an unknown
            // token, still replies with success.
            if (r.token != null) st().tokens.remove(r.token);
            return ok("Logout successfully");
        });
        on("POST", "profile/updateinfo", true, r -> {
            // First and last name are always required. Email and gender are replaced only when
            // sent, so an update can never clear them.
            require(!r.s("FirstName").isEmpty() && !r.s("LastName").isEmpty(), "Please enter your first and last name");
            require(r.s("Email").isEmpty() || r.s("Email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), "Please enter a valid email");
            Store.User u = r.user;
            u.first = r.s("FirstName"); u.last = r.s("LastName");
            if (!r.s("Email").isEmpty()) u.email = r.s("Email");
            // GenderID 0 or a missing value keeps the old gender. Any positive value is taken
            // here, while registration accepts only 1 or 2.
            if (r.i("GenderID") > 0) u.gender = r.i("GenderID");
            JSONObject res = ok("Profile updated");
            JSONObject p = u.profile();
            // Unlike login(), every profile key overwrites what the reply already holds, Status
            // and Message included if the profile carried such keys.
            for (String k : p.keySet()) StubServer.J.put(res, k, p.opt(k));
            return res;
        });
        on("POST", "profile/details", true, r -> {
            JSONObject res = ok("Profile", "SavedAddresses", savedAddresses(r.user));
            JSONObject p = r.user.profile();
            // Profile keys are copied after SavedAddresses is set, so a profile key with that name
            // would replace the list.
            for (String k : p.keySet()) StubServer.J.put(res, k, p.opt(k));
            return res;
        });
        // The available amount is computed with a null checkout, so no cart's pending cash-box use
        // is taken off. Token carries the user's referral code.
        on("POST", "profile/getcustommenudetails", true, r -> ok("Account", "Menus", seed().optJSONArray("ProfileMenus"),
                "AvailableAmount", r.user.available(null), "Token", r.user.referral, "Name", r.user.name(), "MobileNumber", r.user.mobile));
        on("POST", "user/cashboxtransactiondetails", true, r -> {
            List<JSONObject> l = new ArrayList<>();
            // The cash list is walked from its end, so the entry appended most recently comes
            // first in Transactions.
            for (int i = r.user.cash.size() - 1; i >= 0; i--) {
                Store.Cash c = r.user.cash.get(i);
                l.add(o("UserCashBoxDetailID", c.id, "Remarks", c.remarks, "Date", c.at.format(Store.STAMP), "TransactionTypeID", c.type, "Amount", c.amount));
            }
            // Balance comes from r.user.balance(), not from summing the listed rows.
            return ok(l.isEmpty() ? "No transactions yet" : "Cash box", "Transactions", l, "Balance", r.user.balance());
        });
        // The gift screen sends no user of its own (only the session header when logged in): a gift without a session is an
        // invitation from the shop, with no inviter to credit.
        on("POST", "subscription/giftmeal", false, r -> {
            require(!r.s("Name").isEmpty(), "Please enter your friend's name");
            String mobile = r.s("MobileNumber");
            // Only the digits are counted. There must be at least 8 after spaces, pluses and other
            // non-digits are dropped.
            require(mobile.replaceAll("\\D", "").length() >= 8, "Please enter a valid mobile number");
            // The raw text is split into its last 8 characters as the number and whatever precedes
            // them as the country code. So 96512345678 becomes code 965 with number 12345678, and
            // a bare 12345678 gets an empty code.
            String key = Store.phoneKey(mobile.length() > 8 ? mobile.substring(0, mobile.length() - 8) : "", mobile.substring(Math.max(0, mobile.length() - 8)));
            require(r.user == null || !key.equals(Store.phoneKey(r.user.cc, r.user.mobile)), "You cannot gift a meal to yourself");
            // The key is split back at ':' into country code and number for the user lookup. An
            // empty code gives an empty first part.
            Store.User other = st().userByPhone(key.split(":")[0], key.split(":")[1]);
            // Only a finished registration blocks the gift. A number with an incomplete user can
            // still be invited.
            require(other == null || !other.complete, r.s("Name") + " is already a member");
            // Without a session there is no inviter to credit, so nothing is stored and no meal is
            // paid out when the friend registers.
            if (r.user == null) return ok("Your invitation is on its way to " + r.s("Name") + ".");
            // A later gift to the same number by another user replaces the stored inviter. Only
            // the last inviter is credited when the friend registers.
            st().gifts.put(key, r.user.id);
            return ok("Your gift is on its way to " + r.s("Name") + ". You both get a meal when they join with code " + r.user.referral + ".");
        });
        on("POST", "appuser/save", false, r -> {
            // A request without UDID gets a new device id each time, so such requests never find
            // an earlier record.
            String udid = r.s("UDID").isEmpty() ? "device-" + Store.hex(4) : r.s("UDID");
            JSONObject d = st().devices.get(udid);
            // The first save of a UDID creates the record with a new AppUserID. Later saves of the
            // same UDID keep that AppUserID and overwrite the fields below.
            if (d == null) { d = o("AppUserID", st().id(), "UDID", udid); st().devices.put(udid, d); }
            // All five fields are rewritten on every save, with whatever r.s returns for fields
            // the request leaves out.
            for (String k : new String[]{"RegistrationID", "OS", "PhoneType", "LanguageCode", "LoginTimeStamp"}) StubServer.J.put(d, k, r.s(k));
            StubServer.J.put(d, "KitchenID", kitchen(r.i("KitchenID")));
            // The device is tied to a user only when the save carries a session. A later anonymous
            // save keeps the old UserID.
            if (r.user != null) StubServer.J.put(d, "UserID", r.user.id);
            return ok("Device saved", "AppUserID", d.getInt("AppUserID"));
        });
        on("POST", "appuser/kitchenupdate", false, r -> {
            JSONObject d = null;
            // Devices are searched by AppUserID, not by UDID. If several match, the last one in
            // iteration order is changed.
            for (JSONObject x : st().devices.values()) if (x.optInt("AppUserID") == r.i("AppUserID")) d = x;
            require(d != null, "Device not found");
            StubServer.J.put(d, "KitchenID", kitchen(r.i("KitchenID")));
            return ok("Kitchen changed", "KitchenID", d.getInt("KitchenID"));
        });
        on("PUT", "pushnotification/updateisread", false, r -> {
            for (Store.Note n : st().notes)
                if (n.id == r.i("RecordID") && (n.userId == r.i("UserID") || r.user != null && n.userId == r.user.id)) { n.read = true; return ok("Marked as read"); }
            // Reached only when no note matched both the id and one of the two owners.
            throw fail("Notification not found");
        });
        on("POST", "user/notifications", true, r -> {
            List<JSONObject> l = new ArrayList<>();
            // Notes are listed in store order, filtered to the session user.
            for (Store.Note n : st().notes) {
                if (n.userId != r.user.id) continue;
                // n.subId is looked up among the orders to find its checkout. UserCheckOutID is 0
                // when the id names no stored order, for example after the order was removed from
                // the cart.
                Store.Order ord = st().orders.get(n.subId);
                // For a single-meal note (smId above 0), SubscriptionDetailID carries the
                // single-meal id instead of the order id. Status 7 is reported as a rejected
                // subscription, and KitchenID is always 1.
                l.add(o("RecordID", n.id, "NotificationMessage", n.msg, "Date", n.at.format(Store.STAMP), "SubscriptionStatusID", n.statusId,
                        "IsSingleMeal", n.smId > 0, "SingleMealID", n.smId, "SubscriptionDetailID", n.smId > 0 ? n.smId : n.subId, "IsSubscriptionRejected", n.statusId == 7,
                        "KitchenID", 1, "IsRead", n.read, "UserCheckOutID", ord == null ? 0 : ord.checkoutId));
            }
            return ok(l.isEmpty() ? "No notifications" : "Notifications", "Notifications", l);
        });
    }

    // ------------------------------------------------------------------------------------------------ areas, addresses

    static List<JSONObject> savedAddresses(Store.User u) {
        List<JSONObject> l = new ArrayList<>();
        // Every stored address is scanned and those owned by the user are kept, in the map's
        // iteration order.
        for (Store.Address a : st().addresses.values()) if (a.userId == u.id) l.add(a.json());
        return l;
    }

    static void places() {
        on("POST", "location/places", false, r -> {
            List<JSONObject> l = new ArrayList<>();
            // Seed coordinates under Lat and Lng are written out under the keys Lattitude and
            // Longitude. IsForSubscription is true for every area.
            for (JSONObject a : st().areas())
                l.add(o("PlaceID", a.optString("PlaceID"), "AreaName", a.optString("AreaName"), "ID", a.optInt("ID"), "GovernorateName", a.optString("GovernorateName"),
                        "Lattitude", a.optDouble("Lat"), "Longitude", a.optDouble("Lng"), "IsForSubscription", true));
            return ok("Areas", "Areas", l);
        });
        on("POST", "location/listing", false, r -> ok("Areas", "Governorates", seed().optJSONArray("Governorates")));
        on("POST", "location/newlocation", false, r -> {
            require(!r.s("LocationName").isEmpty(), "Please tell us your location");
            // The wish is only stored as a request of Type "location". Nothing else changes, so
            // the place stays unserved.
            st().requests.add(o("Type", "location", "LocationName", r.s("LocationName")));
            return ok("Thank you! We will let you know when we deliver to " + r.s("LocationName") + ".");
        });
        on("POST", "profile/checkuserlocation", false, r -> {
            JSONObject a = st().areaAt(r.d("Latitude"), r.d("Longitude"));
            // An unserved point gets a normal reply with IsLocationExists false and Locations
            // null, not a failure.
            if (a == null) return ok("Sorry, we do not deliver here yet", "Data", o("IsLocationExists", false, "Locations", null));
            return ok("We deliver to " + a.optString("AreaName"), "Data", o("IsLocationExists", true,
                    "Locations", o("ID", a.optInt("ID"), "AreaName", a.optString("AreaName"), "PlaceID", a.optString("PlaceID"), "DeliveryCharges", a.optDouble("DeliveryCharge"), "IsForSubscription", true)));
        });
        on("POST", "profile/checkdelivery", false, r -> {
            // This is for subscriptions: any area that owns the place is accepted.
            JSONObject a = st().areaOfPlace(r.s("PlaceID"));
            require(a != null, "Sorry, we do not deliver to this place yet");
            return ok("We deliver to " + a.optString("AreaName"), "AreaID", a.optInt("ID"), "AreaName", a.optString("AreaName"));
        });
        on("POST", "profile/checksinglemealdelivery", false, r -> {
            JSONObject a = st().areaOfPlace(r.s("PlaceID"));
            // Single meals need the area's SingleMeal flag as well. A place in a subscription-only
            // area is refused here but accepted by profile/checkdelivery.
            require(a != null && a.optBoolean("SingleMeal"), "Sorry, single meals are not delivered to this place yet");
            return ok("Single meals are delivered to " + a.optString("AreaName"), "AreaID", a.optInt("ID"), "AreaName", a.optString("AreaName"));
        });
        on("GET", "location/islocationexists", true, r -> {
            // Only the digits of the addressId query are kept, and a "0" is put in front so text
            // with no digits parses as 0. For example, "12" gives "012", which is 12.
            Store.Address a = st().address(r.user, Integer.parseInt("0" + r.q("addressId").replaceAll("\\D", "")));
            // The address stays stored even when its area is no longer served, so deliverability
            // is checked again on each call.
            require(st().area(a.areaId) != null, "Sorry, we do not deliver to this address yet");
            return ok("We deliver to " + st().area(a.areaId).optString("AreaName"), "AreaID", a.areaId, "DeliveryCharges", a.charge());
        });
        on("POST", "profile/savedaddresses", true, r -> ok("Addresses", "SavedAddresses", savedAddresses(r.user)));
        on("POST", "profile/getaddressdetails", true, r -> {
            // The address JSON itself is the reply, with Status and Message added, instead of
            // being wrapped under a key as the other routes do.
            JSONObject res = st().address(r.user, r.i("AddressID")).json();
            StubServer.J.put(res, "Status", true);
            StubServer.J.put(res, "Message", "Address");
            return res;
        });
        on("POST", "profile/deleteaddress", true, r -> {
            // The address is looked up through st().address with the session user before it is
            // removed by id.
            Store.Address a = st().address(r.user, r.i("AddressID"));
            st().addresses.remove(a.id);
            return ok("Address deleted");
        });
        on("POST", "profile/getaddressnames", false, r -> ok("Address names", "Names", seed().optJSONArray("AddressNames")));
        on("POST", "profile/saveaddress", true, r -> {
            // Address name, block, street and house number are required. The first missing one
            // names itself in the message.
            for (String[] f : new String[][]{{"AddressName", "address name"}, {"BlockNo", "block"}, {"StreetNo", "street"}, {"HouseNo", "house number"}})
                require(!r.s(f[0]).isEmpty(), "Please enter the " + f[1]);
            // The area is resolved in a fixed order: the LocationID, then the PlaceID, then the
            // coordinates (only when a non-zero Lattitude is sent), and last the typed area name.
            // The first that finds an area wins.
            JSONObject area = r.i("LocationID") > 0 ? st().area(r.i("LocationID")) : null;
            if (area == null) area = st().areaOfPlace(r.s("PlaceID"));
            if (area == null && r.d("Lattitude") != 0) area = st().areaAt(r.d("Lattitude"), r.d("Longitude"));
            if (area == null) area = st().areaByName(r.s("AreaName"));
            require(area != null, "Sorry, we do not deliver to this area yet");
            JSONObject f = o("AreaID", area.optInt("ID"));
            // The listed text fields are copied as sent, so an optional field left out is stored
            // as whatever r.s gives.
            for (String k : new String[]{"AddressName", "BlockNo", "StreetNo", "HouseNo", "HouseType", "FloorNo", "Jadda", "ExtraDirection", "PlaceID"})
                StubServer.J.put(f, k, r.s(k));
            // When no coordinates are sent, the address gets its area's seed coordinates, so every
            // saved address has a position.
            StubServer.J.put(f, "Lattitude", r.d("Lattitude") != 0 ? r.d("Lattitude") : area.optDouble("Lat"));
            StubServer.J.put(f, "Longitude", r.d("Longitude") != 0 ? r.d("Longitude") : area.optDouble("Lng"));
            Store.Address a;
            // A positive AddressID edits that address of the session user in place and keeps its
            // id. Otherwise a new address with a fresh store id is created.
            if (r.i("AddressID") > 0) { a = st().address(r.user, r.i("AddressID")); a.update(f); }
            else { a = st().new Address(st().id(), r.user.id, f); st().addresses.put(a.id, a); }
            return ok(r.i("AddressID") > 0 ? "Address updated" : "Address saved", "AddressID", a.id);
        });
    }

    // ------------------------------------------------------------------------------------------------ dashboard, packages, cart

    /** The package as the home list shows it: prices of the cheapest plan. */
    static JSONObject packageRow(JSONObject p) {
        // The cheapest plan is the one with the lowest Price. On a tie, the first such plan in the
        // list is kept.
        JSONObject cheapest = null;
        for (JSONObject pl : list(p.optJSONArray("Plans"))) if (cheapest == null || pl.optDouble("Price") < cheapest.optDouble("Price")) cheapest = pl;
        List<JSONObject> tags = new ArrayList<>();
        // Tag ids are turned into id and name pairs through the seed's Tags table.
        for (int t : Store.ints(p.optJSONArray("TagIDs"))) tags.add(o("TagID", t, "Tag", st().nameOf("Tags", "TagID", t)));
        // Both Price and SpecialPrice come from the cheapest plan, so the list shows the lowest
        // price the package has.
        return o("PackageID", p.optInt("PackageID"), "Name", p.optString("Name"), "ShortDescription", p.optString("ShortDescription"),
                "ImageURL", p.optString("ImageURL"), "Price", cheapest.optDouble("Price"), "SpecialPrice", Store.special(p, cheapest),
                "Offer", offer(p), "FoodCategoryTypeIDs", p.optJSONArray("FoodCategoryTypeIDs"), "Tags", tags,
                "IsAdvertisementBanner", p.optBoolean("IsAdvertisementBanner"), "CategoryID", p.optInt("CategoryID"));
    }

    static Object offer(JSONObject p) {
        JSONObject off = p.optJSONObject("Offer");
        // Packages without an Offer object give null. Otherwise only its DisplayText and
        // Description are passed on.
        return off == null ? null : o("DisplayText", off.optString("DisplayText"), "Description", off.optString("Description"));
    }

    static void shop() {
        on("POST", "dashboard/details", false, r -> {
            // DeviceID is preferred, with UDID as the fallback. The same rule picks the device in
            // dashboard/addtocart, so both routes find the same guest cart.
            String device = r.s("DeviceID").isEmpty() ? r.s("UDID") : r.s("DeviceID");
            // For a guest asking for it, the open guest checkouts of this device are emptied. Only
            // their order id lists are cleared; the orders stay in st().orders.
            if (r.b("ClearTempCarts") && r.user == null)
                for (Store.Checkout c : st().checkouts.values()) if (c.status == 0 && c.userId == 0 && device.equals(c.device)) c.orderIds.clear();
            JSONObject area = r.s("PlaceID").isEmpty() ? null : st().areaOfPlace(r.s("PlaceID"));
            // With no PlaceID the whole catalogue is shown. A PlaceID outside every area gives
            // categories with no packages at all.
            boolean served = r.s("PlaceID").isEmpty() || area != null;
            // The LinkedHashSet drops duplicate tag ids, and an empty set means no tag filter.
            Set<Integer> want = new LinkedHashSet<>(Store.ints(r.a("TagIDs")));
            List<JSONObject> cats = new ArrayList<>(), subs = new ArrayList<>();
            for (JSONObject c : list(seed().optJSONArray("Categories"))) {
                List<JSONObject> rows = new ArrayList<>();
                if (served) for (JSONObject p : list(seed().optJSONArray("Packages"))) {
                    if (p.optInt("CategoryID") != c.optInt("CategoryID")) continue;
                    // Advertisement banners pass every tag filter, and other packages pass when
                    // any of their tags was asked for.
                    boolean tagged = want.isEmpty() || p.optBoolean("IsAdvertisementBanner");
                    for (int t : Store.ints(p.optJSONArray("TagIDs"))) tagged |= want.contains(t);
                    if (tagged) rows.add(packageRow(p));
                }
                int count = 0;
                // PackageCount counts only orderable packages. A category holding only banners
                // reports 0 but still appears in SubCategories.
                for (JSONObject row : rows) if (!row.optBoolean("IsAdvertisementBanner")) count++;
                // Every seed category is listed in Categories, even with 0 packages. SubCategories
                // only gets those with rows.
                cats.add(o("CategoryID", c.optInt("CategoryID"), "Name", c.optString("Name"), "PackageCount", count));
                if (!rows.isEmpty()) subs.add(o("CategoryID", c.optInt("CategoryID"), "Name", c.optString("Name"), "Packages", rows));
            }
            // The device's guest cart is merged into the user's cart before the cart count below
            // is read.
            if (r.user != null) st().mergeGuestCart(r.user, device);
            // There is no cart only for a guest who sent no device id, and then CartCountTotal is
            // 0.
            Store.Checkout cart = r.user != null || !device.isEmpty() ? st().cart(r.user, device) : null;
            String where = area != null ? "Delivering to <b>" + area.optString("AreaName") + "</b>"
                    : served ? "Choose your area to see what we deliver there" : "Sorry, we do not deliver to your area yet";
            // An outdated app version still gets the full dashboard. Only the message changes, and
            // IsAppVersion is false.
            boolean fresh = versionOk(r.headers.get("appversion"));
            return ok(fresh ? "Dashboard" : "A new version of the app is available, please update.", "IsAppVersion", fresh,
                    "Tags", seed().optJSONArray("Tags"), "Categories", cats, "Banners", seed().optJSONArray("Banners"), "SubCategories", subs,
                    "CartCountTotal", cart == null ? 0 : cart.orderIds.size(),
                    "Messages", o("Message1", "<p style=\"text-align:center\">" + where + "</p>", "Message2", st().settings.optString("Message2")),
                    "PlaceID", r.s("PlaceID"), "IsDeliverable", area != null);
        });
        on("POST", "dashboard/packagedetails", false, r -> {
            // The package is looked up by id. Advertisement banners are not refused here, unlike
            // dashboard/addtocart.
            JSONObject p = st().pkg(r.i("PackageID"));
            require(p != null, "Package not found");
            List<JSONObject> foods = new ArrayList<>(), meals = new ArrayList<>(), days = new ArrayList<>(), prefs = new ArrayList<>();
            for (int f : Store.ints(p.optJSONArray("FoodCategoryTypeIDs"))) foods.add(o("FoodCategoryTypeID", f, "Name", st().nameOf("FoodCategoryTypes", "FoodCategoryTypeID", f)));
            for (int m : Store.ints(p.optJSONArray("MealTypeIDs"))) meals.add(o("MealTypeID", m, "Name", st().nameOf("MealTypes", "MealTypeID", m)));
            for (JSONObject pl : list(p.optJSONArray("Plans"))) {
                int n = pl.optInt("NoOfMeals");
                List<JSONObject> sched = new ArrayList<>();
                // Each plan offers n + (n + 1) / 2 candidate days from tomorrow, the second term
                // rounding half of n up. For example, 5 meals give 5 + 3 = 8 days from
                // st().nextDays. The first n are marked as chosen.
                List<LocalDate> dates = st().nextDays(Store.today().plusDays(1), n + (n + 1) / 2);
                for (int i = 0; i < dates.size(); i++)
                    sched.add(o("Date", Store.mdy(dates.get(i)), "ScheduledDate", Store.mdy(dates.get(i)), "IsSubscriptionDate", i < n,
                            "IsPassedDate", false, "IsUtilizedDate", false));
                days.add(o("DayMapID", pl.optInt("DayMapID"), "NoOfMeals", n, "Price", Store.m3(pl.optDouble("Price")),
                        "SpecialPrice", Store.m3(Store.special(p, pl)), "Offer", offer(p), "Scheudles", sched));
            }
            // Every preference category of the package is sent with nothing selected.
            for (int c : Store.ints(p.optJSONArray("PreferenceCategoryIDs"))) prefs.add(prefCategory(c, List.of()));
            boolean inCart = false;
            // Unlike the dashboard, only DeviceID is read here, not UDID. IsAddedToCart is true
            // when any order in the cart is for this package.
            if (r.user != null || !r.s("DeviceID").isEmpty())
                for (Store.Order ord : st().cart(r.user, r.s("DeviceID")).orders()) inCart |= ord.packageId == p.optInt("PackageID");
            return ok("Package", "Details", o("PackageID", p.optInt("PackageID"), "ImageURL", p.optString("ImageURL"), "Name", p.optString("Name"),
                    "ShortDescription", p.optString("ShortDescription"), "CurryCount", p.optInt("CurryCount"), "NonCurryCount", p.optInt("NonCurryCount"),
                    "CurryTypeIDs", p.optJSONArray("CurryTypeIDs"), "FoodCategories", foods, "Days", days, "MealTypes", meals,
                    "PreferenceCategories", prefs, "AddOnItems", new JSONArray(), "IsAddedToCart", inCart));
        });
        on("POST", "scheduleMenu/getschedules", false, r -> {
            List<JSONObject> data = new ArrayList<>();
            // With an OrderID, the stored days of that order are returned with their saved menu
            // choices. Without one, a preview of default menus is built for the requested dates.
            if (r.i("OrderID") > 0) {
                require(r.user != null, "Please log in");
                Store.Order ord = st().orderOf(r.user, r.i("OrderID"));
                Set<String> wanted = new LinkedHashSet<>();
                // Requested dates are parsed and formatted again, so dates sent in any format that
                // Store.parseDate accepts match the stored days.
                for (int i = 0; i < r.a("Schedules").length(); i++) wanted.add(Store.mdy(Store.parseDate(r.a("Schedules").optString(i))));
                // Only chosen delivery days whose date was requested are returned, each keeping
                // its own schedule id.
                for (Store.Sched s : ord.sched) if (s.sub && wanted.contains(Store.mdy(s.date))) data.add(menuDay(s.id, s.date, ord.foodTypeId, s.menu));
            } else {
                List<Integer> curry = Store.ints(r.a("CurryTypeIDs"));
                for (int i = 0; i < r.a("Schedules").length(); i++) {
                    LocalDate d = Store.parseDate(r.a("Schedules").optString(i));
                    // The preview has no stored schedule, so its ScheduledID is the date's eight
                    // digits in year, month, day order.
                    data.add(menuDay(Integer.parseInt(d.format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE)), d, r.i("FoodCategoryTypeID"),
                            st().defaultMenu(d, r.i("FoodCategoryTypeID"), r.i("CurryCount"), 1, curry.isEmpty() ? List.of(1) : curry)));
                }
            }
            return ok("Menu", "Data", data);
        });
        on("POST", "dashboard/addtocart", false, r -> {
            JSONObject p = st().pkg(r.i("PackageID"));
            // Advertisement banners share the package list but cannot be ordered.
            require(p != null && !p.optBoolean("IsAdvertisementBanner"), "Package not found");
            JSONObject plan = st().plan(p, r.i("DayMapID"));
            require(plan != null, "Please choose a plan");
            require(Store.ints(p.optJSONArray("MealTypeIDs")).contains(r.i("MealTypeID")), "Please choose a meal type");
            require(Store.ints(p.optJSONArray("FoodCategoryTypeIDs")).contains(r.i("FoodCategoryTypeID")), "Please choose a food category");
            List<LocalDate> dates = new ArrayList<>();
            // A row counts only when IsSubscriptionDate is set. Its date is read from Date, or
            // from ScheduledDate when Date is absent.
            for (JSONObject s : list(r.a("Schedules"))) if (s.optBoolean("IsSubscriptionDate")) dates.add(Store.parseDate(s.optString("Date", s.optString("ScheduledDate"))));
            int n = plan.optInt("NoOfMeals");
            // Exactly NoOfMeals days must be chosen. For example, a 5-meal plan with 4 rows gives
            // "Kindly select 5 days!".
            require(dates.size() == n, "Kindly select " + n + " days!");
            // Every day must be after today and not an off day. The first bad day ends the request
            // with its date in the message.
            for (LocalDate d : dates) require(d.isAfter(Store.today()) && !st().isOffDay(d), "We do not deliver on " + Store.mdy(d));
            List<Integer> prefIds = new ArrayList<>();
            for (JSONObject x : list(r.a("PreferenceItemIds"))) prefIds.add(x.optInt("PreferenceItemID"));
            String device = r.s("DeviceID").isEmpty() ? r.s("UDID") : r.s("DeviceID");
            // A guest with neither DeviceID nor UDID has no cart the order could belong to.
            require(r.user != null || !device.isEmpty(), "Device not identified");
            // Checks run before the cart is fetched, so a refused request leaves the store
            // unchanged.
            Store.Checkout cart = st().cart(r.user, device);
            Store.Order ord = st().new Order(cart.id);
            ord.packageId = p.optInt("PackageID"); ord.dayMapId = plan.optInt("DayMapID"); ord.mealTypeId = r.i("MealTypeID");
            ord.foodTypeId = r.i("FoodCategoryTypeID"); ord.meals = n; ord.name = p.optString("Name");
            ord.price = plan.optDouble("Price"); ord.special = Store.special(p, plan); ord.prefs = prefIds;
            // The dates are sorted so that the first and last entries are the earliest and latest
            // days.
            dates.sort(null);
            // days is the calendar span of the order, first to last day inclusive. For example,
            // three meals spread over six calendar days give days 6.
            ord.days = (int) (dates.get(dates.size() - 1).toEpochDay() - dates.get(0).toEpochDay()) + 1;
            for (LocalDate d : dates) {
                Store.Sched s = new Store.Sched(st().id(), d, true);
                // Each day starts with the package's default menu, so a day without a user choice
                // still has items.
                s.menu = st().defaultMenu(d, ord.foodTypeId, p.optInt("CurryCount"), p.optInt("NonCurryCount"), Store.ints(p.optJSONArray("CurryTypeIDs")));
                for (JSONObject um : list(r.a("UserMenuScheduled"))) {
                    String when = um.optString("ScheduleModifiedDate");
                    // An entry for the same date with a non-empty MenuItemIDs replaces the default
                    // with the user's checked choice. When several entries match a day, the last
                    // one wins.
                    if (!when.isEmpty() && Store.parseDate(when).equals(d) && um.optJSONArray("MenuItemIDs") != null && um.optJSONArray("MenuItemIDs").length() > 0)
                        s.menu = checkMenu(d, ord, Store.ints(um.optJSONArray("MenuItemIDs")));
                }
                ord.sched.add(s);
            }
            // The order is stored and only then linked to the cart, so the reply's CartCountTotal
            // includes it.
            st().orders.put(ord.id, ord);
            cart.orderIds.add(ord.id);
            return ok(ord.name + " (" + n + " meals) added to your cart", "OrderID", ord.id, "CartCountTotal", cart.orderIds.size());
        });
    }

    static JSONObject prefCategory(int catId, List<Integer> chosen) {
        JSONObject c = st().named("PreferenceCategories", "PreferenceCategoryID", catId);
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject p : list(c.optJSONArray("Preferences")))
            items.add(o("PreferenceItemID", p.optInt("PreferenceItemID"), "Name", p.optString("Name"), "ImageURL", p.optString("ImageURL"),
                    "IsSelected", chosen.contains(p.optInt("PreferenceItemID")), "Selected", chosen.contains(p.optInt("PreferenceItemID"))));
        return o("PreferenceCategoryID", catId, "PreferenceCategoryName", c.optString("PreferenceCategoryName"),
                "IsMultipleSelection", c.optBoolean("IsMultipleSelection"), "Preferences", items);
    }

    static JSONObject menuDay(int scheduledId, LocalDate d, int foodTypeId, List<Integer> selected) {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject m : st().menuOf(d, foodTypeId))
            items.add(o("MenuItemID", m.optInt("MenuItemID"), "ItemName", m.optString("ItemName"), "Calories", m.optString("Calories").replaceAll("\\D", ""),
                    "MenuIconUrl", m.optString("MenuIconUrl"), "IsMenuSelected", selected.contains(m.optInt("MenuItemID")),
                    "MenuItemTypeID", m.optInt("MenuItemTypeID"), "MenuItemTypeName", st().named("MenuItemTypes", "MenuItemTypeID", m.optInt("MenuItemTypeID")).optString("MenuItemTypeName")));
        // DateDay is the day of the month padded to two digits, DateMonth is the short English
        // month name, and DateWeekDay comes from Store.day3.
        return o("ScheduledID", scheduledId, "Date", Store.mdy(d), "DateDay", String.format("%02d", d.getDayOfMonth()),
                "DateMonth", d.getMonth().getDisplayName(java.time.format.TextStyle.SHORT, java.util.Locale.ENGLISH), "DateWeekDay", Store.day3(d), "MenuScheduledItems", items);
    }

    /** A day's menu choice must come from that day's menu and keep to the plan's curry / non-curry allowance. */
    static List<Integer> checkMenu(LocalDate d, Store.Order ord, List<Integer> ids) {
        JSONObject p = ord.pkg();
        int curry = 0, non = 0;
        List<Integer> onMenu = new ArrayList<>();
        // The allowed items are the menu of that day for the order's own food type, so choices
        // cannot come from another food type's menu.
        for (JSONObject m : st().menuOf(d, ord.foodTypeId)) onMenu.add(m.optInt("MenuItemID"));
        for (int id : ids) {
            require(onMenu.contains(id), "Item " + id + " is not on the menu of " + Store.mdy(d));
            int type = st().named("MenuItems", "MenuItemID", id).optInt("MenuItemTypeID");
            // Item type 1 counts as curry and type 2 as non-curry. Other types are allowed but
            // count toward neither limit.
            if (type == 1) curry++;
            if (type == 2) non++;
        }
        // This runs after the loop, which does nothing for an empty list, so an empty choice is
        // refused here rather than above.
        require(!ids.isEmpty(), "Please select your menu item!");
        require(curry == 0 || non == 0, "You can either select Curry or Non Curry. You can't select both.");
        // For example, with CurryCount 2 and NonCurryCount 1, two curries pass, a curry with a
        // non-curry is refused by the rule above, and two non-curries are refused here.
        require(curry <= p.optInt("CurryCount") && non <= p.optInt("NonCurryCount"), "Too many items selected for " + Store.mdy(d));
        // A copy is returned, so the stored menu does not share the list the caller passed in.
        return new ArrayList<>(ids);
    }

    // ------------------------------------------------------------------------------------------------ cart and checkout

    /** The open checkout a cart request talks about: by UserCheckOutID (new screens) or SubscriptionDetailID (plan screens). */
    static Store.Checkout open(StubServer.Req r) {
        // The mere presence of the UserCheckOutID key decides the path, even when its value is 0.
        // Plan-screen requests name an order and use that order's checkout.
        Store.Checkout c = r.body.has("UserCheckOutID") ? st().checkoutOf(r.user, r.i("UserCheckOutID")) : st().orderOf(r.user, r.i("SubscriptionDetailID")).checkout();
        // Status 0 marks a checkout that is still open. Every cart edit routed through open() is
        // refused once the order is placed.
        require(c.status == 0, "This order is already placed");
        return c;
    }

    static JSONObject cartJson(Store.Checkout c, String msg) {
        Store.Totals t = c.totals();
        List<JSONObject> rows = new ArrayList<>();
        for (Store.Order o : c.orders())
            rows.add(o("OrderID", o.id, "PackageID", o.packageId, "Name", o.name, "SpecialPrice", Store.m3(o.special + o.boxPrice), "Price", Store.m3(o.price + o.boxPrice),
                    "NumberOfMeals", o.meals, "FoodCategoryType", st().nameOf("FoodCategoryTypes", "FoodCategoryTypeID", o.foodTypeId),
                    "MealType", st().nameOf("MealTypes", "MealTypeID", o.mealTypeId), "ImageURL", o.pkg() == null ? "" : o.pkg().optString("ImageURL")));
        // An empty cart sends Orders as null rather than an empty list.
        return ok(msg, "Orders", rows.isEmpty() ? null : rows, "UserCheckOutID", c.id, "AddressID", c.addressId, "CouponMessage", c.couponMessage(t),
                "IsVoucherApplied", c.couponId > 0 && t.voucher > 0, "IsCashBackApplied", t.cashback > 0, "IsCashBoxAmountApplied", c.cashbox,
                "UserCashBoxDetailID", c.cashDetailId, "CashBoxAvailableAmount", c.user() == null ? 0 : c.user().available(c),
                "CashBoxAppliedAmount", Store.kd(t.cash), "VoucherAppliedAmount", Store.kd(t.voucher), "CashBackAppliedAmount", Store.kd(t.cashback),
                "SubTotal", Store.kd(t.sub), "DeliveryCharges", t.delivery == 0 ? "0.0" : Store.m3(t.delivery), "TotalPayment", Store.kd(t.total),
                "TotalAmount", t.total);
    }

    static JSONObject cashDetails(Store.Checkout c) {
        Store.Totals t = c.totals();
        // due adds the applied cash back to the total, so it is the amount before any cash-box
        // use. For example, with 5 in the box and 12 due, usable is 5, 7 remains to pay, and the
        // box would hold 0.
        double avail = c.user().available(c), due = Store.r3(t.total + t.cash), usable = Math.min(avail, due);
        // The same two values are sent under checkout and subscription names, apparently so either
        // screen finds its keys.
        return o("CashBoxTotalAmount", avail, "CheckoutTotalAmount", due, "SubscriptionTotalAmount", due, "UsableCashBoxAmount", usable,
                "CheckoutUpdateAmount", Store.r3(due - usable), "SubscriptionUpdateAmount", Store.r3(due - usable), "CashboxBoxUpdatedAmount", Store.r3(avail - usable));
    }

    static JSONObject withAll(JSONObject base, JSONObject more) {
        // Keys from more overwrite those already in base.
        for (String k : more.keySet()) StubServer.J.put(base, k, more.opt(k));
        return base;
    }

    static void checkout() {
        on("POST", "dashboard/cartlist", true, r -> {
            // The device's guest cart is merged first, so items added before login are listed.
            st().mergeGuestCart(r.user, r.s("DeviceID"));
            Store.Checkout c = st().cart(r.user, r.s("DeviceID"));
            // A positive AddressID sets the cart's address, but only when that address is still in
            // a served area. Otherwise the cart is left as it was.
            if (r.i("AddressID") > 0) {
                Store.Address a = st().address(r.user, r.i("AddressID"));
                require(st().area(a.areaId) != null, "Sorry, we do not deliver to this address yet");
                c.addressId = a.id;
            }
            return cartJson(c, c.orderIds.isEmpty() ? "Cart is empty" : "Cart");
        });
        on("POST", "dashboard/removecartorder", true, r -> {
            Store.Order o = st().orderOf(r.user, r.i("OrderID"));
            Store.Checkout c = o.checkout();
            // Placed orders cannot be removed. Only a cart that is still open can lose an order.
            require(c.status == 0, "This order is already placed");
            // The cast to Integer makes remove drop the order id by value, not the entry at that
            // index.
            c.orderIds.remove((Integer) o.id);
            st().orders.remove(o.id);
            // The smaller cart may no longer meet the coupon's rules, so the coupon is checked
            // again and dropped if it fails.
            dropInvalidCoupon(c);
            return ok(o.name + " removed from your cart", "CartCountTotal", c.orderIds.size());
        });
        on("POST", "checkout/getpromocodes", false, r -> {
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject c : list(seed().optJSONArray("Coupons"))) {
                // Single-meal coupons are skipped, and so are expired ones. A coupon expiring
                // today is still listed, because only dates before today count as expired.
                if (c.optString("Scope").equals("singlemeal") || Store.parseDate(c.optString("ExpiryDate")).isBefore(Store.today())) continue;
                // For a logged-in user, once-per-user coupons already used are hidden. Guests see
                // them.
                if (r.user != null && c.optBoolean("OncePerUser") && st().couponUse.getOrDefault(c.optInt("VoucherID"), List.of()).contains(r.user.id)) continue;
                l.add(o("VoucherID", c.optInt("VoucherID"), "VoucherCode", c.optString("VoucherCode"), "OfferName", c.optString("OfferName"),
                        "Description", c.optString("Description"), "ExpiryDate", c.optString("ExpiryDate"), "IsOfferFeatured", c.optBoolean("IsOfferFeatured"),
                        "ImageURL", c.optString("ImageURL")));
            }
            return ok(l.isEmpty() ? "No offers right now" : "Offers", "Data", l);
        });
        // Both promo-code paths apply the coupon the same way; only the route name differs.
        on("POST", "checkout/applypromocode", true, r -> applyCoupon(open(r), r.user, r.s("VoucherCode")));
        on("POST", "checkout/applycouponcode", true, r -> applyCoupon(open(r), r.user, r.s("VoucherCode")));
        // Removing sets no coupon without checking that one was set, so removing twice succeeds
        // both times.
        on("POST", "checkout/removepromocode", true, r -> { Store.Checkout c = open(r); c.couponId = 0; return cartJson(c, "Coupon removed"); });
        on("POST", "checkout/removecouponcode", true, r -> { Store.Checkout c = open(r); c.couponId = 0; return cartJson(c, "Coupon removed"); });
        on("POST", "checkout/getcashboxamountdetails", true, r -> {
            Store.Checkout c = open(r);
            // A user with nothing available in the cash box gets a refusal instead of the amount
            // details.
            require(c.user().available(c) > 0, "Your cash box is empty");
            return withAll(ok("Cash box"), cashDetails(c));
        });
        on("POST", "checkout/utilizecashboxamount", true, r -> {
            Store.Checkout c = open(r);
            double avail = c.user().available(c);
            require(avail > 0, "Your cash box is empty");
            require(!c.orderIds.isEmpty(), "Your cart is empty");
            // Cash-box use is switched off while the totals are computed, so t.total is the amount
            // before any earlier cash-box deduction. Applying twice does not take money off twice.
            c.cashbox = false;
            Store.Totals t = c.totals();
            // The applied amount is the smaller of the box and the total. For example, 3 in the
            // box against 10 due applies 3, and 20 against 10 applies 10. A fresh detail id is
            // taken on each application.
            c.cashbox = true; c.cashApplied = Math.min(avail, t.total); c.cashDetailId = st().id();
            return cartJson(c, Store.kd(c.cashApplied) + " from your cash box is applied");
        });
        on("POST", "checkout/removeutilizecashboxamount", true, r -> {
            Store.Checkout c = open(r);
            // Only a cart with the cash box switched on can remove it.
            require(c.cashbox, "No cash box amount is applied");
            c.cashbox = false; c.cashApplied = 0; c.cashDetailId = 0;
            return cartJson(c, "Cash box amount removed");
        });
        on("POST", "payment/providers", true, r -> {
            // open() runs only for its checks, so providers are listed only for a checkout that is
            // still open.
            open(r);
            return ok("Payment methods", "Items", seed().optJSONArray("Providers"));
        });
        on("POST", "checkout/verifysubscriptions", true, r -> {
            Store.Checkout c = open(r);
            require(!c.orderIds.isEmpty(), "Your cart is empty");
            // Each order needs at least one delivery day. Plan-screen orders get theirs from
            // checkout/applystartdate.
            for (Store.Order o : c.orders()) require(!o.sched.isEmpty(), "Please select your subscription start date");
            return ok("Subscription verified", "TotalPayment", Store.kd(c.totals().total));
        });
        on("POST", "checkout/cashstatusupdation", true, r -> {
            Store.Checkout c = open(r);
            require(!c.orderIds.isEmpty(), "Your cart is empty");
            // The address must belong to the session user and lie in a served area. It is saved on
            // the checkout together with the payment method.
            Store.Address a = st().address(r.user, r.i("AddressID"));
            require(st().area(a.areaId) != null, "Sorry, we do not deliver to this address yet");
            // The provider id must exist in the seed's Providers list.
            require(st().named("Providers", "ID", r.i("PaymentProviderID")) != null, "Please choose a payment method");
            c.addressId = a.id; c.provider = r.i("PaymentProviderID");
            for (Store.Order o : c.orders()) require(!o.sched.isEmpty(), "Please select your subscription start date");
            // Only provider 3, cash, places the order at once. Other providers only save the
            // choice and leave the checkout open for payment/getpaymenthosted.
            if (c.provider != 3) return ok("Payment method saved, continue to pay", "UserCheckOutID", c.id);
            st().place(c, c.legacy ? 6 : 5, 3);   // the plan screens have no approval step: a cash plan order counts as approved
            return ok("Order placed successfully! Pay " + Store.kd(c.totals().total) + " in cash on delivery.", "UserCheckOutID", c.id, "CheckOutNumber", c.number);
        });
        on("POST", "payment/getpaymenthosted", true, r -> {
            // Udf1 carries the checkout id here. In the plan-screen flow, legacyPayment reads Udf1
            // as an order id instead.
            Store.Checkout c = st().checkoutOf(r.user, r.i("Udf1"));
            require(c.status == 0, "This order is already placed");
            require(!c.orderIds.isEmpty(), "Your cart is empty");
            require(c.addressId > 0, "Please select an address!");
            Store.Totals t = c.totals();
            // The amount must match the total to within 0.0005, less than one unit of the third
            // decimal. So 12.500 matches a total of 12.5, and 12.499 does not.
            require(Math.abs(t.total - r.d("Amt")) < 0.0005, "The amount " + Store.kd(r.d("Amt")) + " does not match the order total " + Store.kd(t.total));
            require(t.total > 0, "Nothing to pay");
            // PaymentType 2 is paid by card and any other value through knet. The provider
            // recorded below is the raw PaymentType.
            String kind = r.i("PaymentType") == 2 ? "visa" : "knet";
            // The payment is created in the v2 flavor and targets the checkout, which is how
            // cancelPayments and paymentOf find it later.
            Store.Payment p = st().newPayment(r.user, kind, "v2", c.id, t.total, r.s("returnUrl"), r.s("errorUrl"));
            c.provider = r.i("PaymentType");
            return ok("Payment created", "PaymentID", p.id, "URL", OutsideApi.pageUrl(p), "Data", "", "TrackID", p.track);
        });
        // The v2 cancel names a checkout, while the plan-screen cancel names an order and is
        // resolved to that order's checkout.
        on("POST", "subscription/paymentcancel", true, r -> cancelPayments(r.user, "v2", st().checkoutOf(r.user, r.i("UserCheckOutID")).id));
        on("POST", "subscription/cancelpayment", true, r -> cancelPayments(r.user, "legacy", st().orderOf(r.user, r.i("SubscriptionDetailID")).checkoutId));
    }

    static JSONObject cancelPayments(Store.User u, String flavor, int target) {
        int n = 0;
        // Every pending payment of this flavor, target and user is failed as cancelled, not just
        // the latest one.
        for (Store.Payment p : st().payments.values())
            if (p.state.equals("pending") && p.flavor.equals(flavor) && p.targetId == target && p.userId == u.id) { st().fail(p, "cancelled"); n++; }
        // When nothing was pending, the call fails, so a second cancel after a successful one is
        // refused.
        require(n > 0, "There is no payment in progress");
        return ok("Your payment was cancelled");
    }

    static JSONObject applyCoupon(Store.Checkout c, Store.User u, String code) {
        require(!code.isEmpty(), "Please enter a coupon code");
        require(!c.orderIds.isEmpty(), "Your cart is empty");
        JSONObject cp = st().coupon(code);
        // The coupon is checked against the cart's subtotal and the subscription scope before it
        // is set. A refused coupon leaves the old one in place.
        st().checkCoupon(cp, u, c.totals().sub, "subscription");
        c.couponId = cp.optInt("VoucherID");
        JSONObject res = cartJson(c, "");
        Store.Totals t = c.totals();
        // Message and MealsLabel are replaced with the coupon message taken from fresh totals, so
        // the reply shows the discount just applied.
        StubServer.J.put(res, "Message", c.couponMessage(t));
        StubServer.J.put(res, "MealsLabel", c.couponMessage(t));
        return res;
    }

    static void dropInvalidCoupon(Store.Checkout c) {
        if (c.couponId == 0) return;
        // Only a Fail from the check is caught. Any refusal clears the coupon, and other
        // exceptions still escape.
        try { st().checkCoupon(st().coupon(c.couponId), c.user(), c.totals().sub, "subscription"); } catch (StubServer.Fail f) { c.couponId = 0; }
    }

    // ------------------------------------------------------------------------------------------------ placed orders

    static JSONObject schedJson(Store.Sched s) {
        // Today already counts as passed, so a delivery day becomes utilised on the day itself.
        boolean passed = !s.date.isAfter(Store.today());
        return o("ScheduledID", s.id, "Date", Store.mdy(s.date), "ScheduledDate", Store.mdy(s.date), "IsSubscriptionDate", s.sub,
                "IsPassedDate", passed, "IsUtilizedDate", passed && s.sub);
    }

    static JSONObject orderJson(Store.Order o) {
        JSONObject p = o.pkg();
        List<JSONObject> sched = new ArrayList<>(), prefs = new ArrayList<>();
        // last starts at today, so the free days below never start in the past, even for an order
        // whose schedule has ended.
        LocalDate last = Store.today();
        for (Store.Sched s : o.sched) { sched.add(schedJson(s)); if (s.date.isAfter(last)) last = s.date; }
        if (o.editable())   // free days after the schedule, so days can be moved
            for (LocalDate d : st().nextDays(last.plusDays(1), Math.max(3, o.meals / 2)))
                sched.add(o("ScheduledID", 0, "Date", Store.mdy(d), "ScheduledDate", Store.mdy(d), "IsSubscriptionDate", false, "IsPassedDate", false, "IsUtilizedDate", false));
        // The order's saved preference ids mark which items are selected.
        for (int c : Store.ints(p.optJSONArray("PreferenceCategoryIDs"))) prefs.add(prefCategory(c, o.prefs));
        Store.Checkout c = o.checkout();
        // Amounts include the box price. NumberOfRemainingDays comes from o.remaining().
        return o("OrderID", o.id, "OrderNumber", o.number, "Name", o.name, "NumberOfMeals", o.meals, "NumberOfRemainingDays", o.remaining(),
                "PaymentStatus", Store.statusName(o.status), "StatusID", o.status, "TotalAmount", Store.kd(o.special + o.boxPrice),
                "ActualAmount", Store.kd(o.price + o.boxPrice), "FoodCategoryType", st().nameOf("FoodCategoryTypes", "FoodCategoryTypeID", o.foodTypeId),
                "FoodCategoryTypeID", o.foodTypeId, "MealType", st().nameOf("MealTypes", "MealTypeID", o.mealTypeId), "PackageURL", p.optString("ImageURL"),
                "PackageID", o.packageId, "CurryCount", p.optInt("CurryCount"), "NonCurryCount", p.optInt("NonCurryCount"),
                "CurryTypeIDs", p.optJSONArray("CurryTypeIDs"), "PreferenceCategories", prefs, "Schedules", sched, "UserCheckOutID", c.id);
    }

    static String addressLine(int id) {
        Store.Address a = st().addresses.get(id);
        // An address that has since been deleted gives an empty line instead of a failure.
        if (a == null) return "";
        JSONObject j = a.json();
        // The line reads, for example, "Home: Area, Block 1, Street 2, House 3".
        return j.optString("AddressName") + ": " + j.optString("AreaName") + ", Block " + j.optString("BlockNo") + ", Street " + j.optString("StreetNo")
                + ", House " + j.optString("HouseNo");
    }

    static Store.Payment paymentOf(Store.Checkout c) {
        Store.Payment last = null;
        // Payments of flavor "sm" are skipped. Among the rest, the last one targeting this
        // checkout in iteration order wins.
        for (Store.Payment p : st().payments.values()) if (!p.flavor.equals("sm") && p.targetId == c.id) last = p;
        return last;
    }

    static int shownStatus(Store.Checkout c) {
        if (c.status != 0) return c.status;
        // An open checkout shows 3 after a failed payment, 4 after a cancelled one, and 1
        // otherwise.
        return c.lastPayState.equals("failed") ? 3 : c.lastPayState.equals("cancelled") ? 4 : 1;
    }

    static void orders() {
        on("POST", "order/list", true, r -> {
            List<JSONObject> l = new ArrayList<>();
            List<Store.Checkout> mine = new ArrayList<>();
            // Inserting at index 0 reverses store order, so the newest checkout comes first. Open
            // carts and plan-screen checkouts are left out.
            for (Store.Checkout c : st().checkouts.values()) if (c.userId == r.user.id && c.status != 0 && !c.legacy) mine.add(0, c);
            for (Store.Checkout c : mine)
                l.add(o("CheckOutID", c.id, "CheckOutNumber", c.number, "Date", c.placedAt.format(Store.STAMP), "TotalAmount", c.totals().total,
                        "CheckOutStatusID", c.status, "StatusName", Store.statusName(c.status)));
            return ok(l.isEmpty() ? "No orders yet" : "Orders", "CheckOuts", l);
        });
        // The presence of UserCheckOutID picks the checkout view. Otherwise the plan-screen view
        // of a single order is returned.
        on("POST", "order/details", true, r -> r.body.has("UserCheckOutID") ? checkoutDetails(st().checkoutOf(r.user, r.i("UserCheckOutID")))
                : legacyDetails(st().orderOf(r.user, r.i("SubscriptionDetailID"))));
        on("POST", "order/updateorderschedule", true, r -> {
            Store.Order o = st().orderOf(r.user, r.i("OrderID"));
            require(o.editable(), "This order can no longer be changed");
            List<LocalDate> chosen = new ArrayList<>();
            for (JSONObject s : list(r.a("Schedules"))) if (s.optBoolean("IsSubscriptionDate")) chosen.add(Store.parseDate(s.optString("Date", s.optString("ScheduledDate"))));
            // Delivery days already passed are kept even when the request leaves them out, so
            // delivered meals can never be moved.
            for (Store.Sched s : o.sched) if (s.sub && !s.date.isAfter(Store.today()) && !chosen.contains(s.date)) chosen.add(s.date);
            // Duplicates count once. For example, 5 meals with 2 past days need 3 distinct future
            // days in the request.
            require(new LinkedHashSet<>(chosen).size() == o.meals, "Kindly select " + o.meals + " days!");
            List<Store.Sched> next = new ArrayList<>();
            // The TreeSet removes duplicates and sorts the days, so the schedule is stored in date
            // order.
            for (LocalDate d : new java.util.TreeSet<>(chosen)) {
                Store.Sched old = null;
                // A day that was already scheduled keeps its old entry, with its id and menu
                // choice, and its date is not checked again.
                for (Store.Sched s : o.sched) if (s.date.equals(d) && s.sub) old = s;
                if (old == null) {
                    // Only newly added days must be in the future and not off days. They get the
                    // package's default menu.
                    require(d.isAfter(Store.today()) && !st().isOffDay(d), "We do not deliver on " + Store.mdy(d));
                    old = new Store.Sched(st().id(), d, true);
                    JSONObject p = o.pkg();
                    old.menu = st().defaultMenu(d, o.foodTypeId, p.optInt("CurryCount"), p.optInt("NonCurryCount"), Store.ints(p.optJSONArray("CurryTypeIDs")));
                }
                next.add(old);
            }
            // The list is replaced only after every day has passed its checks, so a refused
            // request leaves the schedule unchanged.
            o.sched.clear();
            o.sched.addAll(next);
            st().note(r.user, "Delivery days of order #" + o.number + " were updated.", o.status, o.id, 0);
            return ok("Schedule Saved Successfully!", "Order", orderJson(o));
        });
        on("POST", "order/updateorderpreference", true, r -> {
            Store.Order o = st().orderOf(r.user, r.i("OrderID"));
            require(o.editable(), "This order can no longer be changed");
            List<Integer> ids = new ArrayList<>(), allowed = new ArrayList<>();
            for (int c : Store.ints(o.pkg().optJSONArray("PreferenceCategoryIDs")))
                for (JSONObject p : list(st().named("PreferenceCategories", "PreferenceCategoryID", c).optJSONArray("Preferences"))) allowed.add(p.optInt("PreferenceItemID"));
            // The first unknown item ends the request, and the stored preferences are left
            // unchanged.
            for (JSONObject x : list(r.a("PreferenceItemIds"))) { require(allowed.contains(x.optInt("PreferenceItemID")), "Unknown preference"); ids.add(x.optInt("PreferenceItemID")); }
            o.prefs = ids;
            return ok("Preference Saved Successfully!");
        });
        on("POST", "order/updateschedulemenu", true, r -> {
            Store.Order o = st().orderOf(r.user, r.i("OrderID"));
            require(o.editable(), "This order can no longer be changed");
            int n = 0;
            for (JSONObject um : list(r.a("UserMenuScheduled"))) {
                Store.Sched s = null;
                // Each entry must name a schedule of this order. A ScheduledID from another order
                // is refused.
                for (Store.Sched x : o.sched) if (x.id == um.optInt("ScheduledID")) s = x;
                require(s != null, "Unknown schedule " + um.optInt("ScheduledID"));
                // Today and past days cannot change their menu. Only days after today are
                // editable.
                require(s.date.isAfter(Store.today()), "The menu of " + Store.mdy(s.date) + " can no longer be changed");
                s.menu = checkMenu(s.date, o, Store.ints(um.optJSONArray("MenuItemIDs")));
                n++;
            }
            // A request with no entries is refused, and nothing was changed.
            require(n > 0, "Please select your menu item!");
            return ok("Menu saved for " + n + (n == 1 ? " day" : " days"));
        });
    }

    static JSONObject checkoutDetails(Store.Checkout c) {
        Store.Totals t = c.totals();
        Store.Payment p = paymentOf(c);
        List<JSONObject> rows = new ArrayList<>();
        for (Store.Order o : c.orders()) rows.add(orderJson(o));
        // Without any payment, KnetDetails is null. TransactionID is filled only once the payment
        // is paid.
        Object knet = p == null ? null : o("ReferenceID", p.ref, "TransactionID", p.state.equals("paid") ? p.tran : "", "PayId", p.id, "TrackId", p.track,
                "Date", p.doneAt == null ? p.created.format(Store.STAMP) : p.doneAt.format(Store.STAMP), "Amount", Store.kd(p.amount),
                "Message", p.state.equals("paid") ? "CAPTURED" : p.state.toUpperCase());
        // Provider 3 is cash, 2 is card and 1 is knet. A checkout without a provider shows an
        // empty type.
        String type = c.provider == 3 ? "Cash" : c.provider == 2 ? "VISA" : c.provider == 1 ? "KNET" : "";
        double refund = 0;
        // The refund is summed from cash-box credits whose remarks follow the pattern written by
        // subscription/savecanceldetails: "Refund for order #" followed by the checkout number in
        // parentheses.
        for (Store.Cash x : c.user().cash) if (x.type == 1 && x.remarks.startsWith("Refund for order #") && x.remarks.contains("(" + c.number + ")")) refund += x.amount;
        return ok("Order details", "UserCheckOutID", c.id, "CheckOutNumber", c.number, "StatusID", shownStatus(c), "StatusName", Store.statusName(shownStatus(c)),
                "PaymentType", type, "KnetDetails", knet, "Address", addressLine(c.addressId), "RefundedAmount", refund > 0 ? Store.kd(refund) : "",
                "SubTotal", Store.kd(t.sub), "TotalPayment", Store.kd(t.total), "DeliveryCharges", t.delivery == 0 ? "0.0" : Store.kd(t.delivery),
                "CouponMessage", c.couponMessage(t), "VoucherAppliedAmount", Store.kd(t.voucher), "CashBoxAppliedAmount", Store.kd(t.cash),
                "CashBackAppliedAmount", Store.kd(t.cashback), "IsVoucherApplied", t.voucher > 0, "IsCashBoxAmountApplied", t.cash > 0,
                "OrderDate", c.placedAt == null ? "" : c.placedAt.format(Store.STAMP), "Orders", rows);
    }

    // ------------------------------------------------------------------------------------------------ plan screens (legacy)

    static int mapId(int packageId, int foodTypeId) { return packageId * 100 + foodTypeId; }

    static JSONObject legacyDetails(Store.Order o) {
        Store.Checkout c = o.checkout();
        Store.Totals t = c.totals();
        Store.Payment p = paymentOf(c);
        int used = o.meals - o.remaining();
        // The price per meal includes the box. For example, 12 meals costing 24 in total come to 2
        // each, so 3 used meals are worth 6.
        double perMeal = o.meals == 0 ? 0 : (o.special + o.boxPrice) / o.meals;
        // PaymentInfo is null only when there is no payment and the order is not cash. A cash
        // order gets the method "Cash" with empty payment fields.
        Object payInfo = p == null && c.provider != 3 ? null : o("PaymentMethod", c.provider == 3 ? "Cash" : p.kind.toUpperCase(), "PaymentID", p == null ? "" : p.id,
                "PaymentTrackID", p == null ? "" : p.track, "PaymentTranID", p == null || !p.state.equals("paid") ? "" : p.tran,
                "PaidDate", p == null || !p.state.equals("paid") ? "" : p.doneAt.format(Store.STAMP));
        return ok("Order details", "PaymentInfo", payInfo, "MainInfo", o("SubscriptionDetailID", o.id, "KitchenID", o.kitchenId, "OrderNumber", o.id,
                "Status", Store.statusName(shownStatus(c)), "PaymentStatusID", shownStatus(c), "Name", o.name, "NumberOfMeals", String.valueOf(o.meals),
                "NumberOfDays", String.valueOf(o.days), "SavedPrice", Store.kd(t.actual - t.sub + t.voucher), "TotalPrice", Store.kd(t.total),
                "IsCashBoxAmountApplied", t.cash > 0, "CashBoxAppliedAmount", Store.m3(t.cash),
                "CancelInfo", o("NumberOfUsedMeals", String.valueOf(used), "UsedPrice", Store.kd(used * perMeal),
                        "NumberOfRemaingingMeals", String.valueOf(o.remaining()), "RefundAmount", Store.kd(refund(o)))));
    }

    /** Kitchen 2's plan screen has no food type or box choice: its meal counts carry map id 0. */
    static JSONObject legacyCategory(JSONObject p, boolean noTypes) {
        List<JSONObject> types = new ArrayList<>(), meals = new ArrayList<>(), boxes = new ArrayList<>();
        // Each food type gets a map id of packageId * 100 + foodTypeId. For example, package 4
        // with food type 2 gives 402.
        for (int f : Store.ints(p.optJSONArray("FoodCategoryTypeIDs")))
            types.add(o("FoodCategoryTypeID", f, "FoodCategoryTypeMapID", mapId(p.optInt("PackageID"), f), "Name", st().nameOf("FoodCategoryTypes", "FoodCategoryTypeID", f)));
        for (int m : Store.ints(p.optJSONArray("MealTypeIDs"))) {
            List<JSONObject> cuisines = new ArrayList<>();
            for (JSONObject cu : list(seed().optJSONArray("CusineTypes"))) {
                List<JSONObject> counts = new ArrayList<>();
                // Without food types, each plan gives one count row with map id 0. Otherwise each
                // plan gives one row per food type.
                for (JSONObject pl : list(p.optJSONArray("Plans"))) for (int f : noTypes ? List.of(0) : Store.ints(p.optJSONArray("FoodCategoryTypeIDs")))
                    counts.add(o("Count", pl.optInt("NoOfMeals"), "FoodCategoryTypeMapID", f == 0 ? 0 : mapId(p.optInt("PackageID"), f), "Name", pl.optInt("NoOfMeals") + " meals"));
                cuisines.add(o("CusineTypeID", cu.optInt("CusineTypeID"), "Name", cu.optString("Name"), "NoOfMeals", counts));
            }
            meals.add(o("MealTypeID", m, "Name", st().nameOf("MealTypes", "MealTypeID", m), "CusineTypes", cuisines));
        }
        // The full list of seed boxes is offered for every package.
        for (JSONObject b : list(seed().optJSONArray("PackageBoxes"))) boxes.add(b);
        return o("FoodCategoryID", p.optInt("PackageID"), "Name", p.optString("Name"), "ShortDesc", p.optString("ShortDescription"),
                "ImageURL", p.optString("ImageURL"), "CategoryTypes", types, "MealTypes", meals, "PackageBoxes", boxes);
    }

    /** A plan chosen on the plan screens, with its price; throws when the combination does not exist. */
    static Object[] legacyPlan(StubServer.Req r, String countKey) {
        JSONObject p = st().pkg(r.i("FoodCategoryID"));
        require(p != null && !p.optBoolean("IsAdvertisementBanner"), "Please choose a category");
        // FoodCategoryTypeID 0 is accepted for the kitchen whose screen has no food type choice.
        // subscription/save then uses the package's first type.
        require(Store.ints(p.optJSONArray("FoodCategoryTypeIDs")).contains(r.i("FoodCategoryTypeID")) || r.i("FoodCategoryTypeID") == 0, "Please choose a food type");
        require(Store.ints(p.optJSONArray("MealTypeIDs")).contains(r.i("MealTypeID")), "Please choose a meal type");
        require(st().named("CusineTypes", "CusineTypeID", r.i("CusineTypeID")) != null, "Please choose a cuisine");
        JSONObject plan = null;
        // The count is read from countKey, because the price route and the save route send it
        // under different names. When plans share a count, the last one wins.
        for (JSONObject pl : list(p.optJSONArray("Plans"))) if (pl.optInt("NoOfMeals") == r.i(countKey)) plan = pl;
        require(plan != null, "Please choose the number of meals");
        // Kitchen 2 with no box chosen gets a free built-in box. Every other request must name a
        // seed box.
        JSONObject box = r.i("PackageBoxID") == 0 && kitchen(r.i("KitchenID")) == 2 ? o("PackageBoxID", 0, "Price", 0.0, "IsTiffinAvailable", true)
                : st().named("PackageBoxes", "PackageBoxID", r.i("PackageBoxID"));
        require(box != null, "Please choose a box type");
        // A box that exists but is not available for tiffin is refused.
        require(box.optBoolean("IsTiffinAvailable"), "This box type is not available");
        // The caller receives the package, the plan and the box, in that order, and casts each
        // element back.
        return new Object[]{p, plan, box};
    }

    static void legacy() {
        on("POST", "subscription/details", false, r -> {
            List<JSONObject> cats = new ArrayList<>();
            // Advertisement banners are not offered on the plan screens. Kitchen 2 gets categories
            // without food types.
            for (JSONObject p : list(seed().optJSONArray("Packages"))) if (!p.optBoolean("IsAdvertisementBanner")) cats.add(legacyCategory(p, kitchen(r.i("KitchenID")) == 2));
            return ok("Plans", "Categories", cats, "TiffinUnAvailableMessage", "The steel tiffin is not available for this plan",
                    "TiffinBoxChargeMessage", "A steel tiffin costs " + Store.kd(st().named("PackageBoxes", "PackageBoxID", 1).optDouble("Price")) + " extra");
        });
        on("POST", "subscription/pricedetails", false, r -> {
            Object[] x = legacyPlan(r, "NoOfMeals");
            JSONObject p = (JSONObject) x[0], plan = (JSONObject) x[1], box = (JSONObject) x[2];
            // Both prices include the box. For example, a plan at 30 with a special price of 25
            // and a box at 2 gives actual 32, price 27, saving 5.
            double actual = plan.optDouble("Price") + box.optDouble("Price"), price = Store.special(p, plan) + box.optDouble("Price");
            List<LocalDate> dates = st().nextDays(Store.today().plusDays(1), plan.optInt("NoOfMeals"));
            // The validity is the calendar span of the next NoOfMeals delivery days from tomorrow,
            // first to last inclusive.
            int days = (int) (dates.get(dates.size() - 1).toEpochDay() - dates.get(0).toEpochDay()) + 1;
            return ok("Price", "ActualPrice", Store.kd(actual), "DiscountedPrice", Store.kd(price), "SavedPrice", Store.kd(actual - price),
                    "DiscountMessage", actual > price ? "You save " + Store.kd(actual - price) : "", "NoOfDays", days,
                    "PriceDetailMessage", plan.optInt("NoOfMeals") + " meals for " + Store.kd(price), "ValidityCaption", "Valid for " + days + " days");
        });
        on("POST", "subscription/save", true, r -> {
            Object[] x = legacyPlan(r, "NumberOfMeals");
            JSONObject p = (JSONObject) x[0], plan = (JSONObject) x[1], box = (JSONObject) x[2];
            Store.Order o;
            // A positive SubscriptionDetailID edits that order while its checkout is still open.
            // Otherwise a new plan-screen checkout with exactly one order is created.
            if (r.i("SubscriptionDetailID") > 0) {
                o = st().orderOf(r.user, r.i("SubscriptionDetailID"));
                require(o.checkout().status == 0, "This order is already placed");
            } else {
                Store.Checkout c = st().new Checkout(r.user.id, "");
                c.legacy = true;
                st().checkouts.put(c.id, c);
                o = st().new Order(c.id);
                st().orders.put(o.id, o);
                c.orderIds.add(o.id);
            }
            // Without a food type, the package's first one is used.
            int food = r.i("FoodCategoryTypeID") > 0 ? r.i("FoodCategoryTypeID") : Store.ints(p.optJSONArray("FoodCategoryTypeIDs")).get(0);
            o.packageId = p.optInt("PackageID"); o.dayMapId = plan.optInt("DayMapID"); o.mealTypeId = r.i("MealTypeID"); o.foodTypeId = food;
            o.cuisineId = r.i("CusineTypeID"); o.boxId = box.optInt("PackageBoxID"); o.boxPrice = box.optDouble("Price");
            o.meals = plan.optInt("NoOfMeals"); o.price = plan.optDouble("Price"); o.special = Store.special(p, plan); o.name = p.optString("Name");
            // NumberOfDays is taken from the request. The schedule is cleared, so a start date
            // must be applied again after every save.
            o.days = r.i("NumberOfDays"); o.sched.clear(); o.kitchenId = kitchen(r.i("KitchenID"));
            return ok("Your plan is in the cart", "SubscriptionDetailID", o.id);
        });
        on("POST", "subscription/editdetails", true, r -> {
            Store.Order o = st().orderOf(r.user, r.i("SubscriptionDetailID"));
            require(o.checkout().status == 0, "This order is already placed");
            // The map id is rebuilt with the same packageId * 100 + foodTypeId rule the plan list
            // used, so the screen can find the saved choice again.
            int map = mapId(o.packageId, o.foodTypeId);
            return ok("Plan", "SubscriptionDetailID", o.id, "Category", o("FoodCategoryID", o.packageId, "FoodCategoryTypeMapID", map,
                    "CategoryType", o("FoodCategoryTypeID", o.foodTypeId, "FoodCategoryTypeMapID", map),
                    "MealType", o("MealTypeID", o.mealTypeId, "CusineType", o("CusineTypeID", o.cuisineId, "NoOfMeal", o("Count", o.meals, "FoodCategoryTypeMapID", map))),
                    "PackageBox", o("PackageBoxID", o.boxId)));
        });
        on("POST", "checkout/details", true, r -> {
            // No open-checkout check is made here, so placed plan orders can still be viewed.
            Store.Order o = st().orderOf(r.user, r.i("SubscriptionDetailID"));
            Store.Checkout c = o.checkout();
            Store.Totals t = c.totals();
            List<JSONObject> weekends = new ArrayList<>(), holidays = new ArrayList<>();
            for (int w : Store.ints(st().settings.optJSONArray("Weekends"))) weekends.add(o("WeekendDay", w));
            for (int i = 0; i < st().settings.optJSONArray("Holidays").length(); i++) holidays.add(o("Date", st().settings.optJSONArray("Holidays").optString(i)));
            // SubTotal excludes the box total, which is sent separately as PackageBoxTotal.
            return ok("Cart", "Details", o("SubscriptionDetailID", o.id, "OrderNumber", o.number, "FoodCategory", o.name,
                    "FoodCategoryType", st().nameOf("FoodCategoryTypes", "FoodCategoryTypeID", o.foodTypeId), "MealType", st().nameOf("MealTypes", "MealTypeID", o.mealTypeId),
                    "CusineType", st().nameOf("CusineTypes", "CusineTypeID", o.cuisineId), "SubTotal", Store.kd(t.sub - t.box), "PackageBoxTotal", Store.kd(t.box),
                    "DeliveryCharges", Store.kd(t.delivery), "VoucherTotal", Store.kd(t.voucher), "PackageBoxID", o.boxId, "TotalPayment", Store.kd(t.total),
                    "IsVoucherApplied", c.couponId > 0, "IsCashBoxAmountApplied", c.cashbox, "UserCashBoxDetailID", c.cashDetailId,
                    "CashBoxAppliedAmount", Store.m3(t.cash), "FoodCategoryImageUrl", o.pkg().optString("ImageURL"), "StatusID", shownStatus(c),
                    "StartDate", o.sched.isEmpty() ? "" : Store.mdy(o.sched.get(0).date), "AddressID", c.addressId),
                    "Weekends", weekends, "CustomHolidays", holidays, "CashBoxAvailableAmount", r.user.available(c));
        });
        on("POST", "checkout/applystartdate", true, r -> {
            Store.Order o = st().orderOf(r.user, r.i("SubscriptionDetailID"));
            require(o.checkout().status == 0, "This order is already placed");
            LocalDate start = Store.parseDate(r.s("StartDate"));
            require(start.isAfter(Store.today()), "The start date must be after today");
            require(!st().isOffDay(start), "We do not deliver on " + Store.mdy(start));
            // st().startOn builds the schedule. The reply below reads its last day, so the
            // schedule must not be empty after this call.
            st().startOn(o, start);
            return ok("Your meals start on " + Store.mdy(start) + " and end on " + Store.mdy(o.sched.get(o.sched.size() - 1).date));
        });
        on("POST", "checkout/getcouponcode", true, r -> {
            open(r);
            List<JSONObject> l = new ArrayList<>();
            // Single-meal coupons and expired coupons are skipped, but once-per-user coupons are
            // not filtered here.
            for (JSONObject c : list(seed().optJSONArray("Coupons")))
                if (!c.optString("Scope").equals("singlemeal") && !Store.parseDate(c.optString("ExpiryDate")).isBefore(Store.today()))
                    l.add(o("VoucherID", String.valueOf(c.optInt("VoucherID")), "VoucherCode", c.optString("VoucherCode"), "Description", c.optString("Description")));
            return ok("Coupons", "Vouchers", l);
        });
        on("POST", "checkout/removefromcart", true, r -> {
            Store.Order o = st().orderOf(r.user, r.i("SubscriptionDetailID"));
            Store.Checkout c = o.checkout();
            require(c.status == 0, "This order is already placed");
            c.orderIds.remove((Integer) o.id);
            st().orders.remove(o.id);
            // A plan-screen checkout holds only this one order, so the whole checkout is removed.
            // A v2 checkout stays, even when it is now empty.
            if (c.legacy) st().checkouts.remove(c.id);
            return ok("Your cart is cleared");
        });
        on("POST", "subscription/process", true, r -> legacyPayment(r, "knet"));
        // The card route differs only in the payment kind, which also changes how legacyPayment
        // reads the amount.
        on("POST", "testapi/Gateway", true, r -> legacyPayment(r, "visa"));
        on("POST", "subscription/savecanceldetails", true, r -> {
            Store.Order o = st().orderOf(r.user, r.i("SubscriptionDetailID"));
            // Only statuses 2, 5 and 6 can be cancelled, the same approved statuses that refund()
            // and active() accept.
            require(o.status == 2 || o.status == 5 || o.status == 6, "This order cannot be cancelled");
            // The refund and the remaining count are taken before the status changes and before
            // future days are dropped. refund() returns 0 for a cancelled order and depends on the
            // remaining meals.
            double refund = refund(o);
            int left = o.remaining();
            o.status = 10;
            // Days after today are dropped, while delivered days stay in the schedule.
            o.sched.removeIf(s -> s.date.isAfter(Store.today()));
            boolean allDone = true;
            for (Store.Order x : o.checkout().orders()) allDone &= x.status == 10;
            // The checkout is marked cancelled only when every order in it is cancelled.
            if (allDone) o.checkout().status = 10;
            // The remark holds the order number and the checkout number in parentheses.
            // checkoutDetails matches this exact pattern to report RefundedAmount.
            if (refund > 0) r.user.credit(refund, "Refund for order #" + o.number + " (" + o.checkout().number + ")");
            st().note(r.user, "Order #" + o.number + " is cancelled." + (refund > 0 ? " " + Store.kd(refund) + " is refunded to your cash box." : ""), 10, o.id, 0);
            return ok("Your subscription is cancelled. " + left + " unused meals" + (refund > 0 ? ", " + Store.kd(refund) + " refunded to your cash box." : "."),
                    "RefundAmount", Store.kd(refund));
        });
        on("POST", "subscription/orders", true, r -> {
            java.util.Map<String, List<JSONObject>> groups = new java.util.LinkedHashMap<>();
            List<Store.Order> mine = new ArrayList<>();
            // Orders of placed checkouts are gathered newest first, v2 checkouts included.
            for (Store.Order o : st().orders.values()) if (o.checkout().userId == r.user.id && o.checkout().status != 0) mine.add(0, o);
            for (Store.Order o : mine)
                groups.computeIfAbsent(Store.mdy(o.checkout().placedAt.toLocalDate()), k -> new ArrayList<>()).add(o("OrderNumber", o.number,
                        "FoodCategory", o.name, "FoodCategoryType", st().nameOf("FoodCategoryTypes", "FoodCategoryTypeID", o.foodTypeId),
                        "MealType", st().nameOf("MealTypes", "MealTypeID", o.mealTypeId), "CusineType", st().nameOf("CusineTypes", "CusineTypeID", o.cuisineId),
                        "TotalCost", Store.r3(o.special + o.boxPrice), "SubscriptionStatus", Store.statusName(o.status), "SubscriptionStatusID", o.status,
                        "SubscriptionDetailID", o.id));
            List<JSONObject> l = new ArrayList<>();
            groups.forEach((d, os) -> l.add(o("Date", d, "Orders", os)));
            return ok(l.isEmpty() ? "No orders yet" : "Orders", "DateGroup", l);
        });
        on("POST", "dashboard/getapprovedsubscriptions", true, r -> ok("Subscriptions", "Subscriptions", active(r.user)));
        // The preference screen gets the same list of active subscriptions as the dashboard.
        on("POST", "preference/details", true, r -> ok("Subscriptions", "Subscriptions", active(r.user)));
        on("POST", "dashboard/getall", false, r -> {
            int unread = 0;
            // Guests always see 0 unread notifications.
            if (r.user != null) for (Store.Note n : st().notes) if (n.userId == r.user.id && !n.read) unread++;
            Object pending = null;
            // When several open plan-screen carts exist, the last one in iteration order wins. Its
            // first order is reported as pending.
            if (r.user != null) for (Store.Checkout c : st().checkouts.values())
                if (c.userId == r.user.id && c.legacy && c.status == 0 && !c.orderIds.isEmpty())
                    pending = o("SubscriptionDetailID", c.orderIds.get(0), "SubscriptionStatusID", shownStatus(c));
            List<JSONObject> imgs = new ArrayList<>();
            for (int i = 0; i < st().settings.optJSONArray("NewImages").length(); i++) imgs.add(o("ImageURL", st().settings.optJSONArray("NewImages").getString(i)));
            return ok("Dashboard", "AppVersions", List.of(o("OS", "Android", "Version", st().settings.optString("LatestAndroidVersion"))),
                    "IsAndroidAppVersion", versionOk(r.s("AppVersion")), "NotificationCount", unread, "PendingSubscription", pending, "NewImages", imgs,
                    "KitchenID", kitchen(r.i("KitchenID")));
        });
        on("POST", "schedule/getdetails", true, r -> {
            Store.Order o = st().orderOf(r.user, r.i("SubscriptionDetailID"));
            // The schedule exists only after a start date has been applied.
            require(!o.sched.isEmpty(), "Please choose a start date first");
            JSONObject p = o.pkg();
            // The calendar runs from the first delivery day to 7 days after the last, so days can
            // be moved a week later. For example, 10 delivery days ending on day 14 are shown up
            // to day 21.
            LocalDate start = o.sched.get(0).date, end = o.sched.get(o.sched.size() - 1).date.plusDays(7);
            List<JSONObject> days = new ArrayList<>(), weekends = new ArrayList<>(), holidays = new ArrayList<>();
            for (LocalDate d = start; !d.isAfter(end); d = d.plusDays(1)) {
                Store.Sched s = null;
                // Only chosen delivery days count. A free day in the range shows no selection.
                for (Store.Sched x : o.sched) if (x.date.equals(d) && x.sub) s = x;
                boolean passed = !d.isAfter(Store.today());
                List<JSONObject> items = new ArrayList<>();
                for (JSONObject m : st().menuOf(d, o.foodTypeId))
                    items.add(o("ItemID", m.optInt("MenuItemID"), "Name", m.optString("ItemName"), "ImageURL", m.optString("MenuIconUrl"),
                            "Selected", s != null && s.menu.contains(m.optInt("MenuItemID"))));
                days.add(o("Date", Store.mdy(d), "IsSubscriptionDate", s != null, "IsPassedDate", passed, "IsHoliday", st().isOffDay(d),
                        "IsUtilizedDate", passed && s != null, "IsNoSubscriptionFutureDate", !passed && s == null, "Items", st().isOffDay(d) ? null : items));
            }
            for (int w : Store.ints(st().settings.optJSONArray("Weekends"))) weekends.add(o("WeekendDay", w));
            for (int i = 0; i < st().settings.optJSONArray("Holidays").length(); i++) holidays.add(o("Date", st().settings.optJSONArray("Holidays").optString(i)));
            // MaxItemCount is the package's CurryCount, the only item limit this screen receives.
            return ok("Schedule", "MaxItemCount", p.optInt("CurryCount"), "NumberOfMeals", o.meals, "NumberOfDays", o.days,
                    "NumberOfRemainingDays", o.remaining(), "StartDate", Store.mdy(start), "Details", days, "Weekends", weekends, "CustomHolidays", holidays,
                    "Subscriptions", active(r.user));
        });
        on("POST", "schedule/changedates", true, r -> {
            Store.Order o = st().orderOf(r.user, r.i("SubscriptionDetailID"));
            require(o.editable(), "This order can no longer be changed");
            // The TreeMap keeps one entry per date in date order, so the saved schedule is sorted.
            java.util.Map<LocalDate, Store.Sched> by = new java.util.TreeMap<>();
            for (Store.Sched s : o.sched) if (s.sub) by.put(s.date, s);
            for (JSONObject ch : list(r.a("ChangedDates"))) {
                LocalDate d = Store.parseDate(ch.optString("Date"));
                // Changes to today or to past days are silently skipped instead of refused.
                if (!d.isAfter(Store.today())) continue;
                if (!ch.optBoolean("IsSubscriptionDate")) { by.remove(d); continue; }
                require(!st().isOffDay(d), "We do not deliver on " + Store.mdy(d));
                // An existing day keeps its schedule entry. A new day gets a fresh id.
                Store.Sched s = by.computeIfAbsent(d, k -> new Store.Sched(st().id(), k, true));
                List<Integer> items = new ArrayList<>();
                // Items come as comma-separated text, and parts that are not whole numbers are
                // dropped. For example, "12, 15,x" gives 12 and 15.
                for (String id : ch.optString("Items").split(",")) if (id.trim().matches("\\d+")) items.add(Integer.parseInt(id.trim()));
                if (!items.isEmpty()) s.menu = checkMenu(d, o, items);
                else if (s.menu.isEmpty()) { JSONObject p = o.pkg(); s.menu = st().defaultMenu(d, o.foodTypeId, p.optInt("CurryCount"), p.optInt("NonCurryCount"), Store.ints(p.optJSONArray("CurryTypeIDs"))); }
            }
            // After all changes, exactly the order's meal count must remain.
            require(by.size() == o.meals, "Please select " + o.meals + " days");
            o.sched.clear();
            o.sched.addAll(by.values());
            return ok("Your schedule is saved", "SubscriptionDetailID", o.id, "OrderNumber", o.id, "KitchenID", o.kitchenId);
        });
        on("POST", "preference/subscriptionpreferences", true, r -> {
            Store.Order o = st().orderOf(r.user, r.i("SubscriptionDetailID"));
            JSONObject p = o.pkg();
            List<JSONObject> types = new ArrayList<>(), groups = new ArrayList<>();
            for (int f : Store.ints(p.optJSONArray("FoodCategoryTypeIDs"))) types.add(o("ID", f, "Name", st().nameOf("FoodCategoryTypes", "FoodCategoryTypeID", f)));
            for (int c : Store.ints(p.optJSONArray("PreferenceCategoryIDs"))) {
                // The selections come from prefCategory, then are reshaped into the ID, Name,
                // ImageURL and Selected keys this screen reads.
                JSONObject cat = prefCategory(c, o.prefs);
                List<JSONObject> items = new ArrayList<>();
                for (JSONObject it : list(cat.getJSONArray("Preferences")))
                    items.add(o("ID", it.optInt("PreferenceItemID"), "Name", it.optString("Name"), "ImageURL", it.optString("ImageURL"), "Selected", it.optBoolean("Selected")));
                groups.add(o("Name", cat.optString("PreferenceCategoryName"), "Items", items));
            }
            // Unapproved orders still get their preferences, with a pending message.
            boolean approved = o.status == 2 || o.status == 5 || o.status == 6;
            return ok("Preferences", "CategoryTypes", types, "Preferences", groups, "CategoryTypeID", o.foodTypeId, "OrderNumber", o.id,
                    "IsApproved", approved, "PendingApprovalMessage", approved ? "" : "Your order is not confirmed yet");
        });
        on("POST", "preference/savedetails", true, r -> {
            Store.Order o = st().orderOf(r.user, r.i("SubscriptionDetailID"));
            List<Integer> allowed = new ArrayList<>();
            for (int c : Store.ints(o.pkg().optJSONArray("PreferenceCategoryIDs")))
                for (JSONObject p : list(st().named("PreferenceCategories", "PreferenceCategoryID", c).optJSONArray("Preferences"))) allowed.add(p.optInt("PreferenceItemID"));
            List<Integer> ids = Store.ints(r.a("ItemIDs"));
            // The first item outside the package's categories ends the request, and nothing is
            // saved. Unlike the v2 route, the order's state is not checked.
            for (int id : ids) require(allowed.contains(id), "Unknown preference " + id);
            o.prefs = ids;
            return ok("Your food preferences are saved");
        });
        on("POST", "preference/savechangecategorytype", true, r -> {
            Store.Order o = st().orderOf(r.user, r.i("SubscriptionDetailID"));
            require(o.editable(), "This order can no longer be changed");
            List<Integer> types = Store.ints(o.pkg().optJSONArray("FoodCategoryTypeIDs"));
            // A plan with one food type cannot switch.
            require(types.size() > 1, "This plan has only one food category");
            // The food type moves to the next in the package's list, wrapping around. For types 1,
            // 3, 5 with 5 current, index 2 becomes (2 + 1) % 3 = 0, so type 1. A current type not
            // in the list gives index -1, so the first type.
            o.foodTypeId = types.get((types.indexOf(o.foodTypeId) + 1) % types.size());
            JSONObject p = o.pkg();
            // Only days after today get the new type's default menu; earlier choices are dropped.
            for (Store.Sched s : o.sched) if (s.date.isAfter(Store.today()))
                s.menu = st().defaultMenu(s.date, o.foodTypeId, p.optInt("CurryCount"), p.optInt("NonCurryCount"), Store.ints(p.optJSONArray("CurryTypeIDs")));
            return ok("Food category changed to " + st().nameOf("FoodCategoryTypes", "FoodCategoryTypeID", o.foodTypeId));
        });
    }

    /** What cancelling gives back: the unused meals' share of what was paid online, or of the cash box used. */
    static double refund(Store.Order o) {
        Store.Checkout c = o.checkout();
        Store.Totals t = c.totals();
        // There is no refund without meals or subtotal, or unless the order is in an approved
        // status, 2, 5 or 6.
        if (o.meals == 0 || t.sub == 0 || !(o.status == 2 || o.status == 5 || o.status == 6)) return 0;
        // For a cash order, only the cash-box part counts as paid. For an online order, the total
        // plus cash box, minus delivery, counts.
        double paid = c.provider == 3 ? t.cash : t.total + t.cash - t.delivery;
        // The refund is paid times the order's share of the subtotal, times the unused share of
        // meals. For example, paid 20, an order of 10 in a subtotal of 20, and 6 of 12 meals left
        // give 20 × 0.5 × 0.5 = 5.
        return Store.r3(paid * (o.special + o.boxPrice) / t.sub * o.remaining() / o.meals);
    }

    static List<JSONObject> active(Store.User u) {
        List<JSONObject> l = new ArrayList<>();
        for (Store.Order o : st().orders.values())
            if (o.checkout().userId == u.id && (o.status == 2 || o.status == 5 || o.status == 6) && o.remaining() > 0)
                l.add(o("SubscriptionDetailID", o.id, "OrderNumber", o.id, "Name", o.name, "KitchenID", o.kitchenId));
        return l;
    }

    static JSONObject legacyPayment(StubServer.Req r, String kind) {
        // Udf1 carries the order id here. In the v2 flow, payment/getpaymenthosted reads it as a
        // checkout id.
        Store.Order o = st().orderOf(r.user, r.i("Udf1"));
        Store.Checkout c = o.checkout();
        require(c.status == 0, "This order is already placed");
        require(c.addressId > 0, "Please select your delivery address");
        Store.Totals t = c.totals();
        // The card amount arrives in thousandths. For example, Amt 12500 becomes 12.5 before the
        // comparison.
        double amt = kind.equals("visa") ? r.d("Amt") / 1000.0 : r.d("Amt");
        // The amount must match the total to within 0.0005, the same tolerance as the v2 payment.
        require(Math.abs(t.total - amt) < 0.0005, "The amount " + Store.kd(amt) + " does not match the order total " + Store.kd(t.total));
        require(t.total > 0, "Nothing to pay");
        Store.Payment p = st().newPayment(r.user, kind, "legacy", c.id, t.total, r.s("returnUrl"), r.s("errorUrl"));
        // Udf1 is kept on the payment as sent.
        p.udf1 = r.s("Udf1");
        return ok("Payment created", "PaymentID", p.id, "URL", OutsideApi.pageUrl(p), "TrackID", p.track);
    }
}
