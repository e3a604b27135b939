/*
 * Shows the logged-in user's board of saved searches. onCreateView copies the stored credentials
 * into the shared config, wires the new-request and logout buttons, and on first creation starts
 * the listaBacheca task. That task posts a login and, only when the reply's result is "OK",
 * fetches the board array, sums every row's TotNovita into totBadge and builds one map per row.
 * onPostExecute binds those maps to the list, stretches the list to the height of all its rows and
 * passes totBadge to ShortcutBadger. After onStop has run, each onResume starts the task again.
 */
package com.albelor.affittieservizi.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.albelor.affittieservizi.agenziaaffittieservizi.MainActivity;
import com.albelor.affittieservizi.agenziaaffittieservizi.R;
import com.albelor.affittieservizi.areaprivata.FormRichiesta;
import com.albelor.affittieservizi.areaprivata.adapters.bachecaAdapter;
import com.albelor.affittieservizi.areaprivata.extra.metodiBase;
import com.albelor.affittieservizi.areaprivata.extra.shortcutbadger.ShortcutBadger;
import com.albelor.affittieservizi.areaprivata.sysConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FiveFragment extends Fragment  {

    /**
     * Static, so every instance of this fragment shares one config object; onCreateView writes the
     * stored credentials into it and the background task reads them back from it.
     */
    private     static sysConfig  configVars =new sysConfig() ;
    private     static metodiBase   mB=new metodiBase();
    String      str_request_id="91241";
    /**
     * Sum of TotNovita over all board rows; it is reset to zero only when the login succeeds, so a
     * failed refresh leaves the previous sum for the badge.
     */
    int         totBadge=0;
    Button      btnAvanti,
                btnlogout,
                logout;
    ListView    lista;
    private     ProgressDialog pDialog;
    /**
     * Login reply's result string; it is set to null when any step of the background work throws,
     * and onPostExecute checks for that null to show the error toast.
     */
    String      result;
    int         autoLg          = 0;
    boolean     login_auto      = false;
    /**
     * Request parameters for both the login and the board call; as a LinkedHashMap it keeps
     * insertion order, and because it is a field the same keys are overwritten on every run.
     */
    Map<String,Object>  params  = new LinkedHashMap<>();
    /**
     * One map per board row for the adapter; onPreExecute replaces it with a new list, so a
     * refresh does not append to the previous run's rows.
     */
    ArrayList<HashMap<String, String>> valoriLista = new ArrayList<>();
    JSONArray             listaBacheca    = null;
    /**
     * False until the first onStop, so onResume does not start a second load next to the one
     * onCreateView starts; after a stop, every resume reloads the board.
     */
    private boolean shouldRefreshOnResume = false;


    public static FiveFragment newInstance() {

        FiveFragment fragment = new FiveFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set on every creation so that the first onCreateView starts the board load.
        autoLg                  = 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bacheca, container, false);
        SharedPreferences   prefs       = this.getContext().getSharedPreferences("immobiliare_store_data", Context.MODE_PRIVATE);
        configVars.username             = prefs.getString("username", "user");
        configVars.password             = prefs.getString("password", "no_psw");
        Log.d("username",configVars.username);
        ShortcutBadger.removeCount(getContext());

        // Loads here only while the fragment has not been stopped yet; after a stop the load is
        // left to onResume, so one return does not start two tasks.
        if (shouldRefreshOnResume==false && autoLg==1) {
            new listaBacheca().execute();
        }
        btnAvanti = ( Button ) view.findViewById( R.id.btnAvanti );
        btnAvanti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(getContext(),FormRichiesta.class);
                startActivity(intent);
            }
        });

        btnlogout = ( Button ) view.findViewById( R.id.btnLogout );
        btnlogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("PROVA","CLICCO LOG OUT");
                // Overwrites the stored credentials with the same defaults onCreateView falls back
                // to and clears both login flags; commit writes synchronously, before MainActivity
                // starts.
                SharedPreferences           prefs       = getActivity().getApplicationContext().getSharedPreferences("immobiliare_store_data", Context.MODE_PRIVATE);
                SharedPreferences.Editor    editor      = prefs.edit();
                editor.putString("username", "user");
                editor.putString("password", "no_psw");
                editor.putString("flag_login","0");
                editor.putString("loggedIn","0");
                editor.commit();
                // MainActivity receives the logout state both under literal extra keys and under
                // the key names held in configVars.
                Intent           intent   = new Intent(getActivity().getApplicationContext(),MainActivity.class);
                intent.putExtra("flag_login",   "0");
                intent.putExtra("userReg",      "");
                intent.putExtra("pswReg",       "");
                intent.putExtra("loggedIn",     "0");
                intent.putExtra(configVars.fromLogin,      "1");
                intent.putExtra(configVars.loggedIn,       "0");
                startActivity(intent);
            }
        });

        TextView etichettaUtente =(TextView) view.findViewById(R.id.etichettaUtente) ;
        etichettaUtente.setText("Utente loggato: "+configVars.username);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (shouldRefreshOnResume) {
            new listaBacheca().execute();
        }

    }
    @Override
    public void onStop()
    {
        super.onStop();
        // From here on onResume reloads the board, so data that changed while the fragment was
        // stopped is fetched again.
        shouldRefreshOnResume=true;
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {

            login_auto=true;
        }
    }

    /**
     * Runs the login and the board fetch off the UI thread; doInBackground ignores its arguments
     * and returns null, so its results reach onPostExecute through the fields valoriLista, result
     * and totBadge.
     */
    class listaBacheca extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            valoriLista = new ArrayList<>();
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            pDialog = new ProgressDialog(getContext());
            pDialog.setMessage(getResources().getString(R.string.dialog_bacheca));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        protected String doInBackground(String... args) {
            SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("immobiliare_store_data", Context.MODE_PRIVATE);
            prefs.getString("username", "");

            //LOGIN
            params.put("username",  configVars.username);
            params.put("passwd",    configVars.password);
            params.put("agency_id", "1110");
            // The reply's result field decides whether the board is requested at all; any value
            // other than "OK" skips it and leaves valoriLista empty.
            JSONObject json = mB.getUrlObj(configVars.url_login, params);
            try {
                result  =     json.getString("result");
                if (result.equals("OK")) {

                    // LISTA BACHECA
                    params.put("username",  configVars.username);
                    params.put("passwd",    configVars.password);
                    params.put("agency_id", "1110");
                    // Sent with the same parameters as the login; the returned array is kept in
                    // listaBacheca and walked twice below.
                    JSONArray json2 = mB.getUrlArray(configVars.url_bacheca, params);
                    listaBacheca    = json2;
                    //COSTRUISCO IL NUMERO DI "NOVITA"
                    JSONObject parsedObject;
                    // The first pass must finish before any row is built, because every row
                    // carries the grand total: TotNovita values "2", "0" and "3" give totBadge 5,
                    // stored as "5" in all three rows.
                    totBadge = 0;
                    for (int i = 0; i < listaBacheca.length(); i++) {
                        //ottengo le informazioni
                        try {
                            parsedObject = listaBacheca.getJSONObject(i);
                        } catch (JSONException e) {
                            parsedObject = null;
                            e.printStackTrace();
                        }
                        String TotNovita =  parsedObject.optString("TotNovita");
                        // optString returns an empty string for a missing field, and parseInt
                        // throws on it; control then jumps to the outer catch with no rows built
                        // and result set to null.
                        totBadge+=Integer.parseInt(TotNovita);
                    }
                    //COSTRUISCO I CAMPI DELLA BACHECA
                    for (int i = 0; i < listaBacheca.length(); i++) {
                        //ottengo le informazioni
                        try {
                            parsedObject = listaBacheca.getJSONObject(i);
                        } catch (JSONException e) {
                            parsedObject = null;
                            e.printStackTrace();
                        }
                        String Vetrina      =  parsedObject.optString("Vetrina");
                        // The leading space is part of the displayed date text.
                        String Data         = " "+parsedObject.optString("Data");
                        String TotRisu      = parsedObject.optString("TotRisu");
                        String TotNovita    = parsedObject.optString("TotNovita");
                        String IdResearch   = parsedObject.optString("IdResearch");
                        // These keys match the colonne array in onPostExecute, which maps each key
                        // to a view in line_bacheca.
                        HashMap<String, String> datiBacheca = new HashMap<>();
                        datiBacheca.put("Vetrina",     Vetrina);
                        datiBacheca.put("Data",        Data);
                        datiBacheca.put("TotRisu",     TotRisu);
                        datiBacheca.put("TotNovita",   TotNovita);
                        datiBacheca.put("IdResearch",  IdResearch);
                        datiBacheca.put("totBadge",    ""+totBadge);
                        //CREO LISTA "VALORI"
                        valoriLista.add(datiBacheca);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                // A null result is the failure signal that onPostExecute checks; the task's own
                // return value is always null.
                result = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String e) {
            // The fragment may have been detached while the request ran; without an activity there
            // is no list to look up.
            if (getActivity() == null) return;
            Log.d("adapter_bach", valoriLista.toString());
            String[] colonne = {"Vetrina","Data","TotRisu","TotNovita","IdResearch","totBadge"};
            ListAdapter adapter = new bachecaAdapter(
                    getContext(), valoriLista,
                    R.layout.line_bacheca, colonne, new int[]{R.id.vetrina,R.id.data, R.id.totRis,R.id.totNovita,R.id.idResearch,R.id.totBadge});
            // Looked up through the activity rather than through the fragment's own view.
            lista = (ListView) getActivity().findViewById(R.id.lista);
            lista.setAdapter(adapter);
            ListAdapter mAdapter    = lista.getAdapter();
            if (mAdapter == null) return;
            ViewGroup    mView      = lista;
            int          totalHeight= 0;
            // AT_MOST at the list's current width lets each row wrap its text to that width, while
            // an UNSPECIFIED height lets the row report its full height.
            int          width      = View.MeasureSpec.makeMeasureSpec(lista.getWidth(), View.MeasureSpec.AT_MOST);
            for (int i = 0; i < mAdapter.getCount(); i++) {
                View listItem = mAdapter.getView(i, null, mView);
                listItem.measure(width, View.MeasureSpec.UNSPECIFIED);
                totalHeight +=  listItem.getMeasuredHeight();
            }
            // Ten extra pixels plus one divider between each pair of rows: three rows of 100 px
            // with 2 px dividers give 300 + 10 + 4 = 314.
            totalHeight+=10;
            ViewGroup.LayoutParams params = lista.getLayoutParams();
            params.height = totalHeight + (lista.getDividerHeight() * (mAdapter.getCount() - 1));
            lista.setLayoutParams(params);
            lista.requestLayout();

            // The dialog is dismissed only after the list is laid out; the error toast depends on
            // result, not on whether any rows exist.
            pDialog.dismiss();
            if (result == null) Toast.makeText(getContext(), R.string.errore_bacheca, Toast.LENGTH_LONG).show();
            // The badge receives the total from the most recent successful sum.
            ShortcutBadger.removeCount(getContext());
            ShortcutBadger.applyCount(getContext(), totBadge);
            }


    }

}
