package org.tordanex.local;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part that Robolectric leaves out: it runs the services and activities that the app
 * starts, and lets time pass on the main looper while real threads work.
 */
final class Host {
    final ActivityController<MainActivity> main;
    final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    final List<Activity> started = new ArrayList<>();
    int startId;

    Host() {
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        pump();
    }

    MainActivity activity() { return main.get(); }

    /** Runs what the app asked of the system since the last call. */
    void pump() {
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStoppedService()) != null;) destroy(type(intent));
        for (Intent intent; (intent = app.getNextStartedService()) != null;) {
            Class<? extends Service> type = type(intent).asSubclass(Service.class);
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) services.put(type, controller = Robolectric.buildService(type, intent).create());
            controller.get().onStartCommand(intent, 0, ++startId);
        }
        for (Intent intent; (intent = app.getNextStartedActivity()) != null;) {
            if (intent.getComponent() == null) continue;
            Class<? extends Activity> type = type(intent).asSubclass(Activity.class);
            if (type != MainActivity.class) started.add(Robolectric.buildActivity(type, intent).setup().get());
        }
        for (Class<?> type : new ArrayList<>(services.keySet()))
            if (shadowOf(services.get(type).get()).isStoppedBySelf()) destroy(type);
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

    /** The open dialog, if any, else the newest activity still running. */
    View top() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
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

    /** Clicks the first visible view whose text or description is the label. */
    void click(String label) { find(top(), label).performClick(); run(100); }

    View find(View view, String label) {
        View found = search(view, label);
        if (found == null) throw new AssertionError("no \"" + label + "\" in:\n" + screen());
        return found;
    }

    private static View search(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (label.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())
            || view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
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
