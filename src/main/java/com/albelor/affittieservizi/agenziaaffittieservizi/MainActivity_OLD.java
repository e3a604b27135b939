/*
 * Launch screen that either logs in automatically with credentials saved in the
 * "immobiliare_store_data" preferences or waits for the user to pick a path. onCreate loads the
 * stored username and password into configVars and, when both pass its checks, starts LoginIn.
 * LoginIn calls the login URL, refreshes the device token, sends that token to the server,
 * subscribes to the "news" topic and opens MainActivity only on an "OK" result. The two click
 * handlers write the "areaPrivata" flag before starting the next screen.
 */
package com.albelor.affittieservizi.agenziaaffittieservizi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.google.firebase.messaging.FirebaseMessaging;
import com.albelor.affittieservizi.areaprivata.extra.firebaseToken;
import com.albelor.affittieservizi.areaprivata.extra.metodiBase;
import com.albelor.affittieservizi.areaprivata.sysConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity_OLD extends AppCompatActivity {
    private ProgressDialog pDialog;

    /**
     * Static, so these helpers are created once when the class loads and are reused by every
     * instance of this activity.
     */
    private static sysConfig configVars = new sysConfig();
    private static metodiBase mB = new metodiBase();
    MainConfig mainConfig = new MainConfig();
    firebaseToken fToken = new firebaseToken();

    boolean login_auto = false;

    /**
     * Kept as fields and reused by each LoginIn run, so put() overwrites the same keys;
     * LinkedHashMap keeps them in insertion order.
     */
    Map<String, Object> params = new LinkedHashMap<>();
    Map<String, String> params_token = new LinkedHashMap<>();

    String str_email;
    String str_psw;
    String result ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);

        // LETTURA VALORI PREFERENCES //
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("immobiliare_store_data", Context.MODE_PRIVATE);

        // The defaults "user" and "no_psw" are what the reads return when nothing has been saved
        // yet.
        configVars.username = prefs.getString("username", "user");
        configVars.password = prefs.getString("password", "no_psw");

        Log.d("areaPr",configVars.username );

        // Auto-login needs a username that is neither "user" nor empty and a password that is
        // neither "user" nor empty; on a fresh install the username reads "user", so the screen
        // just waits for a click.
        if(!configVars.username.equals("user") && !configVars.username.equals("")  && !configVars.password.equals("user") && !configVars.password.equals("") ) {
            str_email = configVars.username;
            str_psw = configVars.password;
            new LoginIn().execute();
        }
    }

    public void onClickAvanti(View v) {
        // SAVE VALORI PREFERENCES
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("immobiliare_store_data", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        // This path writes 0 and onClickLogin writes 1, so the stored value reflects the last
        // button pressed; commit() writes synchronously before the next activity starts.
        editor.putInt("areaPrivata", 0);
        editor.commit();

        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(i);
    }

    public void onClickLogin(View v) {
        // SAVE VALORI PREFERENCES
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("immobiliare_store_data", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("areaPrivata", 1);
        editor.commit();

        Intent i = new Intent(getApplicationContext(), Login.class);
        startActivity(i);
    }

    /**
     * Runs the login request off the UI thread, with a blocking progress dialog shown from
     * onPreExecute until onPostExecute.
     */
    class LoginIn extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(MainActivity_OLD.this);
            pDialog.setMessage("Caricamento...");
            pDialog.setIndeterminate(false);
            // Not cancelable, so the user cannot leave the dialog until onPostExecute dismisses
            // it.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            params.put("username",str_email);
            params.put("passwd",str_psw);
            params.put("agency_id", "1110");

            // Sends username, password and the fixed agency id to the login URL; the reply's
            // "result" string decides below whether the dashboard opens.
            JSONObject json = mB.getUrlObj(configVars.url_login,params);

            try {
                result = json.getString("result");

                Log.d("login_p",result.toString());

                // REFRESH TOKEN GOOGLE DEVICE
                fToken.onTokenRefresh(getApplicationContext());

                // Salvo nuovo utente sulle preferences
                Context context = getApplicationContext();
                SharedPreferences prefs = context.getSharedPreferences("immobiliare_store_data", Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = prefs.edit();
                // The credentials are saved before the result is checked, so the next onCreate
                // will try them again.
                editor.putString("username", str_email);
                editor.putString("password", str_psw);
                editor.commit();

                // LETTURA VALORI PREFERENCES //
                Context context2 = getApplicationContext();
                SharedPreferences devToken = context2.getSharedPreferences("immobiliare_store_data", Context.MODE_PRIVATE);

                // If no token is stored, the value already held in configVars is kept.
                configVars.google_device_token = devToken.getString("google_device_token", configVars.google_device_token);

                Log.d("TOKEN", "Refreshed_token");

                // Invio token google device al server
                params_token.put("username", str_email);
                params_token.put("passwd", str_psw);
                params_token.put("so", "0");
                params_token.put("agency_id", "1110");
                params_token.put("token",configVars.google_device_token);

                // The registration request sends the same credentials as the login, plus the
                // device token read just above.
                JSONObject json_token = mB.postUrlToken(configVars.url_reg_token,params_token);

                Log.d("login_p",json_token.toString());

                FirebaseMessaging.getInstance().subscribeToTopic("news");

                // Only the exact string "OK" opens the dashboard; any other result leaves this
                // screen showing once the dialog closes.
                if(result.equals("OK")) {
                    Log.d("login","ok");

                    // SE PASSWORD E UTENTE SONO CORRETTI
                    Intent i = new Intent(getApplicationContext(), MainActivity.class);  // VA ALLA DASHBOARD
                    startActivity(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return "true";
        }

        /**
         * The returned string is ignored here; this step only closes the dialog.
         */
        protected void onPostExecute(String file_url) {
            pDialog.dismiss();
        }
    }
}
