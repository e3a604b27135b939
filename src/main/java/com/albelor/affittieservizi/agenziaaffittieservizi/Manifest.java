/*
 * Holds permission name strings as constants built on the package name, so code can refer to them
 * without repeating the literal text.
 */
package com.albelor.affittieservizi.agenziaaffittieservizi;

public final class Manifest {
    public static final class permission {
        /**
         * Required permission to receive GCM messages from the app.
         */
        public static final java.lang.String C2D_MESSAGE = "com.albelor.affittieservizi.agenziaaffittieservizi" +
                ".permission.C2D_MESSAGE";
        public static final java.lang.String MAPS_RECEIVE = "com.albelor.affittieservizi.permission.MAPS_RECEIVE";
    }
}
