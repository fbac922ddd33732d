package com.ralsadex.tv.tclchannel.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import android.app.Instrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowVideoView;

import com.ralsadex.tv.tclchannel.Utils;
import com.ralsadex.tv.tclchannel.testing.DeviceCodecs;

import devicekeystore.DeviceKeyStore;
import stubserver.StubServer;

/**
 * The host's part of a run under Robolectric: it starts the stand-in server, launches the
 * manifest's launcher activity, starts and finishes activities as the app asks, plays the splash
 * video, delivers remote-control keys (pressed or held) and typed text to the front window, has the
 * device's speech recognizer hear words, lets the clock run, and describes or draws the screen.
 * The app itself is driven only through its own code.
 */
public final class AppHost {
    /** Length of src/main/res/raw/splash_video.mp4. */
    private static final long VIDEO_MS = 2000;
    /** The device's id (a device always has one). */
    private static final String ANDROID_ID = "5eed1d0c0ffee001";
    /** The device's Google account (a TV is signed in to one), unless -Dlauncher.account names another. */
    private static final String ACCOUNT = "tv.viewer@example.com";
    /** The device's speech recognizer (a TV has one). */
    private static final ComponentName RECOGNIZER =
            new ComponentName("com.example.speech", "com.example.speech.RecognizerService");

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        boolean resumed;
        boolean stopped;

        Entry(ActivityController<? extends Activity> controller) {
            this.controller = controller;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    private final Map<VideoView, Long> videos = new IdentityHashMap<>();
    private Bitmap frame;

    /**
     * Starts the stand-in server once per JVM and points the app's base URLs at it; also gives the
     * device its key store. Call it before the app starts (@BeforeClass).
     */
    public static String startServer() {
        DeviceKeyStore.install();
        // the device's VM: Retrofit then hands its answers to the main thread, as on a device
        System.setProperty("java.vm.name", "Dalvik");
        String url = System.getProperty("tclchannel.server");
        if (url == null) {
            try {
                url = StubServer.start(0).baseUrl();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("tclchannel.server", url);
        }
        return url;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The device's part, which the app finds on a TV: its key store, decoders, id, Google account,
     * speech recognizer with the microphone allowed, a validated network and no touch mode.
     * launch() gives it; a test that starts an activity itself calls it first.
     */
    public static void device() {
        DeviceKeyStore.install();
        DeviceCodecs.install();
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        AccountManager accounts = AccountManager.get(app());
        if (accounts.getAccountsByType("com.google").length == 0) {
            shadowOf(accounts).addAccount(new Account(System.getProperty("launcher.account", ACCOUNT), "com.google"));
        }
        if (!SpeechRecognizer.isRecognitionAvailable(app())) {
            shadowOf(app().getPackageManager()).addServiceIfNotPresent(RECOGNIZER);
            shadowOf(app().getPackageManager()).addIntentFilterForService(RECOGNIZER,
                    new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        }
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The device is online: its network is validated.
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // A TV has a remote, not a touch screen.
        new Instrumentation().setInTouchMode(false);
    }

    /** Launches the manifest's launcher activity, or the deep link uri when one is given. */
    public AppHost launch(String uri) {
        device();
        // A launch starts the app's process, so its last accepted click time starts at 0. The clock
        // starts again with each test: a time kept from an earlier test would drop this test's clicks.
        try {
            Field lastClickTime = Utils.class.getDeclaredField("lastClickTime");
            lastClickTime.setAccessible(true);
            lastClickTime.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Intent intent;
        if (uri == null || uri.isEmpty()) {
            intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.setPackage(app().getPackageName());
        }
        if (intent == null) {
            throw new IllegalStateException("the manifest names no launcher activity");
        }
        start(intent);
        settle();
        return this;
    }

    // ---- activities -------------------------------------------------------------------------

    private ActivityInfo resolve(Intent intent) {
        PackageManager pm = app().getPackageManager();
        try {
            ComponentName component = intent.getComponent();
            if (component == null) {
                ResolveInfo info = pm.resolveActivity(intent, 0);
                if (info == null) {
                    return null;
                }
                return info.activityInfo;
            }
            return pm.getActivityInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Starts the activity the intent names, as the system does when the app (or a test) asks. */
    @SuppressWarnings("unchecked")
    public void start(Intent intent) {
        ActivityInfo info = resolve(intent);
        if (info == null) {
            throw new IllegalStateException("no activity for " + intent);
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(info.name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        intent.setComponent(new ComponentName(app().getPackageName(), info.name));
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                destroy(stack.remove(i));
            }
        }
        int existing = -1;
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).activity().getClass() == cls && !stack.get(i).activity().isFinishing()) {
                existing = i;
                break;
            }
        }
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        boolean reuse = existing >= 0 && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
                || (existing == stack.size() - 1 && singleTop));
        if (existing >= 0 && !reuse && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            if (singleTop) {
                reuse = true;
            } else {
                // A standard activity under CLEAR_TOP is finished with everything above it and
                // started again with the new intent.
                while (stack.size() > existing) {
                    destroy(stack.remove(stack.size() - 1));
                }
            }
        }
        if (reuse) {
            while (stack.size() - 1 > existing) {
                destroy(stack.remove(stack.size() - 1));
            }
            Entry entry = stack.get(existing);
            if (entry.resumed) {
                entry.controller.pause();
                entry.resumed = false;
            }
            entry.controller.newIntent(intent);
            bringBack(entry);
            return;
        }
        Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && below.resumed) {
            below.controller.pause();
            below.resumed = false;
        }
        Entry entry = new Entry(Robolectric.buildActivity(cls, intent));
        stack.add(entry);
        entry.controller.setup();
        entry.resumed = true;
        if (below != null && !below.stopped && !below.activity().isFinishing()) {
            below.controller.stop();
            below.stopped = true;
        }
    }

    private void bringBack(Entry entry) {
        if (entry.stopped) {
            entry.controller.restart();
            entry.stopped = false;
        }
        if (!entry.resumed) {
            entry.controller.resume();
            entry.resumed = true;
        }
    }

    private void destroy(Entry entry) {
        if (entry.activity().isDestroyed()) {
            return;
        }
        if (entry.resumed) {
            entry.controller.pause();
            entry.resumed = false;
        }
        if (!entry.stopped) {
            entry.controller.stop();
            entry.stopped = true;
        }
        entry.controller.destroy();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what is due on the main thread and does the system's part: start, finish, resume. */
    public void settle() {
        for (int round = 0; round < 100; round++) {
            idle();
            boolean changed = false;
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry entry = stack.get(i);
                if (entry.activity().isFinishing() || entry.activity().isDestroyed()) {
                    stack.remove(i);
                    destroy(entry);
                    changed = true;
                }
            }
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null) {
                start(next);
                changed = true;
            }
            if (!stack.isEmpty()) {
                Entry top = stack.get(stack.size() - 1);
                if (!top.resumed) {
                    bringBack(top);
                    changed = true;
                }
            }
            changed |= playVideos();
            if (!changed) {
                return;
            }
        }
    }

    /** The host's media player: a started VideoView is prepared at once and ends VIDEO_MS later. */
    private boolean playVideos() {
        Activity top = top();
        if (top == null) {
            return false;
        }
        boolean changed = false;
        List<View> views = new ArrayList<>();
        collect(top.getWindow().getDecorView(), views);
        for (View view : views) {
            if (!(view instanceof VideoView)) {
                continue;
            }
            VideoView video = (VideoView) view;
            ShadowVideoView shadow = shadowOf(video);
            Long started = videos.get(video);
            if (started == null && shadow.getCurrentVideoState() == ShadowVideoView.START) {
                videos.put(video, SystemClock.uptimeMillis());
                if (shadow.getOnPreparedListener() != null) {
                    shadow.getOnPreparedListener().onPrepared(null);
                }
                changed = true;
            } else if (started != null && started >= 0 && SystemClock.uptimeMillis() - started >= VIDEO_MS) {
                videos.put(video, -1L);
                if (shadow.getOnCompletionListener() != null) {
                    shadow.getOnCompletionListener().onCompletion(null);
                }
                changed = true;
            }
        }
        return changed;
    }

    /** Lets ms of clock time pass, giving the app's background threads real time to answer. */
    public void waitMs(long ms) {
        long left = ms;
        settle();
        while (left > 0) {
            long step = Math.min(100, left);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            drawFrame();
            left -= step;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            settle();
        }
    }

    /**
     * The device's display: draws the shown windows that have changed, as a device draws a frame.
     * Views that scroll (a NumberPicker turning to the next value) move on while they are drawn.
     */
    private void drawFrame() {
        for (View window : windows()) {
            if (window.getWidth() <= 0 || window.getHeight() <= 0 || !window.isDirty()) {
                continue;
            }
            if (frame == null || frame.getWidth() < window.getWidth() || frame.getHeight() < window.getHeight()) {
                frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            }
            window.draw(new Canvas(frame));
        }
    }

    /** Rebuilds the foreground activity from its saved state, as the system does after a configuration change. */
    public void recreate() {
        stack.get(stack.size() - 1).controller.recreate();
        settle();
    }

    /** Ends the app's activities, top first, as the system does when the app is closed. */
    public void close() {
        while (!stack.isEmpty()) {
            destroy(stack.remove(stack.size() - 1));
        }
        idle();
    }

    /** Waits in steps of 100 ms until the foreground activity is of the given class. */
    public boolean waitFor(Class<? extends Activity> cls, long maxMs) {
        for (long waited = 0; waited <= maxMs; waited += 100) {
            Activity top = top();
            if (top != null && cls.isInstance(top)) {
                return true;
            }
            waitMs(100);
        }
        return false;
    }

    // ---- the screen -------------------------------------------------------------------------

    /** The foreground activity, or null once the app has closed. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    @SuppressWarnings("unchecked")
    private static List<View> rootViews() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field field = global.getDeclaredField("mViews");
            field.setAccessible(true);
            return new ArrayList<>((List<View>) field.get(instance));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** The front activity's windows that are shown, its own first, then its dialogs. */
    public List<View> windows() {
        List<View> result = new ArrayList<>();
        Activity top = top();
        if (top == null) {
            return result;
        }
        View decor = top.getWindow().getDecorView();
        result.add(decor);
        for (View root : rootViews()) {
            if (root != decor && root.isShown() && activityOf(root.getContext()) == top) {
                result.add(root);
            }
        }
        return result;
    }

    /** The window that gets keys: the last dialog shown over the front activity, or the activity. */
    public View frontWindow() {
        List<View> windows = windows();
        return windows.isEmpty() ? null : windows.get(windows.size() - 1);
    }

    public View focused() {
        View window = frontWindow();
        return window == null ? null : window.findFocus();
    }

    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The texts of every shown TextView of the front windows, in drawing order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View window : windows()) {
            List<View> views = new ArrayList<>();
            collect(window, views);
            for (View view : views) {
                if (view instanceof TextView && view.isShown()) {
                    CharSequence text = ((TextView) view).getText();
                    if (text != null && text.toString().trim().length() > 0) {
                        texts.add(text.toString().trim());
                    }
                }
            }
        }
        return texts;
    }

    public static String name(View view) {
        if (view == null) {
            return "(none)";
        }
        StringBuilder name = new StringBuilder(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                name.append('#').append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                name.append('#').append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            name.append(" \"").append(((TextView) view).getText()).append('"');
        }
        return name.toString();
    }

    /** Foreground activity, focused view and visible texts, as the launcher prints them. */
    public String describe() {
        Activity top = top();
        return "  activity: " + (top == null ? "(none, the app has closed)" : top.getClass().getSimpleName())
                + "\n  focus:    " + name(focused())
                + "\n  texts:    " + texts();
    }

    // ---- input ------------------------------------------------------------------------------

    private static int keyCode(String name) {
        String keyName = name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name;
        int code = KeyEvent.keyCodeFromString(keyName);
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            throw new IllegalArgumentException("unknown key " + name);
        }
        return code;
    }

    /** Presses and releases a remote-control key given by name, e.g. DPAD_CENTER or BACK. */
    public void key(String name) {
        int code = keyCode(name);
        long now = SystemClock.uptimeMillis();
        send(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        settle();
        send(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        settle();
    }

    /**
     * Holds a key down for a long press, then lets it go: the key goes down, repeats once the
     * long-press time has passed (that repeat carries FLAG_LONG_PRESS, as the system's input
     * dispatcher sends it) and comes up.
     */
    public void hold(String name) {
        int code = keyCode(name);
        long down = SystemClock.uptimeMillis();
        send(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
        waitMs(ViewConfiguration.getLongPressTimeout());
        send(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, 1, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_LONG_PRESS));
        settle();
        send(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        settle();
    }

    /**
     * The device's speech recognizer hears the words: the recognizer the app last set listening
     * gives them as its result. False when the app has set none listening.
     */
    public boolean say(String words) {
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        if (recognizer == null || shadowOf(recognizer).getLastRecognizerIntent() == null) {
            return false;
        }
        Bundle results = new Bundle();
        ArrayList<String> heard = new ArrayList<>();
        heard.add(words);
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, heard);
        shadowOf(recognizer).triggerOnResults(results);
        settle();
        return true;
    }

    /**
     * Delivers a key the way the window's input stage does: to the window first and, when nothing
     * takes a direction key, as a move of the focus.
     */
    private void send(KeyEvent event) {
        View window = frontWindow();
        if (window == null) {
            return;
        }
        boolean handled = window.dispatchKeyEvent(event);
        if (handled || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        int direction;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT: direction = View.FOCUS_LEFT; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: direction = View.FOCUS_RIGHT; break;
            case KeyEvent.KEYCODE_DPAD_UP: direction = View.FOCUS_UP; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: direction = View.FOCUS_DOWN; break;
            default: return;
        }
        View focused = window.findFocus();
        if (focused == null) {
            window.restoreDefaultFocus();
            return;
        }
        View next = focused.focusSearch(direction);
        if (next != null && next != focused) {
            next.requestFocus(direction);
        }
    }

    /** Types text into the focused view: into an edit field directly, else as key presses. */
    public void type(String text) {
        View focused = focused();
        if (focused instanceof EditText) {
            ((EditText) focused).getText().append(text);
            settle();
            return;
        }
        KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray());
        if (events != null) {
            for (KeyEvent event : events) {
                send(event);
            }
        }
        settle();
    }

    /** Draws the front activity and its dialogs into a PNG. */
    public void screenshot(File file) throws IOException {
        Activity top = top();
        if (top == null) {
            throw new IllegalStateException("no activity to draw");
        }
        View decor = top.getWindow().getDecorView();
        int width = Math.max(1, decor.getWidth());
        int height = Math.max(1, decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows()) {
            int save = canvas.save();
            canvas.translate((width - window.getWidth()) / 2f, (height - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restoreToCount(save);
        }
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
