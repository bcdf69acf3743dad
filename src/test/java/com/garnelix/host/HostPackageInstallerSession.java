package com.garnelix.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Host part (Robolectric): a PackageInstaller session that installs what is written to it, as the
 * platform's installer does. Robolectric's own session drops the written bytes, its progress calls
 * reach a missing installer service, and its commit answers without EXTRA_STATUS. Here the progress
 * calls are taken, and a commit installs the written APK (its package name and version) into the
 * package manager, then sends the result to the caller's IntentSender with EXTRA_STATUS,
 * EXTRA_STATUS_MESSAGE, EXTRA_PACKAGE_NAME and EXTRA_SESSION_ID, later, on the main thread.
 */
@Implements(PackageInstaller.Session.class)
public class HostPackageInstallerSession extends ShadowPackageInstaller.ShadowSession {
    private File mApk;

    /** The staging progress only feeds the installer's own session info, which nothing here reads. */
    @Implementation
    protected void setStagingProgress(float progress) {
    }

    @Implementation
    protected void addProgress(float progress) {
    }

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
        mApk = File.createTempFile(name, ".apk", RuntimeEnvironment.getApplication().getCacheDir());
        return new FileOutputStream(mApk);
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        final Context context = RuntimeEnvironment.getApplication();
        final int sessionId = ReflectionHelpers.getField(this, "sessionId");
        new Handler(Looper.getMainLooper()).post(() -> {
            final PackageInfo info = mApk == null ? null
                    : context.getPackageManager().getPackageArchiveInfo(mApk.getPath(), 0);
            final Intent result = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId);
            if (info == null) {
                result.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INVALID)
                        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INVALID_APK");
            } else {
                shadowOf(context.getPackageManager()).installPackage(info);
                result.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_SUCCEEDED")
                        .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, info.packageName);
            }
            try {
                statusReceiver.sendIntent(context, 0, result, null, null);
            } catch (IntentSender.SendIntentException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
