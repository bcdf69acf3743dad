/*
 * Installs or removes an Android app package through PackageInstaller on a dedicated handler
 * thread, and reports the outcome to one listener wrapped in a CancelableListener. applyPayload
 * and uninstallPackage first call stop to drop any earlier request. Each then builds a random
 * result key, starts a new HandlerThread, registers a ResultBroadcastReceiver for the request's
 * action and posts a runnable. ApplyRunnable copies the APK into a session and commits it, while
 * unInstallRunnable asks for an uninstall; both pass a PendingIntent carrying the key. The
 * receiver reports a status only when the broadcast carries that key, and it unregisters first.
 * The receiver, handler thread and current listener are shared fields, set and cleared under the
 * engine's lock by the public entry points.
 */
package com.garnelix.service.fwupdate.engine;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.garnelix.service.fwupdate.utils.CancelableListener;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

/**
 * Base implementation on android system update engine.
 * It uses PackageInstaller for the same
 * In a nutshell, uses a session based mechanism to install stages.
 * @hide
 */
public final class LogiApplicationUpdateEngine implements ILogiUpdateEngine {
    private static final String TAG = "Logi_FWUPDS_" + LogiApplicationUpdateEngine.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    /**
     * Prefix of every result key. With the suffix from getUniqueId, a key looks like
     * "com.garnelix.service.fwupdate.engine.4271...", since this is the package of this class.
     */
    private final static String LOGI_PACKAGE_NAME = LogiApplicationUpdateEngine.class.getPackage().getName();

    private final static int END_OF_STREAM = -1;

    /**
     * Size of the copy buffer; a 3 MiB APK read in full chunks takes three passes of the copy
     * loop.
     */
    private final static int MAX_BUFFER_SIZE = 1024 * 1024; // 1Mb
    private final static String LOGI_UE_APK_THREAD = "Logi_AppUpdate";
    /**
     * Name of the single entry each install session writes the APK into.
     */
    private final static String APK_SESSION_OUT_FILE = "LOGI_UPDATER";
    /**
     * The uninstall runnable creates its session with this same mode.
     */
    private final int mPackageParams = PackageInstaller.SessionParams.MODE_FULL_INSTALL;
    /**
     * Both exist only while a request is active; createThreadStartBrRegister sets them and
     * threadRunnableCleanup clears them together.
     */
    private HandlerThread mHandlerThread = null;
    private Handler mHandler = null;
    private Context mContext = null;
    /**
     * At most one receiver is registered at a time, since brRegister unregisters any earlier one
     * before storing a new one.
     */
    private BroadcastReceiver mInstallReceiver = null;
    private PackageManager mPackageManager = null;
    /**
     * Written as a side effect of isPackageInstalled and read right after by getVersion within the
     * same synchronized call.
     */
    private PackageInfo mPinfo = null;

    /**
     * Listener of the current request; stop cancels and clears it before a new request installs
     * its own.
     */
    @Nullable
    private CancelableListener<ILogiUpdateEngineListener> mCancelableListener;

    public LogiApplicationUpdateEngine(Context context) {
        assert(context != null);
        mContext = context;
        mPackageManager = mContext.getPackageManager();
    }

    /**
     * Turns the installer's result broadcast for one request into a single Successful or Failed
     * status on that request's listener.
     */
    private class ResultBroadcastReceiver extends BroadcastReceiver {
        public ResultBroadcastReceiver(String action, String pkgKey, CancelableListener<ILogiUpdateEngineListener> cancelableListener) {
            assert(action != null || pkgKey != null);
            mAction = action;
            mpkgKey = pkgKey;
            mCancelableUEListener = cancelableListener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A receiver built with a null action ignores everything, even though the
            // constructor's assert allows it.
            if (mAction == null || intent.getAction() == null ||
                    !mAction.equals(intent.getAction())) {
                Log.d(TAG, "Ignore result: " + intent);
                return;
            }

            // The key tells this request's broadcast apart from others that share the same system
            // action; a broadcast without a key is dropped.
            final String keyVal = intent.getStringExtra("PKG_KEY");
            if (TextUtils.isEmpty(keyVal)) {
                return;
            }
            if (!(mpkgKey.equals(keyVal))) {
                return;
            }

            // A broadcast without a status counts as a failure.
            final int result = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            final String resultMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            final String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);

            Log.d(TAG, "InstallReceiver: result = " + getInstallStatusToString(result) + " package: " +
                    packageName + " keyVal: " + keyVal);

            // Unregistering before reporting means a second matching broadcast reaches no
            // receiver, so each request reports at most one final status.
            brUnRegister(); // Ensure this first

            // 0 is PackageInstaller.STATUS_SUCCESS; any other code is reported as Failed together
            // with the installer's message.
            if (result == 0) {
                updateStatus(mCancelableUEListener,
                        new LogiUpdateEngineResult(LogiUpdateEngineResult.ResultCode.Successful, "Update finished successfully", 1f));
            } else {
                updateStatus(mCancelableUEListener,
                        new LogiUpdateEngineResult(LogiUpdateEngineResult.ResultCode.Failed, resultMessage, 0f));
            }
        }

        private String mAction;
        private String mpkgKey;
        private CancelableListener<ILogiUpdateEngineListener> mCancelableUEListener;
    }

    /**
     * Streams the APK into a new PackageInstaller session on the handler thread and commits it;
     * the final result comes later through the receiver.
     */
    private class ApplyRunnable implements Runnable {
        public ApplyRunnable(File apkFile, String action, String pkgKey, CancelableListener<ILogiUpdateEngineListener> cancelableListener) {
            mApkFile = apkFile;
            mUniqueAction = action;
            mpkgKey=pkgKey;
            mCancelableUEListener = cancelableListener;
        }

        @Override
        public void run() {
            Log.d(TAG, "updateRunnable started");
            PackageInstaller.Session session = null;
            OutputStream out = null;
            InputStream in = null;
            long sentBytes = 0;
            int lastProgressInt = 0;
            final int MAX_PERCENT = 100;
            updateStatus(mCancelableUEListener,
                    new LogiUpdateEngineResult(LogiUpdateEngineResult.ResultCode.Started, "Update has been started", 0f));

            try {
                // File.length gives 0 for an empty or vanished file, so both stop here; the
                // finally block still tears down the thread.
                final long sizeBytes = mApkFile.length();
                if (sizeBytes == 0) {
                    updateStatus(mCancelableUEListener,
                            new LogiUpdateEngineResult(LogiUpdateEngineResult.ResultCode.Failed, "Update file is incorrect or empty", 0f));
                    return;
                }

                in = new FileInputStream(mApkFile);

                PackageInstaller packageInstaller = mContext.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(mPackageParams);

                int sessionId = packageInstaller.createSession(params);

                session = packageInstaller.openSession(sessionId);
                session.setStagingProgress(0.0f);

                out = session.openWrite(APK_SESSION_OUT_FILE, 0, sizeBytes);
                byte[] buffer = new byte[MAX_BUFFER_SIZE];
                int numRead;
                Log.d(TAG, "updateRunnable : preparing the intent");
                while ((numRead = in.read(buffer)) != END_OF_STREAM) {
                    out.write(buffer, 0, numRead);
                    sentBytes += numRead;
                    // Example: for a 3 MiB file, after the first 1 MiB chunk progress is 0.333, so
                    // progressInt is 33.
                    final float progress = (float) sentBytes / sizeBytes;
                    final int progressInt = (int) (progress * MAX_PERCENT);

                    session.setStagingProgress(progress);

                    // The listener hears only when the whole percent changes; a file under 1 MiB
                    // goes from 0 straight to 100 in one report.
                    if (progressInt != lastProgressInt) {
                        updateStatus(mCancelableUEListener,
                                new LogiUpdateEngineResult(LogiUpdateEngineResult.ResultCode.InProgress, "Update is in progress", progress));
                    }

                    lastProgressInt = progressInt;
                }

                // The data is flushed to storage, and the streams are closed, before commit,
                // because the session can't be sealed while a write stream is open.
                session.fsync(out);
                closeStreamHandles(in, out);

                // Commit returns at once; success or failure arrives as a broadcast matched by the
                // key.
                session.commit(createIntentSender(mContext, sessionId, mUniqueAction,mpkgKey));
                Log.d(TAG, "updateRunnable: Intent sent");

                closeSession(session);

            } catch(Exception e) {
                // A failure at any step closes whatever streams were opened and abandons the
                // session so no partly staged APK is kept, then reports Failed with the exception
                // message.
                Log.e(TAG, "updateRunnable: Failed to install the app", e);
                closeStreamHandles(in, out);
                abandonSession(session);
                closeSession(session);
                updateStatus(mCancelableUEListener,
                        new LogiUpdateEngineResult(LogiUpdateEngineResult.ResultCode.Failed, e.getMessage(), 0f));
            } finally {
                // Runs on every path, including the empty-file return, and removes the thread only
                // if no newer request replaced it.
                threadRunnableCleanupIfCurrent();
            }
        }

        private File mApkFile;
        private String mUniqueAction;
        private String mpkgKey;
        private CancelableListener<ILogiUpdateEngineListener> mCancelableUEListener;
    }

    /**
     * Requests uninstall of one package. The outcome reaches the listener through the
     * registered receiver; this runnable itself reports only a request that fails to start.
     */
    private class unInstallRunnable implements Runnable {
        /**
         * The listener is not passed in; the field below takes it from the engine when the
         * runnable is built.
         */
        unInstallRunnable (String packagename, String action, String pkgKey) {
            mPackageName = packagename;
            mUniqueAction = action;
            mpkgKey = pkgKey;
        }

        @Override
        public void run() {
            Log.d(TAG, "unInstallRunnable started");
            PackageInstaller.Session session = null;

            try {
                PackageInstaller packageInstaller = mPackageManager.getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(mPackageParams);
                // The session's id serves only as the PendingIntent request code; nothing is
                // staged, and the session is abandoned once the request is sent.
                params.setAppPackageName(mPackageName);
                int sessionId = packageInstaller.createSession(params);
                session = packageInstaller.openSession(sessionId);
                Log.d(TAG, "unInstallRunnable : Intent sent");
                packageInstaller.uninstall(mPackageName,createIntentSender( mContext,sessionId,mUniqueAction,mpkgKey));
                Log.d(TAG, "unInstallRunnable Done");
                abandonSession(session);
                closeSession(session);
            }catch (Exception e) {
                Log.e(TAG, "unInstallRunnable : Failed to unInstall the app.");
                e.printStackTrace();
                abandonSession(session);
                closeSession(session);
                // Only this request's receiver is removed, so a newer request's receiver stays
                // registered.
                brUnRegisterIfKey(mpkgKey);
                updateStatus(mCancelableUEListener,
                        new LogiUpdateEngineResult(LogiUpdateEngineResult.ResultCode.Failed, e.getMessage(), 0f));
            }  finally {
                threadRunnableCleanupIfCurrent();
            }
        }

        private String mPackageName;
        private String mUniqueAction;
        private String mpkgKey;
        /**
         * Captured when the runnable is constructed, so uninstallPackage must set
         * mCancelableListener before it builds the runnable.
         */
        private CancelableListener<ILogiUpdateEngineListener> mCancelableUEListener = mCancelableListener;
    }

    /**
     * Builds the callback the installer fires on completion: an intent with the request's action
     * and key, which the installer fills with its status extras.
     */
    private IntentSender createIntentSender(Context context, int sessionId, String action, String pkgKey) {
        Intent intent = new Intent(action);
        intent.putExtra("PKG_KEY", pkgKey);

        // Using the session id as request code keeps each request's PendingIntent distinct; with
        // flags 0, an equal intent and code would reuse the earlier PendingIntent along with its
        // old key extra.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, intent, 0);
        return pendingIntent.getIntentSender();
    }

    private void closeSession(final PackageInstaller.Session session) {
        if (session != null) {
            session.close();
        }
    }

    /**
     * Errors from abandon are only logged, so cleanup can carry on to closeSession.
     */
    private void abandonSession(final PackageInstaller.Session session) {
        if (session != null) {
            try {
                session.abandon();
            } catch (Exception e) {
                Log.e(TAG, "Failed to abandon session:" + e);
            }
        }
    }

    /**
     * Each stream is closed in its own try, so a failure on the input still lets the output close.
     */
    private void closeStreamHandles(InputStream in, OutputStream out) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to close InputStream:" + e);
        }

        try {
            if (out != null) {
                out.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to close OutputStream:" + e);
        }
    }

    /**
     * Math.random gives, e.g., 0.4271…, whose string minus the leading "0" is ".4271…", ready to
     * append to a package prefix.
     */
    private String getUniqueId() {
        return Double.toString(Math.random()).substring(1);
    }

    private void brRegister(final String uniqueAction, String pkgKey, CancelableListener < ILogiUpdateEngineListener > cancelableListener) {

        brUnRegister();

        mInstallReceiver = new ResultBroadcastReceiver(uniqueAction, pkgKey, cancelableListener);
        mContext.registerReceiver(mInstallReceiver, new IntentFilter(uniqueAction));
    }

    /**
     * Unregister errors, such as a receiver already gone, are logged and ignored; clearing the
     * field makes repeat calls no-ops.
     */
    private void brUnRegister() {
        if (mInstallReceiver == null)
            return;

        try {
            mContext.unregisterReceiver(mInstallReceiver);
        } catch (Exception e) {
            Log.e(TAG, "unregisterReceiver()", e);
        }
        mInstallReceiver = null;
    }

    /**
     * Synchronized so the check and the unregister can't interleave with stop or a new
     * registration.
     */
    private synchronized void brUnRegisterIfKey(String pkgKey) {
        if (mInstallReceiver instanceof ResultBroadcastReceiver
                && pkgKey.equals(((ResultBroadcastReceiver) mInstallReceiver).mpkgKey)) {
            brUnRegister();
        }
    }

    /**
     * Pending messages are removed before quitSafely, so only a runnable already running finishes.
     */
    private void threadRunnableCleanup(){
        if(mHandler!=null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandlerThread.quitSafely();
            mHandler = null;
            mHandlerThread = null;
        }
    }

    /**
     * A runnable ends on the thread it was posted to; if stop or a newer request has swapped
     * mHandlerThread, the comparison fails and the newer thread is kept.
     */
    private synchronized void threadRunnableCleanupIfCurrent() {
        if (mHandlerThread == Thread.currentThread()) {
            threadRunnableCleanup();
        }
    }

    /**
     * Used only for the receiver's log line; codes not listed map to "FAILED".
     */
    private String getInstallStatusToString(int updateResultCode){
        String updateResultName = "";

        switch (updateResultCode) {
            case PackageInstaller.STATUS_SUCCESS:
                updateResultName = "STATUS_SUCCESS"; break;
            case PackageInstaller.STATUS_FAILURE:
                updateResultName = "STATUS_FAILURE"; break;
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                updateResultName = "STATUS_FAILURE_BLOCKED"; break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                updateResultName = "STATUS_FAILURE_ABORTED"; break;
            case PackageInstaller.STATUS_FAILURE_INVALID:
                updateResultName = "STATUS_FAILURE_INVALID";
                break;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                updateResultName = "STATUS_FAILURE_CONFLICT";
                break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                updateResultName = "STATUS_FAILURE_STORAGE";
                break;
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                updateResultName = "STATUS_FAILURE_INCOMPATIBLE";
                break;
            default:
                updateResultName = "FAILED";
        }
        return updateResultName;
    }

    /**
     * Accepts the request only if the path names an existing APK whose manifest package equals the
     * supplied name.
     */
    private boolean validatePackageName(String packagename,String apkfile){
        if(TextUtils.isEmpty(packagename)){
            Log.e(TAG, "package name cannot be null or empty");
            return false;
        }

        if(TextUtils.isEmpty(apkfile)){
            Log.e(TAG, "Apk location cannot be null or empty");
            return false;
        }

        File file = new File(apkfile);

        if(file.exists() == false){
            Log.e(TAG, "File does not exist : " + apkfile);
            return false;
        }

        String extractedPackageName;
        try {
            // An archive that can't be parsed yields null info, whose dereference lands in the
            // catch and returns false.
            PackageInfo info = mPackageManager.getPackageArchiveInfo(apkfile, 0 );
            extractedPackageName = info.packageName;
            if(extractedPackageName == null) {
                Log.e(TAG, apkfile + " is invalid apk");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get package name of " + packagename + " : " + e.toString());
            return false;
        }

        Log.d(TAG, "Supplied package : " + packagename + " Extracted package : " + extractedPackageName);

        if(packagename.equals(extractedPackageName) == false) {
            Log.e(TAG, "Mismatch : supplied package name and extracted package name");
            return false;
        }

        return true;
    }

    /**
     * Stores the installed package's info in mPinfo on success; a missing package only logs and
     * returns false.
     */
    private boolean isPackageInstalled(String packagename){
        if(TextUtils.isEmpty(packagename)){
            Log.e(TAG, "Package name either empty or null");
            return false;
        }

        try {
            // Extract package info for installed package.
            mPinfo = mPackageManager.getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, packagename + " is not installed");
            return false;
        }

        return true;
    }

    /**
     * Must follow stop, since it overwrites the thread, handler and receiver fields without
     * releasing old ones.
     */
    private void createThreadStartBrRegister(String threadName,String action,String pkgKey, CancelableListener < ILogiUpdateEngineListener > cancelableListener) {
        mHandlerThread = new HandlerThread(threadName);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        brRegister(action,pkgKey,cancelableListener);
    }

    /**
     * Needs no setup, so it always returns true.
     */
    @Override
    public boolean init() {
        Log.v(TAG, "init");

        return true;
    }

    /**
     * Cancels the listener first, then unregisters the receiver, so a result that is still pending
     * is not reported to it.
     */
    @Override
    public synchronized void stop() {
        Log.v(TAG, "stop");
        cancelCurrentListener();
        brUnRegister();
        threadRunnableCleanup();
    }

    private void cancelCurrentListener() {
        if (mCancelableListener != null) {
            mCancelableListener.cancel();
            mCancelableListener = null;
        }
    }

    /**
     * Returns "" when the package is not installed; otherwise the installed versionName.
     */
    @Override
    public synchronized String getVersion(String packagename) {
        String versionNumber = "";
        if(isPackageInstalled(packagename) == false) {
            Log.e(TAG, packagename + " is not installed");
            return versionNumber;
        }

        // Extract package version name for installed package.
        versionNumber = mPinfo.versionName;
        return versionNumber;
    }

    /**
     * Always "", whatever the destination.
     */
    @Override
    public String getHwVersion(String destination) {
        return "";
    }

    /**
     * The destination is ignored; only the presence of the platform installer is checked.
     */
    @Override
    public synchronized boolean isAvailable(String destination) {
        return mContext.getPackageManager().getPackageInstaller() != null;
    }

    /**
     * Returns true once the copy-and-commit job is posted, not when the install finishes; the
     * outcome reaches the listener later.
     */
    @Override
    public synchronized boolean applyPayload(String packagename,String apkfile, ILogiUpdateEngineListener listener) {
        if (listener == null) {
            Log.e(TAG, "Listener cannot be null");
            return false;
        }

        if (validatePackageName(packagename, apkfile) == false)
            return false;

        // The path is turned into a file URI with characters such as spaces, '%' or '#' escaped,
        // so the URI names exactly the file that was validated.
        apkfile = new File(apkfile).toURI().toString();
        // stop runs only after validation, so a rejected request leaves an earlier one untouched.
        stop();

        Log.d(TAG, "applyPayload source apk path: " + apkfile);

        try {
            CancelableListener<ILogiUpdateEngineListener> cancelableListener = new CancelableListener<>(listener);
            mCancelableListener = cancelableListener;
            // Turns the escaped URI back into the same path that was validated.
            File apkFile = new File(new URI(apkfile));

            if (apkFile.isFile() == false) {
                Log.e(TAG, "FILE : " + apkfile + " : does not exist or is not a file");
                return false;
            }

            if (apkFile.length() == 0) {
               Log.e(TAG, apkfile + "size of apk cannot be 0");
               return false;
            }

            Log.d(TAG, "applyPayload : Starting the upgrade");

            // Example key: "com.garnelix.service.fwupdate.engine.4271…".
            String pkgkey=LOGI_PACKAGE_NAME+getUniqueId();
            final String unique_action = Intent.ACTION_PACKAGE_REPLACED;

            createThreadStartBrRegister(LOGI_UE_APK_THREAD,unique_action,pkgkey, cancelableListener);
            // post fails if the new thread's looper is already quitting; the receiver stays
            // registered in that case.
            if (mHandler.post(new ApplyRunnable(apkFile, unique_action,pkgkey, cancelableListener)) == false) {
                Log.e(TAG, "Failed to execute updateRunnable");
                return false;
            }
        }
        catch (Exception e) {
            // Any exception here, such as a malformed URI, tears everything down again through
            // stop.
            Log.e(TAG, "applyPayload()" , e);
            stop();
            return false;
        }

        return true;
    }

    /**
     * Package-private; returns false without touching the current request when the listener is
     * null or the package is not installed.
     */
    synchronized boolean uninstallPackage(String packagename, ILogiUpdateEngineListener unInstallListener){

        if (unInstallListener == null) {
            Log.e(TAG, "unInstallListener cannot be null");
            return false;
        }

        if (isPackageInstalled(packagename) == false)
            return false;

        stop();

        final CancelableListener<ILogiUpdateEngineListener> cancelableListener = new CancelableListener<>(unInstallListener);
        mCancelableListener = cancelableListener;
        Log.d(TAG,"uninstallPackage : Starting the unInstall");

        // Example key: "com.garnelix.service.fwupdate.engineuninstall.4271…", so uninstall keys
        // never equal install keys.
        String pkgKey = LOGI_PACKAGE_NAME + "uninstall" + getUniqueId();
        final String uniqueAction = Intent.ACTION_PACKAGE_REMOVED;
        createThreadStartBrRegister( LOGI_UE_APK_THREAD, uniqueAction, pkgKey, cancelableListener);
        // The runnable is built after mCancelableListener is set, which is the listener its field
        // captures.
        if (mHandler.post(new unInstallRunnable(packagename, uniqueAction, pkgKey)) == false) {
            Log.e(TAG, "Failed to execute unInstallRunnable");
            return false;
        }

        return true;
    }
}
