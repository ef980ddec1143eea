package com.renmeno.mdc;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Debug;

import com.renmeno.android.lib.LogFile;
import com.renmeno.android.lib.common.CTService;
import com.renmeno.android.lib.common.XmlDocumentParser;
import com.renmeno.location.Logger;
import com.renmeno.mdc.support.R;
import com.renmeno.sync.AppConfig;
import com.crash.report.CrashReporter;

/**
 * Sets up crash reporting, logging, the UI texts and CTService once per process, before any
 * activity or service.
 */
public class MDApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting is skipped while a debugger is attached.
        if (!Debug.isDebuggerConnected()) {
            CrashReporter.init(this);
        }
        MDApplication.appContext = this.getApplicationContext();

        String version = "0.0.0";
        boolean debug = false;
        final PackageManager pm = this.getApplicationContext()
                .getPackageManager();
        try {
            final PackageInfo packageInfo = pm.getPackageInfo(this
                    .getApplicationContext().getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (final NameNotFoundException e) {
        }
        // Log level 0 for debuggable builds, 1 otherwise. If the log file fails, the error is
        // printed and start-up continues.
        if ((this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            debug = true;
        }
        try {
            final LogFile lf = new LogFile(this.getApplicationContext(),
                    "ctmydevicelog.txt");
            Logger.getInstance().init(lf, version);
            if (!debug) {
                Logger.setLevel(1);
            } else {
                Logger.setLevel(0);
            }
        } catch (final Exception e) {
            System.out.println(e.toString());
        }

        try {
            AppConfig.getInstance().load(XmlDocumentParser.parseStream(this.getResources().openRawResource(R.raw.texts)));
        } catch (final Exception e) {
            Logger.warning("texts", e);
        }

        CTService.init(this.getApplicationContext(), debug);
    }

    public static Context getAppContext() {
        return MDApplication.appContext;
    }

}
