/*
 * Stand-in for the agency's web service (stubs/): a small working replacement, written from what
 * the app sends and reads. Its state lives in memory, seeded from catalogo.json beside it; every
 * answer is computed from the request and that state. It listens where sysConfig looks: the
 * system property "agenzia.server" (default http://localhost:8080/).
 * On its own: mvn -B test-compile exec:java -Dexec.mainClass=servizio.ServizioAgenzia -Dexec.classpathScope=test
 */
package servizio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests pass from gestisci, which serves images and pages straight away, to chiama, which
 * checks the login and hands each call to its own handler; every handler reads and changes the
 * shared maps below while holding the instance lock.
 */
public class ServizioAgenzia {

    /**
     * Used both to bind the server and to build the image links in riga and dettaglio, so those
     * links lead back here; it needs an explicit port, because URI.getPort gives -1 without one
     * and InetSocketAddress rejects -1 with IllegalArgumentException.
     */
    static final String INDIRIZZO = System.getProperty("agenzia.server", "http://localhost:8080/");
    /**
     * A relative path resolves against the working directory; it must hold catalogo.json and
     * immobile.png.
     */
    static final Path CARTELLA = Paths.get(System.getProperty("agenzia.dati", "stubs/webservice"));

    /** the criteria of invia_richiesta that a property must have ("1") when they are sent */
    static final String[] DOTAZIONI = {"spazio_esterno", "ascensore", "box", "garage", "posto_auto",
            "ingresso_indipendente", "terrazzo_visibile", "aria_condizionata"};

    /**
     * Set only once the server has started, so it stays null when binding failed.
     */
    private static ServizioAgenzia avviato;

    /**
     * Kept whole because the lookup lists (tipologie, piani, classe_energetica, province, comuni,
     * zone) are read from it on each call by nome, nomeComune, nomeProvincia and nomeZona.
     */
    final JSONObject catalogo;
    /**
     * Keyed by id in catalogue order, so search results and the showcase follow the file's order;
     * a repeated id keeps the first position but the later entry's data.
     */
    final Map<String, JSONObject> immobili = new LinkedHashMap<>();
    /**
     * Keyed by email; like the other maps it is not thread-safe and is only touched under the lock
     * taken in gestisci.
     */
    public final Map<String, Cliente> clienti = new HashMap<>();
    /**
     * Insertion order is creation order, which is the order of the rows in bacheca.
     */
    final Map<String, Ricerca> ricerche = new LinkedHashMap<>();
    /** the messages sent: client, property, text */
    public final List<String[]> messaggi = new ArrayList<>();
    /**
     * Starts at 1, so search ids never equal the "0" that bacheca gives the showcase row.
     */
    private int prossimaRicerca = 1;

    /**
     * miPiace, visti and visite hold property ids; vetrinaNuovi holds the showcase properties this
     * client has not yet opened, filled at registration.
     */
    public static class Cliente {
        public String password, nome, cognome, telefono, token;
        /**
         * Sets, so liking or booking the same property twice leaves one entry.
         */
        public final Set<String> miPiace = new HashSet<>(), visti = new HashSet<>(), visite = new HashSet<>();
        final Set<String> vetrinaNuovi = new HashSet<>();
    }

    /**
     * criteri is a copy of every parameter of the request, username and passwd included; risultati
     * is fixed when the search is made; nuovi is the part of it not yet opened.
     */
    static class Ricerca {
        String id, email, data;
        final Map<String, String> criteri = new HashMap<>();
        final List<String> risultati = new ArrayList<>();
        final Set<String> nuovi = new HashSet<>();
    }

    /**
     * getJSONArray throws JSONException when "immobili" is missing, and every entry needs a string
     * "id".
     */
    ServizioAgenzia(JSONObject catalogo) throws JSONException {
        this.catalogo = catalogo;
        JSONArray lista = catalogo.getJSONArray("immobili");
        for (int i = 0; i < lista.length(); i++) {
            JSONObject immobile = lista.getJSONObject(i);
            immobili.put(immobile.getString("id"), immobile);
        }
    }

    /** Starts the service once; where its address is already served, that one is used. */
    public static synchronized void avvia() throws Exception {
        // A second call does nothing once a server runs; after a failed bind avviato is still
        // null, so a later call reads the catalogue and tries to bind again.
        if (avviato != null) return;
        // The catalogue is read before binding, so a missing or malformed file throws before the
        // port is taken.
        ServizioAgenzia servizio = new ServizioAgenzia(new JSONObject(
                new String(Files.readAllBytes(CARTELLA.resolve("catalogo.json")), StandardCharsets.UTF_8)));
        URI uri = URI.create(INDIRIZZO);
        HttpServer server;
        try {
            // A backlog of 0 lets the system choose its default.
            server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        } catch (BindException e) {
            return;
        }
        server.createContext("/", servizio::gestisci);
        // Four threads take requests at once; only the call handling in gestisci is serialized.
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        // Assigned last, so attivo never returns a service whose server failed to start.
        avviato = servizio;
    }

    /** The service that avvia started in this class loader (null where another one serves). */
    public static ServizioAgenzia attivo() {
        return avviato;
    }

    public static void main(String[] args) throws Exception {
        avvia();
        System.out.println("servizio dell'agenzia su " + INDIRIZZO);
    }

    /**
     * The path loses its leading slash, so "/login" becomes "login"; a null answer from chiama
     * becomes a 404, a JSONException a 500 with its text, and the finally closes the exchange on
     * every path.
     */
    void gestisci(HttpExchange scambio) throws IOException {
        try {
            String percorso = scambio.getRequestURI().getPath().substring(1);
            // Every name under immagini/ gets the same immobile.png.
            if (percorso.startsWith("immagini/")) {
                rispondi(scambio, "image/png", Files.readAllBytes(CARTELLA.resolve("immobile.png")));
                return;
            }
            if (percorso.equals("pagina_home") || percorso.equals("pagina_news") || percorso.equals("privacy")) {
                rispondi(scambio, "text/html; charset=utf-8", pagina(percorso).getBytes(StandardCharsets.UTF_8));
                return;
            }
            // The body is read before taking the lock, so a slow client does not hold up the other
            // threads.
            Map<String, String> p = parametri(scambio);
            Object risposta;
            // Handlers run on the pool's four threads and share plain HashMap and LinkedHashMap
            // state.
            synchronized (this) {
                risposta = chiama(percorso, p);
            }
            if (risposta == null) {
                // Length -1 means no body is sent.
                scambio.sendResponseHeaders(404, -1);
                return;
            }
            rispondi(scambio, "application/json; charset=utf-8", risposta.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            byte[] errore = e.toString().getBytes(StandardCharsets.UTF_8);
            scambio.sendResponseHeaders(500, errore.length);
            scambio.getResponseBody().write(errore);
        } finally {
            scambio.close();
        }
    }

    /** The answer to one call of the app, or null for an unknown one. */
    Object chiama(String percorso, Map<String, String> p) throws JSONException {
        switch (percorso) {
            case "registrazione": return registrazione(p);
            case "login": return login(p);
            case "richiedi_psw": return richiediPassword(p);
            case "dettagli_richiesta": return dettagliRichiesta();
        }
        // A missing username gives null here and so the KO answer.
        Cliente cliente = clienti.get(p.get("username"));
        if (cliente == null || !cliente.password.equals(p.get("passwd"))) {
            return esito("KO", "credenziali errate");
        }
        String email = p.get("username");
        String immobile = p.get("property_id");
        switch (percorso) {
            case "reg_token":
                // Stored as sent, null when the token parameter is missing.
                cliente.token = p.get("token");
                return esito("OK", "token registrato");
            case "invia_richiesta": return inviaRichiesta(email, p);
            case "bacheca": return bacheca(email, cliente);
            // A missing request_id looks up null, which listaImmobili answers with KO.
            case "lista_immobili_new": return listaImmobili(cliente, ricerche.get(p.get("request_id")), email);
            case "lista_vetrina": return listaVetrina(cliente);
            // An unknown or missing id passes null, which dettaglio answers with KO.
            case "dettaglio_immobile": return dettaglio(immobili.get(immobile));
            case "mi_piace":
                if (!immobili.containsKey(immobile)) return esito("KO", "immobile sconosciuto");
                // Only "1" adds; any other value, or none, removes the like.
                if ("1".equals(p.get("piace"))) cliente.miPiace.add(immobile); else cliente.miPiace.remove(immobile);
                return esito("OK", "");
            case "prenota_visita":
                if (!immobili.containsKey(immobile)) return esito("KO", "immobile sconosciuto");
                cliente.visite.add(immobile);
                return esito("OK", "visita prenotata");
            case "aggiorna_richiesta":
            case "aggiorna_vetrina":
                // For aggiorna_vetrina request_id is not used and the client's own showcase set is
                // changed.
                Ricerca ricerca = ricerche.get(p.get("request_id"));
                boolean vetrina = percorso.equals("aggiorna_vetrina");
                // A search must exist and belong to the caller; after this check ricerca is
                // non-null whenever vetrina is false.
                if (!vetrina && (ricerca == null || !ricerca.email.equals(email))) return esito("KO", "richiesta sconosciuta");
                Set<String> nuovi = vetrina ? cliente.vetrinaNuovi : ricerca.nuovi;
                // An empty property_id clears every new mark of this list without marking any
                // property as seen.
                if (immobile == null || immobile.isEmpty()) {
                    nuovi.clear();
                } else {
                    if (!immobili.containsKey(immobile)) return esito("KO", "immobile sconosciuto");
                    // visti is one set per client, so a property seen from search 1 also shows
                    // visto "1" in search 2, while only search 1 loses its new mark.
                    cliente.visti.add(immobile);
                    nuovi.remove(immobile);
                }
                return esito("OK", "");
            case "invia_messaggio":
                if (!immobili.containsKey(immobile)) return esito("KO", "immobile sconosciuto");
                // The text is kept as sent, null when messaggio is missing.
                messaggi.add(new String[]{email, immobile, p.get("messaggio")});
                return esito("OK", "messaggio inviato");
        }
        return null;
    }

    /**
     * Email and password must be non-empty and the email not yet registered; nome, cognome and
     * telefono may be null.
     */
    JSONObject registrazione(Map<String, String> p) throws JSONException {
        String email = p.get("email");
        if (email == null || email.isEmpty() || p.get("password") == null || p.get("password").isEmpty()) {
            return esito("KO", "dati mancanti");
        }
        if (clienti.containsKey(email)) return esito("KO", "email già registrata");
        Cliente cliente = new Cliente();
        cliente.password = p.get("password");
        cliente.nome = p.get("nome");
        cliente.cognome = p.get("cognome");
        cliente.telefono = p.get("telefono");
        for (String id : immobili.keySet()) {
            // optBoolean counts a missing flag as false; a new client starts with every showcase
            // property marked new.
            if (immobili.get(id).optBoolean("vetrina")) cliente.vetrinaNuovi.add(id);
        }
        clienti.put(email, cliente);
        return esito("OK", "registrato");
    }

    /**
     * Unlike the check in chiama, an unknown email and a wrong password get different messages;
     * the password is never null because registrazione requires it.
     */
    JSONObject login(Map<String, String> p) throws JSONException {
        Cliente cliente = clienti.get(p.get("username"));
        if (cliente == null) return esito("KO", "email errata");
        if (!cliente.password.equals(p.get("passwd"))) return esito("KO", "password errata");
        return esito("OK", "");
    }

    /**
     * The email comes in the "email" parameter, not "username", and the password sent replaces the
     * stored one.
     */
    JSONObject richiediPassword(Map<String, String> p) throws JSONException {
        Cliente cliente = clienti.get(p.get("email"));
        if (cliente == null) return esito("KO", "email errata");
        String nuova = p.get("password");
        if (nuova == null || nuova.isEmpty()) return esito("KO", "password mancante");
        cliente.password = nuova;
        return esito("OK", "password cambiata");
    }

    /**
     * catalogo.get throws JSONException for a missing list, which gestisci turns into a 500.
     */
    JSONObject dettagliRichiesta() throws JSONException {
        JSONObject dettagli = new JSONObject();
        for (String chiave : new String[]{"tipologie", "piani", "classe_energetica", "province", "comuni", "zone"}) {
            dettagli.put(chiave, catalogo.get(chiave));
        }
        return dettagli;
    }

    /**
     * The comune must resolve to a name through nomeComune; results are computed once here, and
     * nuovi starts equal to them, so every match counts as news on the dashboard.
     */
    JSONObject inviaRichiesta(String email, Map<String, String> p) throws JSONException {
        String comune = p.get("comune_id");
        if (comune == null || nomeComune(comune).isEmpty()) return esito("KO", "comune sconosciuto");
        Ricerca ricerca = new Ricerca();
        // Post-increment under the lock gives "1", then "2", and so on, each id once.
        ricerca.id = String.valueOf(prossimaRicerca++);
        ricerca.email = email;
        // Today's date in the server's time zone.
        ricerca.data = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        ricerca.criteri.putAll(p);
        for (JSONObject immobile : immobili.values()) {
            if (corrisponde(immobile, ricerca.criteri)) {
                ricerca.risultati.add(immobile.getString("id"));
            }
        }
        ricerca.nuovi.addAll(ricerca.risultati);
        ricerche.put(ricerca.id, ricerca);
        JSONObject esito = esito("OK", "richiesta salvata");
        esito.put("request_id", ricerca.id);
        return esito;
    }

    /** Whether the property meets every criterion that the search sent. */
    static boolean corrisponde(JSONObject immobile, Map<String, String> c) throws JSONException {
        // Read first, so a property without "residenziali" throws JSONException even when it would
        // fail another criterion.
        JSONObject res = immobile.getJSONObject("residenziali");
        if (!immobile.getString("comune").equals(c.get("comune_id"))) return false;
        if (c.containsKey("zona_id") && !immobile.getString("zona").equals(c.get("zona_id"))) return false;
        if (c.containsKey("categoria") && !immobile.getString("categoria").equals(c.get("categoria"))) return false;
        if (c.containsKey("contratto") && !immobile.getString("contratto").equals(c.get("contratto"))) return false;
        if (c.containsKey("tipologia") && !immobile.getString("tipologia").equals(c.get("tipologia"))) return false;
        if (c.containsKey("classe_energetica") && !immobile.getString("classe").equals(c.get("classe_energetica"))) return false;
        long prezzo = immobile.getLong("prezzo");
        // Both bounds are inclusive: prezzo_da 100000 and prezzo_a 200000 match prices of exactly
        // 100000 and 200000.
        if (c.containsKey("prezzo_da") && prezzo < Long.parseLong(c.get("prezzo_da"))) return false;
        if (c.containsKey("prezzo_a") && prezzo > Long.parseLong(c.get("prezzo_a"))) return false;
        int locali = immobile.getInt("locali");
        if (c.containsKey("locali_da") && locali < Integer.parseInt(c.get("locali_da"))) return false;
        if (c.containsKey("locali_a") && locali > Integer.parseInt(c.get("locali_a"))) return false;
        // A minimum: "2" matches two or more bathrooms, and a missing count is read as 0.
        if (c.containsKey("scegli_bagno") && res.optInt("bagni") < Integer.parseInt(c.get("scegli_bagno"))) return false;
        for (String dotazione : DOTAZIONI) {
            // A feature sent as "0" or not sent does not filter.
            if ("1".equals(c.get(dotazione)) && !ha(res, dotazione)) return false;
        }
        return true;
    }

    /**
     * Maps a search criterion to the residential keys that hold it; spazio_esterno is met by any
     * of balcone, terrazzo or giardino_privato, while ascensore and ingresso_indipendente use
     * their own name.
     */
    static boolean ha(JSONObject res, String dotazione) {
        switch (dotazione) {
            case "spazio_esterno":
                return pieno(res, "balcone") || pieno(res, "terrazzo") || pieno(res, "giardino_privato");
            case "box": return pieno(res, "box_auto");
            case "garage": return pieno(res, "garage1");
            case "posto_auto": return pieno(res, "posti_auto");
            case "terrazzo_visibile": return pieno(res, "terrazzo");
            case "aria_condizionata": return pieno(res, "condizionatore");
            default: return pieno(res, dotazione);
        }
    }

    /**
     * optString gives "" for a missing key and turns a number into text, so 2 counts as filled and
     * 0 as empty.
     */
    static boolean pieno(JSONObject res, String chiave) {
        String valore = res.optString(chiave);
        return !valore.isEmpty() && !valore.equals("0");
    }

    /**
     * The first row always sums up the showcase with IdResearch "0": TotRisu counts every showcase
     * property, TotNovita the ones this client has not opened; then one row per search of this
     * email follows, in creation order, all numbers as strings.
     */
    JSONArray bacheca(String email, Cliente cliente) throws JSONException {
        JSONArray bacheca = new JSONArray();
        int vetrina = 0;
        for (JSONObject immobile : immobili.values()) {
            if (immobile.optBoolean("vetrina")) vetrina++;
        }
        bacheca.put(new JSONObject().put("Vetrina", "true").put("Data", "").put("TotRisu", String.valueOf(vetrina))
                .put("TotNovita", String.valueOf(cliente.vetrinaNuovi.size())).put("IdResearch", "0"));
        for (Ricerca ricerca : ricerche.values()) {
            if (!ricerca.email.equals(email)) continue;
            bacheca.put(new JSONObject().put("Vetrina", "false").put("Data", ricerca.data)
                    .put("TotRisu", String.valueOf(ricerca.risultati.size()))
                    .put("TotNovita", String.valueOf(ricerca.nuovi.size())).put("IdResearch", ricerca.id));
        }
        return bacheca;
    }

    /**
     * The search must belong to the caller; the header repeats its criteria in words and the list
     * keys each row "immobile_" plus the id, in result order, an empty object when nothing
     * matched.
     */
    JSONObject listaImmobili(Cliente cliente, Ricerca ricerca, String email) throws JSONException {
        if (ricerca == null || !ricerca.email.equals(email)) return esito("KO", "richiesta sconosciuta");
        Map<String, String> c = ricerca.criteri;
        JSONObject dettagli = new JSONObject();
        JSONArray zone = new JSONArray();
        String zona = c.containsKey("zona_id") ? nomeZona(c.get("comune_id"), c.get("zona_id")) : "";
        // A comune named Roma with zone Centro gives "Roma - Centro"; without zona_id only "Roma".
        zone.put(nomeComune(c.get("comune_id")) + (zona.isEmpty() ? "" : " - " + zona));
        dettagli.put("zone_ricerca", zone);
        if (c.containsKey("tipologia")) {
            dettagli.put("tipologie_Scelte", new JSONArray().put(nome("tipologie", "tipologia", c.get("tipologia"))));
        } else {
            // An empty string rather than an empty array when no type was chosen.
            dettagli.put("tipologie_Scelte", "");
        }
        // Only "1" reads as Vendita; any other value, or none, gives Affitto.
        dettagli.put("contratto", "1".equals(c.get("contratto")) ? "Vendita" : "Affitto");
        dettagli.put("categoria", "2".equals(c.get("categoria")) ? "Commerciale" : "Residenziale");
        // With no bounds this gives "da € 0 a € -".
        dettagli.put("prezzo", "da € " + c.getOrDefault("prezzo_da", "0") + " a € " + c.getOrDefault("prezzo_a", "-"));
        dettagli.put("superficie", "Qualsiasi");
        dettagli.put("locali", c.containsKey("locali_da") || c.containsKey("locali_a")
                ? "da " + c.getOrDefault("locali_da", "-") + " a " + c.getOrDefault("locali_a", "-") : "Qualsiasi");
        JSONObject lista = new JSONObject();
        for (String id : ricerca.risultati) {
            lista.put("immobile_" + id, riga(immobili.get(id), cliente, ricerca.nuovi.contains(id)));
        }
        return new JSONObject().put("dettagli_ricerca", dettagli).put("immobili", lista);
    }

    /**
     * Every showcase property, marked new from the client's vetrinaNuovi; unlike listaImmobili the
     * rows come without a dettagli_ricerca header.
     */
    JSONObject listaVetrina(Cliente cliente) throws JSONException {
        JSONObject lista = new JSONObject();
        for (JSONObject immobile : immobili.values()) {
            if (!immobile.optBoolean("vetrina")) continue;
            String id = immobile.getString("id");
            lista.put("immobile_" + id, riga(immobile, cliente, cliente.vetrinaNuovi.contains(id)));
        }
        return lista;
    }

    /** One row of the lists, with the client's own flags. */
    JSONObject riga(JSONObject immobile, Cliente cliente, boolean nuovo) throws JSONException {
        String id = immobile.getString("id");
        JSONObject riga = new JSONObject();
        riga.put("id", id);
        riga.put("data_inserimento", immobile.getString("data"));
        riga.put("tipologia_value", nome("tipologie", "tipologia", immobile.getString("tipologia")));
        riga.put("classe_energetica", nome("classe_energetica", "classe", immobile.getString("classe")));
        riga.put("comune_value", nomeComune(immobile.getString("comune")));
        riga.put("provincia", nomeProvincia(immobile.getString("comune")));
        riga.put("frazione", immobile.optString("frazione"));
        riga.put("quartiere_value", nomeZona(immobile.getString("comune"), immobile.getString("zona")));
        riga.put("superficie", immobile.getString("superficie"));
        riga.put("contratto", "1".equals(immobile.getString("contratto")) ? "Vendita" : "Affitto");
        riga.put("prezzo", immobile.getString("prezzo"));
        riga.put("trattativa_riservata", immobile.getString("riservata"));
        riga.put("locali", immobile.getString("locali"));
        riga.put("stato", immobile.getString("stato"));
        // The first picture only, id 12 giving INDIRIZZO + "immagini/12_1.png", which gestisci
        // serves as immobile.png.
        riga.put("image", immobile.getInt("immagini") > 0 ? INDIRIZZO + "immagini/" + id + "_1.png" : "");
        riga.put("rif", immobile.getString("rif"));
        riga.put("agency_id", "1110");
        riga.put("new", nuovo ? "1" : "0");
        riga.put("visto", cliente.visti.contains(id) ? "1" : "0");
        riga.put("mipiace", cliente.miPiace.contains(id) ? "1" : "0");
        // Both da_vedere and prenota_visita come from the booked visits.
        riga.put("da_vedere", cliente.visite.contains(id) ? "1" : "0");
        riga.put("prenota_visita", cliente.visite.contains(id) ? "1" : "0");
        return riga;
    }

    /** The property as DettaglioImmobile reads it. */
    JSONObject dettaglio(JSONObject immobile) throws JSONException {
        if (immobile == null) return esito("KO", "immobile sconosciuto");
        String id = immobile.getString("id");
        String comune = immobile.getString("comune");
        JSONObject d = new JSONObject();
        d.put("id", id);
        d.put("rif", immobile.getString("rif"));
        d.put("desc_it", immobile.optString("desc"));
        d.put("provincia", nomeProvincia(comune));
        d.put("comune", nomeComune(comune));
        d.put("comune_value", nomeComune(comune));
        d.put("frazione", immobile.optString("frazione"));
        d.put("prezzo", immobile.getString("prezzo"));
        d.put("trattativa_riservata", immobile.getString("riservata"));
        d.put("categoria", "2".equals(immobile.getString("categoria")) ? "Commerciale" : "Residenziale");
        d.put("tipologia", nome("tipologie", "tipologia", immobile.getString("tipologia")));
        d.put("contratto", "1".equals(immobile.getString("contratto")) ? "Vendita" : "Affitto");
        d.put("piano", nome("piani", "piano", immobile.optString("piano")));
        d.put("piani", immobile.optString("piani"));
        d.put("classe_energetica", nome("classe_energetica", "classe", immobile.getString("classe")));
        d.put("stato", immobile.getString("stato"));
        d.put("locali", immobile.getString("locali"));
        d.put("superficie", immobile.getString("superficie"));
        d.put("sup_commerciale", immobile.optString("sup_commerciale", "0"));
        d.put("anno_costruzione", immobile.optString("anno"));
        d.put("anno_ristrutturazione", immobile.optString("anno_rist"));
        JSONObject res = new JSONObject();
        for (String chiave : new String[]{"riscaldamento", "arredamento", "cucina", "posti_auto", "spazi_esterni"}) {
            res.put(chiave, "");
        }
        for (String chiave : new String[]{"condizionatore", "fotovoltaico", "fotovoltaico_kw", "allarme", "balcone",
                "terrazzo", "ingresso_indipendente", "ingresso_tradizionale", "camere", "matrimoniali", "doppie",
                "singole", "bagni", "soggiorno", "soggiorno_mq", "sala", "sala_mq", "sala_pranzo", "sala_pranzo_mq",
                "studio", "studio_mq", "taverna", "taverna_mq", "ripostiglio", "garage1", "garage1_mq", "garage2",
                "garage2_mq", "box_auto", "box_auto_mq", "giardino_condominiale", "giardino_condominiale_mq",
                "giardino_privato", "giardino_privato_mq", "terreno", "terreno_mq", "piscina", "ascensore"}) {
            res.put(chiave, "0");
        }
        JSONObject propri = immobile.getJSONObject("residenziali");
        for (Iterator<String> chiavi = propri.keys(); chiavi.hasNext(); ) {
            String chiave = chiavi.next();
            res.put(chiave, propri.get(chiave));
        }
        d.put("residenziali", res);
        JSONArray immagini = new JSONArray();
        // One link per picture numbered from 1, so immagini 3 gives _1 to _3 and 0 gives an empty
        // array.
        for (int i = 1; i <= immobile.getInt("immagini"); i++) {
            immagini.put(INDIRIZZO + "immagini/" + id + "_" + i + ".png");
        }
        d.put("images", immagini);
        return d;
    }

    /**
     * A linear search of the named catalogue list for the entry whose string id equals id,
     * returning that entry's campo; "" when none matches.
     */
    String nome(String elenco, String campo, String id) throws JSONException {
        JSONArray voci = catalogo.getJSONArray(elenco);
        for (int i = 0; i < voci.length(); i++) {
            if (voci.getJSONObject(i).getString("id").equals(id)) return voci.getJSONObject(i).getString(campo);
        }
        return "";
    }

    /**
     * Looks the province up first, since comuni is keyed by province and then by comune; "" when
     * no province holds the comune.
     */
    String nomeComune(String comune) {
        String provincia = provinciaDi(comune);
        return provincia == null ? "" : catalogo.optJSONObject("comuni").optJSONObject(provincia).optString(comune);
    }

    String nomeProvincia(String comune) {
        String provincia = provinciaDi(comune);
        return provincia == null ? "" : catalogo.optJSONObject("province").optString(provincia);
    }

    /**
     * Returns the first province whose object holds this comune id; if two did, which one is found
     * depends on the key order of the JSON object.
     */
    String provinciaDi(String comune) {
        JSONObject comuni = catalogo.optJSONObject("comuni");
        for (Iterator<String> province = comuni.keys(); province.hasNext(); ) {
            String provincia = province.next();
            if (comuni.optJSONObject(provincia).has(comune)) return provincia;
        }
        return null;
    }

    /**
     * "" when the comune has no zone list or the zone id is not in it.
     */
    String nomeZona(String comune, String zona) {
        JSONObject zone = catalogo.optJSONObject("zone").optJSONObject(comune);
        return zone == null ? "" : zone.optString(zona);
    }

    /**
     * Callers may add fields to the answer, as inviaRichiesta adds request_id.
     */
    static JSONObject esito(String result, String message) throws JSONException {
        return new JSONObject().put("result", result).put("message", message);
    }

    /**
     * Only privacy and pagina_news get their own titles; any other name gets the welcome title.
     */
    static String pagina(String nome) {
        String titolo = nome.equals("privacy") ? "Informativa sulla privacy"
                : nome.equals("pagina_news") ? "Novità dall'agenzia" : "Benvenuti in agenzia";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + titolo + "</title></head>"
                + "<body><h1>" + titolo + "</h1></body></html>";
    }

    /**
     * Query string and body are both decoded as form data, the body second, so on a repeated key
     * the body wins: "?a=1" with body "a=2" gives a = "2"; a pair without "=" is skipped, "a="
     * gives "", and URLDecoder turns "+" into a space.
     */
    static Map<String, String> parametri(HttpExchange scambio) throws IOException {
        Map<String, String> p = new HashMap<>();
        // The raw query is used so each value is decoded once, here.
        String query = scambio.getRequestURI().getRawQuery();
        byte[] corpo;
        try (InputStream in = scambio.getRequestBody()) {
            corpo = in.readAllBytes();
        }
        for (String testo : new String[]{query, new String(corpo, StandardCharsets.UTF_8)}) {
            if (testo == null || testo.isEmpty()) continue;
            for (String coppia : testo.split("&")) {
                int uguale = coppia.indexOf('=');
                if (uguale < 0) continue;
                p.put(URLDecoder.decode(coppia.substring(0, uguale), "UTF-8"),
                        URLDecoder.decode(coppia.substring(uguale + 1), "UTF-8"));
            }
        }
        return p;
    }

    static void rispondi(HttpExchange scambio, String tipo, byte[] corpo) throws IOException {
        // The header must be set before sendResponseHeaders, after which headers can no longer
        // change.
        scambio.getResponseHeaders().set("Content-Type", tipo);
        scambio.sendResponseHeaders(200, corpo.length);
        // Closing the stream ends the response.
        try (OutputStream out = scambio.getResponseBody()) {
            out.write(corpo);
        }
    }
}
