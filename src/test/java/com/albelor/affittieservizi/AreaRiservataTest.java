/*
 * Robolectric tests of the logged-in area: the board in tab 4 and its own Bacheca screen, the
 * search form, the results of a search, the showcase and the detail of a property. Each test
 * starts with a registered, logged-in client and drives the screens. It then checks their state,
 * the ServizioAgenzia records, and what the service itself answers through metodiBase at the
 * sysConfig URLs. Lists shown on screen are read back from the "listaImmobili" preference in
 * screen order, and the app badge from the last badge broadcast, so sorting, filtering and badge
 * counts can be asserted as plain values.
 */
package com.albelor.affittieservizi;

import static com.albelor.affittieservizi.AccountTest.prossima;
import static com.albelor.affittieservizi.SchedePubblicheTest.areaRiservata;
import static com.albelor.affittieservizi.SchedePubblicheTest.avvio;
import static com.albelor.affittieservizi.SchedePubblicheTest.scheda;
import static com.albelor.affittieservizi.SchedePubblicheTest.testo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.albelor.affittieservizi.agenziaaffittieservizi.MainActivity;
import com.albelor.affittieservizi.agenziaaffittieservizi.R;
import com.albelor.affittieservizi.areaprivata.Bacheca;
import com.albelor.affittieservizi.areaprivata.DettaglioImmobile;
import com.albelor.affittieservizi.areaprivata.FormRichiesta;
import com.albelor.affittieservizi.areaprivata.ListaImmobili;
import com.albelor.affittieservizi.areaprivata.ListaVetrina;
import com.albelor.affittieservizi.areaprivata.SalvaRichiesta;
import com.albelor.affittieservizi.areaprivata.extra.metodiBase;
import com.albelor.affittieservizi.areaprivata.sysConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import servizio.ServizioAgenzia;

@RunWith(RobolectricTestRunner.class)
public class AreaRiservataTest extends Prova {

    /**
     * Same action that ShortcutBadger's DefaultBadger sends.
     */
    static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";

    String email;

    /**
     * Runs before each test and logs the new client in. It also registers a launcher for the badge
     * action, so the broadcast resolves and ShortcutBadger sends it instead of failing; without
     * that, ultimoBadge would return -1.
     */
    @Before
    public void cliente() {
        email = registra("segreta");
        accedi(email, "segreta");
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "launcher";
        launcher.activityInfo.name = "launcher.Badge";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(BADGE), launcher);
    }

    /** A search of the client stored on the service, as FormRichiesta sends it; its request_id. */
    String cerca(String... criteri) {
        // Posts straight to url_invia_richiesta, as the form does, bypassing the UI. Criteria are
        // key, value pairs, e.g. cerca("comune_id", "10", ...). The result is "" when the call
        // fails, since getUrlObj then gives an empty object and optString defaults to "".
        return new metodiBase().getUrlObj(sysConfig.url_invia_richiesta, credenziali(criteri)).optString("request_id");
    }

    Map<String, Object> credenziali(String... altri) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("username", email);
        p.put("passwd", "segreta");
        p.put("agency_id", "1110");
        // Extra arguments are read in pairs after the three credentials, in the insertion order a
        // LinkedHashMap keeps. credenziali("request_id", "7") adds request_id=7 as a fourth field;
        // an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < altri.length; i += 2) p.put(altri[i], altri[i + 1]);
        return p;
    }

    /** The client's row of a property on the service's list of a search. */
    JSONObject riga(String richiesta, String immobile) throws Exception {
        JSONObject lista = new metodiBase().getUrlObj(sysConfig.url_lista_immobili_new, credenziali("request_id", richiesta));
        // Rows are keyed "immobile_" plus the id, e.g. "immobile_1001"; a missing row throws
        // JSONException and fails the test.
        return lista.getJSONObject("immobili").getJSONObject("immobile_" + immobile);
    }

    /** The ids of the rows that the list screens stored under "listaImmobili", in their order. */
    static List<String> memorizzati() {
        List<String> ids = new ArrayList<>();
        try {
            // The key holds a JSON array of row objects. When it is absent, the "[]" default
            // yields an empty list, and a bad value turns into an AssertionError.
            JSONArray righe = new JSONArray(preferenze().getString("listaImmobili", "[]"));
            for (int i = 0; i < righe.length(); i++) ids.add(righe.getJSONObject(i).getString("id"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return ids;
    }

    static int ultimoBadge() {
        List<Intent> inviati = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Walks the broadcasts from the newest, so only the latest badge counts. -1 means none was
        // sent, or the latest had no badge_count extra.
        for (int i = inviati.size() - 1; i >= 0; i--) {
            if (BADGE.equals(inviati.get(i).getAction())) return inviati.get(i).getIntExtra("badge_count", -1);
        }
        return -1;
    }

    static RoboMenu menu(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        // The activity's own onCreateOptionsMenu fills the menu, so the items and titles it sets
        // can be read and passed back to onOptionsItemSelected.
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    static void clic(View view) {
        view.performClick();
        lascia(50);
    }

    // Board

    @Test
    public void boardListsTheShowcaseAndEachSearch() {
        // Two searches, in comuni 10 and 21, plus the showcase row make the three rows awaited
        // below, with the showcase first.
        cerca("comune_id", "10", "categoria", "1", "contratto", "1", "prezzo_da", "0", "prezzo_a", "2000000");
        cerca("comune_id", "21", "categoria", "2", "contratto", "1", "prezzo_da", "0", "prezzo_a", "2000000");
        MainActivity main = avvio(areaRiservata()).get();
        View bacheca = scheda(main, 4).getView();
        ListView lista = bacheca.findViewById(R.id.lista);
        attendi(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 3);

        assertEquals("Utente loggato: " + email, testo(bacheca, R.id.etichettaUtente));
        View vetrina = lista.getAdapter().getView(0, null, lista);
        assertEquals("true", testo(vetrina, R.id.vetrina));
        assertEquals("7", testo(vetrina, R.id.totRis));
        View roma = lista.getAdapter().getView(1, null, lista);
        assertTrue(testo(roma, R.id.data).trim().matches("\\d{4}-\\d\\d-\\d\\d"));
        assertEquals("5", testo(roma, R.id.totRis));
        assertEquals("5", testo(roma, R.id.totNovita));
        // A search with results has btnVai enabled and shows linea_altri_immo; the one with 0
        // results has btnVai disabled.
        assertTrue(roma.findViewById(R.id.btnVai).isEnabled());
        assertEquals(View.VISIBLE, roma.findViewById(R.id.linea_altri_immo).getVisibility());
        View sabaudia = lista.getAdapter().getView(2, null, lista);
        assertEquals("0", testo(sabaudia, R.id.totRis));
        assertFalse(sabaudia.findViewById(R.id.btnVai).isEnabled());
        // 12 is also the totBadge that risultati hands to the results screen.
        assertEquals(7 + 5, ultimoBadge());

        clic(roma.findViewById(R.id.btnVai));
        Intent risultati = shadowOf(main).getNextStartedActivity();
        assertEquals(ListaImmobili.class.getName(), risultati.getComponent().getClassName());
        // The search row passes its hidden idResearch text as the IdResearch extra of
        // ListaImmobili.
        assertEquals(testo(roma, R.id.idResearch), risultati.getStringExtra("IdResearch"));
        clic(bacheca.findViewById(R.id.btnAvanti));
        assertEquals(FormRichiesta.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        clic(vetrina.findViewById(R.id.btnVai));
        // The showcase row opens its list with Vetrina "true".
        assertEquals("true", shadowOf(main).getNextStartedActivity().getStringExtra("Vetrina"));

        // Rows are recycled. Reusing the disabled row as row 1 must enable btnVai again, and
        // reusing the showcase row must hide linea_vetrina and show linea_data, so the adapter has
        // to reset these states on each bind.
        View riciclata = lista.getAdapter().getView(1, lista.getAdapter().getView(2, null, lista), lista);
        assertTrue(riciclata.findViewById(R.id.btnVai).isEnabled());
        riciclata = lista.getAdapter().getView(1, lista.getAdapter().getView(0, null, lista), lista);
        assertEquals(View.GONE, riciclata.findViewById(R.id.linea_vetrina).getVisibility());
        assertEquals(View.VISIBLE, riciclata.findViewById(R.id.linea_data).getVisibility());
    }

    @Test
    public void boardSaysWhenItCannotBeLoaded() {
        String login = sysConfig.url_login;
        // The URL fields are static and shared by every test, so url_login is pointed at another
        // path and restored in finally even if the wait fails. The board load goes through
        // url_login, so it fails and shows the errore_bacheca toast.
        sysConfig.url_login = sysConfig.server + "spento";
        try {
            MainActivity main = avvio(areaRiservata()).get();
            scheda(main, 4);
            attendi(() -> main.getString(R.string.errore_bacheca).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            sysConfig.url_login = login;
        }
    }

    @Test
    public void openingASearchFromTheBoardClearsItsNews() throws Exception {
        String richiesta = cerca("comune_id", "10", "categoria", "1", "contratto", "1", "prezzo_da", "0", "prezzo_a", "2000000");
        MainActivity main = avvio(areaRiservata()).get();
        ListView lista = scheda(main, 4).getView().findViewById(R.id.lista);
        attendi(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 2);
        clic(lista.getAdapter().getView(1, null, lista).findViewById(R.id.btnVai));
        // Opening the search from the board makes the service report TotNovita "0" for that row
        // and new "0" for property 1001.
        attendi(() -> new metodiBase().getUrlArray(sysConfig.url_bacheca, credenziali()).optJSONObject(1).optString("TotNovita").equals("0"));
        assertEquals("0", riga(richiesta, "1001").getString("new"));
    }

    @Test
    public void boardScreenAndItsMenu() {
        cerca("comune_id", "20", "categoria", "1", "contratto", "1", "prezzo_da", "0", "prezzo_a", "2000000");
        Bacheca bacheca = Robolectric.buildActivity(Bacheca.class).setup().get();
        ListView lista = bacheca.findViewById(R.id.lista);
        attendi(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 2);
        // A search in comune 20 finds 3 properties on the standalone Bacheca screen.
        assertEquals("3", testo(lista.getAdapter().getView(1, null, lista), R.id.totRis));

        RoboMenu menu = menu(bacheca);
        // The user item shows the email; dashboard_menu leads to MainActivity and nuova_richiesta
        // to FormRichiesta.
        assertEquals(email, menu.findItem(R.id.user_menu).getTitle().toString());
        bacheca.onOptionsItemSelected(menu.findItem(R.id.dashboard_menu));
        assertEquals(MainActivity.class.getName(), shadowOf(bacheca).getNextStartedActivity().getComponent().getClassName());
        bacheca.onOptionsItemSelected(menu.findItem(R.id.nuova_richiesta));
        assertEquals(FormRichiesta.class.getName(), shadowOf(bacheca).getNextStartedActivity().getComponent().getClassName());
    }

    // Search form

    static FormRichiesta modulo() {
        FormRichiesta form = Robolectric.buildActivity(FormRichiesta.class).setup().get();
        Spinner tipologie = form.findViewById(R.id.tipologie);
        // Only the tipologie spinner is polled; the other lists filled from the service get the
        // extra lascia(100) after it.
        attendi(() -> tipologie.getAdapter() != null && tipologie.getAdapter().getCount() > 0);
        lascia(100);
        return form;
    }

    static void scegliComune(FormRichiesta form, String nome) {
        AutoCompleteTextView comuni = form.findViewById(R.id.supplierAuto);
        // The AutoCompleteTextView's listener expects an AdapterView parent, so a detached
        // ListView with the same adapter serves as that parent. The item is picked by position i,
        // which is also passed as its id.
        ListView elenco = new ListView(form);
        elenco.setAdapter(comuni.getAdapter());
        for (int i = 0; i < comuni.getAdapter().getCount(); i++) {
            if (comuni.getAdapter().getItem(i).toString().equals(nome)) {
                comuni.getOnItemClickListener().onItemClick(elenco, null, i, i);
                // The text is then set to the name, as the form checks the typed text against its
                // comuni; an unknown name is refused in searchFormRefusesAMissingOrUnknownComune.
                comuni.setText(nome);
                lascia(100);
                return;
            }
        }
        // Fails when the adapter has no comune with exactly that name.
        throw new AssertionError("no comune " + nome);
    }

    @Test
    public void searchFormFillsFromTheServiceAndSendsTheSearch() {
        FormRichiesta form = modulo();
        // The service supplies 6 tipologie, 6 piano entries, 7 cenergetica entries and 4 comuni.
        assertEquals(6, ((Spinner) form.findViewById(R.id.tipologie)).getAdapter().getCount());
        assertEquals(6, ((Spinner) form.findViewById(R.id.piano)).getAdapter().getCount());
        assertEquals(7, ((Spinner) form.findViewById(R.id.cenergetica)).getAdapter().getCount());
        assertEquals(4, ((AutoCompleteTextView) form.findViewById(R.id.supplierAuto)).getAdapter().getCount());

        Spinner prezzoA = form.findViewById(R.id.prezzoA);
        assertEquals("2.000.000", prezzoA.getSelectedItem());
        // Switching contract rebuilds the top-price spinner. Contract 2 gives 30 steps with 2.000
        // selected, and contract 1 gives 33, with 2.000.000 selected at start.
        clic(form.findViewById(R.id.radio_contratto2));
        assertEquals(30, prezzoA.getAdapter().getCount());
        assertEquals("2.000", prezzoA.getSelectedItem());
        clic(form.findViewById(R.id.radio_contratto1));
        assertEquals(33, prezzoA.getAdapter().getCount());

        scegliComune(form, "Roma");
        Spinner zone = form.findViewById(R.id.zone);
        // Choosing Roma loads its 4 zones, with Trastevere at index 2.
        assertEquals(4, zone.getAdapter().getCount());
        assertEquals("Trastevere", zone.getAdapter().getItem(2).toString());
        clic(form.findViewById(R.id.btnAvanti));

        Intent dopo = prossima(form);
        assertEquals(MainActivity.class.getName(), dopo.getComponent().getClassName());
        assertEquals("1", dopo.getStringExtra(sysConfig.fromLogin));
        // The board on the service grows to 2 entries, the showcase and the new search, and that
        // search then shows 5 results in tab 4.
        attendi(() -> new metodiBase().getUrlArray(sysConfig.url_bacheca, credenziali()).length() == 2);
        MainActivity main = avvio(dopo).get();
        ListView lista = scheda(main, 4).getView().findViewById(R.id.lista);
        attendi(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 2);
        assertEquals("5", testo(lista.getAdapter().getView(1, null, lista), R.id.totRis));
    }

    @Test
    public void searchFormSendsTheChosenCriteria() throws Exception {
        FormRichiesta form = modulo();
        scegliComune(form, "Latina");
        ((Spinner) form.findViewById(R.id.zone)).setSelection(1);
        ((Spinner) form.findViewById(R.id.tipologie)).setSelection(3);
        ((EditText) form.findViewById(R.id.localiDa)).setText("4");
        ((Spinner) form.findViewById(R.id.bagni)).setSelection(1);
        clic(form.findViewById(R.id.checkbox_ascensore));
        lascia(100);
        clic(form.findViewById(R.id.btnAvanti));
        prossima(form);
        attendi(() -> new metodiBase().getUrlArray(sysConfig.url_bacheca, credenziali()).length() == 2);
        // Entry 1 of the board is the search just sent, and its detail echoes the criteria chosen
        // by index: zone 1 as "Latina - Centro" and tipologia 3 as "Attico". Together with
        // localiDa 4, bagni index 1 and the ascensore box, only property 1017 matches.
        JSONObject ricerca = new metodiBase().getUrlArray(sysConfig.url_bacheca, credenziali()).getJSONObject(1);
        JSONObject lista = new metodiBase().getUrlObj(sysConfig.url_lista_immobili_new,
                credenziali("request_id", ricerca.getString("IdResearch")));
        assertEquals("[\"Latina - Centro\"]", lista.getJSONObject("dettagli_ricerca").getJSONArray("zone_ricerca").toString());
        assertEquals("[\"Attico\"]", lista.getJSONObject("dettagli_ricerca").getJSONArray("tipologie_Scelte").toString());
        assertEquals("[\"immobile_1017\"]", lista.getJSONObject("immobili").names().toString());
    }

    @Test
    public void searchFormRefusesAMissingOrUnknownComune() {
        FormRichiesta form = modulo();
        clic(form.findViewById(R.id.btnAvanti));
        // With no comune the required-fields warning shows. An unknown name such as "Milano" shows
        // controlloComune and starts nothing.
        assertEquals(View.VISIBLE, form.findViewById(R.id.campiObbligatori).getVisibility());
        ((AutoCompleteTextView) form.findViewById(R.id.supplierAuto)).setText("Milano");
        clic(form.findViewById(R.id.btnAvanti));
        assertEquals(View.VISIBLE, form.findViewById(R.id.controlloComune).getVisibility());
        assertNull(shadowOf(form).getNextStartedActivity());

        ((AutoCompleteTextView) form.findViewById(R.id.supplierAuto)).setText("Latina");
        clic(form.findViewById(R.id.btnAvanti));
        prossima(form);
        attendi(() -> new metodiBase().getUrlArray(sysConfig.url_bacheca, credenziali()).length() == 2);
    }

    // Results of a search

    ListaImmobili risultati(String richiesta, int totale) {
        // These are the same extras the board passes. totBadge 12 and TotNovita 5 give the 12 - 5
        // = 7 badge checked in resultsShowTheSearchAndItsProperties.
        Intent intent = new Intent().putExtra("IdResearch", richiesta).putExtra("Vetrina", "false")
                .putExtra("TotRisu", String.valueOf(totale)).putExtra("totBadge", "12").putExtra("TotNovita", "5");
        ListaImmobili lista = Robolectric.buildActivity(ListaImmobili.class, intent).setup().get();
        RecyclerView righe = lista.findViewById(R.id.recycler_view);
        // Waits until both the recycler and the stored list hold all totale rows, since later
        // steps read either one.
        attendi(() -> righe.getAdapter().getItemCount() == totale && memorizzati().size() == totale);
        lascia(100);
        return lista;
    }

    static View rigaMostrata(Activity lista, String id) {
        RecyclerView righe = lista.findViewById(R.id.recycler_view);
        // Only rows currently attached to the RecyclerView are searched, so the row must be laid
        // out on screen; otherwise this throws an AssertionError.
        for (int i = 0; i < righe.getChildCount(); i++) {
            if (testo(righe.getChildAt(i), R.id.id).equals(id)) return righe.getChildAt(i);
        }
        throw new AssertionError("no row " + id);
    }

    @Test
    public void resultsShowTheSearchAndItsProperties() {
        String richiesta = cerca("comune_id", "10", "categoria", "1", "contratto", "1", "prezzo_da", "0", "prezzo_a", "2000000");
        ListaImmobili lista = risultati(richiesta, 5);
        assertEquals("5 immobili trovati per questa ricerca", testo(lista.findViewById(R.id.containerScroll), R.id.data_tot_immo));
        attendi(() -> testo(lista.findViewById(R.id.containerScroll), R.id.zone_ricerca).equals("Roma"));
        assertEquals("Vendita", ((android.widget.TextView) lista.findViewById(R.id.contratto)).getText().toString());
        assertEquals("Nessuna tipologia scelta", ((android.widget.TextView) lista.findViewById(R.id.tipologia)).getText().toString());
        // The default order is 1001, 1002, 1003, 1006, 1020. Row 1001 shows its price with the
        // euro sign, its agency reference and the new marker.
        assertEquals(Arrays.asList("1001", "1002", "1003", "1006", "1020"), memorizzati());
        View riga = rigaMostrata(lista, "1001");
        assertEquals("\u20ac 320000", testo(riga, R.id.prezzo));
        assertEquals("Rif. agenzia: RM-01", testo(riga, R.id.rif_agenzia));
        assertEquals(View.VISIBLE, riga.findViewById(R.id.str_nuovo).getVisibility());
        // Opening the search removes its 5 news from the badge of 12 it received, giving 7.
        assertEquals(12 - 5, ultimoBadge());

        clic(riga.findViewById(R.id.btnVai));
        Intent dettaglio = shadowOf(lista).getNextStartedActivity();
        assertEquals(DettaglioImmobile.class.getName(), dettaglio.getComponent().getClassName());
        assertEquals("1001", dettaglio.getStringExtra("id"));
        assertEquals(richiesta, dettaglio.getStringExtra("request_id"));
        // The list passes Vetrina "0" to the detail, though the list itself was opened with
        // "false".
        assertEquals("0", dettaglio.getStringExtra("Vetrina"));

        lista.onBackPressed();
        // Back from the results restarts MainActivity with fromLogin "1".
        Intent indietro = shadowOf(lista).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), indietro.getComponent().getClassName());
        assertEquals("1", indietro.getStringExtra(sysConfig.fromLogin));
    }

    @Test
    public void resultsSortByPriceAndByDateThenByNewsFirst() throws Exception {
        String richiesta = cerca("comune_id", "10", "categoria", "1", "contratto", "1", "prezzo_da", "0", "prezzo_a", "2000000");
        // Marking 1001 through url_aggiorna_richiesta before opening takes its news away. The
        // default order then puts it after the rows still new: 1002, 1003, 1006, 1020, 1001.
        new metodiBase().getUrlObj(sysConfig.url_aggiorna_richiesta, credenziali("request_id", richiesta, "property_id", "1001"));
        ListaImmobili lista = risultati(richiesta, 5);
        attendi(() -> memorizzati().equals(Arrays.asList("1002", "1003", "1006", "1020", "1001")));

        clic(lista.findViewById(R.id.btnPrezzoAsc));
        // By price ascending the order becomes 1002, 1020, 1001, 1006, 1003; by date ascending it
        // is 1020, 1003, 1002, 1001, 1006. The normal order brings back the first one.
        attendi(() -> memorizzati().equals(Arrays.asList("1002", "1020", "1001", "1006", "1003")));
        clic(lista.findViewById(R.id.btnDataAsc));
        attendi(() -> memorizzati().equals(Arrays.asList("1020", "1003", "1002", "1001", "1006")));
        clic(lista.findViewById(R.id.btnOrdineNormale));
        attendi(() -> memorizzati().equals(Arrays.asList("1002", "1003", "1006", "1020", "1001")));
    }

    @Test
    public void resultsRowsReachTheServiceAndTheFiltersKeepTheirRows() throws Exception {
        String richiesta = cerca("comune_id", "10", "categoria", "1", "contratto", "1", "prezzo_da", "0", "prezzo_a", "2000000");
        ListaImmobili lista = risultati(richiesta, 5);
        clic(rigaMostrata(lista, "1003").findViewById(R.id.btnMipiace));
        clic(rigaMostrata(lista, "1006").findViewById(R.id.btnMipiace));
        // Liking 1003 and 1006, then unliking 1006, leaves one like on the service. Booking 1002
        // disables its button at once, before the service records the visit.
        attendi(() -> ServizioAgenzia.attivo().clienti.get(email).miPiace.size() == 2);
        clic(rigaMostrata(lista, "1006").findViewById(R.id.btnTipiace));
        attendi(() -> ServizioAgenzia.attivo().clienti.get(email).miPiace.size() == 1);
        Button prenota = rigaMostrata(lista, "1002").findViewById(R.id.btnPrenotaVisita);
        clic(prenota);
        assertFalse(prenota.isEnabled());
        attendi(() -> ServizioAgenzia.attivo().clienti.get(email).visite.contains("1002"));
        assertEquals("1", riga(richiesta, "1003").getString("mipiace"));
        // 1020 is marked seen straight on the service after the list was loaded, yet the visto
        // filter below still finds it.
        new metodiBase().getUrlObj(sysConfig.url_aggiorna_richiesta, credenziali("request_id", richiesta, "property_id", "1020"));

        clic(lista.findViewById(R.id.btnFiltroMiPiace));
        // Each filter replaces the stored list. mi piace keeps 1003, da vedere the booked 1002,
        // visto 1020 with its str_visto marker, and tutti brings back all five.
        attendi(() -> memorizzati().equals(Arrays.asList("1003")));
        clic(lista.findViewById(R.id.btnFiltroDaVedere));
        attendi(() -> memorizzati().equals(Arrays.asList("1002")));
        clic(lista.findViewById(R.id.btnFiltroVisto));
        attendi(() -> memorizzati().equals(Arrays.asList("1020")));
        assertEquals(View.VISIBLE, rigaMostrata(lista, "1020").findViewById(R.id.str_visto).getVisibility());
        clic(lista.findViewById(R.id.btnFiltroTutti));
        attendi(() -> memorizzati().size() == 5);
    }

    // Showcase

    ListaVetrina vetrina() {
        // IdResearch "0" with Vetrina "true" opens the showcase, which holds 7 properties.
        Intent intent = new Intent().putExtra("IdResearch", "0").putExtra("Vetrina", "true");
        ListaVetrina vetrina = Robolectric.buildActivity(ListaVetrina.class, intent).setup().get();
        ListView lista = vetrina.findViewById(R.id.lista);
        attendi(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 7);
        return vetrina;
    }

    static List<String> visibili(ListaVetrina vetrina) {
        ListView lista = vetrina.findViewById(R.id.lista);
        ListAdapter adapter = lista.getAdapter();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View riga = adapter.getView(i, null, lista);
            // Showcase filters hide rows instead of removing them, so the visibility of each row
            // the adapter builds is what tells which rows are shown.
            if (riga.getVisibility() == View.VISIBLE) ids.add(testo(riga, R.id.id));
        }
        return ids;
    }

    @Test
    public void showcaseListsItsPropertiesWithTheirPictures() throws Exception {
        ListaVetrina vetrina = vetrina();
        assertEquals(7, memorizzati().size());
        File immagini = vetrina.getDir("imageDir", 0);
        // The first picture of each property is saved under the app's private imageDir as
        // id_0.png. Each stored id is awaited until its file is non-empty.
        for (String id : memorizzati()) attendi(() -> new File(immagini, id + "_0.png").length() > 0);

        ListView lista = vetrina.findViewById(R.id.lista);
        View riga = lista.getAdapter().getView(0, null, lista);
        clic(riga.findViewById(R.id.btnVai));
        Intent dettaglio = shadowOf(vetrina).getNextStartedActivity();
        assertEquals(DettaglioImmobile.class.getName(), dettaglio.getComponent().getClassName());
        assertEquals(testo(riga, R.id.id), dettaglio.getStringExtra("id"));
        // From the showcase the detail gets Vetrina "1" instead of "0".
        assertEquals("1", dettaglio.getStringExtra("Vetrina"));

        clic(riga.findViewById(R.id.btnMipiace));
        attendi(() -> ServizioAgenzia.attivo().clienti.get(email).miPiace.contains(testo(riga, R.id.id)));
        clic(riga.findViewById(R.id.btnTipiace));
        attendi(() -> ServizioAgenzia.attivo().clienti.get(email).miPiace.isEmpty());

        vetrina.onBackPressed();
        // Back from the showcase restarts MainActivity with fromLogin "1".
        assertEquals("1", shadowOf(vetrina).getNextStartedActivity().getStringExtra(sysConfig.fromLogin));
    }

    @Test
    public void showcaseSortsAndFiltersItsRows() {
        ListaVetrina vetrina = vetrina();
        ListView lista = vetrina.findViewById(R.id.lista);
        View riga = null;
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            View candidata = lista.getAdapter().getView(i, null, lista);
            if (testo(candidata, R.id.id).equals("1005")) riga = candidata;
        }
        Button prenota = riga.findViewById(R.id.btnPrenotaVisita);
        // Property 1005 is booked first; its button turns disabled at once, and the service
        // records the visit.
        clic(prenota);
        assertFalse(prenota.isEnabled());
        attendi(() -> ServizioAgenzia.attivo().clienti.get(email).visite.contains("1005"));

        clic(vetrina.findViewById(R.id.btnPrezzoAsc));
        // The showcase's price ascending order is 1005, 1008, 1001, 1014, 1018, 1003, 1009. With
        // the da vedere filter, only the booked 1005 stays visible.
        attendi(() -> memorizzati().equals(Arrays.asList("1005", "1008", "1001", "1014", "1018", "1003", "1009")));
        clic(vetrina.findViewById(R.id.btnFiltroDaVedere));
        attendi(() -> visibili(vetrina).equals(Arrays.asList("1005")));
        // Two views built while filtered, the hidden row at position 1 and the booked 1005 at
        // position 0, are then reused as convertView for another row. The adapter must make that
        // row visible again and its booking button enabled. altra picks position 1 or 2, whichever
        // is not 1005.
        View nascosta = lista.getAdapter().getView(1, null, lista);
        View prenotata = lista.getAdapter().getView(0, null, lista);
        clic(vetrina.findViewById(R.id.btnFiltroTutti));
        attendi(() -> visibili(vetrina).size() == 7);
        int altra = testo(lista.getAdapter().getView(1, null, lista), R.id.id).equals("1005") ? 2 : 1;
        assertEquals(View.VISIBLE, lista.getAdapter().getView(altra, nascosta, lista).getVisibility());
        assertTrue(lista.getAdapter().getView(altra, prenotata, lista).findViewById(R.id.btnPrenotaVisita).isEnabled());
    }

    // Property detail

    DettaglioImmobile dettaglio(String id, String richiesta) {
        Intent intent = new Intent().putExtra("id", id).putExtra("request_id", richiesta).putExtra("agency_id", "1110")
                .putExtra("Vetrina", "0");
        DettaglioImmobile dettaglio = Robolectric.buildActivity(DettaglioImmobile.class, intent).setup().get();
        // The detail counts as ready once id_immobile, looked up from the root of the whole view
        // tree, shows the requested id.
        attendi(() -> testo(dettaglio.findViewById(R.id.linea_dati_bottoni).getRootView(), R.id.id_immobile).equals(id));
        lascia(100);
        return dettaglio;
    }

    static String campo(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsWhatTheServiceGivesAndDropsTheEmptyRows() {
        DettaglioImmobile attico = dettaglio("1003", "0");
        // 1003 has a reserved price text, " a Roma" with its leading space, units added to sizes
        // and power, and "Ultimo piano" as its floor.
        assertEquals("Tratt. Riservata", campo(attico, R.id.prezzo));
        assertEquals("Attico", campo(attico, R.id.tipologia));
        assertEquals(" a Roma", campo(attico, R.id.quartiere));
        assertEquals("Ultimo piano", campo(attico, R.id.al_piano));
        assertEquals("40 mq", campo(attico, R.id.soggiorno));
        assertEquals("3 kw", campo(attico, R.id.fotovoltaico));
        assertEquals("18 mq", campo(attico, R.id.box_auto));
        assertEquals("Autonomo", campo(attico, R.id.riscaldamento));
        // Rows without data are removed from the layout, so findViewById returns null.
        // linea_altri_spazi is only hidden when there are no extra spaces, as for 1001.
        assertNull(attico.findViewById(R.id.linea_dati_frazione));
        assertNull(attico.findViewById(R.id.linea_dati_garage1));
        assertNull(attico.findViewById(R.id.linea_dati_singole));
        assertNotNull(attico.findViewById(R.id.linea_dati_doppie));
        assertEquals(View.VISIBLE, attico.findViewById(R.id.linea_altri_spazi).getVisibility());
        ListView foto = attico.findViewById(R.id.lista);
        assertEquals(3, foto.getAdapter().getCount());
        ImageView prima = foto.getAdapter().getView(0, null, foto).findViewById(R.id.immagine);
        attendi(() -> prima.getDrawable() != null);
        // The first of the 3 photos is shown 160 / 8 = 20 pixels wide.
        assertEquals(160 / 8, ((BitmapDrawable) prima.getDrawable()).getBitmap().getWidth());

        DettaglioImmobile trilocale = dettaglio("1001", "0");
        // 1001 shows its price with the euro sign and a numbered floor, "3° piano".
        assertEquals("\u20ac 320000", campo(trilocale, R.id.prezzo));
        assertEquals("3\u00b0 piano", campo(trilocale, R.id.al_piano));
        assertNull(trilocale.findViewById(R.id.linea_dati_taverna));
        assertEquals(View.GONE, trilocale.findViewById(R.id.linea_altri_spazi).getVisibility());
    }

    @Test
    public void detailButtonsReachTheService() {
        DettaglioImmobile dettaglio = dettaglio("1009", "0");
        ServizioAgenzia.Cliente cliente = ServizioAgenzia.attivo().clienti.get(email);
        clic(dettaglio.findViewById(R.id.btnMipiaceSingoloImmobile));
        attendi(() -> cliente.miPiace.contains("1009"));
        clic(dettaglio.findViewById(R.id.btnTipiaceSingoloImmobile));
        attendi(() -> cliente.miPiace.isEmpty());
        Button prenota = dettaglio.findViewById(R.id.btnPrenotaVisitaSingoloImmobile);
        clic(prenota);
        // Booking disables the button before the service records the visit, as in the lists.
        assertFalse(prenota.isEnabled());
        attendi(() -> cliente.visite.contains("1009"));

        EditText messaggio = dettaglio.findViewById(R.id.messaggio);
        messaggio.setText("Vorrei visitarla sabato");
        clic(dettaglio.findViewById(R.id.btnRichiediInfo));
        // Sending clears the message field once the service has the message. The service keeps
        // [email, id, text] as its last message.
        attendi(() -> messaggio.getText().length() == 0);
        String[] inviato = ServizioAgenzia.attivo().messaggi.get(ServizioAgenzia.attivo().messaggi.size() - 1);
        assertEquals(Arrays.asList(email, "1009", "Vorrei visitarla sabato"), Arrays.asList(inviato));

        RoboMenu menu = menu(dettaglio);
        assertEquals(email, menu.findItem(R.id.user_menu).getTitle().toString());
        dettaglio.onOptionsItemSelected(menu.findItem(R.id.nuova_richiesta));
        assertEquals(FormRichiesta.class.getName(), shadowOf(dettaglio).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void detailWalksTheStoredListAndGoesBackMarkingItSeen() throws Exception {
        String richiesta = cerca("comune_id", "10", "categoria", "1", "contratto", "1", "prezzo_da", "0", "prezzo_a", "2000000");
        // Loading the results first stores the list 1001, 1002, 1003, 1006, 1020, which btnNext
        // and btnPrev walk.
        risultati(richiesta, 5);
        DettaglioImmobile dettaglio = dettaglio("1003", richiesta);
        Application app = RuntimeEnvironment.getApplication();

        clic(dettaglio.findViewById(R.id.btnNext));
        // These starts are read from the application's shadow, not from the detail activity's.
        // From 1003, next gives 1006 and prev gives 1002.
        assertEquals("1006", shadowOf(app).getNextStartedActivity().getStringExtra("id"));
        clic(dettaglio("1003", richiesta).findViewById(R.id.btnPrev));
        assertEquals("1002", shadowOf(app).getNextStartedActivity().getStringExtra("id"));

        DettaglioImmobile ultimo = dettaglio("1020", richiesta);
        clic(ultimo.findViewById(R.id.btnNext));
        // Next on the last row, 1020, starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        DettaglioImmobile visto = dettaglio("1003", richiesta);
        visto.onBackPressed();
        // Back from a detail opens ListaImmobili for the same search and marks the property seen
        // on the service, with visto "1" in its row.
        Intent lista = shadowOf(visto).getNextStartedActivity();
        assertEquals(ListaImmobili.class.getName(), lista.getComponent().getClassName());
        assertEquals(richiesta, lista.getStringExtra("IdResearch"));
        attendi(() -> ServizioAgenzia.attivo().clienti.get(email).visti.contains("1003"));
        assertEquals("1", riga(richiesta, "1003").getString("visto"));
    }

    @Test
    public void saveSearchScreenGoesOnToTheFormOrSkips() {
        SalvaRichiesta salva = Robolectric.buildActivity(SalvaRichiesta.class).setup().get();
        clic(salva.findViewById(R.id.btnAvanti));
        // btnAvanti leads to FormRichiesta, btnSalta to MainActivity.
        assertEquals(FormRichiesta.class.getName(), shadowOf(salva).getNextStartedActivity().getComponent().getClassName());
        clic(salva.findViewById(R.id.btnSalta));
        assertEquals(MainActivity.class.getName(), shadowOf(salva).getNextStartedActivity().getComponent().getClassName());
    }
}
