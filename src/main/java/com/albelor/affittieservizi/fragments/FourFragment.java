/*
 * Inflates fragment_four with no data or listeners. The constructor logs that it ran, and
 * onCreateView resets autoLg to 0 and logs its value.
 */
package com.albelor.affittieservizi.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.albelor.affittieservizi.agenziaaffittieservizi.R;
import com.albelor.affittieservizi.areaprivata.sysConfig;

public class FourFragment extends Fragment {
    private static sysConfig configVars = new sysConfig();
    int         autoLg      = 0;
    boolean     login_auto  = false;

    /**
     * Logs from the constructor, so the tag appears each time an instance is created, including
     * when the system recreates the fragment.
     */
    public FourFragment()
    {
        Log.d("frag_four","yes");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        autoLg = 0;
        Log.d("Xfrag_4",""+autoLg);
        return inflater.inflate(R.layout.fragment_four, container, false);
    }

}
