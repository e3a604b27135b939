/*
 * Shows a login form, fills it from saved preferences or from credentials passed by the launching
 * activity, and logs in with a background task. The login button copies the fields into the shared
 * str_email and str_psw fields. LoginIn posts them to the login URL, registers the push token, and
 * on success saves the credentials to the "immobiliare_store_data" preferences before opening the
 * next activity chosen by the reg flag. Login only starts after setMenuVisibility(true) has set
 * login_auto, so that call must come before the button is pressed, and before the view is created
 * if the form is to log in automatically.
 */
package com.albelor.affittieservizi.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.albelor.affittieservizi.agenziaaffittieservizi.Login;
import com.albelor.affittieservizi.agenziaaffittieservizi.MainActivity;
import com.albelor.affittieservizi.agenziaaffittieservizi.R;
import com.albelor.affittieservizi.areaprivata.NuovaPassword;
import com.albelor.affittieservizi.areaprivata.Registrazione;
import com.albelor.affittieservizi.areaprivata.RegistrazioneRichiesta;
import com.albelor.affittieservizi.areaprivata.extra.firebaseToken;
import com.albelor.affittieservizi.areaprivata.extra.metodiBase;
import com.albelor.affittieservizi.areaprivata.sysConfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class loginFragment extends Fragment {

    /**
     * Static, so every instance of this fragment reads and writes the same username, password,
     * loggedIn and URL values.
     */
    private static sysConfig configVars = new sysConfig();
    private static metodiBase mB = new metodiBase();
    EditText email, psw;
    Button btnLogin, btnRegistrazione, btnNuovaPsw;
    private ProgressDialog pDialog;
    View loginIncorretto, emailVuotaIncorretto, campiObb;
    /**
     * str_email and str_psw are written on the UI thread just before LoginIn is executed, and are
     * then read by doInBackground on its worker thread.
     */
    String str_email, str_psw, result, return_message, nuova_psw;
    firebaseToken fToken = new firebaseToken();
    int autoLg = 0;
    /**
     * Gate for both the automatic and the button-started login; it only becomes true in
     * setMenuVisibility.
     */
    boolean login_auto = false;
    /**
     * reg keeps "0" unless the activity extras carry "flag_login". It picks the source of the
     * filled-in credentials, and after a successful login "0" or "2" leads to MainActivity while
     * any other value leads to RegistrazioneRichiesta.
     */
    String reg = "0", userReg = "0", pswReg = "0";

    TextView loginIncorretto_txt, txt_nuova_psw_link;
    LinearLayout layout;

    /**
     * These maps are reused on every run, so each put replaces the previous value for that key.
     * LinkedHashMap sends the keys in insertion order.
     */
    Map<String, Object> params = new LinkedHashMap<>();
    Map<String, String> params_token = new LinkedHashMap<>();



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        FragmentManager fm = getFragmentManager();
        Fragment currFrag = fm.findFragmentByTag("loginFragment");
        List<Fragment> fragments = fm.getFragments();
        Log.d("frag_man", fragments.toString());
        if (currFrag instanceof loginFragment) {
            Log.d("frag_man", "yes");
        } else {
            Log.d("frag_man", "no");
        }

        fm = getFragmentManager();
        if (fm != null) {

            // Walks the fragment list from its end and stops at the first non-null entry, so only
            // the topmost fragment is logged.
            for (int stackCounter = fm.getFragments().size() - 1; stackCounter >= 0; stackCounter--) {

                Fragment frag = fragments.get(stackCounter);
                Log.d("frag_manxx", String.valueOf(frag));
                if (frag != null) {
                    if (frag instanceof loginFragment) {
                        Log.d("frag_manxx", "si");
                    }
                    break;
                }
            }
        }


        // All three error views start hidden; the click handlers and LoginIn show at most one of
        // them at a time.
        loginIncorretto = rootView.findViewById(R.id.loginIncorretto);
        loginIncorretto.setVisibility(View.GONE);

        emailVuotaIncorretto = rootView.findViewById(R.id.emailVuotaIncorretto);
        emailVuotaIncorretto.setVisibility(View.GONE);

        campiObb = rootView.findViewById(R.id.campiObb);
        campiObb.setVisibility(View.GONE);

        email = (EditText) rootView.findViewById(R.id.email);
        psw = (EditText) rootView.findViewById(R.id.psw);



        // The defaults "user" and "no_psw" act as markers meaning that no credentials have been
        // saved yet.
        SharedPreferences settings = getContext().getApplicationContext().getSharedPreferences("immobiliare_store_data", getContext().getApplicationContext().MODE_PRIVATE);
        configVars.username = settings.getString("username", "user");
        configVars.password = settings.getString("password", "no_psw");
        configVars.loggedIn = settings.getString("loggedIn", "0");

        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            reg = extras.getString("flag_login", reg);
            userReg = extras.getString("userReg");
            pswReg = extras.getString("pswReg");
        }

        if (configVars.username.equals("user") || configVars.username == null || configVars.password.equals("no_psw") || configVars.password == null) {

        } else {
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

        // Automatic login needs both fields non-empty and not equal to the markers, and login_auto
        // must already be true when the view is created.
        if (email.getText().toString().equals("") || psw.getText().toString().equals("") || email.getText().toString().equals("user") || psw.getText().toString().equals("no_psw")) {

        } else {
            str_email = email.getText().toString();
            str_psw = psw.getText().toString();
            if (login_auto) {
                new LoginIn().execute();
            }
        }


        btnLogin = (Button) rootView.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                autoLg = 1;

                str_email = email.getText().toString();
                str_psw = psw.getText().toString();

                // Only the "required fields" message is shown; the other two errors are hidden so
                // that stale messages disappear.
                if (str_email.equals("") || str_psw.equals("")) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                        loginIncorretto = getActivity().findViewById(R.id.loginIncorretto);
                        loginIncorretto.setVisibility(View.GONE);

                        emailVuotaIncorretto = getActivity().findViewById(R.id.emailVuotaIncorretto);
                        emailVuotaIncorretto.setVisibility(View.GONE);

                        campiObb = getActivity().findViewById(R.id.campiObb);
                        campiObb.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    // Filled-in fields start the task only if setMenuVisibility(true) has already
                    // run; otherwise the click has no effect.
                    if (login_auto) {
                        new LoginIn().execute();
                    }
                }
            }
        });


        btnRegistrazione = (Button) rootView.findViewById(R.id.btnRegistration);
        btnRegistrazione.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), Registrazione.class);
                startActivity(intent);
            }
        });

        // The new-password screen needs an email, which it receives as the "email" extra. An empty
        // field only shows the empty-email error.
        btnNuovaPsw = (Button) rootView.findViewById(R.id.txt_nuova_psw_link);
        btnNuovaPsw.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String email_one = email.getText().toString();

                if (email_one.equals("")) {
                    emailVuotaIncorretto = getActivity().findViewById(R.id.emailVuotaIncorretto);
                    emailVuotaIncorretto.setVisibility(View.VISIBLE);
                }else{
                    Intent intent = new Intent(getContext().getApplicationContext(), NuovaPassword.class);
                    intent.putExtra("email", email_one);
                    startActivity(intent);
                }
            }
        });

        return rootView;
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {
            //fragment is visible
            //codice da eseguire se il fragment e'visibile

            login_auto = true;
        }
    }


    /**
     * Stores areaPrivata 0 with a synchronous commit, then opens MainActivity.
     */
    public void onClickAvanti(View v) {
        SharedPreferences settings = getContext().getApplicationContext().getSharedPreferences("immobiliare_store_data", getContext().getApplicationContext().MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("areaPrivata", 0);
        editor.commit();
        Intent i = new Intent(getContext().getApplicationContext(), MainActivity.class);
        startActivity(i);
    }

    /**
     * Same as onClickAvanti, but stores areaPrivata 1 and opens the Login activity.
     */
    public void onClickLogin(View v) {
        SharedPreferences settings = getContext().getApplicationContext().getSharedPreferences("immobiliare_store_data", getContext().getApplicationContext().MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("areaPrivata", 1);
        editor.commit();
        Intent i = new Intent(getContext().getApplicationContext(), Login.class);
        startActivity(i);
    }

    protected void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Takes its inputs from the fragment's fields rather than from the execute arguments, and
     * writes its results to the preferences and the activity's views.
     */
    class LoginIn extends AsyncTask<String, String, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled and stays on screen until onPostExecute dismisses it.
            pDialog = new ProgressDialog(getContext());
            pDialog.setMessage(getResources().getString(R.string.dialog_login));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {

            params.put("username", str_email);
            params.put("passwd", str_psw);
            params.put("agency_id", "1110");

            // The agency_id is a fixed value, sent with every login request.
            JSONObject json = mB.getUrlObj(configVars.url_login, params);

            try {
                // If "result" is missing, getString throws JSONException. The token step, the
                // preference writes and the error display are then all skipped, but the task still
                // returns and the dialog is still dismissed.
                result = json.getString("result");
                Log.d("login_p", result.toString());

                //refresh del token dopo il login
                fToken.onTokenRefresh(getActivity().getApplicationContext());

                SharedPreferences settings = getActivity().getApplicationContext().getSharedPreferences("immobiliare_store_data", getActivity().getApplicationContext().MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                SharedPreferences setting_token = getActivity().getApplicationContext().getSharedPreferences("immobiliare_store_data", getActivity().getApplicationContext().MODE_PRIVATE);


                // Uses the token stored in preferences, and keeps the current configVars value
                // when none is stored.
                configVars.google_device_token = setting_token.getString("google_device_token", configVars.google_device_token);

                Log.d("TOKEN", "Refreshed_token");

                // The token request repeats the login credentials, adds a fixed "so" of "0", and
                // sends the token read just above.
                params_token.put("username", str_email);
                params_token.put("passwd", str_psw);
                params_token.put("so", "0");
                params_token.put("agency_id", "1110");
                params_token.put("token", configVars.google_device_token);


                // getting JSON string from URL
                JSONObject json_token = mB.postUrlToken(configVars.url_reg_token, params_token);
                Log.d("login_p", json_token.toString());

                // The subscription to the "news" topic happens on every run in which "result"
                // could be read, whether or not the login succeeded.
                FirebaseMessaging.getInstance().subscribeToTopic("news");

                // Only the exact string "OK" counts as success. It marks the user as logged in and
                // stores the credentials that were just used, for the next form fill.
                if (result.equals("OK")) {
                    Log.d("login", "ok");
                    editor.putString("loggedIn", "1");
                    editor.putString("username", str_email);
                    editor.putString("password", str_psw);


                    // MainActivity receives the fromLogin extra set to "1"; the
                    // RegistrazioneRichiesta path passes no extras.
                    if (reg.equals("0") || reg.equals("2")) {
                        Intent i = new Intent(getActivity().getApplicationContext(), MainActivity.class);
                        i.putExtra(configVars.fromLogin, "1");
                        startActivity(i);
                    } else {
                        Intent i = new Intent(getActivity().getApplicationContext(), RegistrazioneRichiesta.class);
                        startActivity(i);
                    }
                } else {
                    // On failure the server's "message" decides what is shown. Only the exact
                    // texts "password errata" and "email errata" display an error; any other
                    // message only logs "ko".
                    editor.putString("loggedIn", "0");
                    return_message = json.getString("message");

                    loginIncorretto_txt = (TextView) getActivity().findViewById(R.id.loginIncorretto_txt);
                    loginIncorretto = getActivity().findViewById(R.id.loginIncorretto);

                    Log.d("login", "ko");
                    if (return_message.equals("password errata")) {
                        Log.d("login", "ko_psw");
                        try {
                            // doInBackground runs off the UI thread, so the view changes are
                            // posted to the UI thread. Each handler shows loginIncorretto with the
                            // matching text and hides the other two errors.
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                loginIncorretto_txt.setText(R.string.psw_incorretto);
                                loginIncorretto = getActivity().findViewById(R.id.loginIncorretto);
                                loginIncorretto.setVisibility(View.VISIBLE);

                                emailVuotaIncorretto = getActivity().findViewById(R.id.emailVuotaIncorretto);
                                emailVuotaIncorretto.setVisibility(View.GONE);

                                campiObb = getActivity().findViewById(R.id.campiObb);
                                campiObb.setVisibility(View.GONE);
                                }
                            });
                        } catch (Exception e) {
                        }
                    }
                    if (return_message.equals("email errata")) {
                        Log.d("login", "ko_email");
                        try {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                loginIncorretto_txt.setText(R.string.login_incorretto_email);
                                loginIncorretto = getActivity().findViewById(R.id.loginIncorretto);
                                loginIncorretto.setVisibility(View.VISIBLE);

                                emailVuotaIncorretto = getActivity().findViewById(R.id.emailVuotaIncorretto);
                                emailVuotaIncorretto.setVisibility(View.GONE);

                                campiObb = getActivity().findViewById(R.id.campiObb);
                                campiObb.setVisibility(View.GONE);
                                }
                            });
                        } catch (Exception e) {
                        }
                    }

                }
                // A single commit saves the writes made in either branch, after the outcome has
                // been handled.
                editor.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Always "true", whatever the outcome; onPostExecute does not use it.
            return "true";
        }

        @Override
        protected void onPostExecute(String file_url) {
            // dismiss the dialog
            pDialog.dismiss();
        }
    }
}
