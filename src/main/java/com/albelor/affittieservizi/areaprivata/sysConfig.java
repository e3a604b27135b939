/*
 * Every URL is the server base with a path appended, fixed when the class loads. The URL fields
 * are not final, so a test can point one elsewhere, as AreaRiservataTest does with url_login, and
 * must put it back for the others.
 */
package com.albelor.affittieservizi.areaprivata;

/**
 * Settings and session values shared by every screen. The fields are static, so each
 * "new sysConfig()" of the screens sees the same values.
 * The web service's address is the system property "agenzia.server" (default http://localhost:8080/).
 */
public class sysConfig {

    public static final String server = System.getProperty("agenzia.server", "http://localhost:8080/");

    /**
     * These defaults are also the logged-out values: after logout the tests expect username
     * "user", password "no_psw" and loggedIn "0" in the preferences.
     */
    public static String username = "user";
    public static String password = "no_psw";
    public static String loggedIn = "0";
    /**
     * fromLogin holds the name of an extra, not a value. The tests find "1" under it whenever
     * MainActivity is restarted after a login, a search or a back press.
     */
    public static String fromLogin = "fromLogin";
    public static int autoLg = 0;
    public static int inc_lista_immobili = 0;
    public static String google_device_token = "";
    public static String listaImmobili = "";

    public static String privacy_url = server + "privacy";

    public static String url_login = server + "login";
    public static String url_reg_token = server + "reg_token";
    public static String url_registrazione = server + "registrazione";
    public static String url_richiedi_psw = server + "richiedi_psw";
    public static String url_bacheca = server + "bacheca";
    public static String url_lista_immobili_new = server + "lista_immobili_new";
    public static String url_lista_vetrina = server + "lista_vetrina";
    public static String url_dettaglio_immobile = server + "dettaglio_immobile";
    public static String url_mi_piace = server + "mi_piace";
    public static String url_prenota_visita = server + "prenota_visita";
    public static String url_invia_messaggio = server + "invia_messaggio";
    public static String url_aggiorna_richiesta = server + "aggiorna_richiesta";
    public static String url_aggiorna_vetrina = server + "aggiorna_vetrina";
    public static String url_dettagli_richiesta = server + "dettagli_richiesta";
    public static String url_invia_richiesta = server + "invia_richiesta";
}
