/*
 * Runs the whole app inside Robolectric as a driven session rather than a check. It starts
 * BackendServer, turns Wi-Fi on, launches the launcher screen and, if asked, taps agree and works
 * through numbered system-property commands in order. Most steps end in settle, which pumps the
 * main looper and then has report print new activities with their extras and visible views,
 * started services, JS callbacks, toasts and closed screens. Plugin calls go through invoke, which
 * finds the class by name and fits the JSON arguments to a method's parameters by reflection.
 * launchedSeen, servicesSeen and jsSeen record how far each AppHost list has been printed.
 */
package com.welvoza.yatikuApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.talmenix.util.HttpUtil;

import backend.BackendServer;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The app's start here, with Robolectric as its host (see README): the backend stand-in on a free
 * loopback port, then the launcher. -Dagree=true taps agree; -Dcall=Class.method -Dargs='[..]'
 * (and call2/args2, ...) then make the uni-app runtime's plugin calls, or deliver a push where the
 * call is "push" and its args are '{title,summary,..}', or follow a link in the last screen's page
 * where the call is "navigate" and its args the url, or press Back on the last screen where the call
 * is "back", or keep the app running where the call is "wait" and its args are seconds;
 * -Dwifi=false leaves Wi-Fi off; -Dfiles=dir is the folder the backend serves downloads from, on
 * the loopback port -Dport (a free one when not given).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final AppHost host = new AppHost();
    /**
     * Made on the first plugin-style call and reused for the later ones, so state the plugin keeps
     * lasts across calls.
     */
    private StandardFeature plugin;
    /**
     * Number of JS callbacks report has printed so far.
     */
    private int jsSeen;

    @Test
    public void start() throws Exception {
        // The downloads folder defaults to target/served-files under the working directory and is
        // created if missing.
        Path files = Paths.get(System.getProperty("files", "target/served-files")).toAbsolutePath();
        Files.createDirectories(files);
        // Port 0 lets the server take any free port; the try block closes the server when the run
        // ends.
        try (BackendServer server = new BackendServer(files, Integer.getInteger("port", 0))) {
            HttpUtil.setBaseUrl(server.apiUrl());
            say("backend stand-in: " + server.apiUrl() + " serving " + files);
            // Wi-Fi is on unless wifi is exactly "false": the connectivity shadow then reports a
            // connected Wi-Fi network.
            if (!"false".equals(System.getProperty("wifi"))) {
                ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
                shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            }
            Activity consent = host.launchLauncher();
            screen(consent);
            // The launcher has just been printed by screen, so everything launched so far counts
            // as seen and report starts from later activities.
            launchedSeen = host.launched.size();
            String call = System.getProperty("call", "");
            // Without agree and without any call, the run stops at the consent screen; any call
            // also implies the agree tap.
            if (!Boolean.getBoolean("agree") && call.isEmpty()) {
                return;
            }
            say("tap 同意");
            consent.findViewById(R.id.agree).performClick();
            host.hostFileDownloader();
            settle();
            // Plugin calls run against the last PandoraEntry launched once the agree tap has
            // settled.
            Activity runtime = host.last(io.dcloud.PandoraEntry.class);
            // Reads call, call2, call3 and so on until the first one missing. The first command
            // takes args and the i-th takes args followed by i, with [] when absent. Example:
            // -Dcall=A.m -Dcall2=push runs A.m with args, then push with args2; with call3 unset,
            // the loop ends even if call4 is set.
            for (int i = 1; !call.isEmpty(); call = System.getProperty("call" + ++i, "")) {
                // A final copy of the command, needed by the lambda below.
                String current = call;
                String args = System.getProperty(i == 1 ? "args" : "args" + i, "[]");
                if (current.equals("push")) {
                    push(args);
                    continue;
                } else if (current.equals("wait")) {
                    say("running for " + args + " s");
                    // Pumps in one-second slices and reports after each, so events show up while
                    // waiting; args must be whole seconds.
                    for (long end = System.currentTimeMillis() + Long.parseLong(args) * 1000; System.currentTimeMillis() < end; ) {
                        host.pumpFor(1000);
                        report();
                    }
                    continue;
                } else if (current.equals("back")) {
                    // Back and navigate act on the most recently launched activity, even if it is
                    // already finishing.
                    Activity last = host.launched.get(host.launched.size() - 1);
                    say("press Back on " + last.getClass().getSimpleName());
                    last.onBackPressed();
                    settle();
                    continue;
                } else if (current.equals("navigate")) {
                    say("page of " + host.launched.get(host.launched.size() - 1).getClass().getSimpleName() + " goes to " + args);
                    // The WebView is found by walking the activity's view tree; a screen without
                    // one passes null to navigate.
                    host.navigate(findWebView(host.launched.get(host.launched.size() - 1).getWindow().getDecorView()), args);
                    settle();
                    continue;
                }
                say("call " + current + " " + args);
                // The call runs through bridgeCall, and its return value or the text of what it
                // threw is printed.
                Object result = host.bridgeCall(() -> invoke(runtime, current, args));
                say("returned: " + result);
                settle();
                // A line is printed only when the runtime window's FLAG_SECURE changes, starting
                // from off.
                boolean secure = (runtime.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
                if (secure != this.secure) {
                    say("FLAG_SECURE on the runtime's window: " + (this.secure = secure));
                }
            }
        }
    }

    /**
     * Calls the method as the runtime would: a plugin method with the page and the argument array,
     * a static one with the runtime's activity and the array's items, an instance one (DBservice)
     * on a new instance made with that activity.
     */
    private Object invoke(Activity runtime, String call, String argsText) throws Exception {
        // The class is everything before the last dot and the method is the rest; a call with no
        // dot makes lastIndexOf return -1, and substring then throws.
        String className = call.substring(0, call.lastIndexOf('.'));
        String methodName = call.substring(call.lastIndexOf('.') + 1);
        Class<?> type = null;
        // Tries the name as given, then in the app package, then in its js.api package, and keeps
        // the first that loads. Example: Foo.bar tries Foo, then com.welvoza.yatikuApp.Foo, then
        // com.welvoza.yatikuApp.js.api.Foo.
        for (String prefix : new String[]{"", "com.welvoza.yatikuApp.", "com.welvoza.yatikuApp.js.api."}) {
            try {
                type = Class.forName(prefix + className);
                break;
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        if (type == null) {
            throw new ClassNotFoundException(className);
        }
        JSONArray args = new JSONArray(argsText);
        // Methods are tried in getMethods order; the first with the right name whose shape fits
        // the arguments is used.
        for (Method method : type.getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (!method.getName().equals(methodName)) {
                continue;
            }
            try {
                // A method taking (IWebview, JSONArray) is a plugin method and gets the whole
                // array, whatever its length.
                if (Arrays.equals(params, new Class<?>[]{IWebview.class, JSONArray.class})) {
                    if (plugin == null) {
                        plugin = (StandardFeature) type.getConstructor().newInstance();
                    }
                    return method.invoke(plugin, host.webview(runtime), args);
                }
                boolean isStatic = Modifier.isStatic(method.getModifiers());
                // A static method whose first parameter is Activity gets the runtime activity
                // there, and the JSON items fill the rest. Example: static m(Activity, String,
                // int) with ["x", 3] gives offset 1 and values runtime, "x", 3.
                int offset = isStatic && params.length > 0 && params[0] == Activity.class ? 1 : 0;
                // Methods whose remaining parameter count differs from the number of JSON items
                // are skipped.
                if (params.length - offset != args.length()) {
                    continue;
                }
                Object[] values = new Object[params.length];
                if (offset == 1) {
                    values[0] = runtime;
                }
                for (int i = 0; i < args.length(); i++) {
                    values[i + offset] = convert(args.get(i), params[i + offset]);
                }
                // Instance methods need a constructor taking a Context, and a new object is built
                // for every call.
                return method.invoke(isStatic ? null : type.getConstructor(Context.class).newInstance(runtime), values);
            } catch (InvocationTargetException e) {
                return "threw " + e.getCause();
            }
        }
        // Reached when no method of that name fits the argument count.
        throw new NoSuchMethodException(call + " taking " + args.length() + " arguments");
    }

    /**
     * Fits a JSON value to a parameter type. ints come from numbers or numeric text, and booleans
     * from text. A String parameter gets text, or null for JSON null. Arrays or objects given as
     * text are parsed. Anything else is passed as parsed. Example: "42" for an int gives 42.
     */
    private static Object convert(Object value, Class<?> type) throws Exception {
        if (type == int.class || type == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
        } else if (type == boolean.class) {
            // Any text other than true, ignoring case, gives false.
            return Boolean.parseBoolean(value.toString());
        } else if (type == String.class) {
            return value == JSONObject.NULL ? null : value.toString();
        } else if (type == JSONArray.class && value instanceof String) {
            return new JSONArray((String) value);
        } else if (type == JSONObject.class && value instanceof String) {
            return new JSONObject((String) value);
        }
        return value;
    }

    /** Delivers a push broadcast as the push SDK does: title, summary and the other fields as extras. */
    private void push(String json) throws Exception {
        Intent intent = new Intent(MessageReceiver.ACTION).setPackage(host.app.getPackageName());
        JSONObject fields = new JSONObject(json);
        // Every field becomes a string extra, with numbers turned into their text, so the receiver
        // sees only strings.
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            intent.putExtra(key, fields.getString(key));
        }
        say("push broadcast " + json);
        host.app.sendBroadcast(intent);
        settle();
    }

    private void settle() throws InterruptedException {
        // The pump time defaults to 1500 ms and can be changed in milliseconds with -Dsettle.
        host.pumpFor(Long.getLong("settle", 1500));
        report();
    }

    /**
     * Last FLAG_SECURE state printed for the runtime window.
     */
    private boolean secure;
    /**
     * Finished activities already reported as closed, so each one is named only once.
     */
    private final Set<Activity> closed = new HashSet<>();
    private int launchedSeen;
    private int servicesSeen;

    private void report() {
        // Each loop starts at the index already printed, so a later report prints only what is
        // new.
        for (; launchedSeen < host.launched.size(); launchedSeen++) {
            Activity activity = host.launched.get(launchedSeen);
            Bundle extras = activity.getIntent().getExtras();
            say("started activity " + activity.getClass().getName() + (extras == null ? "" : " extras " + bundle(extras)));
            screen(activity);
        }
        for (; servicesSeen < host.services.size(); servicesSeen++) {
            say("started service " + host.services.get(servicesSeen).getClass().getName());
        }
        for (; jsSeen < host.js.size(); jsSeen++) {
            say("JS callback: " + host.js.get(jsSeen));
        }
        for (String toast : host.newToasts()) {
            say("toast: " + toast);
        }
        for (Activity activity : host.launched) {
            // add returns false for an activity already in the set, which limits the closed line
            // to once per activity.
            if (activity.isFinishing() && closed.add(activity)) {
                say("closed " + activity.getClass().getSimpleName());
            }
        }
    }

    /**
     * Depth-first search that returns the first WebView in child order, or null when the tree has
     * none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // For a view that is not a ViewGroup, the loop condition fails at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String bundle(Bundle extras) {
        StringBuilder text = new StringBuilder("{");
        for (String key : extras.keySet()) {
            // The separator is added from the second entry on, once the builder holds more than
            // the opening brace. Example: extras a=1 and b=x give {a=1, b=x}.
            text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(extras.get(key));
        }
        return text.append('}').toString();
    }

    private void screen(Activity activity) {
        say("screen " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (closing)" : "")
                + (activity.getTitle() == null ? "" : " titled \"" + activity.getTitle() + "\""));
        view(activity.getWindow().getDecorView(), "  ");
    }

    private void view(View view, String indent) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            say(indent + "WebView " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof VideoView) {
            VideoView video = (VideoView) view;
            // Shows the URI the video was given, or its path when it was set by path.
            String source = shadowOf(video).getVideoURIString() != null ? shadowOf(video).getVideoURIString() : shadowOf(video).getVideoPath();
            say(indent + "VideoView " + source
                    + " at " + video.getCurrentPosition() + " ms" + (video.isPlaying() ? " playing" : ""));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            say(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            // Children keep the same indent, so the printout stays flat below the screen line.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                view(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static void say(String line) {
        System.out.println("[app] " + line);
    }
}
