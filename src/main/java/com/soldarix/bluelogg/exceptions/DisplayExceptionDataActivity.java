/*
 * Shows the crash report passed in the "error" extra and offers two actions: share the app log
 * file or close the screen. The share button is enabled only if applog.txt exists in the app's
 * private files directory.
 */
package com.soldarix.bluelogg.exceptions;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.logger.LogManager;

import java.io.File;

public class DisplayExceptionDataActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exception_view);
		TextView txtErr = findViewById(R.id.error);
		txtErr.setText(getIntent().getStringExtra("error"));
		File logfile = new File( this.getFilesDir(), "applog.txt");
		// Existence is checked once at creation, so a log written afterwards leaves the button
		// disabled.
		findViewById(R.id.btn_share_log).setEnabled(logfile.exists());
		findViewById(R.id.btn_share_log).setOnClickListener(view -> {
			LogManager.shareLogFile(this, logfile);
		});
		findViewById(R.id.btn_close).setOnClickListener(view -> {
			finish();
		});
	}
}
