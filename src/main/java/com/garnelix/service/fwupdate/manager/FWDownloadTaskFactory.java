/*
 * Builds an FWDownloadTask from a firmware manifest on an executor thread and hands it to a
 * consumer once it is complete. For each manifest entry, the visitor does one of three things. It
 * skips the entry when it is an ignored Android image. It queues a download when no local image
 * exists. If a hash is required and supplied for an existing image, it checks that image on
 * another executor thread and queues a re-download when the hash does not match. A Phaser counts
 * these hash checks, so the consumer is called only after all of them finish. A new request or
 * stop cancels the previous request's CancelableListener.
 */
package com.garnelix.service.fwupdate.manager;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.garnelix.service.fwupdate.manifest.FWHashAlgorithm;
import com.garnelix.service.fwupdate.manifest.FWManifest;
import com.garnelix.service.fwupdate.manifest.FWManifestVisitor;
import com.garnelix.service.fwupdate.utils.CancelableListener;
import com.garnelix.service.fwupdate.utils.FWImagesStorage;
import com.garnelix.service.fwupdate.utils.HashUtil;
import com.garnelix.service.models.update.FWUpdateSubsystem;

import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Phaser;
import java.util.function.Consumer;

public class FWDownloadTaskFactory
{
	private static final String TAG = "Logi_FWUPDS_" + FWDownloadTaskFactory.class.getSimpleName();

	private final ExecutorService mThreadsExecutor;
	@Nullable
	private CancelableListener<Consumer<FWDownloadTask>> mCancelableListener;


	/**
	 * Creates its own cached thread pool, which starts threads as the hash checks need them and
	 * reuses idle ones.
	 */
	FWDownloadTaskFactory()
	{
		mThreadsExecutor = Executors.newCachedThreadPool();
	}


	public FWDownloadTaskFactory(ExecutorService threadsExecutor)
	{
		mThreadsExecutor = threadsExecutor;
	}


	public void getDownloadTask(final FWManifest manifest, final Map<FWUpdateSubsystem, String> hwVersions, final boolean ignoreAndroid, final Consumer<FWDownloadTask> taskConsumer)
	{
		Log.d(TAG, "getDownloadTask");
		// Cancels the earlier request's listener before starting a new one; nothing here stops the
		// earlier background work itself.
		cancelCurrentListener();
		CancelableListener<Consumer<FWDownloadTask>> cancelableListener = new CancelableListener<>(taskConsumer);
		mThreadsExecutor.execute(() ->
		{
			FWDownloadTask task = new FWDownloadTask();
			// The Phaser starts with one party, this thread, and each hash check registers one
			// more. For example, two images that need checking give three parties, and the wait
			// below ends only after this thread and both workers arrive.
			Phaser phaser = new Phaser(1);
			ManifestVisitor visitor = new ManifestVisitor(mThreadsExecutor, phaser, task, ignoreAndroid);
			FWManifestVisitor.visit(manifest, hwVersions, visitor);
			phaser.arriveAndAwaitAdvance();
			// The Phaser's arrive and advance ordering makes the job additions made by the workers
			// visible to this thread when it reads task.
			cancelableListener.broadcastResult(l -> l.accept(task));
		});
		// The lambda keeps its own reference; this field only lets the next request or stop cancel
		// it.
		mCancelableListener = cancelableListener;
	}


	public void stop()
	{
		Log.d(TAG, "stop");
		cancelCurrentListener();
	}


	private void cancelCurrentListener()
	{
		if (mCancelableListener != null)
		{
			mCancelableListener.cancel();
			mCancelableListener = null;
		}
	}


	/**
	 * Sorts each manifest entry into skip, download or verify. It writes into the shared task from
	 * the visiting thread and from the workers, which is why job registration is synchronized.
	 */
	private static final class ManifestVisitor implements FWManifestVisitor
	{
		private final Executor mThreadsExecutor;
		private final boolean mIgnoreAndroid;
		private final FWDownloadTask mTask;
		private final Phaser mPhaser;


		private ManifestVisitor(final Executor threadsExecutor, final Phaser phaser, final FWDownloadTask task, boolean ignoreAndroid)
		{
			mThreadsExecutor = threadsExecutor;
			mPhaser = phaser;
			mTask = task;
			mIgnoreAndroid = ignoreAndroid;
		}


		@Override
		public void onVisit(FWUpdateSubsystem subsystem, String modification, String ver,
							String url, long size, String fileName, @Nullable FWHashAlgorithm hashAlgorithm,
							@Nullable String base64Hash)
		{
			LOGGER.traceMethodCall("subsystem", subsystem, "modification", modification, "ver", ver);
			// When ignoreAndroid is set, an Android image is neither downloaded nor verified.
			if (mIgnoreAndroid && subsystem == FWUpdateSubsystem.Android)
			{
				Log.d(TAG, "Ignoring Android img");
				return;
			}

			final File imageFile = FWImagesStorage.getPathToImage(subsystem, modification, ver);
			if (imageFile.exists())
			{
				// Verification needs all three conditions: hashing turned on, an algorithm and a
				// non-empty hash. Otherwise an existing file is accepted as it is and is not
				// queued.
				if (HashUtil.isHashMandatory() && hashAlgorithm != null && !TextUtils.isEmpty(base64Hash))
				{
					// The check registers before its work is submitted, so the waiting thread
					// cannot advance the phase before this check is counted.
					mPhaser.register();
					mThreadsExecutor.execute(() ->
					{
						boolean isImageHashCorrect = HashUtil.isHashCorrect(imageFile, hashAlgorithm, base64Hash);
						if (!isImageHashCorrect)
						{
							Log.d(TAG, "Image for " + subsystem + " of " + modification + " and version " + ver + " has incorrect hash: " + fileName);
							// The bad file is deleted and the same entry is queued again, so it is
							// downloaded back to the same path.
							FWImagesStorage.deleteFile(imageFile);
							registerNewDownloadJob(subsystem, modification, ver, url, size, fileName, hashAlgorithm, base64Hash);
						}
						else
						{
							Log.d(TAG, "Image for " + subsystem + " of " + modification + " and version " + ver + " has correct hash: " + fileName);
						}
						// The worker arrives whether the hash matched or not, because the waiting
						// thread needs every registered party to arrive.
						mPhaser.arrive();
					});
				}
				else
				{
					Log.d(TAG, "Image for " + subsystem + " of " + modification + " and version " + ver + " exists, no hash verification");
				}
			}
			else
			{
				Log.d(TAG, "Image for " + subsystem + " of " + modification + " and version " + ver + " is not available");
				registerNewDownloadJob(subsystem, modification, ver, url, size, fileName, hashAlgorithm, base64Hash);
			}
		}


		// Called from the visiting thread and from hash-check workers at the same time
		private synchronized void registerNewDownloadJob(FWUpdateSubsystem subsystem, String modification, String ver, String url, long size, String fileName, @Nullable FWHashAlgorithm hashAlgorithm, @Nullable String base64Hash)
		{
			Log.d(TAG, "registerNewDownloadJob: " + fileName);
			FWDownloadTask.DownloadJob job = new FWDownloadTask.DownloadJob();
			job.size = size;
			job.subsystem = subsystem;
			// An empty URL leaves urlToDownload null. A malformed URL is only printed as a stack
			// trace, so the job is still added and its size still counts toward totalSize.
			if (!TextUtils.isEmpty(url))
			{
				try
				{
					job.urlToDownload = new URL(url);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			job.fileToStore = FWImagesStorage.getPathToImage(subsystem, modification, ver);
			job.modification = modification;
			job.ver = ver;
			job.fileName = fileName;
			job.hashAlgorithm = hashAlgorithm;
			job.base64Hash = base64Hash;
			// totalSize and the list change together under this visitor's lock; the += on its own
			// is not atomic.
			mTask.totalSize += size;
			mTask.jobs.add(job);
		}
	}
}
