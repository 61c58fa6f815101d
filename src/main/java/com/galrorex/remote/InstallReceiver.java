package com.galrorex.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/// Receives the status of the update session that MainActivity.downloadAndInstall commits and
/// passes it on to the page through the live activity.
public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The installer asks the user to confirm; its confirmation screen starts from here.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            return;
        }
        MainActivity activity = MainActivity.current.get();
        if (activity == null) return;
        if (status == PackageInstaller.STATUS_SUCCESS) {
            activity.reportUpdate("installed", "");
        } else {
            activity.installFailed(intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
    }
}
