/*
 * Example host: plays Unity's part, which can't be had here, while Robolectric plays Android's.
 * It launches MainActivity on a phone with Play services and the Play Store (the stand-ins in
 * stubs/), then calls the plug-in as Unity's scripts do, one call per line of -Dcalls=FILE:
 *
 *   Class.method arg | arg | ...     a method of jp.obririx.unity.plugin.Class
 *   activity.method arg | arg | ...  a method of the running MainActivity
 *
 * Arguments are strings, ints, booleans, comma lists for String[]; an interface parameter gets
 * a proxy that prints each callback (as AndroidJavaProxy would), and "@" stands for the last
 * object of the parameter's type that a callback received. Lines starting with # are skipped.
 * Run: mvn -q test -Dtest=UnityHost -Dcalls=example/calls.txt
 */
package jp.obririx.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.android.vending.billing.PlayStore;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /**
     * Every argument that any callback proxy has received, in arrival order, with the elements of
     * any Collection argument added after it. It is kept for the whole run, so "@" on a later line
     * can find an object from any earlier line.
     */
    private final List<Object> received = new ArrayList<>();
    /**
     * The purchase-screen request that settle has already answered. The shadow keeps returning the
     * last request, so comparing by identity stops the same screen from being run twice.
     */
    private ShadowActivity.IntentSenderRequest lastRequest;
    /**
     * How many entries of TestHost.unityMessages() have been printed, so that each settle prints
     * only the new ones.
     */
    private int printed;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.installPlayServices();
        // Gives the device a random ANDROID_ID, so each run sees a different one.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
        // Routes bindService calls for the com.android.vending package to a PlayStore instance,
        // which is what IabHelper.startSetup binds to.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", PlayStore.class.getName()), new PlayStore(app));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() drives the activity through create, start and resume, as a real launch would,
        // before any call line runs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("MainActivity started");

        // The file comes from the calls system property. Without -Dcalls, Paths.get receives null
        // and throws before any line runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Only lines whose very first character is # count as comments, because this check
            // runs before trim.
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                call(activity, line.trim());
            } catch (Exception e) {
                // A failing call is printed and the run goes on with the next line. settle still
                // runs, so work started before the failure is shown.
                System.out.println("  failed: " + e);
            }
            settle(activity);
        }
    }

    private void call(Activity activity, String line) throws Exception {
        // The first space splits the target from its arguments; a line with no space calls a
        // method with no parameters. For example, "activity.buyItem coin_100 | x | p" gives the
        // target activity.buyItem and the arguments "coin_100 ", " x " and " p", which convert
        // trims later.
        int space = line.indexOf(' ');
        String target = space < 0 ? line : line.substring(0, space);
        String[] args = space < 0 ? new String[0] : line.substring(space + 1).split("\\|");
        // Everything before the last dot names the class. A target without a dot makes substring
        // throw, which run prints as a failed line.
        String className = target.substring(0, target.lastIndexOf('.'));
        String methodName = target.substring(target.lastIndexOf('.') + 1);
        Class<?> type = className.equals("activity") ? activity.getClass() : Class.forName("jp.obririx.unity.plugin." + className);

        // Walks up the superclasses so that methods the activity inherits are found too;
        // getDeclaredMethods also yields private methods, hence setAccessible below. The first
        // method whose name, parameter count and argument conversion all fit is called. Among
        // overloads of equal arity, the order that reflection returns decides.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(methodName) || m.getParameterCount() != args.length) continue;
                Object[] values = convert(activity, m.getParameterTypes(), args);
                // null means these strings cannot fill this method's parameters, so the next
                // candidate is tried.
                if (values == null) continue;
                m.setAccessible(true);
                // Static methods get no receiver, and activity methods run on the live activity.
                // Any other instance method gets a fresh object from the no-argument constructor,
                // so no instance state carries from one line to the next.
                Object self = Modifier.isStatic(m.getModifiers()) ? null
                        : className.equals("activity") ? activity : type.getDeclaredConstructor().newInstance();
                Object result = m.invoke(self, values);
                System.out.println(m.getReturnType() == void.class ? "  done" : "  -> " + result);
                return;
            }
        }
        // Reached only when no method of that name and arity could take the arguments.
        throw new NoSuchMethodException(line);
    }

    private Object[] convert(Activity activity, Class<?>[] types, String[] args) {
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            String arg = args[i].trim();
            Class<?> t = types[i];
            // Checked before the type, so "@" works for any parameter type. When nothing of that
            // type has been received yet, the whole method is rejected.
            if (arg.equals("@")) {
                values[i] = lastReceived(t);
                if (values[i] == null) return null;
            } else if (t == String.class) {
                values[i] = arg;
            } else if (t == int.class) {
                // A non-number throws NumberFormatException out of call instead of rejecting the
                // method, so the line fails without trying further overloads.
                values[i] = Integer.parseInt(arg);
            } else if (t == boolean.class) {
                values[i] = Boolean.parseBoolean(arg);
            } else if (t == String[].class) {
                // Elements are not trimmed: "a, b" gives "a" and " b".
                values[i] = arg.split(",");
            } else if (t.isInterface()) {
                // The argument text is ignored for interface parameters. Each one gets a fresh
                // proxy that prints every callback and records its arguments.
                values[i] = Proxy.newProxyInstance(t.getClassLoader(), new Class<?>[] {t}, (proxy, method, callbackArgs) -> {
                    // equals, hashCode and toString run on this host object, so the proxy still
                    // behaves as an ordinary object in collections and in printed output.
                    if (method.getDeclaringClass() == Object.class) return method.invoke(this, callbackArgs);
                    System.out.println("  callback " + method.getName() + Arrays.toString(callbackArgs));
                    for (Object a : callbackArgs) {
                        received.add(a);
                        // Adding each element as well lets "@" pick, for example, one purchase out
                        // of a list that a callback received.
                        if (a instanceof Collection) received.addAll((Collection<?>) a);
                    }
                    return null;
                });
            } else if (t.isInstance(activity)) {
                values[i] = activity;
            } else {
                // Any other parameter type cannot be written in a call line, so the method is
                // rejected.
                return null;
            }
        }
        return values;
    }

    private Object lastReceived(Class<?> type) {
        // Searches from the newest entry, so "@" means the most recent match.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (type.isInstance(received.get(i))) return received.get(i);
        }
        return null;
    }

    /**
     * Lets the main looper and background work finish, hands a started purchase screen's result
     * back as Android would, and prints what was sent to Unity.
     */
    private void settle(Activity activity) throws Exception {
        // The loop ends only after 300 ms pass with no new message for Unity. Each printed message
        // restarts that window, so every line waits at least 300 ms.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 300) {
            // Idling the main looper runs the results that IabHelper's background threads post
            // through its main-thread handler.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
            if (request != null && request != lastRequest) {
                lastRequest = request;
                // Sending the request starts the purchase screen, which the shadow application
                // records instead of running.
                request.send();
                Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                Class<? extends Activity> screenClass = Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class);
                // Only create() runs. The result code and intent are read from what the screen set
                // by then, and handed to the activity under the request's own code, as
                // onActivityResult would receive them.
                Activity store = Robolectric.buildActivity(screenClass, screen).create().get();
                shadowOf(activity).callOnActivityResult(request.requestCode,
                        shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
            }
            List<String> messages = TestHost.unityMessages();
            for (; printed < messages.size(); printed++) {
                System.out.println("  UnitySendMessage " + messages.get(printed));
                quietSince = System.currentTimeMillis();
            }
            // The short sleep gives background threads time to finish between idles.
            Thread.sleep(20);
        }
    }
}
