package com.renmeno.mdc;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renmeno.android.lib.AMessagingObserver.MessagingEvent;
import com.renmeno.android.lib.common.ACTPushNotification;
import com.renmeno.android.lib.common.ConnectionState;
import com.renmeno.clientAPI.TaskRunner;
import com.renmeno.location.Logger;
import com.renmeno.mdc.dialog.MessageDialog;
import com.renmeno.mdc.support.R;
import com.renmeno.sync.AppConfig;
import com.renmeno.contacts.ContainerFacade;

import de.greenrobot.event.EventBus;
import me.grantland.widget.AutofitHelper;

/**
 * Main screen. It registers itself with MDService and rebuilds every button from the service
 * manager's state each time it is shown or its layout is recreated.
 */
public class MDActivity extends CTActivity {
    /**
     * One receiver per activity instance. onResume registers it and onPause unregisters it, and
     * receiverRegistered keeps those two calls balanced.
     */
    private BroadcastReceiver receiver = new MDActivityCommandReceiver(this);

    private boolean receiverRegistered = false;

    com.renmeno.mdc.dialog.MessageDialog messageDialog = null;
    com.renmeno.mdc.dialog.MessageDialog pushDialog = null;

    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        // requestWindowFeature has to run before setContentView, or the platform throws.
        this.requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);

        this.setContentView(R.layout.main);

        // Set before the service is started so the service can already reach this activity.
        // onDestroy clears it again.
        MDService.setActivity(this);

        this.startService(new Intent(this, MDService.class));

        // Extras are handled here as well as in onNewIntent, so an intent that creates the
        // activity still shows its dialog.
        this.handleIntent(getIntent());
        this.updateButtons();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        this.handleIntent(intent);
    }

    /**
     * Picks a dialog by the "type" extra. A missing bundle, a missing type (-1) or any value other
     * than 1, 2 or 4 shows nothing.
     */
    private void handleIntent(final Intent intent) {
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            final int type = extras.getInt("type", -1);
            final String msg = extras.getString("msg");
            final String title = extras.getString("title");
            // OK finishes the activity unless a "dont_hide" extra is present; its value does not
            // matter.
            final boolean finish = (extras.getString("dont_hide") == null);

            switch (type) {
                case 1:
                    com.renmeno.mdc.dialog.MessageDialog
                            .showDialog(
                                    this,
                                    title,
                                    msg,
                                    AppConfig.getInstance().textOk,
                                    new FinishOnClickListener(this, finish),
                                    null, null);
                    break;

                case 2:
                    // Only one push dialog is kept. An earlier one is dismissed before the field
                    // is replaced, so repeated pushes do not stack.
                    if (this.pushDialog != null) {
                        this.pushDialog.dialog.dismiss();
                    }

                    final ConnectionState connectionState = ConnectionState
                            .getInstance();

                    this.pushDialog = MessageDialog
                            .showDialog(
                                    this,
                                    null,
                                    msg,
                                    AppConfig.getInstance().textOk,
                                    new PositiveDialogClickListener(this,
                                            connectionState),
                                    AppConfig.getInstance().textCancel,
                                    new NegativeDialogClickListener(this,
                                            connectionState));
                    break;

                case 4:
                    final AppConfig conf = AppConfig.getInstance();
                    // Kept in messageDialog so that onPause and the result for request 1234 can
                    // dismiss it.
                    this.messageDialog = MessageDialog.showDialog(this,
                            conf.passwordPolicyTitle, conf.passwordPolicyMessage + "\r\n\r\n" + conf.passwordPolicyHint, AppConfig
                                    .getInstance().textOk,
                            new PasswordPolicyClickListener(this), null,
                            null);
                    break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration config) {
        super.onConfigurationChanged(config);

        // The layout is inflated again, so every button must be wired again.
        this.setContentView(R.layout.main);
        this.updateButtons();
    }

    /**
     * If the service or its manager is not up yet, every flag stays false. The web browser, secure
     * container and messaging buttons then end up disabled.
     */
    private void updateButtons() {
        boolean isWebLoaded = false;
        boolean hasSession = false;
        boolean isSyncing = false;
        boolean isConnected = false;
        boolean hasSipRegister = false;

        if ((MDService.getInstance() != null)
                && (MDService.getInstance().getManager() != null)) {
            isWebLoaded = MDService.getInstance().getManager().isWebLoaded();
            final ContainerFacade cf = MDService.getInstance().getManager()
                    .getSettingsStore();
            if (cf != null) {
                hasSession = cf.isSharePointAvailable();
                isSyncing = cf.isMessagingEnabled();
                isConnected = cf.isMessagingSecured();
            }

            hasSipRegister = MDService.getInstance().getManager()
                    .hasSipRegistration();
        }

        // The VPN button shows only below API 14, when the service exists and the enterprise
        // manager reports no VPN support. Otherwise it is INVISIBLE, so it still takes its layout
        // space.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                && (MDService.getInstance() != null)
                && !MDService.getEnterpriseManager()
                .isVpnSupported()) {
            this.setupButton(R.id.vpnButton, "VPN", 5);
            this.findViewById(R.id.vpnButton).setVisibility(View.VISIBLE);
        } else {
            this.findViewById(R.id.vpnButton).setVisibility(View.INVISIBLE);
        }

        this.setupButton(R.id.statusWhiteButton, AppConfig.getInstance().statusWhiteText, 3);
        this.setupButton(R.id.statusBlackButton, AppConfig.getInstance().statusBlackText,
                4);

        final String recStatus = AppConfig.getInstance().statusRecommendedText;
        final Button recButton = (Button) this.findViewById(R.id.statusRecommendedButton);
        recButton.setEnabled(true);
        recButton.setText(recStatus);
        // Autofit is applied only from API 11. Older versions get the plain text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            AutofitHelper.create(recButton).setMaxLines(1);
        }
        recButton.setOnClickListener(new RecommendedClickListener(
                this));

        this.setupButton(R.id.historyButton,
                AppConfig.getInstance().historyText, 6);

        final String webBrowser = AppConfig.getInstance().webBrowserText;
        final Button webBrowserButton = (Button) this
                .findViewById(R.id.webBrowserButton);
        // Re-enabled on every call because onResume reuses views that an earlier call may have
        // disabled. The checks at the end disable it again.
        webBrowserButton.setEnabled(true);
        webBrowserButton.setText(webBrowser);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            AutofitHelper.create(webBrowserButton).setMaxLines(1);
        }
        webBrowserButton
                .setOnClickListener(new OpenBrowserClickListener(this));

        final String secContainer = AppConfig.getInstance().secureContainerText;
        final Button secContainerButton = (Button) this
                .findViewById(R.id.secureContainerButton);
        secContainerButton.setEnabled(true);
        secContainerButton.setText(secContainer);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            AutofitHelper.create(secContainerButton).setMaxLines(1);
        }
        secContainerButton
                .setOnClickListener(new OpenSecureContainerClickListener(
                        this));

        // The label follows isConnected from the settings store.
        final String communicator = isConnected ? AppConfig.getInstance().messagingConnectedText
                : AppConfig.getInstance().messagingText;
        final Button communicatorButton = (Button) this
                .findViewById(R.id.messagingButton);
        communicatorButton.setEnabled(true);
        communicatorButton.setText(communicator);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            AutofitHelper.create(communicatorButton).setMaxLines(1);
        }
        communicatorButton
                .setOnClickListener(new OpenCommunicatorClickListener(
                        this));

        // enable/disable buttons
        if (!isWebLoaded) {
            this.findViewById(R.id.webBrowserButton).setEnabled(false);
        }
        if (!hasSession) {
            this.findViewById(R.id.secureContainerButton)
                    .setEnabled(false);
        }
        // Messaging stays enabled when either syncing or a SIP registration is present.
        if (!isSyncing && !hasSipRegister) {
            this.findViewById(R.id.messagingButton).setEnabled(false);
        }
    }

    /**
     * Sets the label, autofit and a list listener. The type number passes unchanged to
     * ListViewOpenClickListener. Enabled state is left as it is.
     */
    private void setupButton(final int id, final String text, final int type) {
        final Button b = (Button) this.findViewById(id);
        b.setText(text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            AutofitHelper.create(b).setMaxLines(1);
        }
        b.setOnClickListener(new ListViewOpenClickListener(this, type));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item ids 1, 2 and 3 must match the cases in onOptionsItemSelected.
        menu.add(0, 1, 0, AppConfig.getInstance().menuCheckStatusText);
        if ((MDService.getInstance() != null)
                && (MDService.getInstance().getManager() != null)) {
            final TaskRunner ps = MDService.getInstance().getManager()
                    .getPushClient();
            // "Push Info" is added only when the push client is an ACTPushNotification.
            if ((ps != null) && ps instanceof ACTPushNotification) {
                menu.add(0, 3, 0, "Push Info");
            }
        }
        menu.add(0, 2, 0, AppConfig.getInstance()
                .menuAboutText);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {
            case 1:
                // The manager check is skipped when the service is not up, but the status check
                // still starts.
                if ((MDService.getInstance() != null)
                        && (MDService.getInstance().getManager() != null)) {
                    MDService.getInstance().getManager().requestCheck();
                }
                this.startStatusCheck();
                ret = true;
                break;
            case 2:
                // Shown as-is when the package lookup fails.
                String version = "1.X.X";
                final PackageManager pm = this.getPackageManager();
                try {
                    final PackageInfo packageInfo = pm.getPackageInfo(
                            this.getPackageName(), 0);
                    version = packageInfo.versionName;
                } catch (final NameNotFoundException e) {
                }

                MessageDialog.showMessage(
                        this,
                        this.getResources()
                                .getString(R.string.title),
                        this.getResources().getString(R.string.about)
                                + " " + version);
                ret = true;
                break;
            case 3:
                // This item exists only if service and manager were present when the menu was
                // built, and the manager is read here on that basis.
                final TaskRunner ps = MDService.getInstance().getManager()
                        .getPushClient();
                if ((ps != null) && ps instanceof ACTPushNotification) {
                    final ACTPushNotification push = (ACTPushNotification) ps;
                    MessageDialog
                            .showDialog(
                                    this,
                                    "Push Info",
                                    push.getInfo(),
                                    AppConfig.getInstance().textOk,
                                    null,
                                    AppConfig.getInstance().textPushAction,
                                    new MenuItemClickListener(this, item),
                                    (Logger.isDebugEnabled() ? "Reconnect" : null),
                                    new NotificationClickListener(this,
                                            push, item));
                }
                ret = true;
                break;
        }

        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag prevents a second registration if onResume runs without a matching onPause.
        if (!this.receiverRegistered) {
            this.receiverRegistered = true;

            final IntentFilter filter = new IntentFilter(
                    "com.renmeno.mydevice.main.message");
            this.registerReceiver(this.receiver, filter);
        }

        this.updateButtons();
        if ((MDService.getInstance() != null)
                && (MDService.getEnterpriseManager() != null)) {
            // Runs on every resume. Any exception is logged and the resume continues.
            try {
                MDService.getEnterpriseManager().getPasswordPolicy()
                        .enforcePasswordChange(false);
            } catch (final Exception e) {
                Logger.warning(
                        "checkPasswordPolicyStatus " + "MDActivity resume",
                        e);
            }
        }

        this.refreshMessages();
        // A status check on resume is requested only when the manager exists.
        if ((MDService.getInstance() != null)
                && (MDService.getInstance().getManager() != null)) {
            MDService.getInstance().getManager().requestCheck();
            this.startStatusCheck();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregister in onStop, so onEventMainThread runs only between start and
        // stop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (this.receiverRegistered) {
            this.receiverRegistered = false;
            this.unregisterReceiver(this.receiver);
        }

        // Dismissed on pause; the field is cleared either way.
        if (this.messageDialog != null) {
            this.messageDialog.dialog.dismiss();
        }
        this.messageDialog = null;
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the static reference so the service no longer holds this activity.
        MDService.setActivity(null);
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        switch (requestCode) {
            // On cancel, a broadcast with type 10000 goes to the APasswordPolicy action after the
            // policy dialog is dismissed.
            case 1234:
                if (this.messageDialog != null) {
                    this.messageDialog.dialog.dismiss();
                }
                this.messageDialog = null;
                if (resultCode == RESULT_CANCELED) {
                    final Intent i = new Intent("com.renmeno.android.lib.APasswordPolicy");
                    i.putExtra("type", 10000);
                    this.sendBroadcast(i);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * EventBus calls this on the main thread. Only new-message events refresh the badge; other
     * types are ignored.
     */
    public void onEventMainThread(final MessagingEvent event) {
        switch (event.type) {
            case MessagingEventNewMessage:
                this.refreshMessages();
                break;
        }
    }

    private void refreshMessages() {
        // A new task is created on each call, so several may run at once.
        new MessagingBadgeTask(this).execute((Void) null);
    }

    MDActivityLoadTask loadTask = null;

    /**
     * Starts at most one load task while loadTask is set; onStatusCheckDone clears it when the task
     * is done.
     */
    private void startStatusCheck() {
        if (loadTask == null) {
            loadTask = new MDActivityLoadTask(this);
            loadTask.execute((Void) null);
        }
    }

    /**
     * End of a status check: the buttons and the menu (Push Info) follow the manager's state.
     */
    static void onStatusCheckDone(final MDActivity activity) {
        activity.loadTask = null;
        activity.updateButtons();
        activity.supportInvalidateOptionsMenu();
    }

    static void clearDialogState(final MDActivity activity) {
        activity.pushDialog = null;
    }

    /**
     * The password policy starts the password settings from the service's activity, whose result
     * (request 1234) comes back here.
     */
    static void prepareForPolicy(final MDActivity activity) {
        MDService.setActivity(activity);
    }
}
