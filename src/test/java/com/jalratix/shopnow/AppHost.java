package com.jalratix.shopnow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Hosts the app in Robolectric as a phone would: starts an activity, follows the activities it starts (with their
 * results), and takes a user's steps. The start command runs {@link #run()} with steps from standard input; the tests
 * drive the same class.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final List<Intent> requests = new ArrayList<>();
    private final StringBuilder out = new StringBuilder();
    private ShadowActivity.IntentForResult permissionRequest;
    private Activity permissionAsker;
    private android.net.NetworkInfo network;
    private int toastsSeen;
    private int chatsSeen;
    private io.intercom.android.sdk.Intercom.Visibility launcherSeen = io.intercom.android.sdk.Intercom.Visibility.GONE;
    private boolean realTime;

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(AppHost.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The start command: the activity named by -Dstart.activity (else the launcher), then steps from stdin. */
    @Test
    public void run() throws Exception {
        realTime = true;
        start(activity(System.getProperty("start.activity", "")));
        System.out.print(flush());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            step(line);
            System.out.print(flush());
        }
    }

    /** The launcher for an empty name, else the declared activity (.Name within the app's package). */
    private static Class<? extends Activity> activity(String name) {
        try {
            return name.isEmpty() ? SplashScreenActivity.class
                    : Class.forName(name.startsWith(".") ? "com.jalratix.shopnow" + name : name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no activity " + name);
        }
    }

    public AppHost start(Class<? extends Activity> cls) {
        return start(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    public AppHost start(Intent intent) {
        launch(intent, -1);
        settle(1500);
        return this;
    }

    /** One step: tap ID | taptext TEXT | type ID TEXT | row LIST N | rowtap LIST N ID | back | dialog positive|negative|neutral |
     * scroll [ID] | menu ID | date YYYY-MM-DD|+DAYS | web submit|cancel | wait [MS] | print | shot FILE; the device's part: open [.Activity] |
     * offline|online | allow|deny (the pending permission request) | location LAT LNG | camera LAT LNG (drag the map) |
     * account google|facebook ID EMAIL FIRST LAST | push KEY=VALUE&amp;... (deliver a push message) | notification (open the latest one). */
    public AppHost step(String line) {
        String[] w = line.trim().split("\\s+", 4);
        switch (w[0]) {
            case "open": open(w.length > 1 ? w[1] : ""); break;
            case "offline": case "online": network(w[0].equals("online")); break;
            case "date": date(w[1]); break;
            case "web": web(w[1]); break;
            case "tap": click(find(w[1])); break;
            case "taptext": click(withText(line.trim().substring(7).trim())); break;
            case "type": ((TextView) find(w[1])).setText(line.trim().split("\\s+", 3).length > 2 ? line.trim().split("\\s+", 3)[2] : ""); break;
            case "row": row(w[1], Integer.parseInt(w[2]), null); break;
            case "rowtap": row(w[1], Integer.parseInt(w[2]), w[3]); break;
            case "back": back(); break;
            case "scroll": scroll(w.length > 1 ? find(w[1]) : null); break;
            case "dialog": dialogButton(w[1]); break;
            case "menu": menu(w[1]); break;
            case "wait": settle(w.length > 1 ? Integer.parseInt(w[1]) : 3000, realTime); return this;
            case "print": out.append(screen()); break;
            case "shot": shot(w[1]); break;
            case "allow": case "deny": answerPermissions(w[0].equals("allow")); break;
            case "location": location(Double.parseDouble(w[1]), Double.parseDouble(w[2])); break;
            case "camera": com.google.android.gms.maps.GoogleMap.last().dragTo(
                    new com.google.android.gms.maps.model.LatLng(Double.parseDouble(w[1]), Double.parseDouble(w[2]))); break;
            case "account": account(line.trim().split("\\s+")); break;
            case "push": push(line.trim().substring(4).trim()); break;
            case "notification": openNotification(); break;
            default: throw new IllegalArgumentException("unknown step: " + line);
        }
        settle(500);
        return this;
    }

    public Activity current() {
        return stack.peek().get();
    }

    /** Activities, texts and toasts since the last call; also what the device could not open. */
    public String flush() {
        String s = out.toString();
        out.setLength(0);
        return s;
    }

    /** The current screen: activity, showing dialog, visible texts, new toasts. */
    public String screen() {
        if (stack.isEmpty()) return "[screen] none: the app has no more activities\n";
        StringBuilder b = new StringBuilder("[screen] " + current().getClass().getName() + "\n");
        texts(current().getWindow().getDecorView(), b);
        Dialog d = dialog();
        if (d != null) {
            b.append("[dialog]\n");
            texts(d.getWindow().getDecorView(), b);
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            b.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return b.toString();
    }

    /** Runs the main looper for MS of its time; while requests run in the background, real time passes too. */
    public void settle(long ms) {
        settle(ms, false);
    }

    /** The same; with REAL, as in the start command's wait, the device's clock keeps to real time (the app reads both). */
    private void settle(long ms, boolean real) {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        long begin = System.currentTimeMillis(), deadline = begin + 60000 + (real ? ms : 0);
        // A request handed to a waiting pool thread shows only once that thread wakes: time moves on after the
        // pool has looked idle three times in a row.
        for (long t = 0, idle = 0; t < ms && System.currentTimeMillis() < deadline; ) {
            shadowOf(Looper.getMainLooper()).idle();
            follow();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || requestThreadRunning() || handlerThreadBusy()
                    || real && System.currentTimeMillis() - begin < t;
            if (busy || ++idle < 3) {
                idle = busy ? 0 : idle;
                try {
                    Thread.sleep(busy ? 20 : 1);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                t += 50;
                idle = 0;
                // Robolectric draws no frames; a view that moves while drawn (a sliding drawer) needs them.
                if (!stack.isEmpty()) frame();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        follow();
    }

    /** Work on the app's other threads with a looper (e.g. a list filter's) is due or under way. */
    private static boolean handlerThreadBusy() {
        for (Looper l : org.robolectric.shadows.ShadowLooper.getAllLoopers()) {
            if (l != Looper.getMainLooper() && !shadowOf(l).isIdle()) return true;
        }
        return false;
    }

    /** A request thread that has taken its task but not yet shows as active still runs. */
    private static boolean requestThreadRunning() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("AsyncTask #") && (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED)) {
                return true;
            }
        }
        return false;
    }

    /** A test's own call to the stand-in server (e.g. POST /__stub/reset, GET /__stub/otp?mobile=..). */
    public static String stub(String method, String path) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("https://shop.example" + path).openConnection();
            c.setRequestMethod(method);
            try (java.io.InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int id(String idName) {
        return RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(idName, "id", RuntimeEnvironment.getApplication().getPackageName());
    }

    public View find(String idName) {
        int id = id(idName);
        Dialog d = dialog();
        View v = d != null ? d.findViewById(id) : null;
        if (v == null) v = current().findViewById(id);
        if (v == null) throw new IllegalStateException("no view " + idName + " on " + current().getClass().getSimpleName());
        return v;
    }

    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** A finger tap: a click where the view takes clicks, else a touch (views that react to touches only). */
    private void click(View v) {
        if (v.performClick() || v instanceof android.widget.CompoundButton) return;
        if (v.getParent() instanceof View && ((View) v.getParent()).performClick()) return;
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** The visible text view showing exactly TEXT (for entries that share one id). */
    private View withText(String text) {
        Dialog d = dialog();
        for (View v : views(d != null ? d.getWindow().getDecorView() : current().getWindow().getDecorView(), new ArrayList<>())) {
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text)) return v;
        }
        throw new IllegalStateException("no text " + text + " on " + current().getClass().getSimpleName());
    }

    /** A swipe up: the view (else the screen's first one that can) scrolls on by its height. */
    private void scroll(View v) {
        if (v == null) for (View c : views(current().getWindow().getDecorView(), new ArrayList<>())) if (v == null && c.isShown() && c.canScrollVertically(1)) v = c;
        if (v == null) out.append("[scroll] nothing on screen scrolls further\n");
        else v.scrollBy(0, v.getHeight());
    }

    private void row(String list, int n, String child) {
        View l = find(list);
        if (l instanceof android.widget.AutoCompleteTextView) {
            // A finger on row N of the suggestions that drop down under the field.
            ((android.widget.ListPopupWindow) org.robolectric.util.ReflectionHelpers.getField(l, "mPopup")).performItemClick(n);
        } else if (!(l instanceof RecyclerView) && !(l instanceof AdapterView)) {
            View item = ((ViewGroup) l).getChildAt(n);
            click(child == null ? item : item.findViewById(id(child)));
        } else if (l instanceof RecyclerView) {
            RecyclerView r = (RecyclerView) l;
            r.scrollToPosition(n);
            r.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
            r.layout(0, 0, r.getMeasuredWidth(), r.getMeasuredHeight());
            View item = r.findViewHolderForAdapterPosition(n).itemView;
            click(child == null ? item : item.findViewById(id(child)));
        } else {
            AdapterView<?> a = (AdapterView<?>) l;
            View item = a.getAdapter().getView(n, null, (ViewGroup) a);
            if (child == null) a.performItemClick(item, n, a.getItemIdAtPosition(n));
            else click(item.findViewById(id(child)));
        }
    }

    private void back() {
        Dialog d = dialog();
        if (d != null) d.onBackPressed();
        else current().onBackPressed();
    }

    /** An alert's button of that role, or the app's own dialog's button named for it (positive_btn, negative_btn). */
    private void dialogButton(String which) {
        Dialog d = dialog();
        int b = which.equals("positive") ? -1 : which.equals("negative") ? -2 : -3;
        View v = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(b)
                : d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(b)
                : d != null && id(which + "_btn") != 0 ? d.findViewById(id(which + "_btn")) : null;
        if (v != null && v.isShown()) v.performClick();
        else out.append("[dialog] ").append(d == null ? "none is showing" : d.getClass().getName() + " has no " + which + " button").append('\n');
    }

    private void menu(String idName) {
        int id = id(idName);
        for (View v : views(current().getWindow().getDecorView(), new ArrayList<>())) {
            if (v instanceof BottomNavigationView && ((BottomNavigationView) v).getMenu().findItem(id) != null) {
                ((BottomNavigationView) v).setSelectedItemId(id);
                return;
            }
            if (v instanceof NavigationView && ((NavigationView) v).getMenu().findItem(id) != null) {
                ((NavigationView) v).getMenu().performIdentifierAction(id, 0);
                return;
            }
        }
        shadowOf(current()).clickMenuItem(id);
    }

    private void answerPermissions(boolean allow) {
        if (permissionRequest == null) throw new IllegalStateException("no permission request is pending");
        String[] names = permissionRequest.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, allow ? 0 : -1);
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        // The system's answer goes through the asking activity's own result dispatch, which ends its pending request.
        ShadowActivity.IntentForResult request = permissionRequest;
        permissionRequest = null;
        shadowOf(permissionAsker).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** As `am start -n` on the same phone: the activity starts over the current one, with the app's data kept. */
    private void open(String name) {
        if (!stack.isEmpty()) stack.peek().pause().stop();
        launch(new Intent(RuntimeEnvironment.getApplication(), activity(name)), -1);
    }

    /** The device loses or regains its network. */
    private void network(boolean on) {
        android.net.ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        if (!on && cm.getActiveNetworkInfo() != null) network = cm.getActiveNetworkInfo();
        if (!on || network != null) shadowOf(cm).setActiveNetworkInfo(on ? network : null);
    }

    /** Picks the day (a date, or +N days from today) in the showing date picker and confirms it. */
    private void date(String day) {
        java.time.LocalDate d = day.startsWith("+") ? java.time.LocalDate.now().plusDays(Long.parseLong(day.substring(1))) : java.time.LocalDate.parse(day);
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) current()).getSupportFragmentManager().getFragments()) {
            if (!(f instanceof com.wdullaer.materialdatetimepicker.date.DatePickerDialog)) continue;
            com.wdullaer.materialdatetimepicker.date.DatePickerDialog p = (com.wdullaer.materialdatetimepicker.date.DatePickerDialog) f;
            if (p.isOutOfRange(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth())) throw new IllegalStateException(day + " is not offered");
            p.onDayOfMonthSelected(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
            click(find("mdtp_ok"));
            return;
        }
        throw new IllegalStateException("no date picker on " + current().getClass().getSimpleName());
    }

    /**
     * The payer on the page in the payment web view presses the button or link that reads ACTION (e.g. cancel; `submit`
     * sends the page's form). Robolectric's WebView loads nothing, so the host is the browser: it fetches the page at
     * the URL the app gave, follows redirects, and tells the web view's client of each navigation (the app may take it
     * over) and of the page it ends on.
     */
    private void web(String action) {
        WebView view = null;
        for (View v : views(current().getWindow().getDecorView(), new ArrayList<>())) {
            if (v instanceof WebView && ((WebView) v).getUrl() != null) view = (WebView) v;
        }
        if (view == null) throw new IllegalStateException("no web page on " + current().getClass().getSimpleName());
        WebViewClient client = shadowOf(view).getWebViewClient();
        try {
            URL page = new URL(view.getUrl());
            String html = new String(page.openStream().readAllBytes(), StandardCharsets.UTF_8);
            // The form (by its button) or the link that reads ACTION; `submit` also takes the page's first form.
            Matcher m = Pattern.compile("<form[^>]*action=\"([^\"]*)\"[^>]*>(.*?)</form>|<a[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>", Pattern.DOTALL).matcher(html);
            String url = null;
            while (url == null && m.find()) {
                boolean form = m.group(1) != null;
                if (form && action.equals("submit") || m.group(form ? 2 : 4).replaceAll("<[^>]*>", " ").trim().equalsIgnoreCase(action)) {
                    url = form ? m.group(1).replaceFirst("\\?.*", "") : m.group(3);   // a GET form: its fields make the query
                    Matcher field = Pattern.compile("<input[^>]*name=\"([^\"]*)\"[^>]*value=\"([^\"]*)\"").matcher(form ? m.group(2) : "");
                    for (char sep = '?'; field.find(); sep = '&') url += sep + field.group(1) + "=" + URLEncoder.encode(field.group(2), StandardCharsets.UTF_8);
                }
            }
            if (url == null) throw new IllegalStateException("no " + action + " on " + page);
            url = new URL(page, url.replace("&amp;", "&")).toString();
            for (int hops = 0; ; hops++) {
                if (client.shouldOverrideUrlLoading(view, url)) return;
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setInstanceFollowRedirects(false);
                String to = c.getResponseCode() / 100 == 3 && hops < 20 ? c.getHeaderField("Location") : null;
                c.disconnect();
                if (to == null) break;
                url = new URL(new URL(url), to).toString();
            }
            shadowOf(view).pushEntryToHistory(url);
            client.onPageStarted(view, url, null);
            client.onPageFinished(view, url);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A position fix from GPS and the network, as the device's location service would report it. */
    public void location(double lat, double lng) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class);
        for (String provider : new String[] {"gps", "network"}) {
            android.location.Location l = new android.location.Location(provider);
            l.setLatitude(lat);
            l.setLongitude(lng);
            l.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(l);
        }
    }

    private void account(String[] w) {
        if (w[1].equals("google")) com.google.android.gms.auth.api.signin.GoogleSignIn.setAccount(w[2], w[3], w[4], w[5]);
        else com.facebook.login.LoginManager.setAccount(w[2], w[3], w[4], w[5]);
    }

    /** Delivers a push message (KEY=VALUE pairs joined by &amp;) to the app's messaging service. */
    public void push(String pairs) {
        android.os.Bundle b = new android.os.Bundle();
        for (String kv : pairs.split("&")) b.putString(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        Robolectric.buildService(com.jalratix.shopnow.services.MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(b));
    }

    private void openNotification() {
        android.app.NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class);
        List<android.app.Notification> all = shadowOf(nm).getAllNotifications();
        try {
            all.get(all.size() - 1).contentIntent.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Draws the screen as a frame on the display (on a bitmap of its size, so no view is clipped away). */
    private Bitmap frame() {
        View v = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void shot(String file) {
        try (FileOutputStream f = new FileOutputStream(file)) {
            frame().compress(Bitmap.CompressFormat.PNG, 100, f);
            out.append("[shot] ").append(file).append('\n');
        } catch (Exception | LinkageError e) {
            out.append("[shot] not rendered on this platform: ").append(e).append('\n');
        }
    }

    /** Does the system's part: starts what the top activity asked for, and unwinds finished activities. */
    private void follow() {
        for (boolean again = true; again; ) {
            again = false;
            chat();
            if (stack.isEmpty()) return;
            ShadowActivity.IntentForResult next = shadowOf(current()).getNextStartedActivityForResult();
            if (next != null) {
                ComponentName c = next.intent.getComponent();
                String action = String.valueOf(next.intent.getAction());
                if (action.equals("android.content.pm.action.REQUEST_PERMISSIONS")) {
                    permissionRequest = next;
                    permissionAsker = current();
                    out.append("[permission] ").append(String.join(", ", next.intent.getStringArrayExtra(
                            "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))).append(" (allow or deny)\n");
                } else if (action.startsWith("com.google.android.gms.auth") || action.startsWith("com.facebook.login")) {
                    // The sign-in stand-in's screen answers with the account a run supplied (cancelled if none).
                    shadowOf(current()).receiveResult(next.intent, Activity.RESULT_OK, next.intent);
                } else if (c == null) {
                    // As the other app receives it: the whole number or address, which a log would mask.
                    out.append("[external] ").append(next.intent.toInsecureString());
                    String[] mailTo = next.intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
                    out.append(mailTo != null ? " to " + String.join(", ", mailTo) : "").append('\n');
                } else {
                    // Only the top one is resumed; those below it were stopped when it started.
                    stack.peek().pause().stop();
                    if ((next.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                        while (!stack.isEmpty()) stack.pop().destroy();
                    }
                    launch(next.intent, next.requestCode);
                }
                again = true;
                continue;
            }
            if (current().isFinishing()) {
                ActivityController<? extends Activity> done = stack.pop();
                ShadowActivity s = shadowOf(done.get());
                Intent request = requests.remove(requests.size() - 1);
                done.pause().stop().destroy();
                if (stack.isEmpty()) {
                    out.append("[closed] the app has no more activities\n");
                    return;
                }
                if (request != null) shadowOf(current()).receiveResult(request, s.getResultCode(), s.getResultIntent());
                chat();
                stack.peek().start().resume();
                out.append("[activity] ").append(current().getClass().getName()).append('\n');
                again = true;
            }
        }
    }

    /** What the app asked of the chat stand-ins (a screen or launcher a phone would show), and for whom. */
    private void chat() {
        com.freshchat.consumer.sdk.Freshchat f = com.freshchat.consumer.sdk.Freshchat.getInstance(RuntimeEnvironment.getApplication());
        for (; chatsSeen < f.getConversationsShownCount(); chatsSeen++) {
            out.append("[chat] Freshchat conversations for ").append(f.getUser().getFirstName()).append(' ').append(f.getUser().getLastName()).append('\n');
        }
        io.intercom.android.sdk.Intercom i = io.intercom.android.sdk.Intercom.client();
        if (i.getLauncherVisibility() != launcherSeen && i.getLauncherVisibility() == io.intercom.android.sdk.Intercom.Visibility.VISIBLE) {
            out.append("[chat] Intercom launcher for ").append(i.getRegistration() != null ? i.getRegistration().getUserId()
                    : i.isUnidentifiedUser() ? "an unidentified user" : "no user").append('\n');
        }
        launcherSeen = i.getLauncherVisibility();
    }

    /** Starts an activity the manifest declares; any other fails as on Android. */
    private void launch(Intent intent, int requestCode) {
        try {
            RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
            chat();
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            stack.push(Robolectric.buildActivity(cls, intent).setup());
            requests.add(requestCode >= 0 ? intent : null);
            out.append("[activity] ").append(cls.getName()).append('\n');
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new android.content.ActivityNotFoundException("Unable to find explicit activity class " + intent.getComponent().toShortString()
                    + "; have you declared this activity in your AndroidManifest.xml?");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void texts(View v, StringBuilder b) {
        for (View c : views(v, new ArrayList<>())) {
            if (c instanceof TextView && c.isShown()) {
                CharSequence t = ((TextView) c).getText();
                if (t.length() == 0 && c instanceof EditText && ((EditText) c).getHint() != null) t = "(" + ((EditText) c).getHint() + ")";
                if (t.length() > 0) b.append("  ").append(name(c)).append(": ").append(t).append('\n');
            }
        }
    }

    private static String name(View v) {
        try {
            return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : v.getClass().getSimpleName();
        } catch (RuntimeException e) {
            return v.getClass().getSimpleName();
        }
    }

    private static List<View> views(View v, List<View> acc) {
        acc.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), acc);
        }
        return acc;
    }
}
