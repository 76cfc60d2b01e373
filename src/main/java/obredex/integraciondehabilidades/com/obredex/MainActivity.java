/*
 * Turns the device's Wi-Fi hotspot on and off from one button, using a network name and an
 * optional password that are stored in a local table and restored at start. onCreate wires the
 * views, reads the current hotspot state through checkStatusWifi and refills the form through
 * consulta. A press while the button shows the "on" label checks the form, starts EnciendeServicio
 * and saves the values with alta. EnciendeServicio switches station Wi-Fi off and enables the
 * access point through reflected WifiManager calls. A press in the other state disables the access
 * point and turns station Wi-Fi back on.
 */
package obredex.integraciondehabilidades.com.obredex;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import obredex.integraciondehabilidades.com.obredex.utilerias.ConexionBD;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;

public class MainActivity extends AppCompatActivity {

    boolean flag;

    /**
     * Filled from the form on every button press. An empty contra means an open network wherever a
     * configuration is built from it, and alta stores it as is.
     */
    private String nombreRed = "", contra = "";
    /**
     * Set by the click handler before a task starts; each EnciendeServicio copies it when created.
     */
    private boolean encender = false;

    Button btn;
    private CheckBox mostrarContra;
    TextView txtnameRed, txtContra, txtEstado;
    EditText editnameRed, editContra;

    //radioButton: si cuenta con clave de seguridad  -  ¿es segura?
    private RadioButton radioButtoAbierto, radioButtoConContra;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.segunda_actividad);

        //Inicializar los componentes de tipoTexto
        txtnameRed = (TextView) findViewById(R.id.NombreRed);
        editnameRed = (EditText) findViewById(R.id.editNombreRed);
        txtContra = (TextView) findViewById(R.id.txtcontrasena);
        editContra = (EditText) findViewById(R.id.editcontrasena);
        txtEstado = (TextView) findViewById(R.id.txtEstado);
        btn = (Button) findViewById(R.id.toggleButton);
        // Placeholder shown until consulta puts a stored name in its place.
        editnameRed.setText(getString(R.string.str_hint_name_red));

        radioButtoAbierto = (RadioButton) findViewById(R.id.checkboxAbierto);
        // Open mode is the starting choice; consulta switches to password mode when a stored
        // password is not empty.
        radioButtoAbierto.setChecked(true);
        // The two radio listeners together decide whether the password row is shown; each acts
        // only when its own button ends up checked.
        radioButtoAbierto.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(radioButtoAbierto.isChecked()){
                    mostrarContra.setVisibility(View.GONE);
                    txtContra.setVisibility(View.GONE);
                    editContra.setVisibility(View.GONE);
                }
            }
        });

        radioButtoConContra = (RadioButton) findViewById(R.id.checkboxcontrasena);
        radioButtoConContra.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(radioButtoConContra.isChecked()){
                    mostrarContra.setVisibility(View.VISIBLE);
                    txtContra.setVisibility(View.VISIBLE);
                    editContra.setVisibility(View.VISIBLE);
                }
            }
        });

        //Control de visualizar los caracteres
        mostrarContra =(CheckBox) findViewById(R.id.checkboxcontra);
        // The radio listeners above refer to mostrarContra, which works because they run only on a
        // click, after this assignment. A null transformation shows the typed characters;
        // PasswordTransformationMethod masks them again.
        mostrarContra.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (mostrarContra.isChecked()){
                    editContra.setTransformationMethod(null);
                }else {
                    editContra.setTransformationMethod(new PasswordTransformationMethod());
                }
            }
        });

        //Acciones si se presiona el boton
        btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The label text, not a separate flag, tells what a press means: the str_on text
                // starts the hotspot, and any other text stops it.
                String textoBoton = ((Button) v).getText().toString();

                //se jala el dato para hacerlo antes de la verificacion
                nombreRed = editnameRed.getText().toString();
                // Both values are read before any check, so the stop branch also has them;
                // stopping uses whatever is in the fields at that moment.
                contra = editContra.getText().toString();
                if(textoBoton.equals(getString(R.string.str_on))){
                    encender = true;
                    // Example: a name of only spaces trims to empty, so a dialog appears and the
                    // button returns to its green "on" look with nothing started.
                    if(editnameRed.getText().toString().trim().equals("")){
                        imprime(getString(R.string.str_insert_network_name), "", MainActivity.this);
                        btn.setBackgroundResource(R.drawable.round_green);
                        btn.setText(getString(R.string.str_on));
                    }else{
                        if(radioButtoConContra.isChecked()){
                            if(editContra.getText().toString().trim().equals("")) {
                                imprime(getString(R.string.str_insert_network_pass), "", MainActivity.this);
                                btn.setBackgroundResource(R.drawable.round_green);
                                btn.setText(getString(R.string.str_on));
                            }else{
                                // The task is created after nombreRed, contra and encender were
                                // set for this press, so it captures these values. alta stores the
                                // password untrimmed.
                                new EnciendeServicio().execute();
                                alta(editnameRed.getText().toString(), contra);
                                btn.setBackgroundResource(R.drawable.round_turn_on);
                                btn.setText(getString(R.string.str_off));
                                txtEstado.setText(getString(R.string.str_connected));
                            }
                        }else{
                            // Open mode ignores whatever is left in the password field. An empty
                            // contra is what makes encenderPuntoAcceso and alta treat the network
                            // as open.
                            contra = "";
                            btn.setBackgroundResource(R.drawable.round_turn_on);
                            btn.setText(getString(R.string.str_off));
                            new EnciendeServicio().execute();
                            txtEstado.setText(getString(R.string.str_connected));
                            alta(editnameRed.getText().toString(), contra);
                        }
                    }
                }else{
                    encender = false;
                    btn.setBackgroundResource(R.drawable.round_green);
                    btn.setText(getString(R.string.str_on));
                    // Passing false skips the step that turns station Wi-Fi off, so this only
                    // disables the access point; encenderWifi then turns station Wi-Fi back on.
                    setWifiApState(MainActivity.this, false, nombreRed, contra);
                    txtEstado.setText(getString(R.string.str_disconnected));
                    encenderWifi();
                }
            }
        });

        // Shows a hotspot that is already running before the form is refilled.
        checkStatusWifi();

        //consultar los datos anteriores
        try {
            consulta();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }



    /**
     * Runs on EnciendeServicio's background thread, reached through checkWifi, so the polling
     * below holds that thread rather than the UI thread.
     */
    private void encenderPuntoAcceso(String nombreRed, String contra, boolean encender){
        final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration netConfig = new WifiConfiguration();
        // Empty password gives open authentication with key management NONE; otherwise WPA_PSK
        // with the password as preSharedKey. Both branches allow the RSN and WPA protocols.
        if("".equals(contra)){
            netConfig.SSID = nombreRed;
            netConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            netConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            netConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            netConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }else{
            netConfig.SSID = nombreRed;
            netConfig.preSharedKey = contra;
            netConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            netConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            netConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        try {
            // The hotspot methods are looked up by name through reflection because WifiManager
            // does not expose them publicly. Any failure, including a missing method, lands in the
            // catch below and is only logged.
            final Method setWifiApMethod = wifiManager.getClass().getMethod(
                    "setWifiApEnabled", WifiConfiguration.class, boolean.class);
            // The last argument is the activity's encender field at the time the task was created.
            // The on-branch of the button sets it to true before starting EnciendeServicio, so
            // this call asks for the access point to be enabled.
            setWifiApMethod.invoke(wifiManager, netConfig,encender);

            //espera hasta que el punto de acceso quede activo
            Method isWifiApEnabledMethod = wifiManager.getClass().getMethod("isWifiApEnabled");
            // Polls the reflected isWifiApEnabled until it reports the access point as enabled.
            while (!(Boolean) isWifiApEnabledMethod.invoke(wifiManager)) {}
            Method getWifiApStateMethod = wifiManager.getClass().getMethod("getWifiApState");
            int apState = (Integer) getWifiApStateMethod.invoke(wifiManager);
            //configuración actual
            Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
            // Reads back the configuration the system is now using, only to log its SSID.
            netConfig =(WifiConfiguration)method.invoke(wifiManager);
            Log.e("CLIENT", "\nSSID:" + netConfig.SSID + "\n");
        } catch (Exception e) {
            Log.e(this.getClass().toString(), "", e);
        }
    }

    /**
     * Moves checkWifi off the UI thread; the String result is always null and the lifecycle
     * overrides only call super.
     */
    private class EnciendeServicio extends AsyncTask<String, String, String>{

        // The activity fields nombreRed, contra and encender as they are when the task is created,
        // so a later button press or edit does not change what this task applies.
        private final String nombreRed = MainActivity.this.nombreRed, contra = MainActivity.this.contra;
        private final boolean encender = MainActivity.this.encender;

        @Override
        protected String doInBackground(String... params) {
            checkWifi(nombreRed, contra, encender);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    private void checkWifi(String nombreRed, String contra, boolean encender){
            WifiManager w = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // Station Wi-Fi is switched off before the access point is configured in
            // encenderPuntoAcceso; encenderWifi turns it back on when the hotspot is stopped.
            w.setWifiEnabled(false);
            // Must run after setWifiEnabled(false) above.
            encenderPuntoAcceso(nombreRed, contra, encender);
    }

    /**
     * Turns station Wi-Fi on only when it is off; called right after the hotspot is stopped.
     */
    private void encenderWifi(){
            WifiManager w = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            if(!w.isWifiEnabled())
                w.setWifiEnabled(true);
    }

    /**
     * Returns the boolean from the reflected setWifiApEnabled, or false if any step throws. With
     * bWifiAp true, station Wi-Fi is turned off first; the button handler calls it with false to
     * stop the hotspot.
     */
    public boolean setWifiApState(Context context, boolean bWifiAp, String nombreRed, String contra) {
        try {
            WifiManager mWifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            if (bWifiAp) {
                mWifiManager.setWifiEnabled(false);
            }

            final WifiConfiguration netConfig = new WifiConfiguration();
            // Same open-or-PSK rule as encenderPuntoAcceso. Both places must stay in step so
            // stopping the hotspot describes the same network that was started.
            if("".equals(contra)){
                netConfig.SSID = nombreRed;
                netConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                netConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                netConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                netConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }else{
                netConfig.SSID = nombreRed;
                netConfig.preSharedKey = contra;
                netConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                netConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                netConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            }

            Method method = mWifiManager.getClass().getMethod(
                    "setWifiApEnabled", WifiConfiguration.class, boolean.class);

            return (Boolean) method.invoke(mWifiManager, netConfig, bWifiAp);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds a new configuration holding only the SSID from the name field; unlike the reflected
     * method of the same name, it does not query the system.
     */
    public WifiConfiguration getWifiApConfiguration()
    {
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = editnameRed.getText().toString();
        return conf;
    }

    private void checkStatusWifi(){
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // check the current hotspot state
        Method method = null;
        try {
            // getDeclaredMethod finds only methods declared on the runtime WifiManager class
            // itself; setAccessible below lets a non-public one be invoked.
            method = wifiManager.getClass().getDeclaredMethod("getWifiApState");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            // Without the state method the state can't be read; the button keeps its laid-out look.
            return;
        }
        method.setAccessible(true);
        try {
            int apState = (Integer) method.invoke(wifiManager);

            // Only the enabled state shows the button in its running look with the "off" label;
            // any other value leaves the button as laid out and only sets the status text.
            if(apState==WifiManager.WIFI_AP_STATE_ENABLED){
                btn.setBackgroundResource(R.drawable.round_turn_on);
                btn.setText(getString(R.string.str_off));
                txtEstado.setText(getString(R.string.str_connected));
            }else{
                txtEstado.setText(getString(R.string.str_disconnected));
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a message with a single accept button that closes it. Because cancelable is false,
     * back and outside taps do not dismiss it. Every caller here passes an empty title.
     */
    private void imprime( String mensaje, String titulo, Context context){
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(mensaje).setTitle(titulo);
        dialog.setCancelable(false);
        dialog.setPositiveButton(getString(R.string.str_accept), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id){
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Keeps a single saved network. The table is emptied first, then one row with name and
     * password is inserted. Returns true only when the insert succeeds; the connection is closed
     * either way.
     */
    public boolean alta(String nombreRed, String indicacionSeguridad){
        boolean respuesta = false;
        ConexionBD con = new ConexionBD(this);

        //borra los registros de la tabla
        con.deleteWifiTable();

        //se llena el objeto de registros
        ContentValues registro = new ContentValues();
        registro.put("name", nombreRed);
        // Open networks are saved with an empty password, which consulta reads back as open mode.
        registro.put("password", indicacionSeguridad);

        //se da la insruccion para grabarlo
        if(con.registrarUsuario("nombres", registro)){
            respuesta = true;
        }
        con.close();
        return respuesta;
    }

    /**
     * Walks every row of the table and keeps the last row's name and password; alta leaves at most
     * one row, so normally that is the saved network. With no rows both values stay empty.
     */
    public void consulta() throws IllegalStateException, IOException, JSONException {
        try {
            ConexionBD con = new ConexionBD(this);
            String nombres = "", contra = "";
            Cursor fila = con.extraerDatosGeneral("nombres", new String[]{"name", "password"});
            while (fila.moveToNext()) {
                nombres = fila.getString(0);
                contra = fila.getString(1);
            }
            fila.close();
            con.close();

            // An empty stored name falls back to the placeholder hint text.
            if(nombres.equals("")){
                editnameRed.setText(getString(R.string.str_hint_name_red));
            }else{
                editnameRed.setText(nombres);
            }

            // Example: a stored row ("Casa", "") keeps open mode, while ("Casa", "clave1234")
            // selects password mode and fills the password field.
            if(contra.equals("")){
                radioButtoConContra.setChecked(false);
                radioButtoAbierto.setChecked(true);
            }else{
                // Only the password field and the password radio button are made visible here.
                editContra.setVisibility(View.VISIBLE);
                radioButtoConContra.setVisibility(View.VISIBLE);
                radioButtoConContra.setChecked(true);
                radioButtoAbierto.setChecked(false);
                editContra.setText(contra);
            }
        }catch (Exception e) {
            // Any failure while reading leaves the form filled with default values instead of
            // stored ones.
            e.printStackTrace();
            editnameRed.setText(getString(R.string.str_hint_name_red));
            editContra.setText("12345678");
        }
    }
}
