/*
 * Runs a sign-up screen that collects first name, surname, phone, email and password, and sends
 * them to the server when every field is filled and the privacy box is ticked. The button handler
 * calls controlloCampi first, because it reloads the field strings and sets the avanti flag that
 * decides whether the Registrati task starts. The task shows a progress dialog, posts the fields
 * to the configured registration URL and reads the "result" key of the reply. On "OK" it saves the
 * email and password in private shared preferences and opens MainActivity with extras marking a
 * fresh registration; on any other result it shows the incorrect-login view. The dialog in pDialog
 * is shared by the task's steps and dismissed in onPostExecute.
 */
package com.albelor.affittieservizi.areaprivata;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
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

public class Registrazione extends AppCompatActivity {

	/**
	 * Static configuration shared by every instance; it supplies the privacy URL, the registration
	 * URL and the key names of the MainActivity extras.
	 */
	private static sysConfig configVars = new sysConfig();

	private static metodiBase mB = new metodiBase();

	EditText nome, cognome, telefono, email, psw;
	CheckBox privacy;
	LinearLayout layout;
	View loginIncorretto;
	View campiObbligatori;
	Button btnAvanti;
	String str_nome, str_cognome, str_telefono, str_email, str_psw, resultLog, result, return_message;
	boolean value_privacy;
	MainConfig mainConfig = new MainConfig();
	/**
	 * A LinkedHashMap keeps the fields in the order they are put. The same instance is reused on
	 * every tap, so each new put replaces the value stored under that key.
	 */
	Map<String, Object> params = new LinkedHashMap<>();
	Map<String, Object> paramsLg = new LinkedHashMap<>();
    private ProgressDialog pDialog;
	/**
	 * Set only by controlloCampi and read by the button handler right after that call.
	 */
	boolean avanti = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registrazione);
		layout = (LinearLayout) findViewById(R.id.linear_top);
		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard(v);
				// Returning false leaves the touch unconsumed, so normal touch handling carries on
				// after the keyboard is hidden.
				return false;
			}
		});

		loginIncorretto = (View)findViewById(R.id.loginIncorretto);
        // Both message views stay hidden until a failed check or a rejected registration shows
        // them.
        loginIncorretto.setVisibility(View.GONE);

		campiObbligatori = (View)findViewById(R.id.campiObbligatori);
		campiObbligatori.setVisibility(View.GONE);

		btnAvanti = (Button)findViewById(R.id.btnAvanti);
		btnAvanti.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				controlloCampi();
				// The return value of controlloCampi is not used; the avanti field it sets is read
				// instead.
				if (avanti){
					new Registrati().execute();
				}else{
					campiObbligatori.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Reads all six inputs into the fields and returns true only if all five strings are non-empty
	 * and the box is checked. For example, all fields filled with privacy unticked gives false. A
	 * field holding only spaces is not equal to "" and so counts as filled.
	 */
	private boolean controlloCampi() {
		nome = (EditText) findViewById(R.id.nome);
		str_nome = nome.getText().toString();

		cognome = (EditText) findViewById(R.id.cognome);
		str_cognome = cognome.getText().toString();

		email = (EditText) findViewById(R.id.email);
		str_email = email.getText().toString();

		psw = (EditText) findViewById(R.id.psw);
		str_psw = psw.getText().toString();

		telefono = (EditText) findViewById(R.id.telefono);
		str_telefono = telefono.getText().toString();

		privacy = (CheckBox) findViewById(R.id.privacy);
		value_privacy = privacy.isChecked();

		// Reset on every call so that an earlier successful check does not carry over.
		avanti = false;
		if (!str_nome.equals("") &&
				!str_cognome.equals("") &&
				!str_email.equals("") &&
				!str_psw.equals("") &&
				!str_telefono.equals("") &&
				value_privacy){
			avanti = true;
		}

		return avanti;
	}

	/**
	 * Opens the privacy URL in whatever app handles ACTION_VIEW for it.
	 */
	public void onClickPrivacy(View v) {
		String privacy_url = configVars.privacy_url;
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
										  Uri.parse(privacy_url));
		startActivity(browserIntent);
	}

	protected void hideKeyboard(View view)
	{
		InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	class Registrati extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread
		 * Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(Registrazione.this);
			pDialog.setMessage(getResources().getString(R.string.dialog_registrazione));
			pDialog.setIndeterminate(false);
			// The dialog cannot be cancelled, so it stays up until a dismiss call.
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... strings) {

			// The fields are read again here, so the request carries the current text in the
			// fields when the task runs.
			email = (EditText) findViewById(R.id.email);
			psw = (EditText) findViewById(R.id.psw);
			nome = (EditText) findViewById(R.id.nome);
			cognome = (EditText) findViewById(R.id.cognome);
			telefono = (EditText) findViewById(R.id.telefono);

			str_email = email.getText().toString();
			str_psw = psw.getText().toString();
			str_nome = nome.getText().toString();
			str_cognome = cognome.getText().toString();
			str_telefono = telefono.getText().toString();

			params.put("email", str_email);
			params.put("password", str_psw);
			params.put("nome", str_nome);
			params.put("cognome", str_cognome);
			params.put("telefono", str_telefono);
			params.put("agency_id", "1110");

			JSONObject json = mB.getUrlObj(configVars.url_registrazione, params);
            Log.d("Link_psw", params.keySet().toString());

        Log.d("Link_psw", params.keySet().toString());
			try {
			    result = json.getString("result");
				Log.d("Link_psw", result.toString());
				// Only the exact string "OK" counts as success; any other value takes the error
				// branch.
				if (result.equals("OK")) {
                    Log.d("REG", "ok");
					SharedPreferences sharedpreferences = getApplicationContext().
							getSharedPreferences("immobiliare_store_data", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedpreferences.edit();
					editor.putString("username", str_email);
					editor.putString("password", str_psw);
					// commit writes synchronously, which blocks only this background thread.
					editor.commit();

					Intent m = new Intent(getApplicationContext(), MainActivity.class);
					m.putExtra("flag_login", "1");
					m.putExtra("userReg", str_email);
					m.putExtra("pswReg", str_psw);
					m.putExtra(configVars.fromLogin, "1");
					m.putExtra(configVars.loggedIn, "0");
					startActivity(m);
				} else {
					// le view vanno aggiornate sul thread UI
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pDialog.dismiss();
							loginIncorretto = (View)findViewById(R.id.loginIncorretto);
							loginIncorretto.setVisibility(View.VISIBLE);
						}
					});
                }
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// onPostExecute does not use the returned value.
			return "true";
		}

		/**
		 * After completing background task
		 * **/
		@Override
		protected void onPostExecute(String file_url){

            // Runs on the UI thread after doInBackground, whether or not the registration
            // succeeded.
            pDialog.dismiss();

		}

	}
}
