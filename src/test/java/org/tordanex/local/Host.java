package org.tordanex.local;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part that Robolectric leaves out: it runs the services and activities that the app
 * starts, and lets time pass on the main looper while real threads work.
 */
final class Host {
    final ActivityController<MainActivity> main;
    final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    final List<Activity> started = new ArrayList<>();
    /** Intents the app sent to other apps (gallery, address book), newest last. */
    final List<Intent> asked = new ArrayList<>();
    int startId;
    /** What the device does on its own while time passes, such as a camera sending frames. */
    Runnable device;

    Host() {
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        pump();
    }

    MainActivity activity() { return main.get(); }

    /** Runs what the app asked of the system since the last call. */
    void pump() {
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStoppedService()) != null;) destroy(type(intent));
        for (Class<?> type : new ArrayList<>(services.keySet()))
            if (shadowOf(services.get(type).get()).isStoppedBySelf()) destroy(type);
        for (Intent intent; (intent = app.getNextStartedService()) != null;) startService(intent);
        for (Intent intent; (intent = app.getNextStartedActivity()) != null;) {
            if (intent.getComponent() == null) asked.add(intent);
            else if (type(intent) != MainActivity.class) open(intent);
        }
        for (Activity done : new ArrayList<>(started))
            if (done.isFinishing()) {
                started.remove(done);
                // A camera that finished hands its result to the screen that asked for it.
                if (done instanceof NativeCamera)
                    shadowOf(activity()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            }
    }

    /** Plays the other app: answers the newest intent the screen sent with a file. */
    void answer(Activity screen, File file) {
        shadowOf(screen).receiveResult(asked.get(asked.size() - 1), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        run(100);
    }

    /** A small JPEG file, as a gallery or a person would have it. */
    File image(String name) {
        File file = new File(activity().getCacheDir(), name);
        try {
            java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(60, 40, java.awt.image.BufferedImage.TYPE_INT_RGB);
            javax.imageio.ImageIO.write(picture, "jpg", file);
        } catch (IOException e) { throw new AssertionError(e); }
        return file;
    }

    static byte[] bytes(File file) {
        try { return java.nio.file.Files.readAllBytes(file.toPath()); } catch (IOException e) { throw new AssertionError(e); }
    }

    /** Creates the service if it is not running, then hands it the intent. */
    void startService(Intent intent) {
        Class<? extends Service> type = type(intent).asSubclass(Service.class);
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) services.put(type, controller = Robolectric.buildService(type, intent).create());
        controller.get().onStartCommand(intent, 0, ++startId);
    }

    /** Opens a screen for the intent, as the launcher or a notification does. */
    void open(Intent intent) {
        if (type(intent) == MainActivity.class) main.newIntent(intent);
        else started.add(Robolectric.buildActivity(type(intent).asSubclass(Activity.class), intent).setup().get());
    }

    private static Class<?> type(Intent intent) {
        try { return Class.forName(intent.getComponent().getClassName()); }
        catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
    }

    void destroy(Class<?> type) {
        ServiceController<? extends Service> controller = services.remove(type);
        if (controller != null) controller.destroy();
    }

    /** Lets milliseconds of real time pass, with the looper's clock following. */
    void run(long milliseconds) {
        for (long end = System.currentTimeMillis() + milliseconds; System.currentTimeMillis() < end;) step();
    }

    private void step() {
        try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        if (device != null) device.run();
        pump();
    }

    /** Runs until the screen shows the text, or fails after the seconds. */
    String await(String text, int seconds) {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end;) {
            String screen = screen();
            if (screen.contains(text)) return screen;
            step();
        }
        throw new AssertionError("\"" + text + "\" not shown; the screen:\n" + screen());
    }

    /** The newest dialog still open, else the newest activity still running. */
    View top() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing()) return dialogs.get(i).getWindow().getDecorView();
        for (int i = started.size() - 1; i >= 0; i--)
            if (!started.get(i).isFinishing()) return started.get(i).getWindow().getDecorView();
        return activity().getWindow().getDecorView();
    }

    /** The visible texts and content descriptions of the top window, one a line. */
    String screen() {
        StringBuilder out = new StringBuilder();
        collect(top(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getContentDescription() != null) out.append('[').append(view.getContentDescription()).append("]\n");
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) out.append(shown).append('\n');
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Clicks the first visible view whose text, hint or description is the label; a list row through its list. */
    void click(String label) {
        View view = find(top(), label);
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.hasOnClickListeners()) { view = child; break; }
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                run(100);
                return;
            }
        }
        view.performClick();
        run(100);
    }

    /** Long-presses a view, or a list row through its list's listener. */
    void longClick(String label) {
        View view = find(top(), label);
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.isLongClickable()) { view = child; break; }
            if (child.getParent() instanceof AdapterView && ((AdapterView<?>) child.getParent()).getOnItemLongClickListener() != null) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.getOnItemLongClickListener().onItemLongClick(list, child, position, list.getItemIdAtPosition(position));
                run(100);
                return;
            }
        }
        view.performLongClick();
        run(100);
    }

    /** Types into the field that shows the label or hint. */
    void type(String label, String text) { ((EditText) find(top(), label)).setText(text); run(100); }

    /** Picks an item of the toolbar's menu. */
    void menu(String item) {
        click("Altre opzioni");
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++)
            if (popup.getMenu().getItem(i).getTitle().toString().equals(item))
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
        run(100);
    }

    /** The back key on the newest open dialog, else on the newest screen. */
    void back() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing()) { dialogs.get(i).onBackPressed(); run(100); return; }
        (started.isEmpty() ? activity() : started.get(started.size() - 1)).onBackPressed();
        run(100);
    }

    /** The first list on the top window. */
    ListView list() { return first(top(), ListView.class); }

    static <T> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** Asks the engine a request as the other side of the network, or the app, would. */
    String engine(String path, Object body) {
        SharedPreferences prefs = activity().getSharedPreferences("engine", Context.MODE_PRIVATE);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + prefs.getInt("port", 0) + path).openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + prefs.getString("token", ""));
            if (body != null) {
                connection.setDoOutput(true);
                connection.getOutputStream().write(body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) { throw new AssertionError(e); }
    }

    String engine(String path, String... pairs) {
        JSONObject body = new JSONObject();
        try { for (int i = 0; i + 1 < pairs.length; i += 2) body.put(pairs[i], pairs[i + 1]); }
        catch (JSONException e) { throw new AssertionError(e); }
        return engine(path, body);
    }

    /** The chat's messages as the engine holds them, oldest first. */
    JSONArray messages(String chat) {
        try { return new JSONArray(engine("/messages?chat=" + activity().enc(chat), (Object) null)); }
        catch (JSONException e) { throw new AssertionError(e); }
    }

    /** Anna, of the stand-in's address book, writes; the user opens her chat from the list. */
    void chatWithAnna(String text) {
        engine("/peer/message", "chat", "100000000000001@lid", "text", text);
        await("Anna Bianchi", 10);
        click("Anna Bianchi");
        await(text, 10);
    }

    /** Links the account as the user and the main phone do, and waits for the chat list. */
    Host link() {
        await("Pronto", 20);
        type("Numero con prefisso internazionale", "+39 333 1234567");
        click("Collega");
        String screen = await("Codice: ", 20);
        String code = screen.substring(screen.indexOf("Codice: ") + 8).split("\n")[0];
        engine("/peer/link", "code", code);
        await("CHAT", 20);
        return this;
    }

    View find(View view, String label) {
        View found = search(view, label);
        if (found == null) throw new AssertionError("no \"" + label + "\" in:\n" + screen());
        return found;
    }

    private static View search(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (label.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())
            || view instanceof TextView && (label.contentEquals(((TextView) view).getText())
                || ((TextView) view).getHint() != null && label.contentEquals(((TextView) view).getHint()))) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = search(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    /** Ends the app: the activity, then every service, and so the engine process. */
    void close() {
        main.pause().stop().destroy();
        for (Class<?> type : new ArrayList<>(services.keySet())) destroy(type);
    }
}
