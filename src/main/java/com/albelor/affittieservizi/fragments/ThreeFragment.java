/*
 * Shows a map with one marker for the business; its name, address, coordinates and zoom level all
 * come from string resources. onCreateView inflates a layout holding a child SupportMapFragment.
 * onViewCreated finds that fragment and asks for the map asynchronously. onMapReady, called back
 * with the GoogleMap, places the marker and animates the camera to it.
 */
package com.albelor.affittieservizi.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.albelor.affittieservizi.agenziaaffittieservizi.R;

public class ThreeFragment extends Fragment implements OnMapReadyCallback {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        int     autoLg      = 0;
        Log.d("Xfrag_3",autoLg+"");
        View rootView = inflater.inflate(R.layout.fragment_three, container, false);
        return rootView;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        // findFragmentById returns null when the layout has no fragment under R.id.map; no
        // callback is then requested, and onMapReady never runs.
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

    }

    @Override
    public void onMapReady( final GoogleMap googleMap) {
        //CARICO DALLA RISORSA DATI DA UTILIZZARE PER IL MARKER
        String dati_ragione_sociale = getString(R.string.dati_ragione_sociale);
        // The snippet joins the street address to postal code, city and province with " - ".
        String dati_indirizzo = getString(R.string.dati_indirizzo)+ " - " +getString(R.string.dati_cap_citta_provincia);

        String mappa_lat = getString(R.string.mappa_latitudine);
        String mappa_lon = getString(R.string.mappa_longitudine);
        String zoom = getString(R.string.mappa_zoom_level);
        // parseFloat throws NumberFormatException when a resource is not a plain number, such as a
        // latitude written with a comma, so these strings need a dot as the decimal separator.
        Float lat_f=Float.parseFloat(mappa_lat);
        Float lon_f=Float.parseFloat(mappa_lon);
        Float ztm_f=Float.parseFloat(zoom);
        // LatLng takes doubles, so the float values are widened and carry only float precision.
        LatLng latLng=new LatLng(lat_f.floatValue(), lon_f.floatValue());
        MarkerOptions marker = new MarkerOptions().position(latLng).title(dati_ragione_sociale).snippet(dati_indirizzo);

        googleMap.addMarker(marker);
        // Uses the same coordinates as the marker, so the camera ends centred on it at the
        // configured zoom, moving there with an animation rather than a jump.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat_f.floatValue(), lon_f.floatValue()), ztm_f.floatValue()));

    }


}
