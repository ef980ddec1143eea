/*
 * Shows one folder level of the secure container as a list, opened with path, guid, site, title
 * and back-flag extras. Work is driven by SecureContainerEvent objects on the default EventBus: a
 * page is registered while started, and onEventMainThread first hides any progress dialog, then
 * loads, shows dialogs, opens files or closes pages according to the event type. A load runs on
 * SecureContainerLoadThread, and the loading flag stops a second load from starting. Each instance
 * is kept in the static openActivities list until it is destroyed, so finishAll can close the
 * whole stack at once.
 */
package com.renmeno.mdc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renmeno.location.Logger;
import com.renmeno.mdc.dialog.MessageDialog;
import com.renmeno.mdc.support.R;
import com.renmeno.sync.AppConfig;
import com.renmeno.contacts.ContainerFacade;
import com.renmeno.contacts.FileEntry;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class SecureContainerActivity extends Activity {
    /**
     * Shared by all instances: added in onCreate and removed in onDestroy; finishAll walks it to
     * finish every other page.
     */
    static ArrayList openActivities = new ArrayList();

    String path; // current path
    String guid;
    String site;
    /**
     * Entries of the current folder, read as FileEntry by the list position carried in SHOW_FILE
     * and SHOW_FILE_MENU events.
     */
    Vector items;

    private ListView listView;
    SecureContainerListAdapter adapter;
    private TextView emptyView;
    private String title;
    private ProgressDialog progressDialog;
    private boolean hasBack = false;
    /**
     * Set by showLoading; while it is false, onResume hides any leftover dialog.
     */
    AtomicBoolean progressShown = new AtomicBoolean(false);
    private boolean loaded = false;
    /**
     * Set before a load thread starts and cleared when it ends, so refresh events during a load start
     * no second one.
     */
    boolean loading = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // add to list
        openActivities.add(this);

        // start service
        startService(new Intent(this, MDService.class));

        setContentView(R.layout.listlayout);

        // find specific elements
        final TextView listTitleView = (TextView) findViewById(R.id.listTitleTextView);
        this.listView = (ListView) findViewById(android.R.id.list);
        this.emptyView = (TextView) findViewById(android.R.id.empty);

        listTitleView.setVisibility(View.GONE);
        this.emptyView.setText(AppConfig.getInstance().emptyListText);

        final Bundle bundle = getIntent().getExtras();

        // Without extras the page finishes at once, and path, guid, site and title stay null.
        if (bundle == null) {
            Logger.warning("SecureContainerActivity empty bundle");
            finish();
        } else {
            // get the path info
            this.path = bundle.getString("BROADCAST_PATH");
            this.guid = bundle.getString("BROADCAST_GUID");
            this.site = bundle.getString("BROADCAST_SITE");

            this.title = bundle.getString("BROADCAST_TITLE");

            // Decides whether the Back item appears in the options menu.
            this.hasBack = bundle.getBoolean("BROADCAST_HAS_BACK");

            if (this.title != null) {
                setTitle(this.title);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        // Registering here and unregistering in onStop means events posted while the page is
        // stopped are not delivered to it.
        super.onStart();

        // register event
        EventBus.getDefault().register(this);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
        // unregister event
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        // hide progress?
        if (!this.progressShown.get()) {
            // Closes a dialog left over from before the pause, unless showLoading has already run
            // on this page.
            hideLoading();
        }

        // reload?
        if (!this.loaded) {
            // While loaded is false, each resume posts a refresh; because it goes on the bus,
            // every started page receives it, not only this one.
            EventBus.getDefault().post(new SecureContainerHelper.SecureContainerEvent(SecureContainerHelper.SecureContainerEvent.REFRESH_CONTAINER));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removed here so finishAll does not reach pages that are already destroyed.
        openActivities.remove(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The superclass finishes the page, and finishActivity then applies the backward slide
        // animation.
        finishActivity();
    }

    /**
     * Called by EventBus on the main thread for each posted event while the page is started.
     * Because the dialog is hidden first, no progress dialog stays up after the event unless the
     * case itself shows one, as a new load or SHOW_WAIT does.
     */
    public void onEventMainThread(final SecureContainerHelper.SecureContainerEvent event) {
        // hide process
        hideLoading();

        switch (event.type) {
        case SecureContainerHelper.SecureContainerEvent.REFRESH_CONTAINER:
        case SecureContainerHelper.SecureContainerEvent.RELOAD:
            // A requested refresh and a reload after a login both load, unless a load is already running.
            if (!this.loading) {
                this.loading = true;
                showLoading();
                // background thread
                new SecureContainerLoadThread(this, "doGetDirectoryInfo", this).start();
            }
            break;

        case SecureContainerHelper.SecureContainerEvent.SHAREPOINT_LOGIN:
            final MessageDialog dialogSP = new MessageDialog(this);

            dialogSP.detailView.setVisibility(View.GONE);

            // username/password
            dialogSP.firstPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT);
            dialogSP.firstPasswordInput.setRawInputType(InputType.TYPE_CLASS_TEXT);

            dialogSP.titleView.setText(AppConfig.getInstance().loginDialogTitle);
            dialogSP.firstPasswordInput.setHint(AppConfig.getInstance().userNameHint);
            dialogSP.secondPasswordInput.setHint(AppConfig.getInstance().passwordHint);
            dialogSP.primaryButton.setText(AppConfig.getInstance().loginLabel);

            dialogSP.primaryButton.setOnClickListener(new SharepointLoginClickListener(this, dialogSP));
            dialogSP.cancelButton.setOnClickListener(new SecureContainerRefreshClickListener(this));

            dialogSP.dialog.show();
            break;

        case SecureContainerHelper.SecureContainerEvent.SHOW_FILE: {
            // handle file click
            final FileEntry file = (FileEntry) this.items.get(event.position);
            final Intent intent = new Intent(this, SecureFileView.class);
            intent.putExtra("BROADCAST_GUID", file.guid);
            intent.putExtra("BROADCAST_NAME", file.title);
            intent.putExtra("BROADCAST_SITE", file.site);

            // Status 0 always asks for the latest copy, status 1 never does, and any other status
            // uses the event's flag; for example, status 2 with latest true asks for the latest
            // copy.
            if (file.status == 0) {
                intent.putExtra("BROADCAST_DOWNLOAD_LATEST", true);
            } else if (file.status == 1) {
                intent.putExtra("BROADCAST_DOWNLOAD_LATEST", false);
            } else {
                intent.putExtra("BROADCAST_DOWNLOAD_LATEST", event.latest);
            }

            startActivity(intent);
            overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);

        }
            break;

        case SecureContainerHelper.SecureContainerEvent.SHOW_FILE_MENU: {
            final int position = event.position;
            final FileEntry fileInfo = (FileEntry) this.items.get(position);
            // handle menu click
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The title is the configured label, a space, then the file name.
            builder.setTitle(AppConfig.getInstance().fileMenuTitle + " " + fileInfo.title);

            // Two entries, at index 0 and 1; the listener gets the list position to know which
            // file they apply to.
            final CharSequence[] items = new CharSequence[2];
            items[0] = AppConfig.getInstance().fileMenuFirstItem;
            items[1] = AppConfig.getInstance().fileMenuSecondItem;
            builder.setItems(items, new ContainerDialogClickListener(this, position));
            builder.setNegativeButton(AppConfig.getInstance().cancelLabel, new NoOpDialogClickListener(this));
            builder.create().show();
        }
            break;
        case SecureContainerHelper.SecureContainerEvent.SHOW_LIST:
            // update the list
            if (this.adapter.getCount() > 0) {
                this.listView.setAdapter(this.adapter);
                this.emptyView.setVisibility(View.GONE);
            }
            break;

        case SecureContainerHelper.SecureContainerEvent.PASSWORD_DIALOG:
            // The password dialogs use the service's container from getContainer; a non-null
            // event.message is shown as a field error.
            SecureContainerHelper.showPasswordDialog(this, getContainer(), event.message);
            break;

        case SecureContainerHelper.SecureContainerEvent.PASSWORD_CHANGE_DIALOG:
            SecureContainerHelper.showPasswordChangeDialog(this, getContainer(), event.message);
            break;

        case SecureContainerHelper.SecureContainerEvent.CONFIRM_DIALOG:
            SecureContainerHelper.showConfirmDialog(this, event.message, event.flag);
            break;
        case SecureContainerHelper.SecureContainerEvent.SHOW_WAIT:
            // show loading
            showLoading();
            break;
        case SecureContainerHelper.SecureContainerEvent.CLOSE_ALL:
            finishAll();
            break;
        case SecureContainerHelper.SecureContainerEvent.GO_BACK:
            finishActivity();
            break;
        case SecureContainerHelper.SecureContainerEvent.HIDE_WAIT:
            hideLoading();
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Removes only the items added with group NONE, so rebuilding them on each prepare lets
        // the Back item follow hasBack.
        menu.removeGroup(Menu.NONE);

        if (this.hasBack) {
            // Item ids 1 to 5 are the ones matched in onOptionsItemSelected.
            menu.add(Menu.NONE, 1, Menu.NONE, AppConfig.getInstance().backLabel);
        }
        menu.add(Menu.NONE, 2, Menu.NONE, AppConfig.getInstance().closeLabel);
        menu.add(Menu.NONE, 3, Menu.NONE, AppConfig.getInstance().reloadLabel);
        menu.add(Menu.NONE, 4, Menu.NONE, AppConfig.getInstance().signOffLabel);
        menu.add(Menu.NONE, 5, Menu.NONE, AppConfig.getInstance().changePasswordLabel);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
        case 1: // back
            finishActivity();
            result = true;
            break;

        case 2:
            finishAll();
            result = true;
            break;

        case 3: // reload
            requestReload();
            result = true;
            break;

        case 4: // sign-off
            // The OK button runs ContainerCloseClickListener; the cancel button has no listener.
            MessageDialog.showDialog(this, AppConfig.getInstance().signOffLabel, AppConfig.getInstance().signOffMessage,
                    AppConfig.getInstance().okLabel, new ContainerCloseClickListener(this), AppConfig.getInstance().cancelLabel, null);
            result = true;
            break;

        case 5: // change password
            // Posted on the bus so onEventMainThread opens the change dialog; result stays false
            // for this item.
            EventBus.getDefault().post(new SecureContainerHelper.SecureContainerEvent(SecureContainerHelper.SecureContainerEvent.PASSWORD_CHANGE_DIALOG));
            break;
        }

        return result;
    }

    // go back one level
    final void finishActivity() {
        finish();
        // Called right after finish so the slide replaces the default closing transition.
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
    }

    // go back "all the way"
    final void finishAll() {
        // finish all opened
        for (final Activity a : (ArrayList<Activity>) openActivities) {
            if (a != this) {
                a.finish();
            }
        }
        // reset
        openActivities.clear();

        finish();

        // close all
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
    }

    // reload the container
    static void requestReload() {
        // Static, so it needs no page; every page started at the time receives the refresh.
        EventBus.getDefault().post(new SecureContainerHelper.SecureContainerEvent(SecureContainerHelper.SecureContainerEvent.REFRESH_CONTAINER));
    }

    /**
     * Marks progress as shown even when a dialog already exists. The dialog is indeterminate and
     * cancelable, and its cancel listener receives this page.
     */
    private synchronized void showLoading() {
        this.progressShown.set(true);
        if (this.progressDialog == null) {
            this.progressDialog = ProgressDialog.show(this, AppConfig.getInstance().loadingTitle,
                    AppConfig.getInstance().loadingMessage, true, true, new SecureContainerCancelListener(this));
        }
    }

    /**
     * Package-private and synchronized like showLoading; does nothing when no dialog is up.
     */
    synchronized void hideLoading() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    /**
     * The hub's secure container, whose session these pages use.
     */
    static ContainerFacade getContainer() {
        // Reaches the container through the running service instance and its manager on every
        // call.
        return MDService.getInstance().getManager().getContainer();
    }

}
