package com.renmeno.mdc;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.renmeno.android.lib.vpn.AVpnProfile;
import com.renmeno.android.lib.vpn.State;
import com.renmeno.android.lib.vpn.VpnController;
import com.renmeno.android.lib.vpn.VpnControllerListener;
import com.renmeno.mdc.dialog.MessageDialog;
import com.renmeno.mdc.support.R;
import com.renmeno.sync.AppConfig;
import com.renmeno.sync.ServerMessageHandler;

import java.util.Vector;

/**
 * The lists of the main screen, chosen by the "type" extra: 3 required apps, 4 blocked apps,
 * 5 VPN profiles, 6 history. Rows run their action (install, uninstall, VPN on/off, detail).
 */
public class ListViewActivity extends ListActivity implements VpnControllerListener {
    int type;
    private ProgressDialog progress;
    private MessageDialog activationDialog;
    private VpnController controller;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listlayout);
        this.type = getIntent().getIntExtra("type", 6);
        findViewById(R.id.listTitleTextView).setVisibility(View.GONE);
        ((TextView) findViewById(android.R.id.empty)).setText(AppConfig.getInstance().emptyListText);
        final AppConfig conf = AppConfig.getInstance();
        setTitle(this.type == 3 ? conf.statusWhiteText : this.type == 4 ? conf.statusBlackText
                : this.type == 5 ? "VPN" : conf.historyText);
        if (this.type == 5) {
            this.controller = (VpnController) MDService.getEnterpriseManager().getBackupManager();
            this.controller.setListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showList();
    }

    @Override
    protected void onDestroy() {
        if (this.controller != null) {
            this.controller.setListener(null);
        }
        hideProgress();
        super.onDestroy();
    }

    private void showList() {
        final ServerMessageHandler manager = MDService.getInstance().getManager();
        ListAdapter adapter = null;
        if (this.type == 5) {
            adapter = new VpnProfileListAdapter(this, this, this.controller.getProfiles(), this.controller);
        } else if (this.type == 3) {
            adapter = new MessageListAdapter(this, this, manager.getSWPolicy().listRequired());
        } else if (this.type == 4) {
            adapter = new MessageListAdapter(this, this, manager.getSWPolicy().listBlacklisted());
        } else if (this.type == 6) {
            adapter = new HistoryListAdapter(this, this, new Vector(manager.getHistoryStore().getEntries()));
        }
        setListAdapter(adapter);
    }

    static void showProgress(final ListViewActivity activity) {
        if (activity.activationDialog != null) {
            activity.activationDialog.dialog.dismiss();
            activity.activationDialog = null;
        }
        if (activity.progress == null) {
            activity.progress = ProgressDialog.show(activity, "", "", true);
        }
    }

    static void showProgress(final ListViewActivity activity, final String text) {
        showProgress(activity);
        activity.progress.setMessage(text);
    }

    /**
     * Asks for the user name and password of a VPN profile; a field left empty before is marked.
     */
    static void showActivationDialog(final ListViewActivity activity, final VpnController controller,
            final AVpnProfile profile, final boolean userMissing, final boolean passwordMissing) {
        if (activity.activationDialog != null) {
            activity.activationDialog.dialog.dismiss();
        }
        final AppConfig conf = AppConfig.getInstance();
        final MessageDialog dialog = new MessageDialog(activity);
        dialog.titleView.setText(profile.title);
        dialog.detailView.setVisibility(View.GONE);
        dialog.firstPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT);
        dialog.firstPasswordInput.setHint(conf.userNameHint);
        dialog.firstPasswordInput.setText(profile.username);
        dialog.secondPasswordInput.setHint(conf.passwordHint);
        if (userMissing) {
            dialog.firstPasswordInput.setError(conf.userNameHint);
        }
        if (passwordMissing) {
            dialog.secondPasswordInput.setError(conf.passwordRequiredMessage);
        }
        dialog.primaryButton.setText(conf.okLabel);
        dialog.primaryButton.setOnClickListener(new ActivateProfileClickListener(activity, dialog, controller, profile));
        dialog.cancelButton.setText(conf.cancelLabel);
        dialog.dialog.show();
        activity.activationDialog = dialog;
    }

    private synchronized void hideProgress() {
        if (this.progress != null) {
            this.progress.dismiss();
            this.progress = null;
        }
    }

    /** Ends the progress of a row action; callable from any thread. */
    final void dismissProgress() {
        runOnUiThread(this::hideProgress);
    }

    /** Ends the progress and shows the list again with the new state. */
    final void restart() {
        runOnUiThread(() -> {
            hideProgress();
            showList();
        });
    }

    @Override
    public void onError(final int result) {
        restart();
        runOnUiThread(() -> MessageDialog.showMessage(this, AppConfig.getInstance().errorTitle,
                AppConfig.getInstance().genericErrorMessage));
    }

    @Override
    public void onConnectionStateChanged(final State connectionState) {
        // Connecting and disconnecting keep the progress; every settled state shows the list.
        switch (VpnStateSwitchMap.STATE_CASES[connectionState.ordinal()]) {
        case 1:
        case 2:
            break;
        default:
            restart();
            break;
        }
    }
}
