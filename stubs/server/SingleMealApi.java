// Stand-in for the app's backend: the single-meal endpoints under /whitelabel/api (banner blocks, menu listing,
// cart, delivery checks, companies, checkout with vouchers / company discount / cash box, payment choice and
// payment requests, order details, cancel and history). State lives in Store.
import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SingleMealApi {
    static Store st() { return StubServer.store; }
    static JSONObject sm() { return st().seed.optJSONObject("SingleMeal"); }
    static JSONObject ok(String msg, Object... kv) { return StubServer.J.ok(msg, kv); }
    static JSONObject o(Object... kv) { return StubServer.J.o(kv); }
    static List<JSONObject> list(JSONArray a) { return Store.list(a); }
    static void require(boolean c, String m) { if (!c) throw new StubServer.Fail(m); }
    static void on(String method, String path, boolean login, StubServer.Handler h) { StubServer.on(method, path, login, h); }
    static final String[] STATUS = {"", "Pending payment", "Confirmed", "Payment failed", "Cancelled", "Delivered", "Confirmed (cash on delivery)"};

    static int status(Store.SmOrder o) { return o.placed && (o.status == 2 || o.status == 6) && o.date.isBefore(Store.today()) ? 5 : o.status; }

    static boolean availableOn(JSONObject item, LocalDate d) { return item.optJSONArray("Days").toString().contains("\"" + Store.day3(d) + "\""); }

    static JSONObject addonJson(JSONObject a, int count) {
        return o("AddOnCategoryItemID", a.optInt("ID"), "AddOnProductItemID", a.optInt("ID"), "AddOnCategoryItemName", a.optString("Name"),
                "AddOnProductItemName", a.optString("Name"), "Name", a.optString("Name"), "DiscountedPrice", a.optDouble("Price"),
                "ImageURL", "https://shop.example/images/addon-" + a.optInt("ID") + ".png", "IsAddedToCart", count > 0, "TotalCartItemCount", count, "TotalNumber", count);
    }

    static List<JSONObject> addonGroups(JSONObject item, Store.SmLine line) {
        List<JSONObject> groups = new ArrayList<>();
        for (JSONObject c : list(item.optJSONArray("AddOns"))) {
            List<JSONObject> items = new ArrayList<>();
            for (JSONObject a : list(c.optJSONArray("Items"))) items.add(addonJson(a, line == null ? 0 : line.addons.getOrDefault(a.optInt("ID"), 0)));
            groups.add(o("AddOnCategoryID", c.optInt("AddOnCategoryID"), "AddOnCategoryName", c.optString("AddOnCategoryName"), "AddOnItems", items));
        }
        return groups;
    }

    static Store.SmLine line(Store.SmCart cart, int itemId) { for (Store.SmLine l : cart.lines) if (l.itemId == itemId) return l; return null; }

    /** Applies Items[{ItemID, TotalNumber, AddOnItems[{AddOnItemID, TotalNumber}]}] to the cart; TotalNumber 0 removes the line. */
    static void applyItems(Store.SmCart cart, JSONArray items, boolean add) {
        int max = sm().optInt("MaxProductCount", 10);
        require(items.length() > 0, "Please choose an item");
        for (JSONObject x : list(items)) {
            JSONObject item = st().smItem(x.optInt("ItemID"));
            require(item != null, "Item not found");
            Store.SmLine l = line(cart, item.optInt("ItemID"));
            int qty = x.optInt("TotalNumber") + (add && l != null ? l.qty : 0);
            require(qty <= max, "You can order at most " + max + " of " + item.optString("ItemName"));
            if (qty <= 0) { if (l != null) cart.lines.remove(l); continue; }
            if (l == null) { l = new Store.SmLine(); l.itemId = item.optInt("ItemID"); cart.lines.add(l); }
            l.qty = qty;
            JSONArray adds = x.optJSONArray("AddOnItems");
            if (adds != null) for (JSONObject a : list(adds)) {
                require(Store.smAddon(item, a.optInt("AddOnItemID")) != null, "Add-on " + a.optInt("AddOnItemID") + " does not belong to " + item.optString("ItemName"));
                if (a.optInt("TotalNumber") > 0) l.addons.put(a.optInt("AddOnItemID"), qty); else l.addons.remove(a.optInt("AddOnItemID"));
            }
        }
    }

    static JSONObject cartLine(Store.SmCart cart, Store.SmLine l) {
        JSONObject it = st().smItem(l.itemId);
        StringBuilder tags = new StringBuilder();
        for (int t : Store.ints(it.optJSONArray("TagIDs"))) tags.append(tags.length() == 0 ? "" : ",").append(t);
        return o("CartID", cart.id, "ProductItemID", l.itemId, "ProductItemName", it.optString("ItemName"), "DiscountedPrice", it.optDouble("DiscountedPrice"),
                "Price", it.optDouble("Price"), "TotalNumber", l.qty, "TotalAmount", st().smLineTotal(l, "DiscountedPrice"),
                "ImageURL", "https://shop.example/images/sm-item-" + l.itemId + ".png", "ProductTagIDs", tags.toString(), "AddOnCategories", addonGroups(it, l),
                "AvailableDays", days(it));
    }

    static List<JSONObject> days(JSONObject item) {
        List<JSONObject> l = new ArrayList<>();
        for (String d : new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"})
            l.add(o("Day", d, "IsAvailable", item.optJSONArray("Days").toString().contains("\"" + d + "\"")));
        return l;
    }

    static String addressType(Store.SmOrder o) { return o.company ? "Company" : "Personal"; }

    /** The order with every amount the payment, summary and confirmation screens read. */
    static JSONObject orderJson(Store.SmOrder o, String msg) {
        Store.SmTotals t = o.totals();
        List<JSONObject> items = new ArrayList<>();
        for (Store.SmLine l : o.lines) {
            JSONObject it = st().smItem(l.itemId);
            List<JSONObject> adds = new ArrayList<>();
            for (Map.Entry<Integer, Integer> e : l.addons.entrySet()) {
                JSONObject a = Store.smAddon(it, e.getKey());
                if (a != null && e.getValue() > 0) adds.add(o("Name", a.optString("Name"), "TotalAmount", Store.r3(a.optDouble("Price") * l.qty)));
            }
            items.add(o("ItemID", l.itemId, "Name", it.optString("ItemName"), "TotalNumber", l.qty, "TotalAmount", st().smLineTotal(l, "DiscountedPrice"), "AddOnItems", adds));
        }
        JSONObject co = o.companyJson(), dt = st().deliveryType(o.deliveryTypeId), cp = o.couponId > 0 ? st().coupon(o.couponId) : null;
        Store.Address ad = st().addresses.get(o.addressId);
        String where = o.company && co != null ? co.optString("Address") : ShopApi.addressLine(o.addressId);
        Store.Payment pay = null;
        for (Store.Payment p : st().payments.values()) if (p.flavor.equals("sm") && p.targetId == o.id) pay = p;
        int s = status(o);
        return ok(msg, "SingleMealID", o.id, "CartID", st().smCart(st().users.get(o.userId)).id, "OrderNumber", o.number,
                "IsCorporateOfferApplied", t.corporate > 0, "CompanyDiscountCaption", t.corporate > 0 ? co.optString("CompanyName") + " discount " + Store.kd(t.corporate) : "",
                "IsVoucherApplied", cp != null, "VoucherCode", cp == null ? "" : cp.optString("VoucherCode"),
                "IsCashBoxAmountApplied", o.cashbox && t.cash > 0, "UserCashBoxDetailID", o.cashDetailId,
                "CashBoxTotalAmount", st().users.get(o.userId).available(o), "CashBoxAppliedAmount", Store.m3(t.cash),
                "TotalAmount", t.total, "BaseAmount", t.base, "SubTotal", t.sub, "DeliveryCharges", t.delivery, "DiscountedAmount", Store.r3(t.corporate + t.voucher),
                "Items", items, "SelectedDate", Store.mdy(o.date), "SelectedDay", o.date.getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.ENGLISH),
                "DeliveryDate", Store.mdy(o.date), "DeliveryDay", o.date.getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.ENGLISH),
                "DeliveryType", dt == null ? "" : dt.optString("Type") + " (" + dt.optString("Description") + ")", "AddressType", addressType(o),
                "Company", co == null || !o.company ? "" : co.optString("CompanyName"), "SelectedAddress", where, "DeliveryAddress", where,
                "AreaID", o.areaId, "Providers", st().seed.optJSONArray("Providers"),
                "PaymentType", o.provider == 3 ? "Cash" : o.provider == 2 ? "VISA" : o.provider == 1 ? "KNET" : "", "PaymentID", pay == null ? "" : pay.id,
                "TrackID", pay == null ? "" : pay.track, "TranID", pay == null || !pay.state.equals("paid") ? "" : pay.tran,
                "StatusID", s, "StatusName", STATUS[s], "CancelEnabled", (s == 2 || s == 6) && o.date.isAfter(Store.today()),
                "AddressID", ad == null ? 0 : ad.id);
    }

    static Store.SmOrder pending(StubServer.Req r) {
        Store.SmOrder o = st().smOrderOf(r.user, r.i("SingleMealID"));
        require(!o.placed, "This order is already placed");
        return o;
    }

    static void register() {
        on("POST", "banners/productblocks", false, r -> ok("Banners", "BannerTypes", sm().optJSONArray("BannerTypes")));
        on("POST", "singlemeal/productlisting", false, r -> {
            Store.SmCart cart = r.user == null ? null : st().smCart(r.user);
            List<JSONObject> cats = new ArrayList<>();
            int inCart = 0;
            for (JSONObject c : list(sm().optJSONArray("Categories"))) {
                List<JSONObject> items = new ArrayList<>();
                for (JSONObject it : list(c.optJSONArray("Items"))) {
                    Store.SmLine l = cart == null ? null : line(cart, it.optInt("ItemID"));
                    items.add(o("ItemID", it.optInt("ItemID"), "ItemName", it.optString("ItemName"), "ShortDescription", it.optString("ShortDescription"),
                            "Price", it.optDouble("Price"), "DiscountedPrice", it.optDouble("DiscountedPrice"),
                            "ImageURL", "https://shop.example/images/sm-item-" + it.optInt("ItemID") + ".png", "TotalCartItemCount", l == null ? 0 : l.qty,
                            "IsAddedToCart", l != null, "CartID", l == null ? 0 : cart.id, "AvailableDays", days(it), "ProductTagIDs", it.optJSONArray("TagIDs"),
                            "MaxPurchaseItemCount", sm().optInt("MaxProductCount"), "AddOnCategories", addonGroups(it, l)));
                }
                cats.add(o("CategoryID", c.optInt("CategoryID"), "CategoryName", c.optString("CategoryName"), "ProductItems", items));
            }
            if (cart != null) for (Store.SmLine l : cart.lines) inCart += l.qty;
            return ok("Menu", "ProductCategories", cats, "TotalItemsInCart", inCart, "MaxProductCount", sm().optInt("MaxProductCount"),
                    "ProductTags", sm().optJSONArray("ProductTags"));
        });
        on("POST", "singlemeal/addtocart", true, r -> {
            applyItems(st().smCart(r.user), r.a("Items"), true);
            return ok("Added to your cart");
        });
        on("POST", "singlemeal/updatecart", true, r -> {
            Store.SmCart cart = st().smCart(r.user);
            require(r.i("CartID") == 0 || r.i("CartID") == cart.id, "Cart not found");
            applyItems(cart, r.a("Items"), false);
            return ok(cart.lines.isEmpty() ? "Your cart is empty" : "Cart updated");
        });
        on("POST", "singlemeal/deletecart", true, r -> {
            Store.SmCart cart = st().smCart(r.user);
            require(r.i("CartID") == cart.id, "Cart not found");
            cart.lines.clear();
            return ok("Your cart is cleared");
        });
        on("POST", "singlemeal/cartlist", true, r -> {
            Store.SmCart cart = st().smCart(r.user);
            List<JSONObject> rows = new ArrayList<>();
            double total = 0; int n = 0;
            for (Store.SmLine l : cart.lines) { rows.add(cartLine(cart, l)); total += st().smLineTotal(l, "DiscountedPrice"); n += l.qty; }
            double min = sm().optDouble("MinOrderAmount", 0);
            JSONObject res = ok(rows.isEmpty() ? "Your cart is empty" : "Cart", "CartData", rows, "TotalItems", n, "TotalPrice", Store.r3(total),
                    "MaxProductCount", sm().optInt("MaxProductCount"), "DeliveryTypes", sm().optJSONArray("DeliveryTypes"), "IsAmountValid", total >= min,
                    "ValidationMessage", total >= min ? "" : "Add " + Store.kd(min - total) + " more to reach the minimum order of " + Store.kd(min), "CartID", cart.id);
            for (Store.SmOrder o : st().smOrders.values()) if (o.userId == r.user.id && !o.placed) StubServer.J.put(res, "SingleMealID", o.id);
            return res;
        });
        on("POST", "singlemeal/checkitemavailable", false, r -> {
            LocalDate d = Store.parseDate(r.s("Date"));
            require(d.isAfter(Store.today()), "Please choose a date after today:");
            List<String> missing = new ArrayList<>();
            for (int id : Store.ints(r.a("ProductItemIDs"))) {
                JSONObject it = st().smItem(id);
                if (it == null || !availableOn(it, d)) missing.add(it == null ? "Item " + id : it.optString("ItemName"));
            }
            require(missing.isEmpty(), String.join(", ", missing) + (missing.size() == 1 ? " is" : " are") + " not available on");
            return ok("All items are available on " + Store.mdy(d));
        });
        on("POST", "singlemeal/companylist", false, r -> ok("Companies", "Companies", companies()));
        on("POST", "singlemeal/registercompany", true, r -> {
            require(!r.s("Name").isEmpty(), "Please enter the company name");
            for (JSONObject c : st().companies) require(!c.optString("CompanyName").equalsIgnoreCase(r.s("Name")), r.s("Name") + " is already registered");
            JSONObject area = st().areaOfPlace(r.s("PlaceID"));
            if (area == null && r.d("Lattitude") != 0) area = st().areaAt(r.d("Lattitude"), r.d("Longitude"));
            require(area != null && area.optBoolean("SingleMeal"), "Sorry, single meals are not delivered to this place yet");
            JSONObject c = o("CompanyID", st().id(), "CompanyName", r.s("Name"), "Address", (r.s("LandMark").isEmpty() ? "" : r.s("LandMark") + ", ") + r.s("Address"),
                    "AreaID", area.optInt("ID"), "Lat", r.d("Lattitude"), "Lng", r.d("Longitude"), "DiscountPercent", 0, "RegisteredBy", r.user.id);
            st().companies.add(c);
            return ok(r.s("Name") + " is registered. You can now choose it for delivery.", "CompanyID", c.optInt("CompanyID"));
        });
        on("POST", "singlemeal/checkout", true, r -> {
            Store.SmCart cart = st().smCart(r.user);
            require(!cart.lines.isEmpty(), "Your cart is empty");
            JSONObject dt = st().deliveryType(r.i("DeliveryTypeID"));
            require(dt != null, "Please choose a delivery type");
            LocalDate d = Store.parseDate(r.s("RequiredDate"));
            require(d.isAfter(Store.today()), "Please choose a date after today");
            for (Store.SmLine l : cart.lines) require(availableOn(st().smItem(l.itemId), d), st().smItem(l.itemId).optString("ItemName") + " is not available on " + Store.mdy(d));
            Store.SmOrder o = st().smOrders.get(r.i("SingleMealID"));
            if (o == null || o.userId != r.user.id || o.placed) { o = st().new SmOrder(r.user.id); st().smOrders.put(o.id, o); }
            o.company = r.b("IsCompanyAddress");
            if (o.company) {
                o.companyId = r.i("CompanyID");
                JSONObject co = o.companyJson();
                require(co != null, "Please choose a company");
                o.areaId = co.optInt("AreaID"); o.addressId = 0;
            } else {
                Store.Address a = st().address(r.user, r.i("UserAddressID"));
                JSONObject area = st().area(a.areaId);
                require(area != null && area.optBoolean("SingleMeal"), "Sorry, single meals are not delivered to this address yet");
                o.addressId = a.id; o.areaId = a.areaId; o.companyId = 0;
            }
            o.deliveryTypeId = dt.optInt("ID"); o.date = d; o.status = 1;
            o.lines = new ArrayList<>();
            for (Store.SmLine l : cart.lines) { Store.SmLine c = new Store.SmLine(); c.itemId = l.itemId; c.qty = l.qty; c.addons.putAll(l.addons); o.lines.add(c); }
            double min = sm().optDouble("MinOrderAmount", 0);
            require(o.totals().sub >= min, "The minimum order is " + Store.kd(min));
            if (o.couponId > 0) try { st().checkCoupon(st().coupon(o.couponId), r.user, o.totals().sub, "singlemeal"); } catch (StubServer.Fail f) { o.couponId = 0; }
            return orderJson(o, "Please choose how to pay");
        });
        on("POST", "singlemeal/getvouchers", false, r -> {
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject c : list(st().seed.optJSONArray("Coupons")))
                if (!c.optString("Scope").equals("subscription") && !Store.parseDate(c.optString("ExpiryDate")).isBefore(Store.today()))
                    l.add(o("VoucherID", String.valueOf(c.optInt("VoucherID")), "VoucherCode", c.optString("VoucherCode"), "Description", c.optString("Description")));
            return ok("Vouchers", "Vouchers", l);
        });
        on("POST", "singlemeal/applyvouchercode", true, r -> {
            Store.SmOrder o = pending(r);
            require(!r.s("VoucherCode").isEmpty(), "Please enter a coupon code");
            Store.SmTotals t = o.totals();
            JSONObject c = st().coupon(r.s("VoucherCode"));
            st().checkCoupon(c, r.user, t.sub - t.corporate, "singlemeal");
            require(!c.optBoolean("Cashback"), "This coupon is not valid for this order");
            o.couponId = c.optInt("VoucherID");
            return orderJson(o, c.optString("VoucherCode") + " applied: you save " + Store.kd(o.totals().voucher));
        });
        on("POST", "singlemeal/removevouchercode", true, r -> { Store.SmOrder o = pending(r); o.couponId = 0; return orderJson(o, "Coupon removed"); });
        on("POST", "singlemeal/removecompanycommission", true, r -> { Store.SmOrder o = pending(r); o.corporate = false; return orderJson(o, "Company discount removed"); });
        on("POST", "singlemeal/getcashboxamountdetails", true, r -> {
            Store.SmOrder o = pending(r);
            double avail = r.user.available(o);
            require(avail > 0, "Your cash box is empty");
            Store.SmTotals t = o.totals();
            double due = Store.r3(t.total + t.cash), usable = Math.min(avail, due);
            return ok("Cash box", "CashBoxTotalAmount", avail, "SingleMealTotalAmount", due, "UsableCashBoxAmount", usable,
                    "SingleMealUpdateAmount", Store.r3(due - usable), "CashboxBoxUpdatedAmount", Store.r3(avail - usable));
        });
        on("POST", "singlemeal/utilizecashboxamount", true, r -> {
            Store.SmOrder o = pending(r);
            double avail = r.user.available(o);
            require(avail > 0, "Your cash box is empty");
            o.cashbox = false;
            double due = o.totals().total;
            o.cashbox = true; o.cashApplied = Math.min(avail, due); o.cashDetailId = st().id();
            return orderJson(o, Store.kd(o.cashApplied) + " from your cash box is applied");
        });
        on("POST", "singlemeal/removeutilizecashboxamount", true, r -> {
            Store.SmOrder o = pending(r);
            require(o.cashbox, "No cash box amount is applied");
            o.cashbox = false; o.cashApplied = 0; o.cashDetailId = 0;
            return orderJson(o, "Cash box amount removed");
        });
        on("POST", "singlemeal/updatepaymentchosen", true, r -> {
            Store.SmOrder o = pending(r);
            require(st().named("Providers", "ID", r.i("PaymentProviderID")) != null, "Please choose a payment method");
            Store.SmTotals t = o.totals();
            require(Math.abs(t.total - r.d("TotalAmount")) < 0.0005, "The amount " + Store.kd(r.d("TotalAmount")) + " does not match the order total " + Store.kd(t.total));
            o.provider = r.i("PaymentProviderID");
            if (o.provider == 3) { st().placeSm(o, 6, 3); return ok("Order placed! Pay " + Store.kd(t.total) + " in cash on delivery.", "SingleMealID", o.id); }
            return ok("Continue to pay", "SingleMealID", o.id);
        });
        on("POST", "singlemeal/process", true, r -> {
            Store.SmOrder o = st().smOrderOf(r.user, r.i("Udf1"));
            require(!o.placed, "This order is already placed");
            String kind = r.s("PaymentType").equalsIgnoreCase("visa") ? "visa" : "knet";
            double amt = kind.equals("visa") ? r.d("Amt") / 1000.0 : r.d("Amt");
            Store.SmTotals t = o.totals();
            require(Math.abs(t.total - amt) < 0.0005, "The amount " + Store.kd(amt) + " does not match the order total " + Store.kd(t.total));
            require(t.total > 0, "Nothing to pay");
            Store.Payment p = st().newPayment(r.user, kind, "sm", o.id, t.total, r.s("returnUrl"), r.s("errorUrl"));
            o.provider = kind.equals("visa") ? 2 : 1; o.status = 1;
            return ok("Payment created", "PaymentID", p.id, "URL", OutsideApi.pageUrl(p), "TrackID", p.track);
        });
        on("POST", "singlemeal/cancelpayment", true, r -> ShopApi.cancelPayments(r.user, "sm", st().smOrderOf(r.user, r.i("SingleMealID")).id));
        on("POST", "singlemeal/getdetails", true, r -> {
            Store.SmOrder o = st().smOrderOf(r.user, r.i("SingleMealID"));
            JSONObject d = orderJson(o, "");
            StubServer.J.put(d, "Status", STATUS[status(o)]);
            d.remove("Message");
            return ok("Order details", "Details", d);
        });
        on("POST", "singlemeal/cancel", true, r -> {
            Store.SmOrder o = st().smOrderOf(r.user, r.i("SingleMealID"));
            int s = status(o);
            require((s == 2 || s == 6) && o.date.isAfter(Store.today()), "This order can no longer be cancelled");
            Store.SmTotals t = o.totals();
            double refund = Store.r3((s == 2 ? t.total : 0) + t.cash);
            o.status = 4;
            if (refund > 0) r.user.credit(refund, "Refund for single meal #" + o.number);
            st().note(r.user, "Single meal order #" + o.number + " is cancelled." + (refund > 0 ? " " + Store.kd(refund) + " is refunded to your cash box." : ""), 4, 0, o.id);
            return ok("Your order is cancelled" + (refund > 0 ? "; " + Store.kd(refund) + " is refunded to your cash box" : ""));
        });
        on("POST", "singlemeal/orders", true, r -> {
            List<Store.SmOrder> mine = new ArrayList<>();
            for (Store.SmOrder o : st().smOrders.values()) if (o.userId == r.user.id && (o.placed || o.status != 1)) mine.add(0, o);
            int size = Math.max(1, r.i("PageSize") == 0 ? 10 : r.i("PageSize")), page = Math.max(1, r.i("CurrentPage"));
            List<JSONObject> l = new ArrayList<>();
            for (int i = (page - 1) * size; i < Math.min(mine.size(), page * size); i++) {
                Store.SmOrder o = mine.get(i);
                int n = 0;
                for (Store.SmLine x : o.lines) n += x.qty;
                JSONObject dt = st().deliveryType(o.deliveryTypeId);
                l.add(o("SingleMealID", o.id, "OrderNumber", o.number, "Status", STATUS[status(o)], "StatusID", status(o), "RequiredDate", Store.mdy(o.date),
                        "DeliveryType", dt == null ? "" : dt.optString("Type"), "TotalItemCount", n, "TotalAmount", o.totals().total,
                        "Date", o.placedAt == null ? Store.mdy(o.date) : Store.mdy(o.placedAt.toLocalDate())));
            }
            return ok(l.isEmpty() ? "No more orders" : "Orders", "SingleMeals", l, "TotalCount", mine.size(), "CurrentPage", page);
        });
    }

    static List<JSONObject> companies() {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject c : st().companies)
            l.add(o("ID", c.optInt("CompanyID"), "CompanyID", c.optInt("CompanyID"), "CompanyName", c.optString("CompanyName"), "Address", c.optString("Address"),
                    "AreaID", c.optInt("AreaID"), "Lattitude", c.optDouble("Lat"), "Longitude", c.optDouble("Lng"), "DiscountPercent", c.optDouble("DiscountPercent")));
        return l;
    }
}
