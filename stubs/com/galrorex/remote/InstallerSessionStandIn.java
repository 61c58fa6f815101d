/*
 * Stand-in for a part of the host: the system installer's status delivery. Robolectric's package
 * installer accepts the session and its bytes, but at commit sends the status receiver a broadcast
 * without PackageInstaller.EXTRA_STATUS. This shadow, registered in robolectric.properties, keeps
 * the rest of Robolectric's session and at commit delivers what the system sends for an install
 * that went through: EXTRA_STATUS STATUS_SUCCESS with EXTRA_SESSION_ID.
 */
package com.galrorex.remote;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

@Implements(PackageInstaller.Session.class)
public class InstallerSessionStandIn extends ShadowPackageInstaller.ShadowSession {
    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        if (ReflectionHelpers.<Boolean>getField(this, "outputStreamOpen")) {
            throw new SecurityException("OutputStream still open");
        }
        int sessionId = ReflectionHelpers.<Integer>getField(this, "sessionId");
        Intent status = new Intent()
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        try {
            statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, status, null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
    }
}
