package com.albelor.affittieservizi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelor.affittieservizi.areaprivata.extra.metodiBase;
import com.albelor.affittieservizi.areaprivata.sysConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import servizio.ServizioAgenzia;

/** What the tests share: the agency's stub service running, and a way to wait for the app's tasks. */
public abstract class Prova {

    @Before
    public void avviaServizio() throws Exception {
        ServizioAgenzia.avvia();
    }

    /** Lets the main looper run until the condition holds (the app's AsyncTasks work on real threads). */
    public static void attendi(BooleanSupplier condizione) {
        long fine = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condizione.getAsBoolean()) return;
            if (System.currentTimeMillis() > fine) throw new AssertionError("condition not reached in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the main looper and the background tasks settle for a while. */
    public static void lascia(long millis) {
        long fine = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < fine) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Whether a visible TextView below the root shows the text. */
    public static boolean mostra(View radice, String testo) {
        if (radice.getVisibility() != View.VISIBLE) return false;
        if (radice instanceof TextView && ((TextView) radice).getText().toString().equals(testo)) return true;
        if (radice instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) radice).getChildCount(); i++) {
                if (mostra(((ViewGroup) radice).getChildAt(i), testo)) return true;
            }
        }
        return false;
    }

    public static String nuovaEmail() {
        return "cliente-" + UUID.randomUUID().toString().substring(0, 8) + "@esempio.it";
    }

    /** A client registered on the service, as Registrazione registers one. */
    public static String registra(String password) {
        String email = nuovaEmail();
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("email", email);
        p.put("password", password);
        p.put("nome", "Mario");
        p.put("cognome", "Rossi");
        p.put("telefono", "061234567");
        p.put("agency_id", "1110");
        JSONObject esito = new metodiBase().getUrlObj(sysConfig.url_registrazione, p);
        if (!"OK".equals(esito.optString("result"))) throw new AssertionError(esito.toString());
        return email;
    }

    /** The stored session that a login leaves behind. */
    public static void accedi(String email, String password) {
        preferenze().edit().putString("username", email).putString("password", password)
                .putString("loggedIn", "1").commit();
    }

    public static SharedPreferences preferenze() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("immobiliare_store_data", Context.MODE_PRIVATE);
    }
}
