/*
 * Builds each row of a list from a string map and then styles it from the texts it just bound.
 * SimpleAdapter fills the row first. The row's "vetrina" text then picks one of two layouts and
 * one of two click targets: ListaVetrina for showcase rows, ListaImmobili for all others. A tap
 * does two things. It starts a background request that sends the stored credentials and the row's
 * research id to one of two sysConfig URLs. It also opens the next activity at once, passing the
 * row's totals as extras, without waiting for that request.
 */
package com.albelor.affittieservizi.areaprivata.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.albelor.affittieservizi.agenziaaffittieservizi.R;
import com.albelor.affittieservizi.areaprivata.ListaImmobili;
import com.albelor.affittieservizi.areaprivata.ListaVetrina;
import com.albelor.affittieservizi.areaprivata.extra.metodiBase;
import com.albelor.affittieservizi.areaprivata.sysConfig;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class bachecaAdapter extends SimpleAdapter {

    /**
     * Used for resources, shared preferences and starting activities.
     */
    Context context;
    Button btnVai;
    Intent intent;
    Intent intentB;
    /**
     * These view fields hold only the row bound last, because every getView call reassigns them.
     */
    TextView vetrina, totRis, totBadge, totNovita;
    ImageView immagine;
    LinearLayout linea_immagine, linea_vetrina, linea_data, linea_altri_immo;
    String str_vetrina;
    String idResearch;


    /**
     * Static, so one config object serves every instance of this adapter. getView writes the
     * credentials into it before any click can start a request that reads them.
     */
    private static sysConfig sysconfvar = new sysConfig();
    private static metodiBase mB = new metodiBase();


    /**
     * SimpleAdapter binds each map's values for the keys in from to the view ids in to, position
     * by position.
     */
    public bachecaAdapter(Context context, List<HashMap<String, String>> items, int resource, String[] from, int[] to) {
        super(context, items, resource, from, to);
        this.context = context;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The parent call inflates or reuses the row and binds its texts, so every text view read
        // below already holds this row's values.
        final View view = super.getView(position, convertView, parent);
        HashMap<String, String> data = (HashMap<String, String>) this.getItem(position);

        this.btnVai = (Button) view.findViewById(R.id.btnVai);
        this.linea_data = (LinearLayout) view.findViewById(R.id.linea_data);
        this.linea_vetrina = (LinearLayout) view.findViewById(R.id.linea_vetrina);
        this.linea_altri_immo = (LinearLayout) view.findViewById(R.id.linea_altri_immo);


        // GESTISCE SE il bottone è cliccabile o meno
        this.vetrina = (TextView) view.findViewById(R.id.vetrina);
        this.totRis = (TextView) view.findViewById(R.id.totRis);
        this.totBadge = (TextView) view.findViewById(R.id.totBadge);
        this.totNovita = (TextView) view.findViewById(R.id.totNovita);
        // The texts are copied into final locals so each listener keeps this row's values from
        // binding time.
        final String tot_ris_str = totRis.getText().toString();
        final String tot_badge_str = totBadge.getText().toString();
        final String tot_novita_str = totNovita.getText().toString();
        Log.d("bottone_ena", tot_ris_str);
        // The test is an exact string match. A total of "0" disables the button and greys it,
        // while "00" or " 0" counts as nonzero and leaves it enabled.
        if (tot_ris_str.equals("0")) {
            btnVai.setEnabled(false);
            int color = context.getResources().getColor(R.color.colorButtonGrey);
            btnVai.setBackgroundColor(color);
        } else {
            btnVai.setEnabled(true);
            btnVai.setBackgroundColor(context.getResources().getColor(R.color.colorButton));
        }


        this.immagine = (ImageView) view.findViewById(R.id.immagine);
        this.linea_immagine = (LinearLayout) view.findViewById(R.id.linea_immagine);


        // This local shadows the field of the same name. The listeners and extras below use the
        // local.
        final String str_vetrina = vetrina.getText().toString();

        ////////
        SharedPreferences prefs = context.getSharedPreferences("immobiliare_store_data", context.MODE_PRIVATE);
        // Falls back to "user" and "no_psw" when nothing is stored under these keys.
        sysconfvar.username = prefs.getString("username", "user");
        sysconfvar.password = prefs.getString("password", "no_psw");

        // Only the exact text "true" selects the showcase layout. "True", "1" or an empty string
        // all go to the else branch.
        if (str_vetrina.equals("true")){
            Log.d("vetr", "si");
            // Views are reused, so each branch sets all four line visibilities and leaves nothing
            // from an earlier row.
            this.linea_data.setVisibility(View.GONE);
            this.linea_vetrina.setVisibility(View.VISIBLE);
            this.linea_altri_immo.setVisibility(View.GONE);
            this.linea_immagine.setVisibility(View.VISIBLE);
            this.immagine.setImageResource(R.drawable.logo_area_riservata);

            // gestione del sistema che passa da bacheca a vetrina
            this.btnVai.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The id is read when the button is tapped, from whatever is bound on this
                        // view at that moment.
                        final TextView research = (TextView) view.findViewById(R.id.idResearch);
                        final String idResearch = research.getText().toString();

                        // The request runs off the main thread. Any exception is only printed, and
                        // the activity start below neither waits for the request nor learns
                        // whether it succeeded.
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Map<String, Object> params = new LinkedHashMap<>();
                                    params.put("username", sysconfvar.username);
                                    params.put("passwd", sysconfvar.password);
                                    params.put("request_id", idResearch);

                                    params.put("agency_id", "1110");

                                    // The return value is discarded. Only the side effect of the
                                    // call on the server matters here.
                                    mB.getUrlObj(sysconfvar.url_aggiorna_vetrina, params);
                                    Log.d("dati_aggiorna", "request_id=" + params.get("request_id") + ", agency_id=" + params.get("agency_id"));


                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                            }

                        });
                        t.start();
                        Log.d("posizione_value", ""+str_vetrina);
                        // The receiving activity must read these exact keys. Note that "totBadge"
                        // starts lowercase while the other keys are capitalised.
                        intentB = new Intent(context, ListaVetrina.class);
                        intentB.putExtra("IdResearch", idResearch);
                        intentB.putExtra("Vetrina", str_vetrina);
                        intentB.putExtra("TotRisu", tot_ris_str);
                        intentB.putExtra("totBadge", tot_badge_str);
                        intentB.putExtra("TotNovita", tot_novita_str);



                        context.startActivity(intentB);

                    }

       });

       }

        else {
            this.linea_data.setVisibility(View.VISIBLE);
            this.linea_vetrina.setVisibility(View.GONE);
            // The extra-properties line appears only on the row at position 1 and is hidden on
            // every other row.
            this.linea_altri_immo.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
            this.btnVai.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final TextView research = (TextView) view.findViewById(R.id.idResearch);
                    final String idResearch = research.getText().toString();


                    // UPDATE determinato a seconda di quale scheda si preme
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            try {
                                Map<String, Object> params = new LinkedHashMap<>();
                                params.put("username", sysconfvar.username);
                                params.put("passwd", sysconfvar.password);
                                params.put("request_id", idResearch);

                                params.put("agency_id", "1110");

                                // Same parameters as the showcase branch, but sent to
                                // url_aggiorna_richiesta instead of url_aggiorna_vetrina.
                                mB.getUrlObj(sysconfvar.url_aggiorna_richiesta, params);
                                Log.d("dati_aggiorna", "request_id=" + params.get("request_id") + ", agency_id=" + params.get("agency_id"));


                            }catch (Exception e){
                                e.printStackTrace();
                            }

                        }

                    });
                    t.start();
                    Log.d("posizione_value", ""+str_vetrina);
                    intent = new Intent(context, ListaImmobili.class);
                    intent.putExtra("IdResearch", idResearch);
                    intent.putExtra("Vetrina", str_vetrina);
                    intent.putExtra("TotRisu", tot_ris_str);
                    intent.putExtra("totBadge", tot_badge_str);
                    intent.putExtra("TotNovita", tot_novita_str);

                    context.startActivity(intent);

                }
            });

            Log.d("vetr", "no");
            // Non-showcase rows hide the image line, which the showcase branch makes visible.
            this.linea_immagine.setVisibility(View.GONE);

        }
        return view;
    }




}
