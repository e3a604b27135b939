package com.albelor.affittieservizi;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.albelor.affittieservizi.agenziaaffittieservizi.MainActivity;
import com.albelor.affittieservizi.agenziaaffittieservizi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SchedePubblicheTest extends Prova {

    static ActivityController<MainActivity> avvio(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        lascia(100);
        return controller;
    }

    static Intent lanciatore() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void startsWithItsFiveTabs() {
        MainActivity main = avvio(lanciatore()).get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(5, tabs.getTabCount());
        assertEquals(main.getString(R.string.tab_one), ((TextView) tabs.getTabAt(0).getCustomView()).getText().toString());
        assertEquals("AREA RISERVATA", ((TextView) tabs.getTabAt(4).getCustomView()).getText().toString().replace("\b", " ").trim().replaceAll(" +", " "));
    }
}
