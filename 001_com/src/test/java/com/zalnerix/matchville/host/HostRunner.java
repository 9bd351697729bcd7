/*
 * Drives the game the way its host would. runScript starts the servers from StandinServers,
 * launches MainActivity, then runs a script line by line: a line starting with @ is a screen
 * action, and any other line is a reflective method call. After every line, settle runs the main
 * looper, handles started activities and services, and waits until UnityPlayer.messages and the
 * looper stay quiet. State carries across lines: one receiver per class for instance calls, the
 * activity controller, and the last activity started for a result, which a later @result answers.
 * A failing line is printed and the script goes on.
 */
package com.zalnerix.matchville.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.unity3d.player.UnityPlayer;
import com.zalnerix.matchville.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import standin.server.StandinServers;

/**
 * The host's part, as Unity plays it: starts the game's launcher activity and the stand-in servers,
 * then reads a script of calls, one a line, and makes each by reflection as Unity does.
 *
 * <pre>
 * # comment
 * com.example.Cls.method("text", 2, true, {"json":1}, $activity, $callback)
 * &#64;click view_id_name      &#64;type view_id_name text     &#64;back
 * &#64;background              &#64;foreground                 &#64;wait seconds
 * &#64;result resultCode {"extra":"value"}    (answers the activity last started for a result)
 * &#64;intent {"extra":"value"} or &#64;intent uri    (a new intent for the launcher activity)
 * &#64;png file.png
 * </pre>
 * The script is the file named by -Dhost.script, or the default script that ships with the runner.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostRunner {

    /**
     * Receivers for non-static calls, built once per class with its public no-argument constructor
     * and reused, so state one line sets is seen by later lines.
     */
    private final Map<Class<?>, Object> instances = new HashMap<>();
    private ActivityController<MainActivity> controller;
    private Activity activity;
    private ShadowActivity.IntentForResult pendingForResult;

    @Test
    public void runScript() throws Exception {
        StandinServers.start();
        // The device: alarms that go off as time passes, services that run when started.
        org.robolectric.shadows.ShadowAlarmManager.setAutoSchedule(true);
        // setup() takes the activity through create, start and resume and makes it visible, so it
        // is on screen before the first script line.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        // An unset or empty host.script picks the default script from the classpath; any other
        // value is a file path, read by FileReader in the platform charset.
        String path = System.getProperty("host.script", "");
        try (BufferedReader reader = path.isEmpty()
                ? new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/host/default.script"), "UTF-8"))
                : new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Blank lines and comment lines are skipped without echo and without a settle.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // Output lines follow a fixed form: "> " echoes the line, "= " gives a result, "!
                // " an error, and "started" or "callback" lines report side effects.
                System.out.println("> " + line);
                try {
                    if (line.startsWith("@")) {
                        action(line);
                    } else {
                        call(line);
                    }
                } catch (InvocationTargetException e) {
                    // Printing the cause shows what the game's method threw rather than the
                    // reflection wrapper.
                    System.out.println("! " + e.getCause());
                } catch (Exception e) {
                    System.out.println("! " + e);
                }
                // Settles even after a failed line, so work the failing call already posted still
                // runs before the next line.
                settle();
            }
        }
        // Ends every script by taking the activity through pause, stop and destroy, so teardown
        // code runs too.
        controller.pause().stop().destroy();
    }

    // ----- calls -----

    private void call(String line) throws Exception {
        // Worked trace for com.example.Cls.method("a", 2): target is com.example.Cls.method, the
        // class name is everything before the last dot, name is "method", and the text inside the
        // parentheses splits into "\"a\"" and "2". Class.forName needs the binary name, so a
        // nested class must be written with $.
        int open = line.indexOf('(');
        if (open < 0 || !line.endsWith(")")) {
            throw new IllegalArgumentException("not a call: " + line);
        }
        String target = line.substring(0, open).trim();
        int dot = target.lastIndexOf('.');
        Class<?> cls = Class.forName(target.substring(0, dot));
        String name = target.substring(dot + 1);
        List<String> args = splitArgs(line.substring(open + 1, line.length() - 1));
        // getMethods lists only public methods, inherited ones included. The first method with the
        // right name and argument count whose arguments all convert is invoked, so when two
        // overloads both accept the text, the order getMethods returns decides which one runs.
        for (Method method : cls.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values = convert(method.getParameterTypes(), args);
            if (values == null) {
                continue;
            }
            // Static methods get a null receiver; all other methods share the single instance kept
            // for the class.
            Object receiver = Modifier.isStatic(method.getModifiers()) ? null : instance(cls);
            Object result = method.invoke(receiver, values);
            // Void methods print nothing, while a method that returns null prints "= null".
            if (method.getReturnType() != void.class) {
                System.out.println("= " + show(result));
            }
            return;
        }
        // Reached when no method matched by name and count, or when every candidate rejected its
        // arguments.
        throw new NoSuchMethodException(target + " with " + args.size() + " arguments");
    }

    /**
     * A class without a public no-argument constructor throws here, and runScript prints that
     * error.
     */
    private Object instance(Class<?> cls) throws Exception {
        Object object = instances.get(cls);
        if (object == null) {
            object = cls.getConstructor().newInstance();
            instances.put(cls, object);
        }
        return object;
    }

    /**
     * Returns null instead of throwing when any argument fails to convert, which tells call to try
     * the next overload.
     */
    private Object[] convert(Class<?>[] types, List<String> args) {
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            try {
                values[i] = convert(types[i], args.get(i));
            } catch (RuntimeException e) {
                return null;
            }
        }
        return values;
    }

    /**
     * Rules are tried in order: the word null (rejected for primitives), $activity (only if the
     * parameter type accepts the activity), $callback (only for interface parameters), then text
     * parsed by the parameter type. For example, 2 gives the int 2 for an int parameter and "2"
     * for a String one; "2" in quotes also gives 2 for int, because the quotes are removed first.
     * Any other type throws.
     */
    private Object convert(Class<?> type, String arg) {
        if (arg.equals("null")) {
            if (type.isPrimitive()) {
                throw new IllegalArgumentException();
            }
            return null;
        }
        if (arg.equals("$activity")) {
            if (!type.isInstance(activity)) {
                throw new IllegalArgumentException();
            }
            return activity;
        }
        if (arg.equals("$callback")) {
            if (!type.isInterface()) {
                throw new IllegalArgumentException();
            }
            return printingProxy(type);
        }
        // A leading quote marks a JSON string literal, so escapes such as \" and \n are decoded;
        // text without quotes is used exactly as written.
        String text = arg.startsWith("\"") ? unquote(arg) : arg;
        if (type == String.class) {
            return text;
        }
        if (type == int.class || type == Integer.class) {
            return Integer.parseInt(text);
        }
        if (type == byte.class || type == Byte.class) {
            return Byte.parseByte(text);
        }
        if (type == long.class || type == Long.class) {
            return Long.parseLong(text);
        }
        if (type == float.class || type == Float.class) {
            return Float.parseFloat(text);
        }
        if (type == double.class || type == Double.class) {
            return Double.parseDouble(text);
        }
        if (type == boolean.class || type == Boolean.class) {
            // Only lowercase true and false are accepted, because Boolean.parseBoolean would
            // quietly turn any other text into false.
            if (!text.equals("true") && !text.equals("false")) {
                throw new IllegalArgumentException();
            }
            return Boolean.parseBoolean(text);
        }
        try {
            if (type == JSONObject.class) {
                return new JSONObject(text);
            }
            if (type == org.json.JSONArray.class) {
                return new org.json.JSONArray(text);
            }
            // An array is written as a JSON array. Each element becomes argument text again, with
            // strings re-quoted and other values passed through String.valueOf, and is converted
            // by the component type, so [1,2] fits int[] and ["a","b"] fits String[].
            if (type.isArray() && text.startsWith("[")) {
                org.json.JSONArray array = new org.json.JSONArray(text);
                Object values = Array.newInstance(type.getComponentType(), array.length());
                for (int i = 0; i < array.length(); i++) {
                    Object item = array.get(i);
                    Array.set(values, i, convert(type.getComponentType(),
                            item instanceof String ? JSONObject.quote((String) item) : String.valueOf(item)));
                }
                return values;
            }
        } catch (org.json.JSONException e) {
            // Wrapped as a RuntimeException, so convert(types, args) catches it and rejects the
            // overload.
            throw new IllegalArgumentException(e);
        }
        throw new IllegalArgumentException();
    }

    /**
     * Implements the interface by printing each call with its arguments. Object's equals, hashCode
     * and toString are answered without printing, so the proxy can be stored in collections or
     * logged quietly.
     */
    private Object printingProxy(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getName() + " proxy";
            }
            System.out.println("callback " + type.getSimpleName() + "." + method.getName()
                    + (args == null ? "()" : "(" + show(Arrays.asList(args)) + ")"));
            Class<?> r = method.getReturnType();
            // Primitive return types boolean, int, long, float and double get false, 0, 0L, 0f and
            // 0d; any other return type gets null.
            return r == boolean.class ? false : r == int.class ? 0 : r == long.class ? 0L
                    : r == float.class ? 0f : r == double.class ? (Object) 0d : null;
        });
    }

    /**
     * Object arrays print their contents in depth, lists print element by element through show,
     * and anything else, primitive arrays included, goes through String.valueOf, so null prints as
     * "null".
     */
    private static String show(Object value) {
        if (value instanceof Object[]) {
            return Arrays.deepToString((Object[]) value);
        }
        if (value instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object item : (List<?>) value) {
                items.add(show(item));
            }
            return items.toString();
        }
        return String.valueOf(value);
    }

    /** Splits the arguments at the commas that stand outside quotes and brackets. */
    static List<String> splitArgs(String text) {
        List<String> args = new ArrayList<>();
        // depth counts braces and brackets opened outside quotes, and a comma splits only at depth
        // zero: "a,b", {"x":[1,2]}, 3 gives three arguments.
        int depth = 0;
        boolean quoted = false;
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                current.append(c);
                // Inside quotes a backslash is copied together with the next character, so an
                // escaped quote does not end the string.
                if (c == '\\' && i + 1 < text.length()) {
                    current.append(text.charAt(++i));
                } else if (c == '"') {
                    quoted = false;
                }
                continue;
            }
            if (c == '"') {
                quoted = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            } else if (c == ',' && depth == 0) {
                args.add(current.toString().trim());
                current.setLength(0);
                continue;
            }
            current.append(c);
        }
        // An empty list such as "()" gives no arguments, but once a comma has been seen a trailing
        // empty argument is kept: "a," gives "a" and "".
        if (current.toString().trim().length() > 0 || !args.isEmpty()) {
            args.add(current.toString().trim());
        }
        return args;
    }

    /**
     * Reads one JSON value from the text, so anything after the closing quote is not read.
     */
    private static String unquote(String quoted) {
        try {
            return (String) new org.json.JSONTokener(quoted).nextValue();
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ----- the person at the screen -----

    private void action(String line) throws Exception {
        // The line is split into at most three parts, so @type keeps the spaces in its text:
        // "@type name hello world" gives "@type", "name" and "hello world".
        String[] parts = line.split("\\s+", 3);
        switch (parts[0]) {
            case "@click":
                View view = findView(parts[1]);
                // Prints the boolean from performClick, which is true when a click listener was
                // called.
                System.out.println("= " + view.performClick());
                break;
            case "@type":
                ((EditText) findView(parts[1])).setText(parts.length > 2 ? parts[2] : "");
                break;
            case "@back":
                // Back goes to the latest dialog while it is showing, and otherwise to the
                // activity.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.onBackPressed();
                } else {
                    activity.onBackPressed();
                }
                break;
            case "@background":
                // @background and @foreground are meant to alternate, because the controller moves
                // through the lifecycle in order: pause and stop, then restart, start and resume.
                controller.pause().stop();
                break;
            case "@foreground":
                controller.restart().start().resume();
                break;
            case "@wait":
                // Fractional seconds are allowed: "@wait 1.5" advances the main looper's clock by
                // 1500 ms and runs the messages due in that span.
                long millis = (long) (Double.parseDouble(parts[1]) * 1000);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
                break;
            case "@result":
                // Only answers a start recorded by reportStartedActivities since the last @result.
                if (pendingForResult == null) {
                    throw new IllegalStateException("no activity was started for a result");
                }
                Intent data = new Intent();
                putExtras(data, parts.length > 2 ? parts[2] : "{}");
                // Delivers the result to the activity for the intent saved at start; the pending
                // start is then cleared, so a second @result fails until another start is
                // recorded.
                shadowOf(activity).receiveResult(pendingForResult.intent, Integer.parseInt(parts[1]), data);
                pendingForResult = null;
                break;
            case "@intent":
                String rest = line.substring("@intent".length()).trim();
                Intent intent = new Intent(activity, MainActivity.class);
                if (rest.startsWith("{")) {
                    putExtras(intent, rest);
                } else {
                    intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(rest));
                }
                // newIntent hands the intent to the running activity rather than starting a new
                // one.
                controller.newIntent(intent);
                break;
            case "@png":
                writePng(topView(), parts[1]);
                System.out.println("= " + parts[1]);
                break;
            default:
                throw new IllegalArgumentException("unknown action " + parts[0]);
        }
    }

    /**
     * Every value is read with getString, so numbers and booleans arrive as strings: {"n":1} gives
     * extra n with the value "1".
     */
    private static void putExtras(Intent intent, String json) throws Exception {
        JSONObject extras = new JSONObject(json);
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            intent.putExtra(key, extras.getString(key));
        }
    }

    /** The root view of the window on top: a showing popup, then a showing dialog, then the activity. */
    private View topView() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            return popup.getContentView().getRootView();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return activity.getWindow().getDecorView();
    }

    private View findView(String idName) {
        // Looks the name up in the app's package first, then in the android package, so the
        // platform's own ids can be clicked too.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        if (id == 0) {
            id = activity.getResources().getIdentifier(idName, "id", "android");
        }
        // Searched in the same order as topView, showing popup, then showing dialog, then the
        // activity, and the first view with the id wins.
        List<View> roots = new ArrayList<>();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            roots.add(popup.getContentView().getRootView());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(activity.getWindow().getDecorView());
        for (View root : roots) {
            View view = root.findViewById(id);
            if (view != null) {
                return view;
            }
        }
        throw new IllegalArgumentException("no view " + idName + " on the screen");
    }

    /**
     * A view that was never laid out (width 0) is measured and laid out at 480x800 before drawing;
     * a view already laid out keeps its size. The PNG quality argument has no effect because PNG
     * is lossless. The file path is relative to the working directory.
     */
    private void writePng(View view, String file) throws Exception {
        int width = view.getWidth() > 0 ? view.getWidth() : 480;
        int height = view.getHeight() > 0 ? view.getHeight() : 800;
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // ----- between lines -----

    private final Map<String, org.robolectric.android.controller.ServiceController<?>> services = new HashMap<>();

    /** Creates each service of the app that was started (once) and hands it the start command, as Android does. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        // Drains the queue of started services. Each class is created once and kept by class name,
        // and later starts only deliver another start command to it. Intents without a component
        // are dropped, and failures are printed without stopping the drain.
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            try {
                String name = intent.getComponent().getClassName();
                org.robolectric.android.controller.ServiceController<?> service = services.get(name);
                if (service == null) {
                    service = Robolectric.buildService((Class<android.app.Service>) Class.forName(name), intent).create();
                    services.put(name, service);
                }
                service.withIntent(intent).startCommand(0, services.size());
            } catch (Exception e) {
                System.out.println("! service " + intent + ": " + e);
            }
        }
    }

    /** Runs the main looper and waits for background work until nothing has happened for a while. */
    private void settle() throws InterruptedException {
        // The quiet period comes from host.quiet, 600 ms by default. Every 25 ms the loop idles
        // the looper and handles started activities and services; a new UnityPlayer message or a
        // looper that is still not idle resets lastChange. It returns after a full quiet period
        // with no change, or after 20 s in all, so a game posting a message every 300 ms keeps it
        // running until that cap.
        long quiet = Long.getLong("host.quiet", 600);
        long start = System.currentTimeMillis();
        long lastChange = start;
        while (true) {
            int before = UnityPlayer.messages.size();
            shadowOf(Looper.getMainLooper()).idle();
            reportStartedActivities();
            runStartedServices();
            // Real sleep gives threads outside the main looper time to finish work and post
            // results between passes.
            Thread.sleep(25);
            long now = System.currentTimeMillis();
            if (UnityPlayer.messages.size() != before || !shadowOf(Looper.getMainLooper()).isIdle()) {
                lastChange = now;
            }
            if (now - lastChange >= quiet || now - start > 20000) {
                return;
            }
        }
    }

    private void reportStartedActivities() {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult forResult;
        while ((forResult = shadow.getNextStartedActivityForResult()) != null) {
            System.out.println("started " + forResult.intent + " extras " + forResult.intent.getExtras()
                    + " requestCode " + forResult.requestCode);
            if (forResult.requestCode >= 0) {
                pendingForResult = forResult;
            }
        }
        // Emptied on each pass so this list does not keep growing through the script.
        while (shadow.getNextStartedActivity() != null) {
            // the same starts, kept in a second list
        }
    }
}
