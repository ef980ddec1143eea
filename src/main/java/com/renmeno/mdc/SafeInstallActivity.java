/*
 * Install prompt for a file described by the launching intent's extras: it sets a title, offers a
 * store button only when both store checks pass, and wires a local install button, with listeners
 * that receive this activity or the bundle. Without extras it logs a warning and finishes at once.
 * A receiver for its own action string is registered on resume and unregistered on stop. Back is
 * blocked, and showProgress and hideProgress manage a single progress dialog.
 */
package com.renmeno.mdc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renmeno.android.lib.common.ACTPushNotification;
import com.renmeno.location.Logger;
import com.renmeno.mdc.support.R;

public class SafeInstallActivity extends Activity {
    /**
     * Package-private; both stay null when the bundle lacks these keys.
     */
    String filePath, downloadServerName;
    private ProgressDialog progressDialog;
    private BroadcastReceiver receiver = new ActivityFinishReceiver(this);
    private boolean registered = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.safe_install);

        final Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            this.filePath = bundle.getString("PARAM_FILE_PATH");
            this.downloadServerName = bundle.getString("PARAM_DOWNLOAD_SERVER_NAME");

            ((TextView) findViewById(R.id.installTitle)).setText(bundle.getInt("PARAM_TITLE_RES_ID",
                    R.string.install_extra));

            final Button storeButton = (Button) findViewById(R.id.installStoreButton);
            // the store button is only offered when both checks pass
            if (ACTPushNotification.isStoreAvailable(this) && ACTPushNotification.isStoreInstallAllowed(this)) {
                storeButton.setOnClickListener(new MarketLinkClickListener(this, bundle));
            } else {
                storeButton.setVisibility(View.GONE);
            }

            findViewById(R.id.installLocalButton).setOnClickListener(new InstallServiceDownloadClickListener(this));

        } else {
            Logger.warning("SafeInstallActivity empty bundle");
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!this.registered) {
            // Registered on resume but unregistered only on stop, so a page that is paused yet
            // still visible keeps receiving the broadcast.
            registerReceiver(this.receiver, new IntentFilter("com.renmeno.mdc.SafeInstallActivity"));
            this.registered = true;
        }
    }

    @Override
    protected void onStop() {
        if (this.registered) {
            unregisterReceiver(this.receiver);
            this.registered = false;
        }
        super.onStop();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            /* disallow back */
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // progress dialog utils
    final synchronized void showProgress(final String text) {
        // A call while a dialog already exists keeps the first dialog and its text.
        if (this.progressDialog == null) {
            this.progressDialog = ProgressDialog.show(this, "", text);
        }
    }

    final synchronized void hideProgress() {
        // Any exception from dismissing is swallowed, and the field is cleared either way, so the
        // next showProgress creates a new dialog.
        try {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        } catch (final Exception e) {
            // ignore
        }
        this.progressDialog = null;
    }

}
