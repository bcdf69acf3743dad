/*
 * Describes one firmware update step: the subsystem, the current and target versions, the engine
 * that applies it, the image file and the latest engine result. Everything except the result is
 * fixed at construction. The result starts as None with an empty message and 0, and setResult
 * replaces it. The static factories build application jobs, keyed by application name, and other
 * subsystem jobs, keyed by hardware version. prepareJobDescription turns a job into an
 * FWUpdateJobDescription and reduces the engine code to the public result codes.
 */
package com.garnelix.service.fwupdate.manager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.internal.util.Preconditions;
import com.garnelix.service.fwupdate.engine.LogiUpdateEngineDecorator;
import com.garnelix.service.fwupdate.engine.LogiUpdateEngineResult;
import com.garnelix.service.fwupdate.utils.FWImagesStorage;
import com.garnelix.service.models.update.FWUpdateJobDescription;
import com.garnelix.service.models.update.FWUpdateResultCode;
import com.garnelix.service.models.update.FWUpdateSubsystem;

import java.io.File;

public final class FWUpdateJob
{
	@NonNull
	private final LogiUpdateEngineDecorator mEngine;
	@NonNull
	private final FWUpdateSubsystem mSubsystem;
	@NonNull
	private final String mCurVersion;
	@NonNull
	private final String mHwVersion;
	@NonNull
	private final String mToVersion;
	@Nullable
	private final String mDestination;
	@NonNull
	private final File mFile;
	/**
	 * The placeholder gives getResult and prepareJobDescription a value before the first setResult
	 * call.
	 */
	@NonNull
	private LogiUpdateEngineResult mEngineResult = new LogiUpdateEngineResult(LogiUpdateEngineResult.ResultCode.None, "", 0f);


	private FWUpdateJob(@NonNull LogiUpdateEngineDecorator engine, @NonNull FWUpdateSubsystem subsystem, @NonNull String toVersion, @NonNull String curVersion,
			@Nullable String hwVersion, @Nullable String destination, @Nullable File file)
	{
		Preconditions.checkNotNull(engine, "engine");
		Preconditions.checkNotNull(subsystem, "subsystem");
		Preconditions.checkNotNull(toVersion, "toVersion");
		Preconditions.checkNotNull(curVersion, "curVersion");
		mEngine = engine;
		mSubsystem = subsystem;
		mCurVersion = curVersion;
		mHwVersion = hwVersion;
		mToVersion = toVersion;
		mDestination = destination;
		// An explicit file takes priority; otherwise the path is resolved from the subsystem, a
		// modification and toVersion.
		mFile = prepareFile(subsystem, toVersion, destination, hwVersion, file);
	}


	private File prepareFile(@NonNull FWUpdateSubsystem subsystem, @NonNull String toVersion, @NonNull String destination,
			@NonNull String hwVersion, @Nullable File file)
	{
		String modification;
		// Application jobs are keyed by destination, which is the application name, and every
		// other subsystem is keyed by hwVersion. For example, an Application job for destination A
		// at version 2 resolves to FWImagesStorage's path for Application, A and 2.
		if (subsystem == FWUpdateSubsystem.Application)
		{
			modification = destination;
		}
		else
		{
			modification = hwVersion;
		}

		return file != null ? file : FWImagesStorage.getPathToImage(subsystem, modification, toVersion);
	}


	@NonNull
	public LogiUpdateEngineDecorator getEngine()
	{
		return mEngine;
	}


	@NonNull
	public FWUpdateSubsystem getSubsystem()
	{
		return mSubsystem;
	}


	@NonNull
	public String getCurVersion()
	{
		return mCurVersion;
	}


	@NonNull
	public String getHwVersion()
	{
		return mHwVersion;
	}


	@NonNull
	public String getToVersion()
	{
		return mToVersion;
	}


	@Nullable
	public String getDestination()
	{
		return mDestination;
	}


	@NonNull
	public File getFile()
	{
		return mFile;
	}


	@NonNull
	public LogiUpdateEngineResult getResult()
	{
		return mEngineResult;
	}


	public void setResult(LogiUpdateEngineResult result)
	{
		mEngineResult = result;
	}


	public FWUpdateJobDescription prepareJobDescription(int idx)
	{
		// Uses the same modification rule as prepareFile, so the description reports the key that
		// the storage path is built from.
		String modification = mSubsystem == FWUpdateSubsystem.Application ? mDestination : mHwVersion;
		return new FWUpdateJobDescription
				(
						idx,
						mSubsystem,
						mCurVersion,
						mToVersion,
						modification,
						convertEngineCodeIntoUpdateCode(mEngineResult.getCode()),
						mEngineResult.getMessage()
				);
	}


	/**
	 * Null maps to None. Any code other than None, Successful or RebootRequired, including
	 * Started, InProgress and Canceled, is reported as Failed.
	 */
	public static FWUpdateResultCode convertEngineCodeIntoUpdateCode(@Nullable LogiUpdateEngineResult.ResultCode engineResultCode)
	{
		if (engineResultCode == null)
		{
			return FWUpdateResultCode.None;
		}
		switch (engineResultCode)
		{
			case None:
				return FWUpdateResultCode.None;
			case Successful:
				return FWUpdateResultCode.Successful;
			case RebootRequired:
				return FWUpdateResultCode.RebootRequired;
			default:
				return FWUpdateResultCode.Failed;
		}
	}


	/**
	 * Uses the engine that cloneForNewDestination returns for applicationName instead of
	 * engDecorator itself. hwVersion is null for these jobs.
	 */
	static FWUpdateJob createApplicationUpdateJob(String toVersion, String curVersion, String applicationName, LogiUpdateEngineDecorator engDecorator)
	{
		return new FWUpdateJob(LogiUpdateEngineDecorator.cloneForNewDestination(engDecorator, applicationName),
				FWUpdateSubsystem.Application,
				toVersion,
				curVersion,
				null,
				applicationName,
				null);
	}


	/**
	 * Non-application jobs use the engine that is passed in and leave destination null, so the
	 * image path comes from hwVersion.
	 */
	static FWUpdateJob createUpdateJob(FWUpdateSubsystem subsystem, String toVersion, String curVersion, String hwVersion, LogiUpdateEngineDecorator engDecorator)
	{
		return new FWUpdateJob(engDecorator, subsystem, toVersion, curVersion, hwVersion, null, null);
	}


	/**
	 * Works like the overload above, except that the given file replaces the computed storage
	 * path.
	 */
	static FWUpdateJob createUpdateJob(FWUpdateSubsystem subsystem, String toVersion, String curVersion, String hwVersion, LogiUpdateEngineDecorator engDecorator, @NonNull File file)
	{
		return new FWUpdateJob(engDecorator, subsystem, toVersion, curVersion, hwVersion, null, file);
	}


	@Override
	public String toString()
	{
		return "FWUpdateJob{" +
				"engine=" + mEngine +
				", subsystem=" + mSubsystem +
				", curVersion='" + mCurVersion + '\'' +
				", hwVersion='" + mHwVersion + '\'' +
				", toVersion='" + mToVersion + '\'' +
				", destination='" + mDestination + '\'' +
				", file=" + mFile +
				", engineResult=" + mEngineResult +
				'}';
	}
}
