/*
 * Shows the property entries returned for one search request, named by the IdResearch extra, and
 * lets the user re-sort and filter them. A listaImmobili task posts the saved credentials and
 * request id to a URL, turns each entry of the JSON reply into a map of display strings, and binds
 * them to a ListView whose height is set to fit every row. A listaImmobiliFiltro task then sorts a
 * copy of those rows by the chosen order and rebinds them through an adapter that also gets the
 * chosen filter. Every sort or filter button runs both tasks, in that order. The tasks share the
 * row list, the progress dialog and a tick counter that closes it, and each saves the rows it
 * shows as JSON in shared preferences.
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
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.albelor.affittieservizi.agenziaaffittieservizi.MainActivity;
import com.albelor.affittieservizi.agenziaaffittieservizi.R;
import com.albelor.affittieservizi.areaprivata.adapters.listaVetrinaAdapter;
import com.albelor.affittieservizi.areaprivata.adapters.listaVetrinaAdapterFiltro;
import com.albelor.affittieservizi.areaprivata.extra.metodiBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ListaVetrina extends AppCompatActivity {

    /**
     * Static, so the credentials written in onCreate are shared with any other instance of this
     * activity and are read again by the options menu.
     */
    private static sysConfig configVars = new sysConfig();
    private static metodiBase mB = new metodiBase();

    private ProgressDialog pDialog;
    ListAdapter listAdapter;
    ListView lista;
    listaVetrinaAdapter adapter;
    listaVetrinaAdapterFiltro adapterFiltro;

    /**
     * Only str_request_id is used after onCreate; it is sent with every request and copied into
     * each row.
     */
    String str_vetrina, str_request_id;
    /**
     * Set by the filter buttons to "tutti", "visti", "da_vedere" or "mi_piace" and handed to the
     * sorting adapter.
     */
    String filtro = "tutti";
    /**
     * Set by the sort buttons to "normale", "prezzo" or "data_inserimento"; any other value leaves
     * the rows in reply order.
     */
    String ordinamento = "normale";

    /**
     * Rows currently shown. Each fetch and each sort replaces it with a new list instead of
     * editing it in place.
     */
    ArrayList<HashMap<String, String>> valoriLista = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> valoriListaFiltro = new ArrayList<HashMap<String, String>>();
    /**
     * Last JSON reply, kept after the fetch finishes.
     */
    JSONObject listaImmobili = null;
    ArrayList<String> listaId;

    /**
     * Shared by both tasks; the runnable re-posts whatever this field holds, so the runnable
     * assigned last is the one that keeps ticking.
     */
    Runnable m_handlerTask;
    Handler m_handler;
    /**
     * Ticks counted by the running dialog timer; compared with url_n to decide when to close the
     * dialog.
     */
    int tempo = 0;

    /**
     * Number of entries parsed by the last fetch; the sort task uses the same value for its own
     * timer.
     */
    int url_n = 0;
    int prima_volta = 0;

    ImageView immagine;
    Button btnNormale, btnPrezzoAsc, btnDataAsc;
    Button btnFiltroTutti, btnFiltroDaVedere, btnFiltroVisto, btnFiltroMiPiace;

    /**
     * One map reused for every request. put replaces the value of an existing key, so the map
     * keeps four keys in their first insertion order.
     */
    Map<String, Object> params = new LinkedHashMap<>();

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Context context = getApplicationContext();
        // Credentials come from the same preferences file the fetched list is later saved to;
        // missing values fall back to "user" and "no_psw".
        SharedPreferences prefs = context.getSharedPreferences("immobiliare_store_data",Context.MODE_PRIVATE);
        configVars.username = prefs.getString("username", "user");
        configVars.password = prefs.getString("password", "no_psw");

        // getExtras() is dereferenced directly, so the launching intent must carry extras.
        Bundle bundle = getIntent().getExtras();
        str_request_id = bundle.getString("IdResearch");
        str_vetrina = bundle.getString("Vetrina");
        setContentView(R.layout.lista_vetrina);

        // Returning false removes the idle handler after its first run, so the first fetch happens
        // once, after the startup messages such as the first layout pass have drained.
        MessageQueue.IdleHandler idleHandler = new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                //Chiamata alla lista immobili
                new listaImmobili().execute();
                return false;
            }
        };
        Looper.myQueue().addIdleHandler(idleHandler);

        btnNormale = (Button) findViewById(R.id.btnOrdineNormale);
        btnPrezzoAsc = (Button) findViewById(R.id.btnPrezzoAsc);
        btnDataAsc = (Button) findViewById(R.id.btnDataAsc);
        btnFiltroTutti = (Button) findViewById(R.id.btnFiltroTutti);
        btnFiltroDaVedere = (Button) findViewById(R.id.btnFiltroDaVedere);
        btnFiltroVisto = (Button) findViewById(R.id.btnFiltroVisto);
        btnFiltroMiPiace = (Button) findViewById(R.id.btnFiltroMiPiace);

        // Each sort button keeps the current filtro, refetches, then re-sorts; the sort task is
        // started second so it sorts the new rows.
        btnNormale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ordinamento = "normale";
                //Lista immobili Cloud
                new listaImmobili().execute();
                //Assegna la lista nel nuovo array
                valoriListaFiltro = valoriLista;
                //Lista immobili Filtrata
                new listaImmobiliFiltro().execute();

                // Only the selected sort button gets colorButton; the other two are reset to grey.
                btnPrezzoAsc.setBackgroundColor(getResources().getColor(R.color.colorButtonGrey));
                btnDataAsc.setBackgroundColor(getResources().getColor(R.color.colorButtonGrey));
                btnNormale.setBackgroundColor(getResources().getColor(R.color.colorButton));
            }
        });

        btnPrezzoAsc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ordinamento = "prezzo";
                //Lista immobili Cloud
                new listaImmobili().execute();
                //Assegna la lista nel nuovo array
                valoriListaFiltro = valoriLista;
                //Lista immobili filtrata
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
                //Lista immobili Cloud
                new listaImmobili().execute();
                //Assegna la lista nel nuovo array
                valoriListaFiltro = valoriLista;
                //Lista immobili filtrata
                new listaImmobiliFiltro().execute();

                btnPrezzoAsc.setBackgroundColor(getResources().getColor(R.color.colorButtonGrey));
                btnDataAsc.setBackgroundColor(getResources().getColor(R.color.colorButton));
                btnNormale.setBackgroundColor(getResources().getColor(R.color.colorButtonGrey));
            }
        });

        // Filter buttons work like the sort buttons but change filtro and keep ordinamento,
        // highlighting only the chosen one of the four.
        btnFiltroTutti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filtro = "tutti";
                //Lista immobili Cloud
                new listaImmobili().execute();
                //Assegna la lista nel nuovo array
                valoriListaFiltro = valoriLista;
                //Lista immobili filtrati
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
                //Lista immobili Cloud
                new listaImmobili().execute();
                //Assegna la lista nel nuovo array
                valoriListaFiltro = valoriLista;
                //Lista immobili filtrati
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
                //Lista immobili Cloud
                new listaImmobili().execute();
                //Assegna la lista nel nuovo array
                valoriListaFiltro = valoriLista;
                //Lista immobili filtrati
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
                //Lista immobili Cloud
                new listaImmobili().execute();
                //Assegna la lista nel nuovo array
                valoriListaFiltro = valoriLista;
                //Lista immobili filtrati
                new listaImmobiliFiltro().execute();

                btnFiltroDaVedere.setBackgroundColor(getResources().getColor(R.color.colorButtonGrey));
                btnFiltroMiPiace.setBackgroundColor(getResources().getColor(R.color.colorButton));
                btnFiltroTutti.setBackgroundColor(getResources().getColor(R.color.colorButtonGrey));
                btnFiltroVisto.setBackgroundColor(getResources().getColor(R.color.colorButtonGrey));
            }
        });
    }

    /**
     * Fetches the entries for the request and binds them unsorted through listaVetrinaAdapter. The
     * dialog it opens is closed by the tick timer, by onPostExecute when the list is empty, or by
     * either task when its onPostExecute fails.
     */
    class listaImmobili extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Restarts the tick count that onProgressUpdate compares against url_n, and the count
            // of entries.
            tempo = 0;
            url_n = 0;
            configVars.inc_lista_immobili = 0;

            // Not cancelable, so the user can leave it only when the code dismisses it.
            pDialog = new ProgressDialog(ListaVetrina.this);
            pDialog.setMessage(getResources().getString(R.string.dialog_lista_immobili));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String[] args) {

            JSONObject myJSON = new JSONObject();

            // A new list before the request, so it holds only entries from this response and the
            // list of the rows shown is not changed on this thread.
            valoriLista = new ArrayList<HashMap<String, String>>();

            // Writes into the activity's shared map, so the same four keys are simply overwritten
            // on each fetch.
            Map<String, Object> params = ListaVetrina.this.params;
            params.put("username", configVars.username);
            params.put("passwd", configVars.password);
            params.put("request_id", str_request_id);
            params.put("agency_id", "1110");

            Log.d("vetrina", "ok");

            // Any exception from here on, including a reply that cannot be iterated, is caught
            // below: no new adapter is built, but publishProgress still runs.
            myJSON = mB.getUrlObj(configVars.url_lista_vetrina, params);

            try {

                listaId = new ArrayList<String>();
                listaImmobili = myJSON;

                Iterator<?> l_keys = listaImmobili.keys();

                // Each top-level key holds one entry. A key whose value is not an object throws
                // JSONException, is skipped, and is not counted in url_n.
                while (l_keys.hasNext()) {

                    String l_key = (String) l_keys.next();
                    try {

                        JSONObject l_object = listaImmobili.getJSONObject(l_key);

                        // optString returns an empty string for a missing key, which is what the
                        // emptiness checks below rely on; no stored value is ever null.
                        String id = l_object.optString("id");
                        String data_inserimento = l_object.optString("data_inserimento");
                        String mipiace = l_object.optString("mipiace");
                        String visto = l_object.optString("visto");
                        String da_vedere = l_object.optString("da_vedere");
                        String prenota_visita = l_object.optString("prenota_visita");
                        String nuovo = l_object.optString("new");
                        l_object.optString("agency_id");
                        String tipologia = l_object.optString("tipologia_value");
                        String classe_energetica = l_object.optString("classe_energetica");
                        String comune = l_object.optString("comune_value");
                        String provincia = l_object.optString("provincia");
                        // Prefixed only when present, e.g. "AB" becomes " - AB", so an absent
                        // province adds nothing to the line.
                        if (!provincia.equals("")) {
                            provincia = " - " + provincia;
                        }
                        String frazione = l_object.optString("frazione");
                        String quartiere = l_object.optString("quartiere_value");
                        String superficie = l_object.optString("superficie");
                        if (!superficie.equals("")) {
                            // Concatenation turns the Spanned from Html.fromHtml into plain text,
                            // so "80" becomes " | 80 m2" without the superscript styling.
                            superficie = " | " + superficie + " " + Html.fromHtml("m<sup>2</sup>");
                        }
                        String contratto = l_object.optString("contratto");
                        // The euro prefix is added even to an empty price, giving "€ "; the price
                        // sort strips this prefix again and sorts such rows last.
                        String prezzo = "\u20ac " + l_object.optString("prezzo");
                        String trattativa_riservata = l_object.optString("trattativa_riservata");
                        String locali = l_object.optString("locali");
                        if (!locali.equals("")) {
                            // "3" becomes "3 locali/vani"; an empty value stays empty.
                            locali = locali + " locali/vani";
                        }
                        String stato = l_object.optString("stato");
                        String image = l_object.optString("image");
                        String rif = l_object.optString("rif");
                        if (!rif.equals("")) {
                            rif = "Rif. agenzia: " + rif;
                        }

                        //Hashmap
                        HashMap<String, String> map = new HashMap<String, String>();

                        map.put("id", id);
                        map.put("da_vedere", da_vedere);
                        map.put("request_id", str_request_id);
                        map.put("visto", visto);
                        map.put("new", nuovo);
                        map.put("agency_id", "1110");
                        map.put("tipologia_value", tipologia);
                        map.put("classe_energetica", classe_energetica);
                        map.put("comune_value", comune);
                        map.put("provincia", provincia);
                        map.put("frazione", frazione);
                        map.put("quartiere_value", quartiere);
                        map.put("superficie", superficie);
                        map.put("contratto", contratto);
                        map.put("prezzo", prezzo);
                        map.put("trattativa_riservata", trattativa_riservata);
                        map.put("locali", locali);
                        map.put("stato", stato);
                        map.put("image", image);
                        map.put("mipiace", mipiace);
                        map.put("prenota_visita", prenota_visita);
                        map.put("rif", rif);
                        map.put("data_inserimento", data_inserimento);
                        map.put("da_vedere", da_vedere);

                        // adding HashList to ArrayList
                        valoriLista.add(map);
                        // Only entries that reach this line are counted, so url_n equals the
                        // number of rows in valoriLista.
                        url_n++;


                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                }

                // The two arrays pair by index, 17 entries each, e.g. "new" is bound to R.id.nuovo
                // and "rif" to R.id.rif_agenzia; "id" is listed twice, both times for R.id.id.
                adapter = new listaVetrinaAdapter(ListaVetrina.this, valoriLista, R.layout.line_lista_immobili,
                        new String[]{"da_vedere", "request_id", "new", "visto", "prenota_visita", "mipiace", "id",
                                "rif", "tipologia_value", "locali", "superficie", "provincia", "comune_value",
                                "id", "agency_id", "prezzo", "image"},

                        new int[]{R.id.da_vedere, R.id.request_id, R.id.nuovo, R.id.visto, R.id.prenota_visita, R.id.mi_piace, R.id.id,
                                R.id.rif_agenzia, R.id.tipologia, R.id.locali, R.id.superficie, R.id.provincia, R.id.comune,
                                R.id.id, R.id.agency_id, R.id.prezzo, android.support.design.R.id.image});

                adapter.notifyDataSetChanged();

            } catch (Exception e){
                e.printStackTrace();
            }

            // Hands control to onProgressUpdate on the main thread, where the dialog timer starts
            // before onPostExecute runs.
            publishProgress("Returning results");

            return null;
        }

        /**
         * Starts the dialog timer. With url_n at 0 the first tick makes tempo 1, which never
         * equals 0 and is not re-posted, so the empty case is left to onPostExecute.
         */
        protected void onProgressUpdate(String... progress) {

            super.onProgressUpdate(progress);

            // Created in a main-thread callback, so the ticks run on the main thread and may touch
            // the dialog.
            m_handler = new Handler();

            m_handlerTask = new Runnable() {

                @Override
                public void run() {
                    tempo++;

                    // The runnable runs once immediately and then re-posts itself every 90 ms. The
                    // dialog closes, and the runnable stops, on the tick where the count equals
                    // url_n. For 20 items that tick falls at 19 × 90 = 1710 ms.
                    if (url_n == tempo) {
                        pDialog.dismiss();
                    }

                    if (tempo < url_n) m_handler.postDelayed(m_handlerTask, 90);
                }
            };
            m_handlerTask.run();
        }

        /**
         * Binds the new adapter, then sets the ListView to the summed height of all rows plus 10
         * and the dividers between them. Example: three rows of 120 px with a 2 px divider give
         * 360 + 10 + 2 × 2 = 374 px.
         */
        protected void onPostExecute(String result) {

            try {

                lista = (ListView) findViewById(R.id.lista);
                lista.setAdapter(adapter);

                listAdapter = lista.getAdapter();

                int totalHeight = 0;
                // Rows are measured no wider than the list's current width and with unbounded
                // height, so each reports its full natural height.
                int desiredWidth = View.MeasureSpec.makeMeasureSpec(lista.getWidth(), View.MeasureSpec.AT_MOST);

                for (int i = 0; i < listAdapter.getCount(); i++) {

                    // A null convertView makes the adapter build a fresh row for each position,
                    // used only for measuring.
                    View listItem = listAdapter.getView(i, null, lista);
                    listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                    totalHeight += listItem.getMeasuredHeight();
                }

                totalHeight = totalHeight + 10;

                ViewGroup.LayoutParams params = lista.getLayoutParams();
                // With no rows the count minus one is -1, so the height becomes 10 minus one
                // divider height.
                params.height = totalHeight + (lista.getDividerHeight() * (listAdapter.getCount() - 1));
                lista.setLayoutParams(params);
                lista.requestLayout();

                //Salva in locale la lista
                Context context = getApplicationContext();
                SharedPreferences prefs = context.getSharedPreferences("immobiliare_store_data", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                Gson gson = new Gson();
                // The rows are stored as a JSON array under "listaImmobili"; commit writes
                // synchronously before continuing.
                String listaImm = gson.toJson(valoriLista);
                editor.putString("listaImmobili", listaImm);
                editor.commit();

                // An empty list never reaches the matching tick, so the dialog must be closed
                // here.
                if (listAdapter.getCount() == 0) {
                    pDialog.dismiss();
                }

            } catch (Exception e) {
                // On any failure the dialog is closed so the non-cancelable dialog does not stay
                // on screen.
                e.printStackTrace();
                pDialog.dismiss();
            }
        }
    }

    /**
     * Re-sorts a copy of valoriLista according to ordinamento and shows it through an adapter that
     * also receives the current filtro. It has no dialog of its own and closes the one opened by
     * listaImmobili.
     */
    class listaImmobiliFiltro extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // url_n is left as set by the last fetch, so this timer counts up to that same entry
            // count.
            tempo = 0;
            configVars.inc_lista_immobili = 0;
        }

        @Override
        protected String doInBackground(String[] args) {

            // Sorts a copy, because the fetch's onPostExecute may still be reading the list.
            valoriLista = new ArrayList<HashMap<String, String>>(valoriLista);
            try {

                if (ordinamento.equals("normale")){
                    // "normale" orders by the "new" field in descending string order, so a row
                    // with "b" comes before one with "a".
                    Collections.sort(valoriLista, new MapComparatorDesc("new"));
                }

                if (ordinamento.equals("prezzo")){

                    Log.d("LISTA_PASSATA", "valoriLista");

                    Collections.sort(valoriLista, new Comparator<HashMap<String, String>>() {
                        @Override
                        public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {

                            // Prices are numbers after the prefix is removed. An empty price, or
                            // one that is not a number, sorts last.
                            Double prezzo1 = valore(lhs);
                            Double prezzo2 = valore(rhs);

                            // Ascending: "€ 950" parses to 950.0 and sorts before "€ 1200" at
                            // 1200.0, and both sort before "€ " at Double.MAX_VALUE.
                            return prezzo1.compareTo(prezzo2);
                        }

                        // Double.valueOf throws NumberFormatException for an empty string, which
                        // is caught here and mapped to Double.MAX_VALUE.
                        Double valore(HashMap<String, String> riga) {
                            try {
                                return Double.valueOf(riga.get("prezzo").replace("\u20ac ", ""));
                            } catch (NumberFormatException e) {
                                return Double.MAX_VALUE;
                            }
                        }
                    });
                }

                if (ordinamento.equals("data_inserimento")){
                    // Newest first by string order, which matches time order only when the dates
                    // share a fixed-width, year-first text form.
                    Collections.sort(valoriLista, new MapComparatorDesc("data_inserimento"));
                }

                // The key and id arrays pair by index, like the unsorted adapter's.
                adapterFiltro = new listaVetrinaAdapterFiltro(ListaVetrina.this, filtro, valoriLista, R.layout.line_lista_immobili,
                        new String[] {"da_vedere", "request_id", "new", "visto", "prenota_visita", "mipiace", "id",
                                "rif", "tipologia_value", "locali", "superficie", "provincia", "comune_value",
                                "id", "agency_id", "prezzo", "image"},

                        new int[]{R.id.da_vedere, R.id.request_id, R.id.nuovo, R.id.visto, R.id.prenota_visita, R.id.mi_piace, R.id.id,
                                R.id.rif_agenzia, R.id.tipologia, R.id.locali, R.id.superficie, R.id.provincia, R.id.comune,
                                R.id.id, R.id.agency_id, R.id.prezzo, android.support.design.R.id.image});

                adapterFiltro.notifyDataSetChanged();


            } catch (Exception e){
                e.printStackTrace();
            }
            publishProgress("Returning results");

            return null;
        }

        /**
         * Same timer as the fetch; it replaces the shared handler and runnable and may dismiss the
         * same dialog again.
         */
        protected void onProgressUpdate(String... progress) {

            super.onProgressUpdate(progress);

            m_handler = new Handler();

            m_handlerTask = new Runnable() {

                @Override
                public void run() {
                    tempo++;

                    if (url_n == tempo) {
                        pDialog.dismiss();
                    }

                    if (tempo < url_n) m_handler.postDelayed(m_handlerTask, 90);
                }
            };
            m_handlerTask.run();
        }

        /**
         * Same sizing and saving as the fetch, so the saved list ends up in the last chosen sort
         * order.
         */
        protected void onPostExecute(String result) {

            try {

                lista = (ListView) findViewById(R.id.lista);
                lista.setAdapter(adapterFiltro);

                listAdapter = lista.getAdapter();

                int totalHeight = 0;
                int desiredWidth = View.MeasureSpec.makeMeasureSpec(lista.getWidth(), View.MeasureSpec.AT_MOST);

                for (int i = 0; i < listAdapter.getCount(); i++) {

                    View listItem = listAdapter.getView(i, null, lista);
                    listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                    totalHeight += listItem.getMeasuredHeight();
                }

                totalHeight = totalHeight + 10;

                ViewGroup.LayoutParams params = lista.getLayoutParams();
                params.height = totalHeight + (lista.getDividerHeight() * (listAdapter.getCount() - 1));
                lista.setLayoutParams(params);
                lista.requestLayout();

                //Salva in locale la lista
                Context context = getApplicationContext();
                SharedPreferences prefs = context.getSharedPreferences("immobiliare_store_data", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                Gson gson = new Gson();
                String listaImm = gson.toJson(valoriLista);
                editor.putString("listaImmobili", listaImm);
                editor.commit();

                if (listAdapter.getCount() == 0) {
                    pDialog.dismiss();
                }

            } catch (Exception e) {
                e.printStackTrace();
                pDialog.dismiss();
            }
        }
    }


    /**
     * Compares the value under key in natural String order, ascending; a map without the key
     * causes a NullPointerException.
     */
    class MapComparatorAsc implements Comparator<Map<String, String>> {
        private final String key;

        public MapComparatorAsc(String key) {
            this.key = key;
        }

        public int compare(Map<String, String> first,
                           Map<String, String> second) {
            String firstValue = first.get(key);
            String secondValue = second.get(key);
            return firstValue.compareTo(secondValue);
        }
    }

    /**
     * Swaps the arguments of the natural String comparison, giving descending order; the same null
     * rule applies.
     */
    class MapComparatorDesc implements Comparator<Map<String, String>> {
        private final String key;

        public MapComparatorDesc(String key) {
            this.key = key;
        }

        public int compare(Map<String, String> first,
                           Map<String, String> second) {
            String firstValue = first.get(key);
            String secondValue = second.get(key);
            return secondValue.compareTo(firstValue);
        }
    }

    /**
     * Two independent checks open MainActivity or FormRichiesta; every item still goes to the
     * superclass, whose result is returned.
     */
    public boolean onOptionsItemSelected(MenuItem item){

        int id = item.getItemId();

        if (id == R.id.dashboard_menu){

            Intent dashboard = new Intent(getApplicationContext(),MainActivity.class);
            startActivity(dashboard);
        }
        if (id == R.id.nuova_richiesta){

            Intent dashboard = new Intent(getApplicationContext(),FormRichiesta.class);
            startActivity(dashboard);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Titles the user item with the stored username, or "user" when none was saved; returning true
     * shows the menu.
     */
    public boolean onCreateOptionsMenu(Menu menu){
        //Inserimento del menu opzioni
        getMenuInflater().inflate(R.menu.menu_area_privata, menu);
        menu.findItem(R.id.user_menu).setTitle(configVars.username);

        return true;
    }


    /**
     * super is not called, so this activity is not finished; the back key instead starts
     * MainActivity with "1" stored under the key held in configVars.fromLogin.
     */
    @Override
    public void onBackPressed() {

        Intent switchPage = new Intent(getApplicationContext(),MainActivity.class);
        switchPage.putExtra(configVars.fromLogin, "1");
        startActivity(switchPage);
    }
}
