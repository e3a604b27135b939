/*
 * Screen where the user types a new password twice for an email received in the launching Intent's
 * "email" extra. Pressing btnAvanti runs RichidePsw, which reads both fields and shows
 * pswIncorretto when they differ. When they match, it sends email, password and agency id to
 * url_richiedi_psw. An "OK" result opens MainActivity with the extras flag_login "2", userReg and
 * pswReg, and any other result shows loginIncorretto. Touching the top layout hides the soft
 * keyboard.
 */
package com.albelor.affittieservizi.areaprivata;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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

import com.albelor.affittieservizi.agenziaaffittieservizi.MainActivity;
import com.albelor.affittieservizi.agenziaaffittieservizi.MainConfig;
import com.albelor.affittieservizi.agenziaaffittieservizi.R;
import com.albelor.affittieservizi.areaprivata.extra.metodiBase;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NuovaPassword extends AppCompatActivity {

    private static sysConfig configVars = new sysConfig();
    private static metodiBase mB = new metodiBase();
    MainConfig mainConfig = new MainConfig();

    Map<String, Object> params = new LinkedHashMap<>();

    private ProgressDialog pDialog;

    EditText ripeti_psw;
    EditText psw;

    Button btnAvanti;
    Button btnRegistrazione;
    LinearLayout layout;

    View loginIncorretto;
    View pswIncorretto;

    String str_email;
    String str_email_bundle;
    String str_psw;
    String str_ripeti_psw;
    String result;
    String return_message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.nuova_password);

        layout = (LinearLayout) findViewById(R.id.linear_top);
        // Returning false leaves the touch event unconsumed, so child views still receive it.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                return false;
            }
        });


        loginIncorretto = findViewById(R.id.loginIncorretto);
        // Both error messages start hidden; only RichidePsw makes them visible, and nothing hides
        // them again afterwards.
        loginIncorretto.setVisibility(View.GONE);

        // Variabile dichiarata in XML: messaggio di Login/Password errati
        pswIncorretto = findViewById(R.id.pswIncorretto);
        pswIncorretto.setVisibility(View.GONE);

        Bundle extras = getIntent().getExtras();
        // The launching Intent must carry extras, since getExtras() returns null when it has none.
        str_email_bundle = extras.getString("email");

        // Richiedo psw da web services //

        btnAvanti = (Button) findViewById(R.id.btnAvanti);
        btnAvanti.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Each click starts a new task; the non-cancelable dialog covers the screen while
                // one is running.
                new RichidePsw().execute();
            }
        });

    }

    protected void hideKeyboard(View view) {
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS asks the input method to close the keyboard unless the user opened it
        // explicitly.
        in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    class RichidePsw extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(NuovaPassword.this);
            pDialog.setMessage(getResources().getString(R.string.dialog_nuova_psw));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {

            // Campi della password
            psw = (EditText) findViewById(R.id.psw);

            ripeti_psw = (EditText) findViewById(R.id.ripeti_psw);

            // Importo i dati inseriti dall'utente sulla stringa
            str_email = str_email_bundle;
            str_psw = psw.getText().toString();
            str_ripeti_psw = ripeti_psw.getText().toString();


            // Exact, case-sensitive comparison; "abc" and "abc " count as different, and no
            // request is sent.
            if (!str_psw.equals(str_ripeti_psw)) {
                pswIncorretto = findViewById(R.id.pswIncorretto);
                // View changes are posted with runOnUiThread because views may only be changed on
                // the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        pswIncorretto.setVisibility(View.VISIBLE);
                    }
                });
            } else {

                // The shared params map is reused, so these keys are overwritten on every matching
                // submission.
                params.put("email", str_email);
                params.put("password", str_psw);
                params.put("agency_id", "1110");

                JSONObject json = mB.getUrlObj(configVars.url_richiedi_psw, params);

                Log.d("Link_psw",str_email);

                try {
                    result = json.getString("result");

                    Log.d("Link_psw",result.toString());


                    if (result.equals("OK")) {

                        Log.d("login","ok");

                        // SE PASSWORD E UTENTE SONO CORRETTI
                        Intent i = new Intent(getApplicationContext(), MainActivity.class);
                        // The new credentials travel to MainActivity as Intent extras next to
                        // flag_login "2".
                        i.putExtra("flag_login", "2");
                        i.putExtra("userReg", str_email);
                        i.putExtra("pswReg", str_psw);
                        startActivity(i);

                    } else {

                        loginIncorretto = findViewById(R.id.loginIncorretto);
                        Log.d("login","ko");

                        try {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    loginIncorretto.setVisibility(View.VISIBLE);
                                }
                            });
                        } catch (Exception e) {
                        }


                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            return "true";
        }

        /**
         * The returned string is ignored; this step only dismisses the progress dialog.
         */
        protected void onPostExecute(String file_url) {
            pDialog.dismiss();
        }
    }

}
