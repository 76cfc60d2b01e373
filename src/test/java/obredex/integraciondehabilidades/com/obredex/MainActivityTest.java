/*
 * Drives MainActivity under Robolectric against a hotspot service registered in setUp before every
 * launch, then checks the views, the hotspot's state and configuration, station Wi-Fi and the rows
 * of table nombres. Helpers read, click and type into views by id on the most recently launched
 * activity. pressButton clicks the toggle, waits for the serial AsyncTask queue to drain and runs
 * the main looper, so each assertion sees a finished start or stop. The tests cover the screen at
 * launch and after a restore, the password controls, starting open and WPA hotspots, refusing
 * blank input, stopping, and the storage done by alta.
 */
package obredex.integraciondehabilidades.com.obredex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import hotspot.HotspotWifiManager;
import obredex.integraciondehabilidades.com.obredex.utilerias.ConexionBD;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Replaced in setUp before each test; tests set it to force a state or read it to see what the
     * activity did.
     */
    private HotspotWifiManager hotspot;
    /**
     * Set by launch; a second launch replaces it, and every helper acts on the latest one.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        // Must precede launch so the activity finds this service on start; station Wi-Fi starts on
        // so tests can check that it goes off and comes back.
        hotspot = HotspotWifiManager.register(RuntimeEnvironment.getApplication());
        hotspot.setWifiEnabled(true);
    }

    private void launch() {
        // setup takes the activity through creation to resumed and visible, so the layout and any
        // restored values are in place.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * performClick calls the listeners on this thread before returning.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Presses the hotspot button and waits for EnciendeServicio, if it started, to finish. */
    private void pressButton() throws InterruptedException {
        click(R.id.toggleButton);
        // The serial executor runs tasks in order, so this latch opens only once a task the click
        // queued has finished; with no task queued it opens at once, and a wait past 10 seconds
        // fails the test.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Runs the main-thread work posted by the task, such as its completion callback, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows of table nombres as "name/password". */
    private List<String> savedNetworks() {
        ConexionBD con = new ConexionBD(activity);
        // Columns come back in the order asked, so getString(0) is the name and getString(1) the
        // password; an open network saved with an empty password reads "Taller/".
        Cursor fila = con.extraerDatosGeneral("nombres", new String[]{"name", "password"});
        List<String> rows = new ArrayList<>();
        while (fila.moveToNext()) {
            rows.add(fila.getString(0) + "/" + fila.getString(1));
        }
        // Both cursor and connection are closed so later reads or deletes in the same test start
        // fresh.
        fila.close();
        con.close();
        return rows;
    }

    @Test
    public void launchShowsDefaultsThenRestoresTheSavedNetwork() {
        launch();
        // On a first launch the name field holds the hint string as text, open mode is selected,
        // the password controls are hidden and the button offers to switch on.
        assertEquals(activity.getString(R.string.str_hint_name_red), text(R.id.editNombreRed));
        assertTrue(((RadioButton) activity.findViewById(R.id.checkboxAbierto)).isChecked());
        assertFalse(visible(R.id.txtcontrasena));
        assertFalse(visible(R.id.editcontrasena));
        assertFalse(visible(R.id.checkboxcontra));
        assertEquals(activity.getString(R.string.str_on), text(R.id.toggleButton));
        assertEquals(activity.getString(R.string.str_disconnected), text(R.id.txtEstado));

        // alta writes the row directly; the second launch must read it back, and a non-empty
        // password selects secured mode and fills the field.
        assertTrue(activity.alta("Casa", "secreta1"));
        launch();
        assertEquals("Casa", text(R.id.editNombreRed));
        assertTrue(((RadioButton) activity.findViewById(R.id.checkboxcontrasena)).isChecked());
        assertFalse(((RadioButton) activity.findViewById(R.id.checkboxAbierto)).isChecked());
        assertTrue(visible(R.id.editcontrasena));
        assertEquals("secreta1", text(R.id.editcontrasena));
    }

    @Test
    public void launchWhileTheHotspotRunsShowsTheRunningLook() {
        // Switched on before launch, so the running look can only come from the state read at
        // start.
        hotspot.setWifiApEnabled(null, true);
        launch();
        assertEquals(activity.getString(R.string.str_off), text(R.id.toggleButton));
        assertEquals(activity.getString(R.string.str_connected), text(R.id.txtEstado));
    }

    @Test
    public void launchOnAPhoneWithoutTheHotspotStateStillOpensTheScreen() {
        Application application = RuntimeEnvironment.getApplication();
        // This service lacks the hotspot methods HotspotWifiManager declares, and its binder is a
        // null proxy; the screen must still open with its defaults.
        WifiManager withoutHotspot = new WifiManager(application,
                ReflectionHelpers.createNullProxy(IWifiManager.class), Looper.getMainLooper()) {};
        ShadowContextImpl context = Shadow.extract(application.getBaseContext());
        context.setSystemService(Context.WIFI_SERVICE, withoutHotspot);
        launch();
        assertEquals(activity.getString(R.string.str_on), text(R.id.toggleButton));
        assertEquals(activity.getString(R.string.str_hint_name_red), text(R.id.editNombreRed));
    }

    @Test
    public void securedModeShowsThePasswordControlsAndTheBoxUnmasksIt() {
        launch();
        // The two radio buttons exclude each other, so choosing secured unchecks open.
        click(R.id.checkboxcontrasena);
        assertFalse(((RadioButton) activity.findViewById(R.id.checkboxAbierto)).isChecked());
        assertTrue(visible(R.id.txtcontrasena));
        assertTrue(visible(R.id.editcontrasena));
        assertTrue(visible(R.id.checkboxcontra));

        EditText password = (EditText) activity.findViewById(R.id.editcontrasena);
        // Checking the box drops the masking (no transformation); unchecking brings back
        // PasswordTransformationMethod.
        click(R.id.checkboxcontra);
        assertTrue(((CheckBox) activity.findViewById(R.id.checkboxcontra)).isChecked());
        assertNull(password.getTransformationMethod());
        click(R.id.checkboxcontra);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        // Going back to open hides all three password controls again.
        click(R.id.checkboxAbierto);
        assertFalse(((RadioButton) activity.findViewById(R.id.checkboxcontrasena)).isChecked());
        assertFalse(visible(R.id.txtcontrasena));
        assertFalse(visible(R.id.editcontrasena));
        assertFalse(visible(R.id.checkboxcontra));
    }

    @Test
    public void openModeStartsAnOpenHotspotAndSavesIt() throws Exception {
        launch();
        type(R.id.editNombreRed, "Taller");
        // A password typed while in open mode must be ignored: the configuration has no key and
        // the row is saved with an empty password.
        type(R.id.editcontrasena, "sobrante");
        pressButton();

        assertTrue(hotspot.isWifiApEnabled());
        WifiConfiguration config = hotspot.getWifiApConfiguration();
        assertEquals("Taller", config.SSID);
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertNull(config.preSharedKey);
        // Starting the hotspot turns station Wi-Fi off.
        assertFalse(hotspot.isWifiEnabled());
        assertEquals(activity.getString(R.string.str_off), text(R.id.toggleButton));
        assertEquals(activity.getString(R.string.str_connected), text(R.id.txtEstado));
        // While running, the toggle shows round_turn_on.
        assertEquals(R.drawable.round_turn_on, shadowOf(activity.findViewById(R.id.toggleButton).getBackground()).getCreatedFromResId());
        assertEquals(List.of("Taller/"), savedNetworks());
    }

    @Test
    public void securedModeStartsAWpaHotspotAndSavesThePassword() throws Exception {
        launch();
        type(R.id.editNombreRed, "Oficina");
        click(R.id.checkboxcontrasena);
        type(R.id.editcontrasena, "clave1234");
        pressButton();

        WifiConfiguration config = hotspot.getWifiApConfiguration();
        assertTrue(hotspot.isWifiApEnabled());
        assertEquals("Oficina", config.SSID);
        assertEquals("clave1234", config.preSharedKey);
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertFalse(hotspot.isWifiEnabled());
        assertEquals(List.of("Oficina/clave1234"), savedNetworks());
    }

    @Test
    public void aBlankNameOrAnEmptyPasswordIsRefused() throws Exception {
        launch();
        // A name made only of spaces counts as blank.
        type(R.id.editNombreRed, "   ");
        pressButton();
        assertRefused(R.string.str_insert_network_name);

        type(R.id.editNombreRed, "Oficina");
        click(R.id.checkboxcontrasena);
        // In secured mode an empty password is refused even with a valid name.
        type(R.id.editcontrasena, "");
        pressButton();
        assertRefused(R.string.str_insert_network_pass);
    }

    /**
     * Checks the latest dialog, so after the first refusal it must be dismissed for the second
     * call to see the new one; also checks that nothing changed: hotspot off, Wi-Fi on, button
     * unchanged, no row saved.
     */
    private void assertRefused(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        Button accept = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.str_accept), accept.getText().toString());
        accept.performClick();
        // Lets the dismissal posted by the click run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        assertFalse(hotspot.isWifiApEnabled());
        assertTrue(hotspot.isWifiEnabled());
        assertEquals(activity.getString(R.string.str_on), text(R.id.toggleButton));
        assertTrue(savedNetworks().isEmpty());
    }

    @Test
    public void aSecondPressStopsTheHotspotAndTurnsWifiBackOn() throws Exception {
        launch();
        type(R.id.editNombreRed, "Taller");
        pressButton();
        // The second press, made while the hotspot runs, stops it.
        pressButton();

        assertFalse(hotspot.isWifiApEnabled());
        assertEquals(WifiManager.WIFI_AP_STATE_DISABLED, hotspot.getWifiApState());
        assertTrue(hotspot.isWifiEnabled());
        assertEquals(activity.getString(R.string.str_on), text(R.id.toggleButton));
        assertEquals(activity.getString(R.string.str_disconnected), text(R.id.txtEstado));
        // Once stopped, the toggle goes back to round_green.
        assertEquals(R.drawable.round_green, shadowOf(activity.findViewById(R.id.toggleButton).getBackground()).getCreatedFromResId());
    }

    @Test
    public void altaKeepsOnlyTheLastNetwork() {
        launch();
        // Saving twice leaves only the later row, so the table holds at most one network.
        assertTrue(activity.alta("Uno", ""));
        assertTrue(activity.alta("Dos", "clave1234"));
        assertEquals(List.of("Dos/clave1234"), savedNetworks());
        ConexionBD con = new ConexionBD(activity);
        // deleteWifiTable reports success and leaves the table empty.
        assertTrue(con.deleteWifiTable());
        con.close();
        assertTrue(savedNetworks().isEmpty());
    }

    @Test
    public void getWifiApConfigurationNamesTheTypedNetwork() {
        launch();
        type(R.id.editNombreRed, "Patio");
        // The configuration is built from the field's current text without the button being
        // pressed.
        assertEquals("Patio", activity.getWifiApConfiguration().SSID);
    }
}
