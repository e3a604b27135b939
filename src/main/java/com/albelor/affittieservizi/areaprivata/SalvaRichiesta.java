/*
 * Shows a screen with two choices: Avanti opens FormRichiesta to fill in another request, and
 * Salta opens MainActivity. Touching the top layout hides the soft keyboard. Its behaviour matches
 * RegistrazioneRichiesta; only the layout it inflates differs.
 */
package com.albelor.affittieservizi.areaprivata;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.albelor.affittieservizi.agenziaaffittieservizi.MainActivity;
import com.albelor.affittieservizi.agenziaaffittieservizi.R;

public class SalvaRichiesta extends AppCompatActivity {

	LinearLayout layout;
	Button btnAvanti, btnSalta;

	boolean avanti = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.salva_richiesta);
		layout = (LinearLayout) findViewById(R.id.linear_top);
		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard(v);
				// The touch is left unconsumed, so child views can still react to it.
				return false;
			}
		});

		btnAvanti = (Button)findViewById(R.id.btnAvanti);
		btnAvanti.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent m = new Intent(getApplicationContext(), FormRichiesta.class);
				// This activity is not finished, so after the form the user can come back here
				// with back.
				startActivity(m);
			}
		});

		btnSalta = (Button)findViewById(R.id.btnSalta);
		btnSalta.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent m = new Intent(getApplicationContext(), MainActivity.class);
				// Goes to the main screen and leaves this activity on the back stack.
				startActivity(m);
			}
		});

	}

	protected void hideKeyboard(View view)
	{
		InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Uses the touched view's window token to close the keyboard for this window.
		in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

}
