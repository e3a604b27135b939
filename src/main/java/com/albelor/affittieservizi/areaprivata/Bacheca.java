/*
 * Loads a list of entries for the stored user from the bacheca web service and shows it in a
 * ListView sized to the full height of its rows. onCreate copies username and password from
 * preferences into configVars and starts listaBacheca. In the background step the task posts the
 * credentials with a request id and agency id and turns each JSON object into a map of five string
 * fields. onPostExecute binds these maps through bachecaAdapter and then measures every row to set
 * the list height. The options menu shows the username as a title and links to MainActivity and
 * FormRichiesta.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.albelor.affittieservizi.agenziaaffittieservizi.MainActivity;
import com.albelor.affittieservizi.agenziaaffittieservizi.R;
import com.albelor.affittieservizi.areaprivata.adapters.bachecaAdapter;
import com.albelor.affittieservizi.areaprivata.extra.metodiBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bacheca extends AppCompatActivity {

    private ProgressDialog pDialog;

    private static sysConfig configVars = new sysConfig();
    private static metodiBase mB = new metodiBase();

    ListView lista;
    Button btnlogout;

    Map<String, Object> params = new LinkedHashMap<>();

    ArrayList<HashMap<String, String>> valoriLista = new ArrayList<>();
    JSONArray listaBacheca = null;

    String str_request_id = "91241"; //TODO:inserire i dati dell'utente corretti

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // LETTURA VALORI PREFERENCES //
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("immobiliare_store_data", Context.MODE_PRIVATE);

        configVars.username = prefs.getString("username", "user");
        configVars.password = prefs.getString("password", "no_psw");

        Log.d("username", configVars.username);
        // Started before setContentView, but onPostExecute runs on the UI thread only after
        // onCreate returns, so R.id.lista exists when the task looks it up.
        new listaBacheca().execute();

        setContentView(R.layout.bacheca);
    }

    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Cambio di nome l'user
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_area_privata, menu);

        MenuItem userMenu = menu.findItem(R.id.user_menu);
        // Uses the username loaded in onCreate, so the menu title matches the stored account.
        userMenu.setTitle(configVars.username);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.dashboard_menu) {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(i);
        }

        if (id == R.id.nuova_richiesta ){
            Intent nuova = new Intent(getApplicationContext(), FormRichiesta.class);
            startActivity(nuova);
        }

        // Both ids are checked independently and the call still falls through to the superclass.
        return super.onOptionsItemSelected(item);
    }


    // Web Service
    class listaBacheca extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared first, so running the task again does not append a second copy of the rows.
            valoriLista.clear();
            pDialog = new ProgressDialog(Bacheca.this);
            pDialog.setMessage(getResources().getString(R.string.dialog_bacheca));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {

            // The shared params map is reused; each run overwrites the same four keys.
            params.put("username", configVars.username);
            params.put("passwd", configVars.password);

            params.put("request_id", str_request_id);
            params.put("agency_id", "1110");

            // The JSON array reply is kept in listaBacheca and walked one object per row.
            JSONArray json = mB.getUrlArray(configVars.url_bacheca, params);
            Log.d("return_BACHECA", json.toString());


            listaBacheca = json;

            // Ciclo gli oggetti del JSON
            for (int i = 0; i < listaBacheca.length(); i++) {

                JSONObject c = null;
                try {
                    c = listaBacheca.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Storo i valori del JSON in delle Stringhe
                String Vetrina          = c.optString("Vetrina");
                // A space is prepended to the date, so a value "x" is displayed as " x".
                String Data             = " " + c.optString("Data");
                String TotRisu          = c.optString("TotRisu");
                String TotNovita        = c.optString("TotNovita");
                String IdResearch        = c.optString("IdResearch");

                // Creo una "HashMap"
                HashMap<String, String> map = new HashMap<>();

                // aggiungo i valori alla HashMap
                map.put("Vetrina", Vetrina);
                map.put("Data", Data);
                map.put("TotRisu", TotRisu);
                map.put("TotNovita", TotNovita);
                map.put("IdResearch", IdResearch);

                // AGGIUNGO LA HashMap alla LISTA
                valoriLista.add(map);
            }
            return null;
        }

        protected void onPostExecute(String file_url) {


            Log.d("adapter_bach", String.valueOf(valoriLista));

            // The key and view-id arrays match by position: "Vetrina" goes to R.id.vetrina, "Data"
            // to R.id.data, and so on up to "IdResearch" into R.id.idResearch.
            bachecaAdapter listaAdapter = new bachecaAdapter(Bacheca.this, valoriLista, R.layout.line_bacheca,
                    new String[] { "Vetrina", "Data", "TotRisu", "TotNovita", "IdResearch",},
                    new int[] { R.id.vetrina, R.id.data, R.id.totRis, R.id.totNovita, R.id.idResearch });

            lista = (ListView) findViewById(R.id.lista);
            lista.setAdapter(listaAdapter);

            ListAdapter adapter = lista.getAdapter();
            if (adapter == null)
                return;
            // Each row is measured no wider than the list and with unbounded height, and the
            // measured heights are summed.
            int width = lista.getWidth();
            int totalHeight = 0;
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(width,
                    View.MeasureSpec.AT_MOST);

            for (int i = 0; i < adapter.getCount(); i++) {
                View listItem = adapter
                        .getView(i, null, lista);
                listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += listItem.getMeasuredHeight();
            }
            // Adds 10 pixels of slack on top of the summed row heights.
            totalHeight = totalHeight + 10;

            ViewGroup.LayoutParams params = lista.getLayoutParams();
            // Adds one divider between each pair of rows; e.g. 3 rows of 100 px with 2 px dividers
            // give 300 + 10 + 2 × 2 = 314.
            params.height = totalHeight
                    + (lista.getDividerHeight() * (adapter.getCount() - 1));
            lista.setLayoutParams(params);
            lista.requestLayout();

            // The dialog closes only after the list has been filled and resized.
            pDialog.dismiss();
        }
    }
}
