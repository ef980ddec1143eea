/*
 * Lock screen that asks for a PIN or, in advanced mode, a user name, domain and password. It
 * builds its views with labels and hints from AppConfig and hands the check box, editor actions
 * and login button to listeners that receive this activity. It keeps two receivers for the pincode
 * message action: the inherited one tracks the foreground, and a second one lasts the page's whole
 * life. The page reopens itself whenever it stops while unlocked is false. Field contents survive
 * recreation through the saved instance state.
 */
package com.renmeno.mdc;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.renmeno.android.lib.common.ConnectionState;
import com.renmeno.mdc.support.R;
import com.renmeno.sync.AppConfig;
import com.dd.processbutton.iml.ActionProcessButton;

public class PinCodeActivity extends PageActivity {
    CheckBox advancedCheckBox;
    EditText pinInput;
    EditText userInput;
    EditText domainInput;
    EditText passwordInput;
    ActionProcessButton loginButton;

    // marks an empty field in red and returns whether it holds any text
    static boolean isInputValid(final EditText text) {
        boolean valid;
        // The text is trimmed first, so a field holding only spaces also counts as empty and turns
        // red.
        if (TextUtils.isEmpty(text.getText().toString().trim())) {
            text.setBackgroundColor(Color.RED);
            valid = false;
        } else {
            text.setBackgroundColor(Color.WHITE);
            valid = true;
        }
        return valid;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* ensure that the service is alive */
        startService(new Intent(this, MDService.class));

        // PageActivity registers this.receiver with this action on every resume, so the action
        // must match the filter used further down.
        this.action = "com.renmeno.mydevice.pincode.message";
        this.receiver = new PinCodeReceiver(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pincode);

        this.advancedCheckBox = (CheckBox) findViewById(R.id.loginSwitch);
        this.advancedCheckBox.setChecked(false);
        this.advancedCheckBox.setText(AppConfig.getInstance().advancedLoginLabel);
        this.advancedCheckBox.setOnCheckedChangeListener(new PinCodeCheckedListener(this));
        this.pinInput = (EditText) findViewById(R.id.editTextPinCodeInput);
        this.pinInput.setHint(AppConfig.getInstance().pinCodeHint);
        this.pinInput.setOnEditorActionListener(new PinCodeEditorActionListener(this));
        this.userInput = (EditText) findViewById(R.id.editTextUserInput);
        this.userInput.setHint(AppConfig.getInstance().userNameHint);
        // The three credential fields start hidden, so only the PIN field shows on first display.
        this.userInput.setVisibility(View.GONE);
        this.domainInput = (EditText) findViewById(R.id.editTextDomainInput);
        this.domainInput.setHint(AppConfig.getInstance().domainHint);
        this.domainInput.setVisibility(View.GONE);
        this.passwordInput = (EditText) findViewById(R.id.editTextPasswordInput);
        this.passwordInput.setHint(AppConfig.getInstance().passwordHint);
        this.passwordInput.setVisibility(View.GONE);
        this.passwordInput.setOnEditorActionListener(new PinCodeKeyListener(this));

        final String domain = getResources().getString(R.string.resolve_server_support);
        // A non-empty resolve_server_support string lets the PIN field take letters; otherwise it
        // accepts digits only.
        if (domain != null && domain.length() > 0) {
            this.pinInput.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            this.pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        this.loginButton = (ActionProcessButton) findViewById(R.id.buttonLogin);
        this.loginButton.setText(AppConfig.getInstance().loginLabel);
        this.loginButton.setLoadingText(AppConfig.getInstance().loginProgressLabel);
        this.loginButton.setNormalText(AppConfig.getInstance().loginLabel);
        this.loginButton.setMode(ActionProcessButton.Mode.ENDLESS);
        // Progress 0 starts the button in its normal state rather than loading.
        this.loginButton.setProgress(0);
        this.loginButton.setOnClickListener(new PinCodeSubmitClickListener(this));

        // A receiver of its own for the page's whole life: PageActivity unregisters this.receiver on
        // pause, and a page covered by another one must still close when the login succeeds.
        registerReceiver(new PinCodeReceiver(this), new IntentFilter("com.renmeno.mydevice.pincode.message"));
        // Only the fields saved for the chosen mode are restored: the credentials when advanced
        // was checked, otherwise the PIN, mirroring onSaveInstanceState.
        if (savedInstanceState != null) {
            this.advancedCheckBox.setChecked(savedInstanceState.getBoolean("SAVE_ADVANCED"));
            if (this.advancedCheckBox.isChecked()) {
                this.userInput.setText(savedInstanceState.getString("SAVE_USERNAME"));
                this.domainInput.setText(savedInstanceState.getString("SAVE_DOMAIN"));
                this.passwordInput.setText(savedInstanceState.getString("SAVE_PASSWORD"));
            } else {
                this.pinInput.setText(savedInstanceState.getString("SAVE_PIN"));
            }
        }

        // Wakes any thread waiting on the ConnectionState monitor once the page exists; a null
        // instance is skipped here.
        final ConnectionState connectionState = ConnectionState.getInstance();
        if (connectionState != null) {
            synchronized (connectionState) {
                connectionState.notifyAll();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the soft keyboard open each time the page comes back to the foreground.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // While still locked, stopping relaunches the page with its own intent, so it comes back
        // after the user leaves it.
        if (!this.unlocked) {
            startActivity(getIntent());
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Only the fields of the current mode are written, under the same keys onCreate reads
        // back.
        outState.putBoolean("SAVE_ADVANCED", this.advancedCheckBox.isChecked());
        if (this.advancedCheckBox.isChecked()) {
            outState.putString("SAVE_USERNAME", this.userInput.getText().toString());
            outState.putString("SAVE_DOMAIN", this.domainInput.getText().toString());
            outState.putString("SAVE_PASSWORD", this.passwordInput.getText().toString());
        } else {
            outState.putString("SAVE_PIN", this.pinInput.getText().toString());
        }
        super.onSaveInstanceState(outState);
    }
}
