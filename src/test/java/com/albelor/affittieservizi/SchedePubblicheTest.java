/*
 * Robolectric checks of MainActivity's five-tab screen, run against the stub service that Prova
 * starts before each test. Each test builds the activity through avvio, using either the launcher
 * intent or the reserved-area intent. It reaches a page through scheda, which moves the ViewPager
 * and idles before reading the adapter's fragment. The tests assert the tab labels and icons and
 * the service started at launch and after destroy. They also check the home and news URLs, the map
 * marker and camera, the contact texts, and which fragment fills tab 4 for a guest versus a stored
 * session.
 */
package com.albelor.affittieservizi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.albelor.affittieservizi.agenziaaffittieservizi.MainActivity;
import com.albelor.affittieservizi.agenziaaffittieservizi.R;
import com.albelor.affittieservizi.areaprivata.extra.SensorService;
import com.albelor.affittieservizi.areaprivata.sysConfig;
import com.albelor.affittieservizi.fragments.FiveFragment;
import com.albelor.affittieservizi.fragments.loginFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SchedePubblicheTest extends Prova {

    /**
     * setup() drives create, start and resume; the 100 ms idle then runs work posted during
     * creation.
     */
    static ActivityController<MainActivity> avvio(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        lascia(100);
        return controller;
    }

    static Intent lanciatore() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * An explicit intent carrying the fromLogin extra set to "1"; the last test shows that, with a
     * stored session, it opens on tab 4.
     */
    static Intent areaRiservata() {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(sysConfig.fromLogin, "1");
    }

    /** The fragment of a tab, after the tab has been chosen. */
    static Fragment scheda(MainActivity main, int posizione) {
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Selecting the tab first makes the pager build that page, and the idle lets its fragment
        // transaction finish before callers read getView().
        pager.setCurrentItem(posizione);
        lascia(100);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(posizione);
    }

    static String testo(View radice, int id) {
        // The cast assumes the id belongs to a TextView; any other view type throws
        // ClassCastException.
        return ((TextView) radice.findViewById(id)).getText().toString();
    }

    @Test
    public void startsWithItsFiveTabsAndKeepsItsServiceRunning() {
        ActivityController<MainActivity> controller = avvio(lanciatore());
        MainActivity main = controller.get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(5, tabs.getTabCount());
        String[] etichette = {main.getString(R.string.tab_one), main.getString(R.string.tab_two),
                main.getString(R.string.tab_three), main.getString(R.string.tab_four), "AREA RISERVATA"};
        for (int i = 0; i < 5; i++) {
            TextView tab = (TextView) tabs.getTabAt(i).getCustomView();
            // Backspaces become spaces, the result is trimmed and runs of spaces collapse to one,
            // so a padded label such as "\bHOME\b" compares equal to its plain string.
            assertEquals(etichette[i], tab.getText().toString().replace('\b', ' ').trim().replaceAll(" +", " "));
            // Index 1 of getCompoundDrawables() is the top drawable, so each tab must carry an
            // icon above its text.
            assertNotNull(tab.getCompoundDrawables()[1]);
        }
        // getNextStartedService removes the recorded intent from the queue, so the check after
        // destroy sees only a start made after this point.
        Intent servizio = shadowOf(main).getNextStartedService();
        assertEquals(SensorService.class.getName(), servizio.getComponent().getClassName());

        controller.pause().stop().destroy();
        // Pausing, stopping and destroying the activity must record a fresh start of
        // SensorService.
        assertEquals(SensorService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void homeAndNewsTabsLoadTheAgencyPages() {
        MainActivity main = avvio(lanciatore()).get();
        WebView home = scheda(main, 0).getView().findViewById(R.id.WebViewHome);
        WebView news = scheda(main, 1).getView().findViewById(R.id.WebViewNews);
        assertEquals(main.getString(R.string.pagina_1_home), shadowOf(home).getLastLoadedUrl());
        assertEquals(main.getString(R.string.pagina_2_news), shadowOf(news).getLastLoadedUrl());
    }

    @Test
    public void mapTabMarksTheAgency() {
        MainActivity main = avvio(lanciatore()).get();
        SupportMapFragment mappa = (SupportMapFragment) scheda(main, 2).getChildFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] mostrata = new GoogleMap[1];
        // The next line reads mostrata[0] at once, so the callback must run before getMapAsync
        // returns; otherwise the array slot is still null.
        mappa.getMapAsync(map -> mostrata[0] = map);

        assertEquals(1, mostrata[0].getMarkers().size());
        MarkerOptions marker = mostrata[0].getMarkers().get(0);
        assertEquals(main.getString(R.string.dati_ragione_sociale), marker.getTitle());
        assertEquals(main.getString(R.string.dati_indirizzo) + " - " + main.getString(R.string.dati_cap_citta_provincia), marker.getSnippet());
        double latitudine = Double.parseDouble(main.getString(R.string.mappa_latitudine));
        double longitudine = Double.parseDouble(main.getString(R.string.mappa_longitudine));
        // Coordinates match within 1e-4 degrees, while the zoom level below must match exactly.
        assertEquals(latitudine, marker.getPosition().latitude, 1e-4);
        assertEquals(longitudine, marker.getPosition().longitude, 1e-4);
        assertEquals(latitudine, mostrata[0].getCamera().target.latitude, 1e-4);
        assertEquals(longitudine, mostrata[0].getCamera().target.longitude, 1e-4);
        assertEquals(Float.parseFloat(main.getString(R.string.mappa_zoom_level)), mostrata[0].getCamera().zoom, 0);
    }

    @Test
    public void contactsTabShowsTheAgencyData() {
        MainActivity main = avvio(lanciatore()).get();
        View contatti = scheda(main, 3).getView();
        String[] dati = {main.getString(R.string.dati_ragione_sociale), main.getString(R.string.dati_indirizzo),
                main.getString(R.string.dati_cap_citta_provincia)};
        for (String dato : dati) {
            // mostra needs a visible TextView with exactly equal text, and passing the datum as
            // the message names whichever text is missing.
            assertTrue(dato, mostra(contatti, dato));
        }
    }

    @Test
    public void reservedTabHoldsTheLoginFormUntilLoggedInThenTheBoard() {
        MainActivity ospite = avvio(lanciatore()).get();
        ViewPager pager = ospite.findViewById(R.id.viewpager);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(4) instanceof loginFragment);

        // The order matters: a new unique client is registered and its session stored before the
        // second activity is created, which reads the preferences at startup.
        String email = registra("segreta");
        accedi(email, "segreta");
        MainActivity cliente = avvio(areaRiservata()).get();
        pager = cliente.findViewById(R.id.viewpager);
        // With the session and the fromLogin extra, the activity opens directly on the reserved
        // tab at index 4.
        assertEquals(4, pager.getCurrentItem());
        assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(4) instanceof FiveFragment);
    }
}
