/*
 * The app's start under Robolectric, its host here: opens MainActivity from the manifest with the
 * hotspot stand-in (stubs/hotspot) as its Wi-Fi service, then reads commands from standard input
 * and prints the screen after each one. `mvn -q test-compile exec:exec` runs it (README.md).
 */
package obredex.integraciondehabilidades.com.obredex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import hotspot.HotspotWifiManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs inside the Robolectric sandbox, so the Android framework classes used below behave as on a
 * device; main reaches it only through JUnit.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    /**
     * Printed once at start and again for any input line that matches no case or names no usable
     * target.
     */
    private static final String HELP =
            "commands: type <view id> <text> | click <view id> | accept (the alert) | quit";

    public static void main(String[] args) {
        // Running the class as a JUnit test lets the runner build the Android environment that run
        // needs, which a direct call to run would not have.
        Result result = new JUnitCore().run(Arranque.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only when the test passed, so a failure or an exception in run ends
        // the process with 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Registered before the activity is built, because the service must already be in place
        // when the activity starts; station Wi-Fi starts on so the device line can show whether
        // the app switched it off.
        HotspotWifiManager hotspot = HotspotWifiManager.register(RuntimeEnvironment.getApplication());
        hotspot.setWifiEnabled(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.println(HELP);
        show(activity, hotspot);
        // Reading stops at end of input or at a line that is "quit" once trimmed.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            // The limit of 3 keeps the typed text whole: "type editNombreRed Mi red" gives
            // ["type", "editNombreRed", "Mi red"].
            String[] words = line.trim().split(" ", 3);
            View view = words.length > 1 ? activity.findViewById(
                    activity.getResources().getIdentifier(words[1], "id", activity.getPackageName())) : null;
            // Taken before acting, so "accept" only presses a dialog that is showing right now.
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            // Typing works only on an EditText; with no text given the field is emptied.
            if (words[0].equals("type") && view instanceof EditText) {
                ((EditText) view).setText(words.length > 2 ? words[2] : "");
            } else if (words[0].equals("click") && view != null) {
                view.performClick();
            } else if (words[0].equals("accept") && alert != null && alert.isShowing()) {
                alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else {
                // Nothing happened, so the screen is not redrawn.
                System.out.println(HELP);
                continue;
            }
            // The serial executor runs tasks in order, so this latch opens only after any task a
            // click queued ahead of it has finished; the result of the 10-second wait is ignored,
            // and the screen may print before a slow task ends.
            CountDownLatch tasksDone = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
            tasksDone.await(10, TimeUnit.SECONDS);
            // Runs work posted to the main thread, such as a task's completion callback, so the
            // printed screen shows its effects.
            shadowOf(Looper.getMainLooper()).idle();
            show(activity, hotspot);
        }
    }

    private static void show(MainActivity activity, HotspotWifiManager hotspot) {
        StringBuilder screen = new StringBuilder("----\n");
        // Walks the activity's content view, leaving out the window decoration.
        describe(activity.findViewById(android.R.id.content), screen);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null && alert.isShowing()) {
            screen.append("alert: ").append(shadowOf(alert).getMessage()).append(" [")
                    .append(alert.getButton(DialogInterface.BUTTON_POSITIVE).getText()).append("]\n");
        }
        // Read from the service object, not from the views, so a screen that disagrees with the
        // device shows up here.
        screen.append("(device) hotspot: ").append(hotspot.isWifiApEnabled()
                ? "on, SSID " + hotspot.getWifiApConfiguration().SSID : "off")
                .append("; station Wi-Fi: ").append(hotspot.isWifiEnabled() ? "on" : "off");
        System.out.println(screen);
    }

    /** One line for each visible view that has an id: its id, check mark, text as shown
     * and a button's background. */
    private static void describe(View view, StringBuilder screen) {
        // Returning before the recursion hides a whole invisible subtree, such as password
        // controls that are not shown.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only text-bearing views with an id get a line; groups without text are still descended
        // into below.
        if (view instanceof TextView && view.getId() != View.NO_ID) {
            TextView text = (TextView) view;
            // The transformation is applied so a masked password prints as the dots the user sees,
            // not as the plain text.
            CharSequence shown = text.getTransformationMethod() == null
                    ? text.getText() : text.getTransformationMethod().getTransformation(text.getText(), text);
            screen.append(view.getResources().getResourceEntryName(view.getId())).append(": ");
            if (view instanceof CompoundButton) {
                screen.append(((CompoundButton) view).isChecked() ? "[x] " : "[ ] ");
            }
            screen.append(shown);
            // The resource id is 0 when there is no background or its source is unknown; only
            // plain text views and buttons print it, for example "(round_green)".
            int background = view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
            if (background != 0 && !(view instanceof EditText || view instanceof CompoundButton)) {
                screen.append("  (").append(view.getResources().getResourceEntryName(background)).append(")");
            }
            screen.append('\n');
        }
        // Depth-first in child order, so lines follow the layout's order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
