/*
 * Activity for an Italian property search request form: it loads lookup lists from a server, lets
 * the user fill the form, and sends the request. onCreate reads stored credentials into the static
 * configVars and starts dettagliRichiesta. That task downloads property types, floors, energy
 * classes, provinces, comuni and zones, and fills the spinners and the comune autocomplete. Widget
 * listeners keep the chosen ids (comuneID, zonaID, tipologiaID, pianoID, ceID) and prices in
 * fields. The Avanti button runs controlloDati, then controlloComune, then invioRichiesta, which
 * reads those fields and the widgets into paramsInvio. controlloComune reads province and comuni,
 * so it needs dettagliRichiesta to have filled them first.
 */
package com.albelor.affittieservizi.areaprivata;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.albelor.affittieservizi.agenziaaffittieservizi.MainActivity;
import com.albelor.affittieservizi.agenziaaffittieservizi.MainConfig;
import com.albelor.affittieservizi.agenziaaffittieservizi.R;
import com.albelor.affittieservizi.areaprivata.extra.metodiBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each form value passes from widget listeners to plain String fields, and invioRichiesta reads it
 * from there, so those listeners must be registered before a send.
 */
public class FormRichiesta extends AppCompatActivity {

	/**
	 * Static, so one sysConfig is shared by every instance. It holds the credentials set in
	 * onCreate and the two request URLs and the extra key read by this class.
	 */
	private static sysConfig configVars = new sysConfig();
	/**
	 * Both tasks use it: getUrlObj takes a URL and a parameter map and returns the parsed
	 * JSONObject.
	 */
	private static metodiBase mB = new metodiBase();

	/**
	 * Both tasks assign pDialog in onPreExecute and dismiss it in onPostExecute, so the field
	 * refers to whichever task started last.
	 */
	private ProgressDialog pDialog, pDialogInvia;

	/**
	 * Both views start hidden. The Avanti handler shows campiObbligatori when the comune text is
	 * empty, and comuneSbagliato when the text matches no known comune.
	 */
	View campiObbligatori, comuneSbagliato;
	Button btnAvanti;

	/**
	 * params holds only agency_id, for the lookup request. paramsInvio is cleared and rebuilt on
	 * every send. LinkedHashMap keeps the keys in insertion order.
	 */
	Map<String, Object> params = new LinkedHashMap<String, Object>();
	Map<String, Object> paramsInvio = new LinkedHashMap<String, Object>();

	/**
	 * Filled by dettagliRichiesta. comuni maps a province key to an object of comune id to name,
	 * and zone maps a comune id to an object of zone id to name.
	 */
	JSONObject province, comuni, zone;
	JSONArray tipologie, piani, classe_energetica;

	Spinner spinZone, spinTipologie, spinPiano, spinClasse;
	AutoCompleteTextView autoComuni;

	ArrayList<String> valoriComuni = new ArrayList<String>();
	/**
	 * Comune id/name pairs. The autocomplete adapter built in onCreate is given this list, and
	 * dettagliRichiesta appends to it later, from its background thread.
	 */
	ArrayList<SpinnerId> listaComuni = new ArrayList<SpinnerId>();
	/**
	 * Rebuilt by assegnaZone each time a comune is picked. Entry 0 has id "0" and an empty name.
	 */
	ArrayList<SpinnerId> listaZone = new ArrayList<SpinnerId>();
	ArrayList<SpinnerId> listaTipologie = new ArrayList<SpinnerId>();
	ArrayList<SpinnerId> listaClasseEn = new ArrayList<SpinnerId>();
	ArrayList<SpinnerId> listaPiani = new ArrayList<SpinnerId>();

	ArrayAdapter<SpinnerId> adapterTipo;
	ArrayAdapter<SpinnerId> adapterPiano;
	ArrayAdapter<SpinnerId> adapterClasse;

	String result;
	MainConfig mainConfig = new MainConfig();
	/**
	 * controllo is set by controlloDati and controlComune by controlloComune. The Avanti handler
	 * reads both right after calling those methods.
	 */
	boolean controllo = false;
	boolean controlComune = false;

	LinearLayout layout;

	JSONObject lineaTipologie, lineaPiano, lineaClasse, lineaComuni;

	/**
	 * Request values. The ids come from the spinner and autocomplete listeners, and the rest are
	 * read from widgets in invioRichiesta. Checkbox fields hold "0" or "1".
	 */
	String alPiano;
	String categoria;
	String contratto;
	String tipologia;
	String zona;
	String zonaID;
	String tipologiaID;
	String prezzoDa;
	String prezzoA;
	String localiDa;
	String localiA;
	String bagni;
	String spazioEsterno;
	String ascensore;
	String boxAuto;
	String garage;
	String postoAuto;
	String classeEnergetica;
	String comune;
	String pianoID;
	String ceID;
	String comuneID;
	String ingressoInd;
	String terrazzoVisibile;
	String ariaCondizionata;
	String paramsAltro;
	String paramsBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_richiesta);

		// Any touch on the top layout hides the soft keyboard.
		layout = (LinearLayout) findViewById(R.id.linear_top);
		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				hideKeyboard(view);
				// Returning false leaves the touch unconsumed, so the layout's normal touch
				// handling still runs.
				return false;
			}
		});
		campiObbligatori = findViewById(R.id.campiObbligatori);
		// Both warnings stay hidden until a failed Avanti check shows them.
		campiObbligatori.setVisibility(View.GONE);
		comuneSbagliato = findViewById(R.id.controlloComune);
		comuneSbagliato.setVisibility(View.GONE);

		// Credentials stored in private preferences. When a key is missing, the defaults "user"
		// and "no_psw" are used instead.
		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("immobiliare_store_data", Context.MODE_PRIVATE);

		configVars.username = sharedPreferences.getString("username", "user");
		configVars.password = sharedPreferences.getString("password", "no_psw");

		// The lookup download runs in the background while the rest of onCreate continues. The
		// spinner adapters are attached later, through runOnUiThread.
		new dettagliRichiesta().execute();


		// Contratto
		RadioGroup radioGroupContratto = (RadioGroup) findViewById(R.id.radio_contratto);
		// radio_contratto1 checked selects the sale price list (spinnerPrezzi(0)); any other
		// choice selects the rent list (1). Each change rebuilds both price spinners, so earlier
		// price choices are reset.
		radioGroupContratto.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				Log.d("PROVA","CAMBIO FLAG VENDITA AFFITTO");
				RadioButton radioButtonNew = (RadioButton) findViewById(R.id.radio_contratto1);
				if (radioButtonNew.isChecked()) {
					Log.d("PROVA","VENDITA");
					spinnerPrezzi(0);
				} else {
					Log.d("PROVA","AFFITTO");
					spinnerPrezzi(1);
				}
			}
		});

		// Avanti
		btnAvanti = (Button) findViewById(R.id.btnAvanti);
		// Order matters here: controlloDati sets controllo, and only then is controlloComune run,
		// which may rewrite comuneID and zonaID before the send reads them.
		btnAvanti.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				controlloDati();
				if (controllo) {
					controlloComune();
					if (controlComune) {
					// The task is only started here. MainActivity is launched at once, with
					// fromLogin set to "1", while the send is still running.
					new invioRichiesta().execute();
					Intent i = new Intent(getApplicationContext(), MainActivity.class);
					i.putExtra(configVars.fromLogin, "1");
					startActivity(i);
					} else {
						// For an unknown comune, the form scrolls to the top so the
						// comuneSbagliato warning is in view.
						ScrollView scrollView = (ScrollView) findViewById(R.id.containerScroll);
						scrollView.fullScroll(ScrollView.FOCUS_UP);
						comuneSbagliato.setVisibility(View.VISIBLE);
					}
				} else {
					campiObbligatori.setVisibility(View.VISIBLE);
				}
			}
		});

		// Spinner Prezzi
		spinnerPrezzi(0);
		// Spinner Bagni
		spinnerBagni();

		autoComuni = (AutoCompleteTextView) findViewById(R.id.supplierAuto);
		// setDropDownHeight takes a value in pixels.
		autoComuni.setDropDownHeight(650);

		// Each SpinnerId's toString returns its name, so the dropdown shows comune names while the
		// items still carry their ids.
		ArrayAdapter<SpinnerId> myAdapter = new ArrayAdapter<SpinnerId>(FormRichiesta.this, android.R.layout.simple_dropdown_item_1line, listaComuni);
		autoComuni.setAdapter(myAdapter);
		// A click opens the full dropdown even before any text is typed.
		autoComuni.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {

				autoComuni.showDropDown();
			}
		});

		spinZone = (Spinner) findViewById(R.id.zone);

		autoComuni.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View aview, int arg2,
									long arg3) {

				SpinnerId selected = (SpinnerId) parent.getItemAtPosition(arg2);
				// comuneID is set by picking from the dropdown, and by controlloComune when a name
				// is typed by hand.
				comuneID = selected.getId();
				// assegnaZone clears and refills listaZone first, so the adapter built next shows
				// only this comune's zones.
				assegnaZone(selected.getId());

				ArrayAdapter<SpinnerId> adapterZone = new ArrayAdapter<SpinnerId>(FormRichiesta.this, android.R.layout.simple_dropdown_item_1line, listaZone);
				spinZone.setAdapter(adapterZone);
			}
		});


		// Stores the id of the chosen zone. The placeholder entry gives "0".
		spinZone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				SpinnerId selected = (SpinnerId) parent.getItemAtPosition(position);
				zonaID = selected.getId();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		spinTipologie = (Spinner) findViewById(R.id.tipologie);
		// Stores the id of the chosen type. Position 0 is the "Scegli tipologia..." placeholder,
		// with id "0".
		spinTipologie.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {

				SpinnerId selected = (SpinnerId) parent
						.getItemAtPosition(position);
				tipologiaID = selected.getId();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		spinClasse = (Spinner) findViewById(R.id.cenergetica);
		// Stores the id of the chosen energy class. The placeholder at position 0 has id "0".
		spinClasse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {

				SpinnerId selected = (SpinnerId) parent.getItemAtPosition(position);
				ceID = selected.getId();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		spinPiano = (Spinner) findViewById(R.id.piano);
		// Stores the id of the chosen floor. The placeholder at position 0 has id "0".
		spinPiano.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				SpinnerId selected = (SpinnerId) parent.getItemAtPosition(position);
				pianoID = selected.getId();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});


	}


	/**
	 * Background task that sends the filled request. doInBackground builds paramsInvio from the
	 * fields and widgets, posts it to url_invia_richiesta through getUrlObj, and logs the reply.
	 */
	class invioRichiesta extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(FormRichiesta.this);
			pDialog.setMessage(getResources().getString(R.string.dialog_invio_richiesta));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {

			String zona = comuneID + "-" + zonaID;

			// Residenziale o Commerciale
			RadioButton radioButton = (RadioButton) findViewById(R.id.radio_residenziale);
			// categoria is "1" when radio_residenziale is checked, otherwise "2".
			if (radioButton.isChecked()) {
				categoria = "1";
			} else {
				categoria = "2";
			}

			// Affitto o Vendita
			RadioButton radioButtonNew = (RadioButton) findViewById(R.id.radio_contratto1);
			// contratto is "1" when radio_contratto1 is checked. Otherwise it follows categoria:
			// "2" for "1" and "4" for "2". For example, commercial with the other contract option
			// gives "4".
			if (radioButtonNew.isChecked()) {
				contratto = "1";
			} else {
				if (categoria.equals("1")) {
					contratto = "2";
				} else {
					contratto = "4";
				}
			}

			// Tipologia

			spinTipologie = (Spinner) findViewById(R.id.tipologie);

			// Logs the spinner's entries only; nothing is taken from them. The spinner holds
			// tipologie.length() plus one entries, counting the placeholder, so the last entry is
			// not logged.
			for (int i = 0; i < tipologie.length(); i++) {
				String item = spinTipologie.getItemAtPosition(i).toString();
				Log.d("spin", item);
			}

			// Prezzo Da
			Spinner spinnerPrezzoDa = (Spinner) findViewById(R.id.prezzoDa);
			// Thousands dots are removed before sending, for example "1.500.000" becomes
			// "1500000".
			prezzoDa = spinnerPrezzoDa.getSelectedItem().toString().replace(".", "");
			// Prezzo A
			Spinner spinnerPrezzoA = (Spinner) findViewById(R.id.prezzoA);
			prezzoA = spinnerPrezzoA.getSelectedItem().toString().replace(".", "");

			// Locali Da
			TextView textLocaliDa = (TextView) findViewById(R.id.localiDa);
			localiDa = textLocaliDa.getText().toString();

			// Locali A
			TextView textLocaliA = (TextView) findViewById(R.id.localiA);
			localiA = textLocaliA.getText().toString();

			// Bagni
			Spinner spinBagni = (Spinner) findViewById(R.id.bagni);
			Log.d("PROVA", spinBagni.getSelectedItem().toString());
			bagni = spinBagni.getSelectedItem().toString();

			// Classe Energetica
			Spinner spinCE = (Spinner) findViewById(R.id.cenergetica);
			// This is the displayed name of the selected class. The id sent to the server is ceID.
			classeEnergetica = spinCE.getSelectedItem().toString();

			// Spazio Esterno
			CheckBox checkSpazioEsterno = (CheckBox) findViewById(R.id.checkbox_s_esterno);
			// Each checkbox becomes "0" by default, or "1" when checked.
			spazioEsterno = "0";
			if (checkSpazioEsterno.isChecked()) {
				spazioEsterno = "1";
			}

			// Ascensore
			CheckBox checkAscensore = (CheckBox) findViewById(R.id.checkbox_ascensore);
			ascensore = "0";
			if (checkAscensore.isChecked()) {
				ascensore = "1";
			}

			// Box
			CheckBox checkBox = (CheckBox) findViewById(R.id.checkbox_box);
			boxAuto = "0";
			if (checkBox.isChecked()) {
				boxAuto = "1";
			}

			// Garage
			CheckBox checkGarage = (CheckBox) findViewById(R.id.checkbox_garage);
			garage = "0";
			if (checkGarage.isChecked()) {
				garage = "1";
			}

			// Posto Auto
			CheckBox checkPostoAuto = (CheckBox) findViewById(R.id.checkbox_posto);
			postoAuto = "0";
			if (checkPostoAuto.isChecked()) {
				postoAuto = "1";
			}

			// For example, box and posto checked with garage unchecked gives "[1,0,1]".
			paramsBox = "[" + boxAuto + "," + garage + "," + postoAuto + "]";

			// Ingresso Indipendente
			CheckBox checkIngressoInd = (CheckBox) findViewById(R.id.checkbox_ingresso_ind);
			ingressoInd = "0";
			if (checkIngressoInd.isChecked()) {
				ingressoInd = "1";
			}
			// Terrazzo Visibile
			CheckBox checkTerrazzo = (CheckBox) findViewById(R.id.checkbox_terrazzo);
			terrazzoVisibile = "0";
			if (checkTerrazzo.isChecked()) {
				terrazzoVisibile = "1";
			}
			// Aria Condizionata
			CheckBox checkAriaC = (CheckBox) findViewById(R.id.checkbox_aria_c);
			ariaCondizionata = "0";
			if (checkAriaC.isChecked()) {
				ariaCondizionata = "1";
			}

			paramsAltro = "[" + ingressoInd + "," + terrazzoVisibile + "," + ariaCondizionata + "]";

			// A zone id held as the text "null" is turned into "0".
			if (zonaID.equals("null")) {
				zonaID = "0";
			}

			// Cleared so that no key from an earlier send carries over. agency_id has the same
			// value as in the lookup request.
			paramsInvio.clear();
			paramsInvio.put("username", configVars.username);
			paramsInvio.put("passwd", configVars.password);
			paramsInvio.put("agency_id", "1110");
			paramsInvio.put("comune_id", comuneID);
			// zona_id is put only when zonaID differs from "0".
			if (zonaID != "0") {
				paramsInvio.put("zona_id", zonaID);
			}
			paramsInvio.put("categoria", categoria);
			paramsInvio.put("contratto", contratto);
			paramsInvio.put("prezzo_da", prezzoDa);
			paramsInvio.put("prezzo_a", prezzoA);
			if (tipologiaID != "0") {
				paramsInvio.put("tipologia", tipologiaID);
			}
			Log.d("PROVA","PASSO DA LOCALI 2");
			Log.d("LOCALI_DA", localiDa);
			// matches("") is true only for the empty string, so empty room fields are left out of
			// the request.
			if (!localiDa.matches("")) {
				paramsInvio.put("locali_da", localiDa);
			}
			Log.d("PROVA","PASSO DA LOCALI");
			Log.d("LOCALI_A", localiA);
			if (!localiA.matches("")) {
				paramsInvio.put("locali_a", localiA);
			}
			if (bagni != "Qualsiasi") {
				// only the leading digit of "N o più" is sent
				paramsInvio.put("scegli_bagno", bagni.charAt(0));
			}
			// Each optional feature key below is put only when its flag is not "0".
			if (spazioEsterno != "0") {
				paramsInvio.put("spazio_esterno", spazioEsterno);
			}
			if (ceID != "0") {
				paramsInvio.put("classe_energetica", ceID);
			}
			if (ascensore != "0") {
				paramsInvio.put("ascensore", ascensore);
			}
			if (boxAuto != "0") {
				paramsInvio.put("box", boxAuto);
			}
			if (ingressoInd != "0") {
				paramsInvio.put("ingresso_indipendente", ingressoInd);
			}
			if (terrazzoVisibile != "0") {
				paramsInvio.put("terrazzo_visibile", terrazzoVisibile);
			}
			if (garage != "0") {
				paramsInvio.put("garage", garage);
			}
			if (postoAuto != "0") {
				paramsInvio.put("posto_auto", postoAuto);
			}
			if (ariaCondizionata != "0") {
				paramsInvio.put("aria_condizionata", ariaCondizionata);
			}

			// the password is left out of the log
			Map<String, Object> paramsLog = new LinkedHashMap<String, Object>(paramsInvio);
			paramsLog.remove("passwd");
			Log.d("paramsR", configVars.url_invia_richiesta + " - " + paramsLog.toString());

			// The reply is only logged; doInBackground returns "true" whatever the server answers.
			JSONObject dataObj = mB.getUrlObj(configVars.url_invia_richiesta, paramsInvio);
			Log.d("DATAINVIO", dataObj.toString());
			return "true";
		}

		@Override
		protected void onPostExecute(String result) {
			// Closes the dialog opened in onPreExecute.
			pDialog.dismiss();

		}
	}

	protected void hideKeyboard(View view)
	{
		// HIDE_NOT_ALWAYS asks the input method to hide unless it was shown explicitly.
		InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}


	/**
	 * Background task that loads the lookup data. It fills listaTipologie, listaPiani,
	 * listaClasseEn and listaComuni, and attaches the first three lists to their spinners on the
	 * UI thread.
	 */
	class dettagliRichiesta extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(FormRichiesta.this);
			pDialog.setMessage(getResources().getString(R.string.dialog_dettaglio_richiesta));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {

			// The lookup request carries only agency_id.
			params.put("agency_id", "1110");

			JSONObject dataObj = mB.getUrlObj(configVars.url_dettagli_richiesta, params);
			// The keys are read in order. If one is missing, the fields after it stay as they
			// were, and later code that reads them gets nothing.
			try {
				tipologie = dataObj.getJSONArray("tipologie");
				piani = dataObj.getJSONArray("piani");
				classe_energetica = dataObj.getJSONArray("classe_energetica");
				province = dataObj.getJSONObject("province");
				comuni = dataObj.getJSONObject("comuni");
				zone = dataObj.getJSONObject("zone");

				Log.d("Link_pswX", "" + province.length());

			} catch (JSONException e) {
				e.printStackTrace();
			}


			// TIPOLOGIA
			assegnaTipologie();

			// assegnaTipologie has already filled listaTipologie, so the adapter built on that
			// list shows the types as soon as it is attached.
			spinTipologie = (Spinner) findViewById(R.id.tipologie);
			adapterTipo = new ArrayAdapter<SpinnerId>(FormRichiesta.this,
					android.R.layout.simple_dropdown_item_1line, listaTipologie);
			// setAdapter touches a view, so it is posted to the main thread; doInBackground runs
			// on a worker thread.
			runOnUiThread(new Runnable() {
				public void run() {
					spinTipologie.setAdapter(adapterTipo);
				}
			});

			// PIANO
			assegnaPiani();

			spinPiano = (Spinner) findViewById(R.id.piano);
			adapterPiano = new ArrayAdapter<SpinnerId>(FormRichiesta.this,
					android.R.layout.simple_dropdown_item_1line, listaPiani);
			runOnUiThread(new Runnable() {
				public void run() {
					spinPiano.setAdapter(adapterPiano);
				}
			});

			// Classe Energetica
			assegnaCE();

			spinClasse = (Spinner) findViewById(R.id.cenergetica);
			adapterClasse = new ArrayAdapter<SpinnerId>(FormRichiesta.this,
					android.R.layout.simple_dropdown_item_1line, listaClasseEn);
			runOnUiThread(new Runnable() {
				public void run() {
					spinClasse.setAdapter(adapterClasse);
				}
			});

			// Only province keys drive the comune list. A province key with no object in comuni
			// throws JSONException, which is caught, and that province is skipped.
			Iterator<String> iterator1 = province.keys();
			while (iterator1.hasNext()) {
				String keyProvince = iterator1.next();
				Log.d("Link_key", keyProvince);

				try {
					JSONObject comuniObj = comuni.getJSONObject(keyProvince);
					Iterator<String> iterator2 = comuniObj.keys();
					while (iterator2.hasNext()) {
						String keyComune = iterator2.next();
						String valoreComune = comuniObj.getString(keyComune);
						// Key is the comune id and value its name. The name is what the
						// autocomplete shows and what controlloComune compares against.
						listaComuni.add(new SpinnerId(keyComune, valoreComune));

					}
					Log.d("Link_comune", valoriComuni.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			return "true";
		}

		@Override
		protected void onPostExecute(String result) {
			pDialog.dismiss();
		}
	}

	/**
	 * Sets controlComune, and comuneID, when the typed text equals the name of a known comune.
	 */
	public void controlloComune() {

		String comune = autoComuni.getText().toString();
		// Reset on every call, so a stale match from an earlier press cannot carry over.
		controlComune = false;

		// Compares the typed text with every comune name for an exact, case-sensitive match.
		Iterator<String> iterator1 = province.keys();
		while (iterator1.hasNext()) {
			String keyProvince = iterator1.next();

			try {
				JSONObject comuniObj = comuni.getJSONObject(keyProvince);
				Iterator<String> iterator2 = comuniObj.keys();
				while (iterator2.hasNext()) {
					String keyComune = iterator2.next();

					if (comune.equals(comuniObj.getString(keyComune))) {
						controlComune = true;
						// A comune typed by hand, or other than the one picked, has no zone chosen.
						if (!keyComune.equals(comuneID)) {
							comuneID = keyComune;
							zonaID = "0";
						}
						// break leaves only the inner loop. Later provinces are still scanned, so
						// a later comune with the same name replaces comuneID.
						break;
					}
				}

				Log.d("Link_comune", valoriComuni.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}


	public void controlloDati() {
		String comune = autoComuni.getText().toString();
		// Only the comune field is checked; any non-empty text sets controllo.
		if (!comune.equals("")) {
			controllo = true;
		}
	}

	public void spinnerBagni() {
		ArrayList<String> list = new ArrayList<String>();
		try {
			// "Qualsiasi" means no limit, and invioRichiesta leaves scegli_bagno out for it. The
			// other labels send their first character, for example "3 o più" sends '3'.
			list.add("Qualsiasi");
			list.add("2 o più");
			list.add("3 o più");
			list.add("4 o più");
		} catch (Exception e) {
			e.printStackTrace();
		}

		final Spinner spinBagni = (Spinner) findViewById(R.id.bagni);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, list);
		spinBagni.setAdapter(dataAdapter);
		spinBagni.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {

				// These labels contain no dot and no "€ ", so the text is stored as shown, for
				// example "2 o più".
				bagni = spinBagni.getSelectedItem().toString().replace(".","").replace("€ ","");
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
	}

	public void assegnaPiani() {
		// The placeholder is added inside the loop at i == 0, so an empty array leaves the list
		// empty with no placeholder. The list is never cleared, so a second call appends
		// everything again.
		for (int i = 0; i < piani.length(); i++) {
			try {
				// The placeholder is added before getJSONObject runs, so it is kept even if the
				// first entry fails to parse.
				if (i == 0) listaPiani.add(new SpinnerId("0","Scegli il piano..."));
				JSONObject lineaPiano = piani.getJSONObject(i);
				String id = lineaPiano.getString("id");
				String tipologia = lineaPiano.getString("piano");

				listaPiani.add(new SpinnerId(id, tipologia));

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	public void assegnaCE() {

		// Same pattern as assegnaPiani, reading "id" and "classe". An entry that fails to parse is
		// skipped, and the rest are still added.
		for (int i = 0; i < classe_energetica.length(); i++) {
			try {
				if (i == 0) listaClasseEn.add(new SpinnerId("0","Scegli classe energetica..."));
				JSONObject lineaClasse = classe_energetica.getJSONObject(i);
				String id = lineaClasse.getString("id");
				String tipologia = lineaClasse.getString("classe");

				listaClasseEn.add(new SpinnerId(id, tipologia));

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	public void assegnaTipologie() {
		// Same pattern as assegnaPiani, reading "id" and "tipologia" into listaTipologie.
		for (int i = 0; i < tipologie.length(); i++) {
			try {
				if (i == 0) listaTipologie.add(new SpinnerId("0","Scegli tipologia..."));
				JSONObject lineaTipologie = tipologie.getJSONObject(i);
				String id = lineaTipologie.getString("id");
				String tipologia = lineaTipologie.getString("tipologia");

				listaTipologie.add(new SpinnerId(id, tipologia));

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	public void assegnaZone(String idComune) {
		// The placeholder with id "0" is always entry 0, even when the comune has no zones.
		listaZone.clear();
		listaZone.add(new SpinnerId("0",""));
		try {
			// A comune id missing from zone throws JSONException, which is caught, leaving only
			// the placeholder in the list.
			JSONObject zoneObj = zone.getJSONObject(idComune);
			Iterator<String> iterator2 = zoneObj.keys();
			while (iterator2.hasNext()) {
				String keyZona = iterator2.next();
				String valoreComune = zoneObj.getString(keyZona);
				listaZone.add(new SpinnerId(keyZona, valoreComune));

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Pairs a server id with a display name. Adapters display the name, and listeners read the id
	 * back with getId.
	 */
	public class SpinnerId {
		private String id;
		private String name;

		public SpinnerId(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			// ArrayAdapter shows toString, so spinners and the autocomplete display the name.
			return this.name;
		}

		@Override
		public boolean equals(Object obj) {
			// Two items are equal only when both name and id match.
			if (obj instanceof SpinnerId) {
				SpinnerId tempType = (SpinnerId) obj;
				if (tempType.getName().equals(this.name)
						&& tempType.getId().equals(this.id)) {
					return true;
				}
			}
			return false;
		}
	}

	public class CommonAdapter {

		private String id;
		private String name;

		public CommonAdapter() {
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}
	}

	public void spinnerPrezzi(int tipologia) {
		// tipologia 0 builds the sale list of 33 entries, from "0" to "2.000.000". Any other value
		// builds the rent list of 30 entries, from "0" to "2.000".
		ArrayList<String> list = new ArrayList<String>();
		try {
			if (tipologia == 0) {
				list.add("0");list.add("50.000");list.add("60.000");list.add("70.000");list.add("80.000");list.add("90.000");list.add("100.000");list.add("120.000");list.add("140.000");list.add("160.000");list.add("180.000");list.add("200.000");list.add("220.000");list.add("240.000");list.add("260.000");list.add("280.000");list.add("300.000");list.add("350.000");list.add("400.000");list.add("450.000");list.add("500.000");list.add("550.000");list.add("600.000");list.add("650.000");list.add("700.000");list.add("750.000");list.add("800.000");list.add("850.000");list.add("900.000");list.add("950.000");list.add("1.000.000");list.add("1.500.000");list.add("2.000.000");
			} else {
				list.add("0");list.add("100");list.add("150");list.add("200");list.add("250");list.add("300");list.add("350");list.add("400");list.add("450");list.add("500");list.add("550");list.add("600");list.add("650");list.add("700");list.add("750");list.add("800");list.add("850");list.add("900");list.add("950");list.add("1.000");list.add("1.100");list.add("1.200");list.add("1.300");list.add("1.400");list.add("1.500");list.add("1.600");list.add("1.700");list.add("1.800");list.add("1.900");list.add("2.000");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both price spinners get new adapters over the same list. Their listeners are registered
		// again on each call, which also happens when the contract radio changes.
		final Spinner spinPrezzoDa = (Spinner) findViewById(R.id.prezzoDa);
		ArrayAdapter<String> dataAdapterDa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, list);
		spinPrezzoDa.setAdapter(dataAdapterDa);
		spinPrezzoDa.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				// Dots and "€ " are removed, so for example "50.000" is stored as "50000".
				prezzoDa = spinPrezzoDa.getSelectedItem().toString().replace(".","").replace("€ ","");
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		final Spinner spinPrezzoA = (Spinner) findViewById(R.id.prezzoA);
		ArrayAdapter<String> dataAdapterA = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, list);
		spinPrezzoA.setAdapter(dataAdapterA);
		// preselect the highest price of the list
		if (tipologia == 1) {
			// Index 29 is the last of the 30 rent entries, "2.000". Index 32 is the last of the 33
			// sale entries, "2.000.000".
			spinPrezzoA.setSelection(29);
		} else {
			spinPrezzoA.setSelection(32);
		}

		spinPrezzoA.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {

				prezzoA = spinPrezzoA.getSelectedItem().toString().replace(".","").replace("€ ","");
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		Log.d("PROVA","CI PASSO");
	}

}
