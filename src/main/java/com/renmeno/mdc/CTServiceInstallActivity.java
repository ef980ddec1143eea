package com.renmeno.mdc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.renmeno.android.lib.PlatformFactory;
import com.renmeno.mdc.support.R;

/**
 * Install page of the remote-control helper service: the APK is downloaded to filePath on start
 * and the install button hands it to the installer. ApkInstallTask closes the page (type 1000)
 * once the package is added; a failed download closes it at once.
 */
public class CTServiceInstallActivity extends Activity {
    String filePath;
    private ProgressDialog progressDialog;
    private final BroadcastReceiver receiver = new InstallFinishReceiver(this);

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.safe_install);
        // Registered for the page's whole life, so the finish broadcast is not lost while the
        // installer is in front.
        registerReceiver(this.receiver, new IntentFilter("com.renmeno.mdc.CTServiceInstallActivity"));
        this.filePath = getIntent().getStringExtra("BROADCAST_FILE_PATH");
        ((TextView) findViewById(R.id.installTitle)).setText(R.string.install_ct_service);
        findViewById(R.id.installStoreButton).setVisibility(View.GONE);
        findViewById(R.id.installLocalButton).setOnClickListener(new InstallClickListener(this));
        this.progressDialog = ProgressDialog.show(this, "", getString(R.string.install_ct_service_download));
        new PermissionDownloadThread(this).start();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(this.receiver);
        dismissProgress();
        super.onDestroy();
    }

    /** The helper's APK on the download server, for this platform's signature. */
    static String getPermissionUrl(final CTServiceInstallActivity activity) {
        return activity.getString(R.string.download_server) + "/?id=CTRemoteControlService"
                + PlatformFactory.getSignatureHash(activity, "android");
    }

    final synchronized void dismissProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }
}
