/*
 * Shows a login form, fills it from stored credentials or from registration extras, and signs the
 * user in when both fields hold real values, either automatically or from the login button. The
 * inner LoginIn task does the network work off the UI thread. It posts the credentials to the
 * login URL, registers the device push token and subscribes to the "news" topic. Then it either
 * saves the credentials and opens the next screen, or shows an error message. The shared
 * preference store "immobiliare_store_data" is the state shared with other screens, and the shared
 * configVars object carries username, password and token between steps. The activity also starts
 * SensorService if it is not running, and starts it again when the activity is destroyed.
 */
package com.albelor.affittieservizi.agenziaaffittieservizi;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.albelor.affittieservizi.areaprivata.NuovaPassword;
import com.albelor.affittieservizi.areaprivata.Registrazione;
import com.albelor.affittieservizi.areaprivata.RegistrazioneRichiesta;
import com.albelor.affittieservizi.areaprivata.extra.SensorService;
import com.albelor.affittieservizi.areaprivata.extra.fbIntentSerice;
import com.albelor.affittieservizi.areaprivata.extra.firebaseToken;
import com.albelor.affittieservizi.areaprivata.extra.metodiBase;
import com.albelor.affittieservizi.areaprivata.extra.shortcutbadger.ShortcutBadger;
import com.albelor.affittieservizi.areaprivata.sysConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity {

    /**
     * The error views are looked up again inside each UI runnable, so these fields only cache the
     * latest lookup.
     */
    TextView txt_nuova_psw_link;
    Button btnLogin;
    Button btnRegistrazione;
    EditText email;
    EditText psw;
    LinearLayout layout;
    String nuova_psw;
    String return_message;
    Context ctx;
    View loginIncorretto;
    View emailVuotaIncorretto;
    View campiObb;
    TextView loginIncorretto_txt;

    private static sysConfig configVars = new sysConfig();
    private static metodiBase mB = new metodiBase();

    MainConfig mainConfig = new MainConfig();
    firebaseToken fToken = new firebaseToken();


    /**
     * Not read in this class; onCreate sets the separate configVars.autoLg instead.
     */
    int autoLg = 1;
    /**
     * Login flow flag from the "flag_login" extra. "0" means a normal start; other values change
     * which fields are prefilled and where a successful login leads.
     */
    String reg = "0";
    String userReg = "0";
    String pswReg = "0";
    String str_email;
    String str_psw;
    boolean login_auto = false;
    /**
     * Reused for every login attempt; put() overwrites the same keys, so no stale parameters build
     * up between attempts.
     */
    Map<String, Object> params = new LinkedHashMap<>();
    Map<String, String> params_token = new LinkedHashMap<>();
    String result;
    private ProgressDialog pDialog;

    private SensorService mSensorService;
    Intent mServiceIntent;

    public Context getCtx() {
        return ctx;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the launcher icon badge count each time the login screen is created.
        ShortcutBadger.removeCount(getApplicationContext());
        ctx = this;

        mSensorService = new SensorService(getCtx());
        mServiceIntent = new Intent(getCtx(), mSensorService.getClass());
        // Checks first so that a running service gets no second start request from this screen.
        if (!isMyServiceRunning(mSensorService.getClass())) {
            startService(mServiceIntent);
        }
        setContentView(R.layout.main_login);
        Log.d("frag_", "" + configVars.autoLg);
        // Logs the previous value and then sets it to 1.
        configVars.autoLg = 1;
        layout = (LinearLayout) findViewById(R.id.linear_top);
        layout.setOnTouchListener(new View.OnTouchListener() {
            // Returns false so the touch is not consumed and the layout still receives it after
            // the keyboard is hidden.
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard(view);
                return false;
            }

        });
        loginIncorretto = findViewById(R.id.loginIncorretto);
        loginIncorretto.setVisibility(View.GONE);
        emailVuotaIncorretto = findViewById(R.id.emailVuotaIncorretto);
        emailVuotaIncorretto.setVisibility(View.GONE);
        campiObb = findViewById(R.id.campiObb);
        campiObb.setVisibility(View.GONE);

        //controllo preferenze
        email = (EditText) findViewById(R.id.email);
        psw = (EditText) findViewById(R.id.psw);
        // Missing keys fall back to the sentinels "user" and "no_psw", which the checks below
        // treat as "no stored credentials".
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("immobiliare_store_data", getApplicationContext().MODE_PRIVATE);
        configVars.username = prefs.getString("username", "user");
        configVars.password = prefs.getString("password", "no_psw");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            reg = extras.getString("flag_login", reg);
            userReg = extras.getString("userReg");
            pswReg = extras.getString("pswReg");
        }
        startService(new Intent(this, fbIntentSerice.class));

        // Prefills only when both stored values differ from the sentinels. With stored credentials
        // and reg "0", the stored ones are used. With reg "1", the registration values
        // userReg/pswReg are used instead. With no stored credentials, the registration extras are
        // ignored and the fields stay empty.
        if (!configVars.username.equals("user") && configVars.username != null && !configVars.password.equals("no_psw") && configVars.password != null) {
            if (reg.equals("0")) {
                email.setText(configVars.username);
                psw.setText(configVars.password);
                str_email = configVars.username;
                str_psw = configVars.password;
            } else {
                email.setText(userReg);
                psw.setText(pswReg);
                str_email = userReg;
                str_psw = pswReg;
            }
        }
        // Auto login runs only when neither field is empty or still holds a sentinel. Otherwise
        // the user must press the login button.
        if (email.getText().toString().equals("") || psw.getText().toString().equals("") || email.getText().toString().equals("user") || psw.getText().toString().equals("no_psw")) {

        } else {
            str_email = email.getText().toString();
            str_psw = psw.getText().toString();
            new LoginIn().execute();

        }

        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                str_email = email.getText().toString();
                str_psw = psw.getText().toString();
                // Both fields must be non-empty before a request is sent. If either is empty, the
                // "required fields" message is shown and the other two messages are hidden.
                if (!str_email.equals("") && !str_psw.equals("")) {
                    new LoginIn().execute();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loginIncorretto = findViewById(R.id.loginIncorretto);
                            loginIncorretto.setVisibility(View.GONE);
                            emailVuotaIncorretto = findViewById(R.id.emailVuotaIncorretto);
                            emailVuotaIncorretto.setVisibility(View.GONE);
                            campiObb = findViewById(R.id.campiObb);
                            campiObb.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });

        btnRegistrazione = (Button) findViewById(R.id.btnRegistration);
        btnRegistrazione.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), Registrazione.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Runs one login attempt. onPreExecute shows a blocking, non-cancelable progress dialog,
     * doInBackground talks to the server and navigates, and onPostExecute dismisses the dialog
     * whatever the outcome.
     */
    class LoginIn extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(Login.this);
            pDialog.setMessage(getResources().getString(R.string.dialog_login));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {

            params.put("username", str_email);
            params.put("passwd", str_psw);
            // The agency_id value is fixed and sent with both the login and the token request.
            params.put("agency_id", "1110");
            JSONObject json = mB.getUrlObj(configVars.url_login, params);
            try {
                // If the response has no "result" key, the JSONException skips everything below,
                // including token registration. The dialog is still dismissed because the method
                // returns normally.
                result = json.getString("result");
                Log.d("login_p", result.toString());
                fToken.onTokenRefresh(getApplicationContext());

                //invio token
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("immobiliare_store_data", getApplicationContext().MODE_PRIVATE);
                // Falls back to the token already held in configVars when the preference is
                // absent.
                configVars.google_device_token = prefs.getString("google_device_token", configVars.google_device_token);
                Log.d("TOKEN", "Refreshed_token");
                params_token.put("username", str_email);
                params_token.put("passwd", str_psw);
                params_token.put("so", "0");
                params_token.put("agency_id", "1110");
                params_token.put("token", configVars.google_device_token);
                // The token is registered and the topic subscribed before the result is checked,
                // so this also happens on a rejected login.
                JSONObject json2 = mB.postUrlToken(configVars.url_reg_token, params_token);
                Log.d("login_p", json2.toString());

                FirebaseMessaging.getInstance().subscribeToTopic("news");


                // Only the exact string "OK" counts as success. The credentials are saved first,
                // so the next launch can log in automatically.
                if (result.equals("OK")) {
                    Log.d("login", "ok");
                    //salvo le credenziali
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("username", str_email);
                    editor.putString("password", str_psw);
                    editor.commit();
                    // reg "0" or "2" opens MainActivity. Any other value, for example "1", opens
                    // RegistrazioneRichiesta.
                    if (reg.equals("0") || reg.equals("2")) {
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getApplicationContext(), RegistrazioneRichiesta.class);
                        startActivity(intent);
                    }
                } else {
                    // Reading "message" can also throw JSONException, which ends the attempt with
                    // only a stack trace.
                    return_message = json.getString("message");
                    loginIncorretto_txt = (TextView) findViewById(R.id.loginIncorretto_txt);
                    loginIncorretto = findViewById(R.id.loginIncorretto);
                    Log.d("login", "ko");
                    // Only the exact messages "password errata" and "email errata" show an error.
                    // Any other message leaves every error view as it was.
                    if (return_message.equals("password errata")) {
                        Log.d("login", "ko_psw");
                        try {
                            // View changes are posted to the UI thread because doInBackground runs
                            // on a worker thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loginIncorretto_txt.setText(R.string.psw_incorretto);
                                    loginIncorretto = findViewById(R.id.loginIncorretto);
                                    loginIncorretto.setVisibility(View.VISIBLE);
                                    emailVuotaIncorretto = findViewById(R.id.emailVuotaIncorretto);
                                    emailVuotaIncorretto.setVisibility(View.GONE);
                                    campiObb = findViewById(R.id.campiObb);
                                    campiObb.setVisibility(View.GONE);

                                }
                            });
                        } catch (Exception e) {

                        }
                    }
                    if (return_message.equals("email errata")) {
                        Log.d("login", "ko_email");
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loginIncorretto_txt.setText(R.string.login_incorretto_email);
                                    loginIncorretto = findViewById(R.id.loginIncorretto);
                                    loginIncorretto.setVisibility(View.VISIBLE);
                                    emailVuotaIncorretto = findViewById(R.id.emailVuotaIncorretto);
                                    emailVuotaIncorretto.setVisibility(View.GONE);
                                    campiObb = findViewById(R.id.campiObb);
                                    campiObb.setVisibility(View.GONE);

                                }
                            });
                        } catch (Exception e) {

                        }
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The return value is not inspected; onPostExecute only closes the dialog.
            return "true";
        }

        @Override
        protected void onPostExecute(String response) {
            pDialog.dismiss();
        }

    }

    /**
     * An empty email shows the "email missing" view and stays on this screen. Otherwise the typed
     * email is passed to NuovaPassword as the "email" extra.
     */
    public void onClickNuovaPsw(View v) {

        String email_temp = email.getText().toString();
        if (email_temp.equals("")) {
            emailVuotaIncorretto = findViewById(R.id.emailVuotaIncorretto);
            emailVuotaIncorretto.setVisibility(View.VISIBLE);
        } else {
            Intent intent = new Intent(getApplicationContext(), NuovaPassword.class);
            intent.putExtra("email", email_temp);
            startActivity(intent);
        }
    }

    /**
     * Scans the running services and matches by fully qualified class name. Integer.MAX_VALUE asks
     * for the whole list rather than a truncated one.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i("isMyServiceRunning?", true + "");
                return true;
            }
        }
        Log.i("isMyServiceRunning?", false + "");
        return false;
    }

    @Override
    protected void onDestroy() {

        // Requests the service again before the activity goes away, so it keeps running after this
        // screen is destroyed.
        startService(mServiceIntent);
        Log.i("MAINACT", "onDestroy!");
        super.onDestroy();

    }

    protected void hideKeyboard(View view) {
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
        in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

}
