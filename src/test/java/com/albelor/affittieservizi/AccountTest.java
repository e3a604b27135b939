/*
 * Robolectric tests of the account flows: logging in from the reserved tab of MainActivity, from
 * Login and from MainActivity_OLD, registering, choosing a new password and logging out. Each test
 * drives the screens by clicks and text and follows the activities they start through prossima. It
 * then checks the shared preferences and the client record kept by ServizioAgenzia.attivo(). The
 * helpers moduloLogin, scrivi and prossima are static so that AreaRiservataTest can reuse them.
 */
package com.albelor.affittieservizi;

import static com.albelor.affittieservizi.SchedePubblicheTest.areaRiservata;
import static com.albelor.affittieservizi.SchedePubblicheTest.avvio;
import static com.albelor.affittieservizi.SchedePubblicheTest.lanciatore;
import static com.albelor.affittieservizi.SchedePubblicheTest.scheda;
import static com.albelor.affittieservizi.SchedePubblicheTest.testo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.albelor.affittieservizi.agenziaaffittieservizi.Login;
import com.albelor.affittieservizi.agenziaaffittieservizi.MainActivity;
import com.albelor.affittieservizi.agenziaaffittieservizi.MainActivity_OLD;
import com.albelor.affittieservizi.agenziaaffittieservizi.R;
import com.albelor.affittieservizi.areaprivata.FormRichiesta;
import com.albelor.affittieservizi.areaprivata.NuovaPassword;
import com.albelor.affittieservizi.areaprivata.Registrazione;
import com.albelor.affittieservizi.areaprivata.RegistrazioneRichiesta;
import com.albelor.affittieservizi.areaprivata.sysConfig;
import com.albelor.affittieservizi.fragments.FiveFragment;
import com.albelor.affittieservizi.fragments.loginFragment;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servizio.ServizioAgenzia;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends Prova {

    /** The reserved tab of MainActivity, once the user has chosen it. */
    static View moduloLogin(MainActivity main) {
        // Tab 4 holds the login form while logged out and the board once logged in, so the same
        // lookup serves both. The first and the logout tests check which fragment sits at item 4.
        return scheda(main, 4).getView();
    }

    static void scrivi(View radice, int id, String testo) {
        ((EditText) radice.findViewById(id)).setText(testo);
    }

    static Intent prossima(Activity activity) {
        // peekNextStartedActivity only looks, so the poll leaves the intent queued until
        // getNextStartedActivity takes it. Each call therefore returns the next started activity
        // in order, and a second call moves on to the one after.
        attendi(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void loginFromTheReservedTabOpensTheBoard() {
        String email = registra("segreta");
        MainActivity main = avvio(lanciatore()).get();
        View modulo = moduloLogin(main);
        scrivi(modulo, R.id.email, email);
        scrivi(modulo, R.id.psw, "segreta");
        modulo.findViewById(R.id.btnLogin).performClick();

        // A successful login restarts MainActivity with "1" under the fromLogin extra instead of
        // switching tabs in place.
        Intent riaperta = prossima(main);
        assertEquals(MainActivity.class.getName(), riaperta.getComponent().getClassName());
        assertEquals("1", riaperta.getStringExtra(sysConfig.fromLogin));
        assertEquals(email, preferenze().getString("username", ""));
        assertEquals("segreta", preferenze().getString("password", ""));
        // loggedIn is polled, while username and password are read at once, so the test does not
        // rely on loggedIn being written before MainActivity is started.
        attendi(() -> "1".equals(preferenze().getString("loggedIn", "0")));
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token the login stored in the preferences must equal both the device token and the
        // one the service recorded for the client. The login also subscribes to the "news" topic.
        assertEquals(token, preferenze().getString("google_device_token", ""));
        assertEquals(token, ServizioAgenzia.attivo().clienti.get(email).token);
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("news"));

        MainActivity bacheca = avvio(riaperta).get();
        ViewPager pager = bacheca.findViewById(R.id.viewpager);
        // Opened with that intent, MainActivity puts the board fragment FiveFragment at item 4.
        assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(4) instanceof FiveFragment);
    }

    @Test
    public void loginFormShowsWhatIsWrong() {
        String email = registra("segreta");
        MainActivity main = avvio(lanciatore()).get();
        View modulo = moduloLogin(main);

        // With both fields empty the warning shows right after the click, with no wait. The
        // service's answers below are awaited with attendi instead.
        modulo.findViewById(R.id.btnLogin).performClick();
        assertEquals(View.VISIBLE, modulo.findViewById(R.id.campiObb).getVisibility());

        // An address the service does not know gets the email message and hides the empty-fields
        // warning again.
        scrivi(modulo, R.id.email, nuovaEmail());
        scrivi(modulo, R.id.psw, "segreta");
        modulo.findViewById(R.id.btnLogin).performClick();
        attendi(() -> modulo.findViewById(R.id.loginIncorretto).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.login_incorretto_email), testo(modulo, R.id.loginIncorretto_txt));
        assertEquals(View.GONE, modulo.findViewById(R.id.campiObb).getVisibility());

        scrivi(modulo, R.id.email, email);
        scrivi(modulo, R.id.psw, "sbagliata");
        modulo.findViewById(R.id.btnLogin).performClick();
        attendi(() -> testo(modulo, R.id.loginIncorretto_txt).equals(main.getString(R.string.psw_incorretto)));
        // A wrong password starts no activity and leaves loggedIn and password at their defaults,
        // so nothing of the failed attempt is kept.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("0", preferenze().getString("loggedIn", "0"));
        assertEquals("no_psw", preferenze().getString("password", "no_psw"));
    }

    @Test
    public void storedCredentialsLogInByThemselves() {
        String email = registra("segreta");
        // With credentials already in the preferences, opening the reserved area fills the email
        // field and logs in without a click.
        preferenze().edit().putString("username", email).putString("password", "segreta").commit();
        MainActivity main = avvio(areaRiservata()).get();
        assertEquals(email, testo(moduloLogin(main), R.id.email));
        assertEquals("1", prossima(main).getStringExtra(sysConfig.fromLogin));
    }

    @Test
    public void registrationLogsInAndOffersTheFirstSearch() {
        MainActivity main = avvio(lanciatore()).get();
        moduloLogin(main).findViewById(R.id.btnRegistration).performClick();
        Intent apri = prossima(main);
        assertEquals(Registrazione.class.getName(), apri.getComponent().getClassName());

        Registrazione registrazione = Robolectric.buildActivity(Registrazione.class, apri).setup().get();
        View pagina = registrazione.findViewById(R.id.linear_top);
        String email = nuovaEmail();
        scrivi(pagina, R.id.nome, "Anna");
        scrivi(pagina, R.id.cognome, "Bianchi");
        scrivi(pagina, R.id.email, email);
        scrivi(pagina, R.id.psw, "segreta");
        scrivi(pagina, R.id.telefono, "061234567");
        registrazione.findViewById(R.id.btnAvanti).performClick();
        // Every text field is filled here, so the warning comes from the unchecked privacy box.
        assertEquals(View.VISIBLE, registrazione.findViewById(R.id.campiObbligatori).getVisibility());

        ((CheckBox) registrazione.findViewById(R.id.privacy)).setChecked(true);
        registrazione.findViewById(R.id.btnAvanti).performClick();
        Intent riservata = prossima(registrazione);
        assertEquals(MainActivity.class.getName(), riservata.getComponent().getClassName());
        assertEquals(email, preferenze().getString("username", ""));

        // The MainActivity started after a registration opens RegistrazioneRichiesta on its own.
        // From there btnAvanti leads to FormRichiesta and btnSalta back to MainActivity.
        MainActivity dopo = avvio(riservata).get();
        Intent richiesta = prossima(dopo);
        assertEquals(RegistrazioneRichiesta.class.getName(), richiesta.getComponent().getClassName());

        RegistrazioneRichiesta offerta = Robolectric.buildActivity(RegistrazioneRichiesta.class, richiesta).setup().get();
        offerta.findViewById(R.id.btnAvanti).performClick();
        assertEquals(FormRichiesta.class.getName(), prossima(offerta).getComponent().getClassName());
        offerta.findViewById(R.id.btnSalta).performClick();
        assertEquals(MainActivity.class.getName(), prossima(offerta).getComponent().getClassName());
    }

    @Test
    public void registrationRefusesAnEmailAlreadyRegistered() {
        String email = registra("segreta");
        Registrazione registrazione = Robolectric.buildActivity(Registrazione.class).setup().get();
        View pagina = registrazione.findViewById(R.id.linear_top);
        scrivi(pagina, R.id.nome, "Anna");
        scrivi(pagina, R.id.cognome, "Bianchi");
        scrivi(pagina, R.id.email, email);
        scrivi(pagina, R.id.psw, "altra");
        scrivi(pagina, R.id.telefono, "061234567");
        ((CheckBox) registrazione.findViewById(R.id.privacy)).setChecked(true);
        registrazione.findViewById(R.id.btnAvanti).performClick();
        // An address already registered shows loginIncorretto and starts nothing, even with the
        // privacy box checked.
        attendi(() -> registrazione.findViewById(R.id.loginIncorretto).getVisibility() == View.VISIBLE);
        assertNull(shadowOf(registrazione).getNextStartedActivity());
        scrivi(pagina, R.id.nome, "");
        registrazione.findViewById(R.id.btnAvanti).performClick();
        assertEquals(View.VISIBLE, registrazione.findViewById(R.id.campiObbligatori).getVisibility());

        // onClickPrivacy is called with a null view and is expected to open privacy_url in an
        // ACTION_VIEW intent.
        registrazione.onClickPrivacy(null);
        Intent privacy = shadowOf(registrazione).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(Uri.parse(sysConfig.privacy_url), privacy.getData());
    }

    @Test
    public void newPasswordChangesItOnTheServiceAndLogsIn() {
        String email = registra("vecchia");
        // The stored password differs from the registered one, so the automatic login at start
        // fails and shows loginIncorretto before any input.
        preferenze().edit().putString("username", email).putString("password", "dimenticata").commit();
        MainActivity main = avvio(lanciatore()).get();
        View modulo = moduloLogin(main);
        attendi(() -> modulo.findViewById(R.id.loginIncorretto).getVisibility() == View.VISIBLE);
        scrivi(modulo, R.id.email, "");
        modulo.findViewById(R.id.txt_nuova_psw_link).performClick();
        // The new-password link needs an email: with the field empty it shows emailVuotaIncorretto
        // and starts nothing.
        assertEquals(View.VISIBLE, modulo.findViewById(R.id.emailVuotaIncorretto).getVisibility());

        scrivi(modulo, R.id.email, email);
        modulo.findViewById(R.id.txt_nuova_psw_link).performClick();
        Intent apri = prossima(main);
        assertEquals(NuovaPassword.class.getName(), apri.getComponent().getClassName());
        // The link starts exactly one activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        NuovaPassword nuova = Robolectric.buildActivity(NuovaPassword.class, apri).setup().get();
        scrivi(nuova.findViewById(R.id.linear_top), R.id.psw, "nuova");
        scrivi(nuova.findViewById(R.id.linear_top), R.id.ripeti_psw, "diversa");
        nuova.findViewById(R.id.btnAvanti).performClick();
        attendi(() -> nuova.findViewById(R.id.pswIncorretto).getVisibility() == View.VISIBLE);
        // Mismatched passwords show pswIncorretto and leave the service's password as "vecchia".
        assertEquals("vecchia", ServizioAgenzia.attivo().clienti.get(email).password);

        scrivi(nuova.findViewById(R.id.linear_top), R.id.ripeti_psw, "nuova");
        nuova.findViewById(R.id.btnAvanti).performClick();
        Intent dopo = prossima(nuova);
        assertEquals("nuova", ServizioAgenzia.attivo().clienti.get(email).password);
        // Once the service has the new password, the next intent carries it as the pswReg extra.
        assertEquals("nuova", dopo.getStringExtra("pswReg"));

        MainActivity riaperta = avvio(dopo).get();
        // MainActivity copies pswReg into the password field, logs in with it and stores it in the
        // preferences.
        assertEquals("nuova", testo(moduloLogin(riaperta), R.id.psw));
        assertEquals("1", prossima(riaperta).getStringExtra(sysConfig.fromLogin));
        assertEquals("nuova", preferenze().getString("password", ""));
    }

    @Test
    public void newPasswordForAnUnknownEmailIsRefused() {
        Intent intent = new Intent().putExtra("email", nuovaEmail());
        NuovaPassword nuova = Robolectric.buildActivity(NuovaPassword.class, intent).setup().get();
        scrivi(nuova.findViewById(R.id.linear_top), R.id.psw, "nuova");
        scrivi(nuova.findViewById(R.id.linear_top), R.id.ripeti_psw, "nuova");
        nuova.findViewById(R.id.btnAvanti).performClick();
        // An unknown address gets loginIncorretto, and no activity is started.
        attendi(() -> nuova.findViewById(R.id.loginIncorretto).getVisibility() == View.VISIBLE);
        assertNull(shadowOf(nuova).getNextStartedActivity());
    }

    @Test
    public void logoutForgetsTheCredentialsAndShowsTheLoginForm() {
        String email = registra("segreta");
        accedi(email, "segreta");
        MainActivity main = avvio(areaRiservata()).get();
        View bacheca = moduloLogin(main);
        bacheca.findViewById(R.id.btnLogout).performClick();

        // Logout writes back the sysConfig defaults rather than removing the keys, which is why
        // reads with "" as default still return "user", "no_psw" and "0".
        assertEquals("user", preferenze().getString("username", ""));
        assertEquals("no_psw", preferenze().getString("password", ""));
        assertEquals("0", preferenze().getString("loggedIn", ""));
        // The activity started by logout lands on item 4, which now holds the login fragment.
        MainActivity dopo = avvio(prossima(main)).get();
        ViewPager pager = dopo.findViewById(R.id.viewpager);
        assertEquals(4, pager.getCurrentItem());
        assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(4) instanceof loginFragment);
    }

    @Test
    public void loginScreenFollowsTheSameRules() {
        String email = registra("segreta");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        View pagina = login.findViewById(R.id.linear_top);
        pagina.findViewById(R.id.btnLogin).performClick();
        // Login validates the same way as the tab: empty fields at once, a wrong password after
        // the service answers, and nothing stored on failure.
        assertEquals(View.VISIBLE, pagina.findViewById(R.id.campiObb).getVisibility());

        scrivi(pagina, R.id.email, email);
        scrivi(pagina, R.id.psw, "sbagliata");
        pagina.findViewById(R.id.btnLogin).performClick();
        attendi(() -> testo(pagina, R.id.loginIncorretto_txt).equals(login.getString(R.string.psw_incorretto)));
        assertEquals("no_psw", preferenze().getString("password", "no_psw"));

        login.onClickNuovaPsw(null);
        Intent nuova = shadowOf(login).getNextStartedActivity();
        assertEquals(NuovaPassword.class.getName(), nuova.getComponent().getClassName());
        // onClickNuovaPsw passes the typed email as the "email" extra of NuovaPassword and starts
        // only that activity.
        assertEquals(email, nuova.getStringExtra("email"));
        assertNull(shadowOf(login).getNextStartedActivity());

        scrivi(pagina, R.id.psw, "segreta");
        pagina.findViewById(R.id.btnLogin).performClick();
        assertEquals(MainActivity.class.getName(), prossima(login).getComponent().getClassName());
        assertEquals(email, preferenze().getString("username", ""));
    }

    @Test
    public void oldStartScreenLogsInByItselfOrLetsChoose() {
        String email = registra("segreta");
        preferenze().edit().putString("username", email).putString("password", "segreta").commit();
        MainActivity_OLD vecchia = Robolectric.buildActivity(MainActivity_OLD.class).setup().get();
        // With stored credentials, MainActivity_OLD starts MainActivity during setup without any
        // click.
        assertEquals(MainActivity.class.getName(), prossima(vecchia).getComponent().getClassName());

        vecchia.onClickAvanti(null);
        assertEquals(MainActivity.class.getName(), shadowOf(vecchia).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(vecchia).getNextStartedActivity());
        // The default -1 makes this check prove that 0 was written. In the last line, the default
        // 0 makes the check prove that a non-zero value was written.
        assertEquals(0, preferenze().getInt("areaPrivata", -1));
        vecchia.onClickLogin(null);
        assertEquals(Login.class.getName(), shadowOf(vecchia).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(vecchia).getNextStartedActivity());
        assertFalse(preferenze().getInt("areaPrivata", 0) == 0);
    }
}
