/*
 * Plain data holder for a property list entry, with sixteen String fields and a getter and setter
 * for each. It does no parsing or checking: flags, counts, price and image all stay as text
 * exactly as given, and null is accepted everywhere.
 */
package com.albelor.affittieservizi.areaprivata.adapters;

public class layoutRecImmo {

    /**
     * Status flags such as this one stay as raw strings. Callers must compare the text themselves.
     */
    private String da_vedere;
    private String request_id;
    private String nuovo;
    private String visto;
    private String prenota_visita;
    private String mi_piace;
    private String id;
    private String rif;
    private String tipologia;
    private String locali;
    private String superficie;
    private String provincia;
    private String comune;
    private String agency_id;
    /**
     * Price is kept as text, with no numeric format or currency applied.
     */
    private String prezzo;
    private String image;


    /**
     * Leaves every field null until the setters are called.
     */
    public layoutRecImmo(){}

    /**
     * Every parameter is a String, so the compiler cannot catch arguments passed in the wrong
     * order. Callers must follow this exact order. The last argument, immagine, is stored in the
     * image field.
     */
    public layoutRecImmo(String da_vedere, String request_id, String nuovo, String visto, String prenota_visita, String mi_piace, String id, String rif, String tipologia, String locali,
                         String superficie, String provincia, String comune, String agency_id, String prezzo, String immagine) {
        super();
        this.da_vedere = da_vedere;
        this.request_id = request_id;
        this.nuovo = nuovo;
        this.visto = visto;
        this.prenota_visita = prenota_visita;
        this.mi_piace = mi_piace;
        this.id = id;
        this.rif = rif;
        this.tipologia = tipologia;
        this.locali = locali;
        this.superficie = superficie;
        this.provincia = provincia;
        this.comune = comune;
        this.agency_id = agency_id;
        this.prezzo = prezzo;
        this.image = immagine;
    }

    public String getPrezzo() {
        return prezzo;
    }

    public void setPrezzo(String prezzo) {
        this.prezzo = prezzo;
    }

    /**
     * The accessor names are camelCase forms of the snake_case fields, e.g. getAgencyId returns
     * agency_id.
     */
    public String getAgencyId() {
        return agency_id;
    }

    public void setAgencyId(String agency_id) {
        this.agency_id = agency_id;
    }

    public String getSuperficie() {
        return superficie;
    }

    public void setSuperficie(String superficie) {
        this.superficie = superficie;
    }

    public String getLocali() {
        return locali;
    }

    public void setLocali(String locali) {
        this.locali = locali;
    }

    public String getTipologia() {
        return tipologia;
    }

    public void setTipologia(String tipologia) {
        this.tipologia = tipologia;
    }

    public String getRif() {
        return rif;
    }

    public void setRif(String rif) {
        this.rif = rif;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMiPiace() {
        return mi_piace;
    }

    public void setMiPiace(String mi_piace) {
        this.mi_piace = mi_piace;
    }

    public String getPrenotaVisita() {
        return prenota_visita;
    }

    public void setPrenotaVisita(String prenota_visita) {
        this.prenota_visita = prenota_visita;
    }

    public String getVisto() {
        return visto;
    }

    public void setVisto(String visto) {
        this.visto = visto;
    }

    public String getNuovo() {
        return nuovo;
    }

    public void setNuovo(String nuovo) {
        this.nuovo = nuovo;
    }

    public String getRequestId() {
        return request_id;
    }

    public void setRequestId(String request_id) {
        this.request_id = request_id;
    }

    public String getDaVedere() {
        return da_vedere;
    }

    public void setDaVedere(String da_vedere) {
        this.da_vedere = da_vedere;
    }

    public String getProvincia() {
        return provincia;
    }

    public void setProvincia(String provincia) {
        this.provincia = provincia;
    }

    public String getComune() {
        return comune;
    }

    public void setComune(String comune) {
        this.comune = comune;
    }

    /**
     * Returns whatever the constructor's immagine argument or setImage stored last.
     */
    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
