/*
 * Shows a white splash with the logo for two seconds, then holds the player on this screen until
 * the phone-state and storage permissions are granted, and only then starts the fytx2 activity.
 * permissionGateStart and the resume, focus and permission-result callbacks all call
 * permissionGateAdvance, which checks the gate flags and either requests the missing permissions
 * in one batch or launches fytx2 and finishes. A denial or cancel shows a retry screen with a
 * settings shortcut and stops further requests until the player taps retry.
 */
package com.zalrilin.fytx;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmebex.sanguo15.R;

import java.util.ArrayList;

public class WelcomeView extends Activity implements View.OnClickListener {

	private static final int PERMISSION_REQUEST_TELEPHONY_STORAGE = 22849;
	private static final String PERMISSION_GATE_TAG = "PermissionGate";
	/**
	 * Ready is set after the splash delay, Started after fytx2 is launched, Pending while a
	 * permission dialog is open, Resumed between onResume and onPause, and Denied after a refusal
	 * until retry is tapped.
	 */
	private boolean permissionGateReady;
	private boolean permissionGateStarted;
	private boolean permissionGatePending;
	private boolean permissionGateResumed;
	private boolean permissionGateDenied;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout.LayoutParams paramslayout = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		paramslayout.gravity=Gravity.CENTER;
		LinearLayout framelayout = new LinearLayout(this);
		framelayout.setGravity(Gravity.CENTER);
		framelayout.setLayoutParams(paramslayout);
		framelayout.setBackgroundColor(Color.WHITE);

		ImageView view = new ImageView(this);
		view.setImageResource(R.drawable.logo);
		framelayout.addView(view);
		setContentView(framelayout);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				permissionGateStart();
			}
		}, 2000);
	}

	/**
	 * Batch-request READ_PHONE_STATE/WRITE_EXTERNAL_STORAGE through the framework permission API
	 * before starting the engine Activity.
	 */
	private void permissionGateAdvance() {
		// Because several callbacks call this method, the Started flag makes sure fytx2 is
		// launched once. The Ready flag keeps the splash on screen for its full two seconds even
		// though onResume calls this method earlier. Below Android 6.0 the permission check is
		// skipped.
		if (!permissionGateReady || permissionGateStarted || isFinishing()) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Requests are made only while the activity is resumed and focused, with no dialog
			// already open and no refusal pending a retry.
			if (isDestroyed() || !permissionGateResumed || !hasWindowFocus() || permissionGatePending || permissionGateDenied) {
				return;
			}
			String[] missing = permissionGateMissing();
			if (missing.length != 0) {
				permissionGatePending = true;
				Log.i(PERMISSION_GATE_TAG, "Requesting missing phone/storage permissions in one batch");
				ActivityCompat.requestPermissions(this, missing, PERMISSION_REQUEST_TELEPHONY_STORAGE);
				return;
			}
		}
		permissionGateStarted = true;
		Log.i(PERMISSION_GATE_TAG, "Permissions ready; starting original engine Activity");
		startActivity(new Intent(WelcomeView.this, fytx2.class));
		finish();
	}

	private String[] permissionGateMissing() {
		ArrayList<String> missing = new ArrayList<String>();
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			missing.add(Manifest.permission.READ_PHONE_STATE);
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		// Returns an empty array when both permissions are granted, and otherwise only the ones
		// still missing.
		return missing.toArray(new String[missing.size()]);
	}

	private void permissionGateShowRetry() {
		if (isFinishing() || isDestroyed()) {
			return;
		}
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundColor(Color.WHITE);
		TextView hint = new TextView(this);
		hint.setText("电话状态及存储权限尚未确认。请点击重试授权；如果已选择不再询问，可打开应用设置手动允许，返回后再点击重试。");
		hint.setTextColor(Color.BLACK);
		hint.setGravity(Gravity.CENTER);
		layout.addView(hint);
		Button retry = new Button(this);
		retry.setText("重试授权");
		retry.setId(1);
		retry.setOnClickListener(this);
		layout.addView(retry);
		Button settings = new Button(this);
		settings.setText("打开应用设置");
		settings.setId(2);
		settings.setOnClickListener(this);
		layout.addView(settings);
		setContentView(layout);
	}

	@Override
	public void onClick(View view) {
		// Button taps are ignored while a dialog is open or after the launch. Id 2 opens this
		// app's system settings page and id 1 clears the denial and tries again.
		if (permissionGatePending || permissionGateStarted) {
			return;
		}
		int id = view.getId();
		if (id == 2) {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.fromParts("package", getPackageName(), null));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, "请在系统设置的应用权限中允许电话状态及存储权限，然后返回重试。", Toast.LENGTH_LONG).show();
			}
			return;
		}
		if (id == 1) {
			permissionGateDenied = false;
			permissionGateAdvance();
		}
	}

	@Override
	protected void onPause() {
		// Clearing this flag stops a request from being made while the activity is in the
		// background, for example while the system settings page is open.
		permissionGateResumed = false;
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != PERMISSION_REQUEST_TELEPHONY_STORAGE || !permissionGatePending) {
			return;
		}
		permissionGatePending = false;
		// A cancelled dialog can return two empty arrays. That passes the length and grant checks,
		// so the fresh recheck of missing permissions decides the result.
		boolean ok = permissions != null && grantResults != null && permissions.length == grantResults.length;
		if (ok) {
			for (int grant : grantResults) {
				ok = ok && grant == PackageManager.PERMISSION_GRANTED;
			}
			ok = ok && permissionGateMissing().length == 0;
		}
		if (ok) {
			permissionGateAdvance();
			return;
		}
		permissionGateDenied = true;
		Log.i(PERMISSION_GATE_TAG, "Permission denied/cancelled; engine remains stopped until explicit retry");
		permissionGateShowRetry();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When the player returns from the settings page, this continues the gate, which launches
		// fytx2 if the permissions were granted there.
		permissionGateResumed = true;
		permissionGateAdvance();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus usually comes back when the permission dialog closes, which is why regaining focus
		// also tries to advance.
		if (hasFocus) {
			permissionGateAdvance();
		}
	}

	public void permissionGateStart() {
		// Called from the splash delay. Until it runs, every other call to permissionGateAdvance
		// does nothing.
		permissionGateReady = true;
		permissionGateAdvance();
	}

}
