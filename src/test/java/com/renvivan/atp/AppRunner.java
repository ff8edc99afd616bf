package com.renvivan.atp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melletra.version.com.renvivan.atp.MapVersionProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app as the device would: launches MainActivity through the manifest's launcher intent,
 * then starts each activity that the app itself starts, until none is left.
 */
public final class AppRunner {

    private AppRunner() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The activity that the device picks for an implicit intent, through the manifest's filters. */
    public static android.content.ComponentName resolve(Intent intent) {
        android.content.pm.ActivityInfo info = context().getPackageManager().resolveActivity(intent, 0).activityInfo;
        return new android.content.ComponentName(info.packageName, info.name);
    }

    public static Intent launcherIntent() {
        Context c = context();
        return c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
    }

    private static final List<ActivityController<? extends Activity>> STACK = new ArrayList<>();
    private static final List<Intent> INTENTS = new ArrayList<>();
    /** The intents that the app sent to other apps, in order. */
    public static final List<Intent> OUTSIDE = new ArrayList<>();

    /**
     * Starts the activity of the intent, then plays the device's part: starts each activity that
     * the app starts, and hands each finished activity's result back to the one below it, until
     * nothing moves. Returns the activity on top.
     */
    public static Activity follow(Intent intent) {
        push(intent);
        return settle();
    }

    /** Plays the device's part until nothing moves; the activity on top. */
    public static Activity settle() {
        boolean moved = true;
        for (int steps = 0; moved && steps < 50; steps++) {
            moved = false;
            Intent next = nextStarted();
            if (next != null && (next.getComponent() == null
                    || !next.getComponent().getPackageName().equals(context().getPackageName()))) {
                // Another app's screen (a chooser, the mail app): the user goes there and comes back.
                OUTSIDE.add(next);
                STACK.get(STACK.size() - 1).pause().stop();
                idle();
                STACK.get(STACK.size() - 1).restart().resume();
                moved = true;
            } else if (next != null) {
                push(next);
                moved = true;
            } else if (!STACK.isEmpty() && top().isFinishing()) {
                Activity done = STACK.remove(STACK.size() - 1).pause().stop().destroy().get();
                Intent doneIntent = INTENTS.remove(INTENTS.size() - 1);
                if (!STACK.isEmpty()) {
                    // The one below comes back as on a device: restarted, handed the result, resumed.
                    ActivityController<? extends Activity> below = STACK.get(STACK.size() - 1);
                    org.robolectric.shadows.ShadowActivity shadow = Shadows.shadowOf(done);
                    if (!below.get().isFinishing()) below.restart();
                    Shadows.shadowOf(below.get()).receiveResult(doneIntent, shadow.getResultCode(), shadow.getResultIntent());
                    if (!below.get().isFinishing()) below.resume();
                    idle();
                }
                moved = true;
            }
        }
        return STACK.isEmpty() ? null : top();
    }

    /** The user leaves the app for the given minutes, then comes back to it; the activity then on top. */
    public static Activity awayFor(int minutes) {
        return away(() -> org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(minutes)));
    }

    /** The user leaves the app while the world goes on as given, then comes back to it; the activity then on top. */
    public static Activity away(Runnable meanwhile) {
        ActivityController<? extends Activity> shown = STACK.get(STACK.size() - 1);
        shown.pause().stop();
        idle();
        meanwhile.run();
        shown.restart().resume();
        return settle();
    }

    /**
     * Plays the device's part while the app's other threads (the VPN engine's) work, until the
     * condition holds; the activity then on top.
     */
    public static Activity waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            settle();
            if (condition.getAsBoolean()) return top();
            Thread.sleep(10);
        }
        throw new AssertionError("the app did not get there: " + (STACK.isEmpty() ? "nothing" : top() + " " + visibleTexts(top())));
    }

    /** Waits until the screen on top shows the text; the activity then on top. */
    public static Activity waitForText(String text) throws InterruptedException {
        return waitFor(() -> !STACK.isEmpty() && visibleTexts(top()).contains(text));
    }

    public static Activity top() {
        return STACK.get(STACK.size() - 1).get();
    }

    private static void push(Intent intent) {
        if (!STACK.isEmpty() && !top().isFinishing()) {
            STACK.get(STACK.size() - 1).pause().stop();
        }
        STACK.add(startController(intent));
        INTENTS.add(intent);
    }

    private static ActivityController<? extends Activity> startController(Intent intent) {
        Class<? extends Activity> cls = activityClass(intent);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return controller;
    }

    /** Runs the main thread's due tasks; a bounded number, so that a task that reposts itself ends. */
    public static void idle() {
        ShadowLooper looper = Shadows.shadowOf(android.os.Looper.getMainLooper());
        for (int i = 0; i < 1000 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
    }

    public static Intent nextStarted() {
        idle();
        return Shadows.shadowOf((android.app.Application) context()).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            String name = intent.getComponent().getClassName();
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the visible text views and buttons, in order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Types text into the text field with the label as its hint, or the first one after the label. */
    public static void fill(Activity activity, String label, String text) {
        List<View> views = new ArrayList<>();
        flatten(activity.getWindow().getDecorView(), views);
        boolean seen = false;
        for (View v : views) {
            if (v instanceof EditText && (seen || label.equals(String.valueOf(((EditText) v).getHint())))) {
                ((EditText) v).setText(text);
                return;
            }
            seen |= v instanceof TextView && !(v instanceof EditText) && label.equals(((TextView) v).getText().toString());
        }
        throw new IllegalStateException("no field after " + label);
    }

    private static void flatten(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) flatten(g.getChildAt(i), out);
        }
    }

    /** Types text into the screen's text field and presses the button with the label. */
    public static void enter(Activity activity, String text, String button) {
        passwordField(activity.getWindow().getDecorView()).setText(text);
        click(activity, button);
    }

    /** Presses the button with the label (the first button for null); the activity then on top. */
    public static Activity click(Activity activity, String button) {
        find(activity.getWindow().getDecorView(), Button.class, button).performClick();
        return settle();
    }

    /** The first visible text field that hides what is typed. */
    public static EditText passwordField(View view) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof EditText
                && ((EditText) view).getTransformationMethod() instanceof PasswordTransformationMethod) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText found = passwordField(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first visible view of the type, with the text when one is given; null if none. */
    public static <T extends View> T find(View view, Class<T> type, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Runs the app's background tasks on the main looper, after the call that starts them has
     * returned, so that they come in the order in which a device's worker thread would run them.
     */
    public static void runTasksInline() {
        android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
        ShadowPausedAsyncTask.overrideExecutor(main::post);
    }

    /**
     * Creates the passphrase on the first screen, then ends the process, so that the next launch
     * asks for the passphrase.
     */
    public static void createPassphraseAndRestart(String passphrase) {
        runTasksInline();
        Activity screen = follow(launcherIntent());
        enter(screen, passphrase, null);
        enter(screen, passphrase, null);
        endProcess();
    }

    /**
     * Ends the app's process as a device does: its activities, the library's session and the
     * global state that OtterProvider holds go with it, and the next launch runs the process's
     * one-time start (MelletraSupportInitializer.initGlobalSamState) again, as a new process would.
     */
    public static void endProcess() {
        idle();
        STACK.clear();
        INTENTS.clear();
        com.melletra.example.app.SecurityManager.KeystoreManagerJNI.shutdownLibrary();
        Class<?> initializer = com.melletra.example.app.SecurityManager.MelletraSupportInitializer.class;
        ReflectionHelpers.setStaticField(initializer, "sSamState", null);
        ReflectionHelpers.setStaticField(initializer, "sApplicationContext", null);
        // The new process creates its providers again, OtterProvider with a new global state.
        ReflectionHelpers.setStaticField(com.melletra.map.com.renvivan.atp.OtterProvider.class, "mSamState", null);
        Robolectric.buildContentProvider(com.melletra.map.com.renvivan.atp.OtterProvider.class).create();
    }

    /** The keystore file's text, as the native stand-in keeps it. */
    public static String keystoreText(Context context) throws java.io.IOException {
        return new String(java.nio.file.Files.readAllBytes(context.getFileStreamPath("KeyStore").toPath()));
    }

    /**
     * Injects a policy with the given attributes (pairs of key and value) and policy names, in
     * the form of the app's own policy data.
     */
    public static void injectPolicy(String[] policies, String... attributes) {
        try {
            org.json.JSONObject attribs = new org.json.JSONObject();
            for (int i = 0; i < attributes.length; i += 2) attribs.put(attributes[i], attributes[i + 1]);
            org.json.JSONObject root = new org.json.JSONObject()
                    .put("policy_hash", "test")
                    .put("server", new org.json.JSONObject().put("build", "test").put("wrapped_on", "test"))
                    .put("policy_attributes", attribs)
                    .put("policies", new org.json.JSONArray(java.util.Arrays.asList(policies)));
            injectPolicy(root.toString());
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Injects policy data through the code's own injection point. */
    public static void injectPolicy(String json) {
        MapVersionProvider.setRaw(json);
    }
}
