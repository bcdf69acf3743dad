/*
 * Holds the outcome of a firmware update engine step: a status code, an optional message and a
 * float value, all fixed at construction. The code and the value are checked for null in the
 * constructor, but the message may be null. ResultCode lists the states a result can carry, and
 * ResultMessage holds fixed message strings for use as the message.
 */
package com.garnelix.service.fwupdate.engine;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.internal.util.Preconditions;
import com.garnelix.service.fwupdate.utils.IFWUpdateResult;

public class LogiUpdateEngineResult implements IFWUpdateResult<LogiUpdateEngineResult.ResultCode, Float>
{
	@NonNull
	private final ResultCode mCode;
	@Nullable
	private final String mMessage;
	@NonNull
	private final Float mValue;


	public LogiUpdateEngineResult(@NonNull ResultCode resultCode, @Nullable String resultMessage, @NonNull Float resultValue)
	{
		// These checks throw at construction, so getCode and getValue cannot return null; the
		// @NonNull annotations alone enforce nothing at run time.
		Preconditions.checkNotNull(resultCode, "resultCode");
		Preconditions.checkNotNull(resultValue, "resultValue");
		mCode = resultCode;
		mMessage = resultMessage;
		mValue = resultValue;
	}


	@Override
	public ResultCode getCode()
	{
		return mCode;
	}


	@Nullable
	@Override
	public String getMessage()
	{
		return mMessage;
	}


	@Override
	public Float getValue()
	{
		return mValue;
	}


	@Override
	public String toString()
	{
		// A null message is printed as the text null inside the quotes, so it looks different from
		// an empty message.
		return "LogiUpdateEngineResult{" +
				"code=" + mCode +
				", message='" + mMessage + '\'' +
				", value=" + mValue +
				'}';
	}


	public enum ResultCode
	{
		None,
		Started,
		InProgress,
		Successful,
		TimeOut,
		Failed,
		SystemNotAvailable,
		RebootRequired,
		Canceled,
	}


	public interface ResultMessage
	{
		String UPDATE_CANCELED = "Update has been canceled";
		String NO_RESPONSE_AFTER_UPDATE = "No response after update";
		String FAILED_AFTER_START = "Unknown failure after update start";
		String UPDATE_STARTED = "Update has been started";
		String UPDATE_IN_PROGRESS = "Update is in progress";
		String UPDATED_NEED_REBOOT = "Reboot is required to finish update";
		String UPDATED_SUCCESSFULLY = "Update finished successfully";
		String SYSTEM_NOT_AVAILABLE = "System not available";
		String FAILED_TO_APPLY_PAYLOAD = "Failed to apply update file";
		String UPDATE_FILE_INCORRECT = "Update file is incorrect or empty";
		String ROLLBACK_IS_NOT_SUPPORTED = "Rollback is not supported";
		String UPDATE_DISABLED = "Update is disabled";
		String CANNOT_INIT_UPDATE = "Could not prepare system to update";
		String CANNOT_TRANSFER_UPDATE_FILE = "Could not transfer update file on target system";
		String TIMEOUT_DURING_UPDATE = "System does not respond during update";
	}
}
