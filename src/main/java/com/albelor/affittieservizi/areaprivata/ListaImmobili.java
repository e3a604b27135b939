/*
 * Shows the properties found for one saved search and lets the user sort and filter them. On the
 * first idle moment, and again on every sort or filter button, a fetch task posts the stored
 * credentials and request id to a server, fills the search-detail labels and flattens each
 * property into a map of display strings in valoriLista; a second task then sorts that list by
 * ordinamento. Each task ends in prepareImmobiliData, which keeps the rows matching filtro, saves
 * them as JSON in shared preferences and binds a new adapter. The tasks share valoriLista,
 * pDialog, tempo and url_n through the activity's fields.
 */
package com.albelor.affittieservizi.areaprivata;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.albelor.affittieservizi.agenziaaffittieservizi.MainActivity;
import com.albelor.affittieservizi.agenziaaffittieservizi.R;
import com.albelor.affittieservizi.areaprivata.adapters.layoutRecImmo;
import com.albelor.affittieservizi.areaprivata.adapters.listaImmobiliAdapter;
import com.albelor.affittieservizi.areaprivata.adapters.listaImmobiliAdapterFiltro;
import com.albelor.affittieservizi.areaprivata.adapters.listaImmobiliRec;
import com.albelor.affittieservizi.areaprivata.extra.metodiBase;
import com.albelor.affittieservizi.areaprivata.extra.shortcutbadger.ShortcutBadger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ListaImmobili extends AppCompatActivity {

    private ProgressDialog pDialog;
    /**
     * Static, so the credentials written in onCreate and the URLs read by the fetch task sit on
     * one sysConfig object shared by every instance of this activity.
     */
    private static sysConfig configVars = new sysConfig();
    /**
     * Helper whose getUrlObj sends the request; it is called only from the fetch task's background
     * thread.
     */
    private static metodiBase mB = new metodiBase();

    String str_request_id;
    String str_zone;
    String str_tipologie;
    String str_vetrina;
    String filtro2 = "tutti";
    String ordinamento2 = "normale";
    /**
     * filtro selects rows in prepareImmobiliData and takes "tutti", "visti", "da_vedere" or
     * "mi_piace"; any other value keeps no rows.
     */
    String filtro = "tutti";
    /**
     * ordinamento chooses the sort in listaImmobiliFiltro: "normale" (new rows first), "prezzo"
     * (ascending price) or "data_inserimento" (descending); any other value leaves the fetched
     * order.
     */
    String ordinamento = "normale";
    String totRis;
    TextView zone_ricerca;
    TextView tipologia;
    TextView contratto;
    TextView categoria;
    TextView prezzo;
    TextView superficie;
    TextView locali;
    TextView data_tot_immo;

    /**
     * Request body for getUrlObj; the LinkedHashMap keeps the keys in the order they are first
     * put.
     */
    Map<String, Object> params = new LinkedHashMap<String, Object>();

    /**
     * Rows built by the fetch task, one map of display strings per property; the sort task
     * reorders it and both tasks hand it to prepareImmobiliData.
     */
    ArrayList<HashMap<String, String>> valoriLista = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> valoriListaFiltro = new ArrayList<HashMap<String, String>>();
    ArrayList<String> listaId;

    /**
     * Keyed object of properties, taken from the whole response when str_vetrina is "true" or from
     * its "immobili" member otherwise; null until a fetch succeeds.
     */
    JSONObject listaImmobili = null;
    int prima_volta = 0;
    /**
     * tempo counts timer ticks and url_n the rows parsed; onProgressUpdate closes the dialog when
     * the two meet.
     */
    int tempo = 0;
    int url_n = 0;
    int altezzaLista = 0;

    Handler m_handler;
    Runnable m_handlerTask;

    Button btnNormale;
    Button btnPrezzoAsc;
    Button btnDataAsc;
    Button btnFiltroTutti;
    Button btnFiltroMiPiace;
    Button btnFiltroVisto;
    Button btnFiltroDaVedere;
    ListView lista;
    ImageView immagine;
    ListAdapter listAdapter;
    /**
     * Badge count passed in; when positive, the launcher badge is set to totBadge minus totNovita,
     * so 7 and 3 give 4.
     */
    int totBadge = 0;
    int totNovita = 0;

    /**
     * Rows shown by the RecyclerView, rebuilt by prepareImmobiliData on each result.
     */
    private List<layoutRecImmo> immobiliList = new ArrayList<>();
    private RecyclerView recyclerView;
    private listaImmobiliRec mAdapter;


    listaImmobiliAdapter adapter;
    listaImmobiliAdapterFiltro adapterFiltro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("immobiliare_store_data", Context.MODE_PRIVATE);
        // If nothing was saved, the defaults "user" and "no_psw" are sent to the server as they
        // are.
        configVars.username = sharedPreferences.getString("username", "user");
        configVars.password = sharedPreferences.getString("password", "no_psw");
        final Bundle extras = getIntent().getExtras();
        // The starting intent must carry extras, and Vetrina must be present, because the fetch
        // task calls equals on str_vetrina.
        str_request_id = extras.getString("IdResearch");
        str_vetrina = extras.getString("Vetrina");
        // totBadge is parsed only when present and not empty, while TotNovita is parsed whenever
        // present, so it must hold integer text or parseInt throws.
        if (extras.containsKey("totBadge"))
            if (!extras.getString("totBadge").equals(""))
                totBadge = Integer.parseInt(extras.getString("totBadge"));
        if (extras.containsKey("TotNovita"))
            totNovita = Integer.parseInt(extras.getString("TotNovita"));
        if (extras.containsKey("TotRisu"))
            totRis = extras.getString("TotRisu");
        setContentView(R.layout.lista_immobili);

        if (totBadge>0) {
            // The badge is cleared first and then set to the remainder, so with totBadge 5 and
            // totNovita 2 it shows 3.
            ShortcutBadger.removeCount(getApplicationContext());
            ShortcutBadger.applyCount(getApplicationContext(), totBadge-totNovita);
        }

        ScrollView list = (ScrollView) findViewById(R.id.containerScroll);
        list.setFocusableInTouchMode(true);
        // FOCUS_BEFORE_DESCENDANTS lets the ScrollView itself take focus before any child is
        // offered it.
        list.setDescendantFocusability(ScrollView.FOCUS_BEFORE_DESCENDANTS);

        data_tot_immo = (TextView)findViewById(R.id.data_tot_immo);
        // The count shown is the one the caller passed in TotRisu, not the number of rows fetched
        // later.
        data_tot_immo.setText(totRis+" immobili trovati per questa ricerca");

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        // An empty adapter is attached at once so the RecyclerView has one before any data
        // arrives. prepareImmobiliData replaces it later.
        mAdapter = new listaImmobiliRec(this, immobiliList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);


        // Il caricamento della lista parte quando la coda dei messaggi è inattiva
        MessageQueue.IdleHandler idleHandler = new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                // Runs once, since returning false removes the handler. The fetch and the sort are
                // queued in that order, and on AsyncTask's default serial executor the sort's
                // background work starts only after the fetch's ends.
                new listaImmobili().execute();
                // Makes the first sort put new rows first, whatever ordinamento held before.
                ordinamento = "normale";
                new listaImmobiliFiltro().execute();
                return false;
            }
        };
        Looper.myQueue().addIdleHandler(idleHandler);

        btnNormale = (Button) findViewById(R.id.btnOrdineNormale);
        btnPrezzoAsc =  (Button) findViewById(R.id.btnPrezzoAsc);
        btnDataAsc =  (Button) findViewById(R.id.btnDataAsc);
        btnFiltroTutti =  (Button) findViewById(R.id.btnFiltroTutti);
        btnFiltroDaVedere =  (Button) findViewById(R.id.btnFiltroDaVedere);
        btnFiltroVisto =  (Button) findViewById(R.id.btnFiltroVisto);
        btnFiltroMiPiace =  (Button) findViewById(R.id.btnFiltroMiPiace);

        // Each sort button sets ordinamento, refetches and re-sorts, then highlights itself and
        // greys the other two; filtro is left as it was, so a chosen filter stays applied.
        btnNormale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ordinamento = "normale";
                new listaImmobili().execute();
                valoriListaFiltro=valoriLista;
                new listaImmobiliFiltro().execute();
                btnPrezzoAsc.setBackgroundColor(getResources().getColor(R.color.colorButtonGrey));
                btnDataAsc.setBackgroundColor(getResources().getColor(R.color.colorButtonGrey));
                btnNormale.setBackgroundColor(getResources().getColor(R.color.colorButton));
            }
        });
        btnPrezzoAsc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ordinamento = "prezzo";
                new listaImmobili().execute();
                valoriListaFiltro=valoriLista;
                new listaImmobiliFiltro().execute();
                btnPrezzoAsc.setBackgroundColor(getResources().getColor(R.color.colorButton));
                btnDataAsc.setBackgroundColor(getResources().getColor(R.color.colorButtonGrey));
                btnNormale.setBackgroundColor(getResources().getColor(R.color.colorButtonGrey));
            }
        });
        btnDataAsc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ordinamento = "data_inserimento";
                new listaImmobili().execute();
                valoriListaFiltro=valoriLista;
                new listaImmobiliFiltro().execute();
                btnPrezzoAsc.setBackgroundColor(getResources().getColor(R.color.colorButtonGrey));
                btnDataAsc.setBackgroundColor(getResources().getColor(R.color.colorButton));
                btnNormale.setBackgroundColor(getResources().getColor(R.color.colorButtonGrey));
            }
        });

        // Filter buttons mirror the sort buttons: they set filtro, refetch and re-sort with the
        // current ordinamento, and highlight only the chosen filter button.
        btnFiltroTutti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filtro = "tutti";
                new listaImmobili().execute();
                valoriListaFiltro=valoriLista;
                new listaImmobiliFiltro().execute();
                btnFiltroDaVedere.setBackgroundColor(getResources().getColor(R.color.colorButtonGrey));
                btnFiltroMiPiace.setBackgroundColor(getResources().getColor(R.color.colorButtonGrey));
                btnFiltroTutti.setBackgroundColor(getResources().getColor(R.color.colorButton));
                btnFiltroVisto.setBackgroundColor(getResources().getColor(R.color.colorButtonGrey));

            }
        });
        btnFiltroVisto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filtro = "visti";
                new listaImmobili().execute();
                valoriListaFiltro=valoriLista;
                new listaImmobiliFiltro().execute();
                btnFiltroDaVedere.setBackgroundColor(getResources().getColor(R.color.colorButtonGrey));
                btnFiltroMiPiace.setBackgroundColor(getResources().getColor(R.color.colorButtonGrey));
                btnFiltroTutti.setBackgroundColor(getResources().getColor(R.color.colorButtonGrey));
                btnFiltroVisto.setBackgroundColor(getResources().getColor(R.color.colorButton));
            }
        });
        btnFiltroDaVedere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filtro = "da_vedere";
                new listaImmobili().execute();
                valoriListaFiltro=valoriLista;
                new listaImmobiliFiltro().execute();
                btnFiltroDaVedere.setBackgroundColor(getResources().getColor(R.color.colorButton));
                btnFiltroMiPiace.setBackgroundColor(getResources().getColor(R.color.colorButtonGrey));
                btnFiltroTutti.setBackgroundColor(getResources().getColor(R.color.colorButtonGrey));
                btnFiltroVisto.setBackgroundColor(getResources().getColor(R.color.colorButtonGrey));
            }
        });
        btnFiltroMiPiace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filtro = "mi_piace";
                new listaImmobili().execute();
                valoriListaFiltro=valoriLista;
                new listaImmobiliFiltro().execute();
                btnFiltroDaVedere.setBackgroundColor(getResources().getColor(R.color.colorButtonGrey));
                btnFiltroMiPiace.setBackgroundColor(getResources().getColor(R.color.colorButton));
                btnFiltroTutti.setBackgroundColor(getResources().getColor(R.color.colorButtonGrey));
                btnFiltroVisto.setBackgroundColor(getResources().getColor(R.color.colorButtonGrey));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Instead of finishing, opens MainActivity with the fromLogin extra set to "1"; super is
        // not called, so this activity stays on the back stack below it.
        Intent startMain = new Intent(getApplicationContext(), MainActivity.class);
        startMain.putExtra(configVars.fromLogin, "1");
        startActivity(startMain);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_area_privata,menu);

        MenuItem userMenu = menu.findItem(R.id.user_menu);
        // The title of the user item is the stored username, or "user" when none was saved.
        userMenu.setTitle(configVars.username);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The dashboard and new-request items each start an activity; every item, handled or not,
        // is still passed to the superclass, whose result is returned.
        int id = item.getItemId();
        if (id == R.id.dashboard_menu) {
            Intent startListaRisultati = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(startListaRisultati);
        }

        if (id == R.id.nuova_richiesta) {
            Intent startListaRisultati = new Intent(getApplicationContext(), FormRichiesta.class);
            startActivity(startListaRisultati);
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * Runs on the UI thread from either task's onPostExecute; it filters the given rows by filtro
     * into immobiliList, saves the kept maps and binds a new adapter over immobiliList.
     */
    private void prepareImmobiliData(ArrayList<HashMap<String, String>> listaInputFunction) {
        // Cleared first so the kept rows replace the previous result instead of extending it.
        immobiliList.clear();
        Log.d("FILTRO",filtro.toString());
        Log.d("LISTA_PASSATA",listaInputFunction.toString());
        ArrayList<HashMap<String, String>> immobiliListaHashMap = new ArrayList<>();

        for( int k=0; k < listaInputFunction.size(); k++ )
        {
            // The fetch stores "" rather than null for absent fields, so every key read here
            // exists in rows it built.
            String da_vedere = listaInputFunction.get(k).get("da_vedere");
            String request_id = listaInputFunction.get(k).get("request_id");
            String nuovo = listaInputFunction.get(k).get("new");
            String visto = listaInputFunction.get(k).get("visto");
            String prenota_visita = listaInputFunction.get(k).get("prenota_visita");
            String miPiace = listaInputFunction.get(k).get("mipiace");
            String immo_id = listaInputFunction.get(k).get("id");
            String rif = listaInputFunction.get(k).get("rif");
            String tipologia_value = listaInputFunction.get(k).get("tipologia_value");
            String locali = listaInputFunction.get(k).get("locali");
            String superficie = listaInputFunction.get(k).get("superficie");
            String provincia = listaInputFunction.get(k).get("provincia");
            String comune = listaInputFunction.get(k).get("comune_value");
            String agency = listaInputFunction.get(k).get("agency_id");
            String prezzo = listaInputFunction.get(k).get("prezzo");
            String image = listaInputFunction.get(k).get("image");


            // The view model is built for every row but added only when the filter below keeps it.
            layoutRecImmo filtroInput = new layoutRecImmo(da_vedere, request_id, nuovo, visto, prenota_visita, miPiace, immo_id, rif, tipologia_value,
                    locali, superficie, provincia, comune, agency, prezzo,
                    image);



            // Only one of the four checks can match, since filtro holds a single value; with
            // filtro "visti" and visto values "1", "0", "1", two rows are kept in input order.
            if (filtro.equals("da_vedere")) {
                if (listaInputFunction.get(k).get("da_vedere").toString().equals("1")) {
                    immobiliList.add(filtroInput);
                    immobiliListaHashMap.add(listaInputFunction.get(k));
                }
            }

            if (filtro.equals("visti")){
                if (listaInputFunction.get(k).get("visto").toString().equals("1")) {
                    immobiliList.add(filtroInput);
                    immobiliListaHashMap.add(listaInputFunction.get(k));
                }
            }

            if (filtro.equals("mi_piace")){
                if (listaInputFunction.get(k).get("mipiace").toString().equals("1")) {
                    immobiliList.add(filtroInput);
                    immobiliListaHashMap.add(listaInputFunction.get(k));
                }
            }
            // "tutti" keeps every row without a test.
            if (filtro.equals("tutti")){
                immobiliList.add(filtroInput);
                immobiliListaHashMap.add(listaInputFunction.get(k));
            }
        }

        Log.d("IMMOBILILISTA",immobiliListaHashMap.toString());
        // The kept rows, with all their fields, overwrite the listaImmobili entry in the
        // preferences file that also holds the credentials; commit writes synchronously before the
        // adapter is replaced.
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("immobiliare_store_data", Context.MODE_PRIVATE).edit();
        String immobiliTemp = new Gson().toJson(immobiliListaHashMap);
        editor.putString("listaImmobili", immobiliTemp);
        editor.commit();

        // A fresh adapter and layout manager are set on every call rather than notifying the
        // existing adapter.
        mAdapter = new listaImmobiliRec(this, immobiliList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        return;
    }


    /**
     * Sorts valoriLista by ordinamento off the UI thread and then shows it; it opens no dialog of
     * its own and closes the one the fetch task opened.
     */
    class listaImmobiliFiltro extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Resets the same counters as the fetch task's onPreExecute.
            tempo = 0;
            configVars.inc_lista_immobili = 0;
        }

        protected String doInBackground(String... args) {


            // Sorts a copy, because the fetch's onPostExecute may still be reading the list.
            valoriLista = new ArrayList<HashMap<String, String>>(valoriLista);
            try {
                Log.d("ordino_filtro",ordinamento);

                if (ordinamento.equals("normale")) {
                    // MapComparatorDesc compares the "new" strings in reverse, so rows marked "1"
                    // come before those marked "0".
                    Collections.sort(valoriLista, new MapComparatorDesc("new") );
                }
                if (ordinamento.equals("prezzo")){
                    Log.d("LISTA_PASSATA","valoriLista");
                    Collections.sort(valoriLista, new Comparator<HashMap<String, String>>() {
                        @Override
                        public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                            // Prices were stored as "€ " plus the raw value, so the prefix is
                            // stripped before parsing: "€ 120000" becomes 120000. An empty price,
                            // or one that is not a number, sorts last.
                            Double a = valore(lhs);
                            Double b = valore(rhs);
                            // The order is by number, not text: "€ 90000" comes before "€ 120000",
                            // although as strings "1" sorts before "9".
                            return a.compareTo(b);
                        }

                        Double valore(HashMap<String, String> riga) {
                            try {
                                // Only NumberFormatException is mapped to MAX_VALUE; rows from the
                                // fetch always carry a prezzo string, at least "€ ".
                                return Double.valueOf(riga.get("prezzo").replace("\u20ac ",""));
                            } catch (NumberFormatException e) {
                                return Double.MAX_VALUE;
                            }
                        }
                    });

                }
                if (ordinamento.equals("data_inserimento")) {
                    // Dates are compared as text in reverse, so the newest comes first only when
                    // the server's format sorts lexically.
                    Collections.sort(valoriLista, new MapComparatorDesc("data_inserimento") );
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            publishProgress("Returning results");

            return null;
        }

        protected void onPostExecute(String result) {
            try {
                // Shows the sorted rows, replacing what the fetch's onPostExecute showed.
                prepareImmobiliData(valoriLista);
                // pDialog is the dialog the fetch task created, and it is dismissed both on
                // success and on error.
                pDialog.dismiss();

            } catch(Exception e)
            {
                e.printStackTrace();
                pDialog.dismiss();
            }
        }
    }

    /**
     * Fetches the properties for str_request_id, fills the search-detail labels, flattens the rows
     * into valoriLista and shows them unsorted; each run opens a blocking dialog.
     */
    class listaImmobili extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            tempo = 0;
            configVars.inc_lista_immobili = 0;

            // Each run makes a new dialog and points pDialog at it; it cannot be cancelled, so it
            // stays until the timer or a dismiss call closes it.
            pDialog = new ProgressDialog(ListaImmobili.this);
            pDialog.setMessage(getResources().getString(R.string.dialog_lista_immobili));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        protected String doInBackground(String... args) {

            JSONObject json = new JSONObject();

            // New lists first, so each fetch replaces the rows instead of appending, and the lists
            // of the rows shown are not changed on this thread. The params map is reused, and put
            // overwrites the same keys on every run.
            immobiliList = new ArrayList<>();
            valoriLista = new ArrayList<HashMap<String, String>>();

            // Credentials come from the static configVars filled in onCreate; agency_id is a fixed
            // value.
            params.put("username", configVars.username);
            params.put("passwd", configVars.password);
            params.put("request_id", str_request_id);
            params.put("agency_id", "1110");



            // When Vetrina is "true", the whole response is the keyed property object and no
            // search details are shown.
            if (str_vetrina.equals("true")) {
                Log.d("URL RICHIESTA",configVars.url_lista_vetrina);
                Log.d("PARAMETRI", params.keySet().toString());
                JSONObject listaTipologie = mB.getUrlObj(configVars.url_lista_vetrina, params);
                listaImmobili = listaTipologie;
            }

            else {
                Log.d("URL RICHIESTA",configVars.url_lista_immobili_new);
                Log.d("PARAMETRI", params.keySet().toString());
                JSONObject listaTipologie = mB.getUrlObj(configVars.url_lista_immobili_new, params);
                JSONObject dettagliRicerca = null;
                try {
                    // Any JSONException in this block skips the remaining labels and leaves
                    // listaImmobili as it was, which is null on a first run.
                    dettagliRicerca = listaTipologie.getJSONObject("dettagli_ricerca");
                    str_zone = dettagliRicerca.optString("zone_ricerca").toString();
                    // optString on an array returns its JSON text, so stripping the brackets and
                    // quotes turns ["A","B"] into two lines, A and B.
                    str_zone = str_zone.replace("[\"","");
                    str_zone = str_zone.replace("\"]","");
                    str_zone = str_zone.replace("\",\"","\n");

                    // Views are looked up here but written only inside runOnUiThread, because view
                    // changes must happen on the UI thread.
                    zone_ricerca  = (TextView)findViewById(R.id.zone_ricerca);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The Runnable reads the str_zone field when it runs, not when it was
                            // posted.
                            zone_ricerca.setText(str_zone);
                        }
                    });

                    str_tipologie = dettagliRicerca.optString("tipologie_Scelte").toString();
                    str_tipologie = str_tipologie.replace("[\"","");
                    str_tipologie = str_tipologie.replace("\"]","");
                    str_tipologie = str_tipologie.replace("\",\"","\n");
                    // An empty list text is replaced by a message for the user.
                    if (str_tipologie.equals("")) str_tipologie = "Nessuna tipologia scelta";
                    tipologia  = (TextView)findViewById(R.id.tipologia);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            tipologia.setText(str_tipologie);
                        }
                    });

                    // Final locals let each Runnable capture its own value.
                    final String str_contratto = dettagliRicerca.optString("contratto").toString();
                    contratto  = (TextView)findViewById(R.id.contratto);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            contratto.setText(str_contratto);
                        }
                    });

                    final String str_categoria = dettagliRicerca.optString("categoria").toString();
                    categoria  = (TextView)findViewById(R.id.categoria);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            categoria.setText(str_categoria);
                        }
                    });

                    final String str_prezzo = dettagliRicerca.optString("prezzo").toString();
                    prezzo  = (TextView)findViewById(R.id.prezzo);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            prezzo.setText(str_prezzo);
                        }
                    });

                    final String str_superficie = dettagliRicerca.optString("superficie").toString();
                    superficie  = (TextView)findViewById(R.id.superficie);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            superficie.setText(str_superficie);
                        }
                    });

                    final String str_locali = dettagliRicerca.optString("locali").toString();
                    locali  = (TextView)findViewById(R.id.locali);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            locali.setText(str_locali);
                        }
                    });


                    // Only the "immobili" member holds the rows.
                    JSONObject listaTemp = listaTipologie.getJSONObject("immobili");
                    listaImmobili = listaTemp;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                // If listaImmobili is null, the NullPointerException is caught below and
                // valoriLista stays empty, so no rows are shown.
                Iterator<?> keys = listaImmobili.keys();

                while( keys.hasNext() ) {
                    String key = (String)keys.next();

                    try {

                        // A key whose value is not an object throws JSONException, which skips
                        // only that row.
                        JSONObject div = listaImmobili.getJSONObject(key);
                        // optString returns "" for a missing field, so every map value below is a
                        // non-null string.
                        String idFromArray = div.optString("id");
                        String parData = div.optString("data_inserimento");
                        String parMipiace = div.optString("mipiace");
                        String parVisto = div.optString("visto");
                        String parDaVedere = div.optString("da_vedere");
                        String parPrenotaVisita = div.optString("prenota_visita");
                        String parNew = div.optString("new");
                        String parCodAgency = div.optString("agency_id");
                        String parIso = div.optString("tipologia_value");
                        String parClasseEnerg = div.optString("classe_energetica");
                        String parImmoCitta = div.optString("comune_value");
                        String parImmoProvincia = div.optString("provincia");
                        // Optional fields get their display prefix or suffix only when they are
                        // not empty: provincia X becomes " - X", and locali 3 becomes "3
                        // locali/vani".
                        if (!parImmoProvincia.equals("")) parImmoProvincia = " - " + parImmoProvincia;
                        String parImmoLocalita = div.optString("frazione");
                        String parImmoZona = div.optString("quartiere_value");
                        String parPreMq = div.optString("superficie");
                        // fromHtml returns a Spanned, and string concatenation keeps only its
                        // text, so superficie 80 becomes " | 80 m2".
                        if (!parPreMq.equals("")) parPreMq = " | " + parPreMq + " " + Html.fromHtml("m<sup>2</sup>");
                        String parTipoContratto = div.optString("contratto");
                        // The prefix is added even to an empty price, giving "€ ", which the price
                        // sort treats as not a number.
                        String parVal = "\u20ac " + div.optString("prezzo");
                        String parTrattRis = div.optString("trattativa_riservata");
                        String parNumLocali = div.optString("locali");
                        if (!parNumLocali.equals("")) parNumLocali = parNumLocali + " locali/vani";
                        String parStato = div.optString("stato");
                        String parInMappa = div.optString("image");
                        String parRif = div.optString("rif");
                        if (!parRif.equals("")) parRif = "Rif. agenzia: " + parRif;

                        // These keys are the ones prepareImmobiliData and the sort comparators
                        // read.
                        HashMap<String, String> map = new HashMap<String, String>();

                        map.put("id", idFromArray);
                        map.put("da_vedere", parDaVedere);
                        map.put("request_id", str_request_id);
                        map.put("visto", parVisto);
                        map.put("new", parNew);
                        // agency_id holds the fixed request value, not parCodAgency.
                        map.put("agency_id", "1110");
                        map.put("tipologia_value", parIso);
                        map.put("classe_energetica", parClasseEnerg);
                        map.put("comune_value", parImmoCitta);
                        map.put("provincia", parImmoProvincia);
                        map.put("frazione", parImmoLocalita);
                        map.put("quartiere_value", parImmoZona);
                        map.put("superficie", parPreMq);
                        map.put("contratto", parTipoContratto);
                        map.put("prezzo", parVal);
                        map.put("trattativa_riservata", parTrattRis);
                        map.put("locali", parNumLocali);
                        map.put("stato", parStato);
                        map.put("image", parInMappa);
                        map.put("mipiace", parMipiace);
                        map.put("prenota_visita", parPrenotaVisita);
                        map.put("rif", parRif);
                        map.put("data_inserimento", parData);
                        map.put("da_vedere", parDaVedere);

                        // Rows are added in the order JSONObject.keys() returns them, and the sort
                        // task reorders them afterwards.
                        valoriLista.add(map);

                        // url_n is the tick count at which onProgressUpdate closes the dialog.
                        altezzaLista += 350;
                        url_n += 1;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch(Exception e)
            {
                e.printStackTrace();
            }

            // Triggers onProgressUpdate on the UI thread, which starts the dialog timer before
            // onPostExecute runs.
            publishProgress("Returning results");

            return null;
        }

        /**
         * Starts a self-reposting timer on the UI thread. tempo counts ticks, the first one at
         * once and then one every 90 ms, and the dialog closes and the timer stops when tempo
         * equals url_n. With 20
         * rows that is about 1.7 s.
         */
        protected void onProgressUpdate(String... args) {
            super.onProgressUpdate(args);

            // Created on the UI thread, so the Handler posts back to the main looper.
            m_handler = new Handler();
            m_handlerTask = new Runnable()
            {
                @Override
                public void run() {
                    tempo += 1;
                    // If no rows were parsed, url_n is 0 and tempo becomes 1, so the timer stops
                    // at once and the dialog waits for onPostExecute.
                    if (url_n == tempo) {
                        pDialog.dismiss();
                    }
                    if (tempo < url_n) m_handler.postDelayed(m_handlerTask, 90);
                }
            };
            m_handlerTask.run();
        }

        protected void onPostExecute(String result) {
            try {
                // Shows the rows in fetch order with the current filter; the sort task shows them
                // again once sorted.
                prepareImmobiliData(valoriLista);
                pDialog.dismiss();

            } catch(Exception e)
            {
                e.printStackTrace();
                pDialog.dismiss();
            }
        }
    }

    /**
     * Orders row maps by the text under key, smallest first; a map without the key gives null, and
     * compareTo then throws NullPointerException.
     */
    class MapComparatorAsc implements Comparator<Map<String, String>> {
        private final String key;

        public MapComparatorAsc(String key) {
            this.key = key;
        }

        @Override
        public int compare(Map<String, String> first, Map<String, String> second) {
            return first.get(key).compareTo(second.get(key));
        }
    }

    /**
     * Uses the same text comparison with the operands swapped, so larger strings come first and
     * "1" precedes "0".
     */
    class MapComparatorDesc implements Comparator<Map<String, String>> {
        private final String key;

        public MapComparatorDesc(String key) {
            this.key = key;
        }

        @Override
        public int compare(Map<String, String> first, Map<String, String> second) {
            String firstValue = first.get(key);
            String secondValue = second.get(key);
            return secondValue.compareTo(firstValue);
        }
    }
}
