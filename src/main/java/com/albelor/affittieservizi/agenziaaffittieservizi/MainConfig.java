/*
 * Holds one app-wide constant, the version number 2.
 */
package com.albelor.affittieservizi.agenziaaffittieservizi;

public class MainConfig {

    public static final int versione = 2;

}
