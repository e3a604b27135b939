/*
 * Hosts the main five-tab screen. A ViewPager holds one fragment per tab, and a TabLayout shows
 * custom icon-and-text tab views. The stored "loggedIn" preference decides the fifth page:
 * loginFragment when it is "0", otherwise FiveFragment. When the intent carries the
 * configVars.fromLogin extra set to "1", the pager opens on that fifth page. Like the login
 * screen, it starts SensorService if it is not running and starts it again on destroy.
 */
package com.albelor.affittieservizi.agenziaaffittieservizi;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.TextView;

import com.albelor.affittieservizi.areaprivata.extra.SensorService;
import com.albelor.affittieservizi.areaprivata.extra.metodiBase;
import com.albelor.affittieservizi.areaprivata.sysConfig;
import com.albelor.affittieservizi.fragments.FiveFragment;
import com.albelor.affittieservizi.fragments.FourFragment;
import com.albelor.affittieservizi.fragments.OneFragment;
import com.albelor.affittieservizi.fragments.ThreeFragment;
import com.albelor.affittieservizi.fragments.TwoFragment;
import com.albelor.affittieservizi.fragments.loginFragment;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    ViewPager webView;
    public ProgressDialog pDialog;

    MainConfig mainConfig = new MainConfig();

    Button btnCrea;

    /**
     * Overwritten from preferences in onCreate and then only logged.
     */
    int areaPrivata = 1;
    private static sysConfig configVars = new sysConfig();
    private static metodiBase mB = new metodiBase();
    Context ctx;

    public Context getCtx() {
        return ctx;
    }

    private SensorService mSensorService;
    Intent mServiceIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;

        mSensorService = new SensorService(getCtx());
        mServiceIntent = new Intent(getCtx(), mSensorService.getClass());
        if (!isMyServiceRunning(mSensorService.getClass())) {
            startService(mServiceIntent);
        }
        setContentView(R.layout.activity_custom_view_icon_text_tabs);
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("immobiliare_store_data", getApplicationContext().MODE_PRIVATE);
        configVars.username = prefs.getString("username", "user");
        configVars.password = prefs.getString("password", "no_psw");
        // Missing key defaults to "0", so a fresh install gets the login fragment on the fifth
        // tab.
        configVars.loggedIn = prefs.getString("loggedIn", "0");
        Log.d("username",configVars.username + " - " + configVars.loggedIn);
        areaPrivata = prefs.getInt("areaPrivata", 0);
        Log.d("areaPrivata", "Refreshed_token: " + areaPrivata);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Starts a fake drag on the pager before the adapter is attached.
        viewPager.beginFakeDrag();
        // The adapter must be set before setupWithViewPager, which builds one tab per page.
        // setupTabIcons then needs exactly those five tabs at indexes 0 to 4.
        setupViewPager(viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        setupTabIcons();
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(configVars.fromLogin)) {
            // Index 4 is the fifth page, the login or private-area fragment chosen in
            // setupViewPager.
            if(extras.getString(configVars.fromLogin).equals("1")){
                viewPager.setCurrentItem(4);
            }
        }

    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i("isMyServiceRunning?", true+"");
                return true;
            }
        }
        Log.i("isMyServiceRunning?", false+"");
        return false;
    }

    @Override
    protected void onDestroy() {

        // Same pattern as the login screen: the service is requested again before super.onDestroy
        // so it outlives the activity.
        startService(mServiceIntent);
        Log.i("MAINACT", "onDestroy!");
        super.onDestroy();

    }

    /**
     * Replaces each tab's content with an inflated custom_tab TextView that has its icon on top
     * and centred text. getTabAt returns null for a missing index, so this relies on the adapter
     * holding five pages.
     */
    private void setupTabIcons() {
        TextView tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabOne.setText(R.string.tab_one);
        tabOne.setGravity(Gravity.CENTER_HORIZONTAL);
        tabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ico_home, 0, 0);
        tabLayout.getTabAt(0).setCustomView(tabOne);

        TextView tabTwo = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabTwo.setText(R.string.tab_two);
        tabTwo.setGravity(Gravity.CENTER_HORIZONTAL);
        tabTwo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ico_news, 0, 0);
        tabLayout.getTabAt(1).setCustomView(tabTwo);

        TextView tabThree = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabThree.setText(R.string.tab_three);
        tabThree.setGravity(Gravity.CENTER_HORIZONTAL);
        tabThree.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ico_map, 0, 0);
        tabLayout.getTabAt(2).setCustomView(tabThree);

        TextView tabFour = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabFour.setText(R.string.tab_four);
        tabFour.setGravity(Gravity.CENTER_HORIZONTAL);
        tabFour.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ico_tel, 0, 0);
        tabLayout.getTabAt(3).setCustomView(tabFour);

        TextView tabArea = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        // Unlike the other tabs, this label is a literal string rather than a string resource.
        tabArea.setText("\b\b\b\bAREA\b\b\b\b\bRISERVATA");
        tabArea.setGravity(Gravity.CENTER_HORIZONTAL);
        tabArea.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_logobacheca, 0, 0);
        tabLayout.getTabAt(4).setCustomView(tabArea);




    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(new OneFragment(), "UNO");
        adapter.addFrag(new TwoFragment(), "DUE");
        adapter.addFrag(new ThreeFragment(), "TRE");
        adapter.addFrag(new FourFragment(), "QUATTRO");
        // Only the exact value "0" means logged out; any other stored value selects FiveFragment.
        // Both branches use the title "CINQUE", so the position stays the same.
        if (configVars.loggedIn.equals("0")){
        Log.d("PASSO", "CONTROLLO PASSAGGIO");
            adapter.addFrag(new loginFragment(), "CINQUE");
        } else {
            Log.d("PASSO", "CONTROLLO PASSAGGIO 2 ");
        adapter.addFrag(new FiveFragment(), "CINQUE");
        }
        viewPager.setAdapter(adapter);


    }

    /**
     * Keeps fragments and titles in two parallel lists that addFrag fills together, so one
     * position indexes both. Every fragment is created up front and added before setAdapter.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Position must be within 0 to getCount()-1. The pager only asks for those, and the
            // list throws outside them.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

               @Override
        public CharSequence getPageTitle(int position) {
            // These titles ("UNO", "DUE"…) are what setupWithViewPager uses at first, before
            // setupTabIcons replaces each tab's view.
            return mFragmentTitleList.get(position);
        }
    }


}
