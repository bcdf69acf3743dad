/*
 * Collects the firmware images that still have to be downloaded, as filled in by
 * FWDownloadTaskFactory's manifest visitor. Each DownloadJob names the source URL, the local file
 * to write, version data and optional hash data, while totalSize sums the job sizes.
 */
package com.garnelix.service.fwupdate.manager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.fwupdate.manifest.FWHashAlgorithm;
import com.garnelix.service.models.update.FWUpdateSubsystem;

import java.io.File;
import java.net.URL;
import java.util.LinkedList;

public class FWDownloadTask
{
	/**
	 * Kept equal to the sum of the job sizes only by the factory, which adds each job's size as it
	 * appends that job.
	 */
	public long totalSize;
	public boolean backgroundDownload;
	public LinkedList<DownloadJob> jobs = new LinkedList<>();


	public boolean anythingToDownload()
	{
		return jobs.size() > 0;
	}


	public static class DownloadJob
	{
		public File fileToStore;
		/**
		 * Null when the manifest URL was empty or could not be parsed; the job is still queued.
		 */
		public URL urlToDownload;
		public FWUpdateSubsystem subsystem;
		public String modification;
		public String ver;
		public String fileName;
		public long size;
		/**
		 * Both hash fields may be null when the manifest entry carries no hash.
		 */
		@Nullable
		public FWHashAlgorithm hashAlgorithm;
		@Nullable
		public String base64Hash;


		@NonNull
		@Override
		public String toString()
		{
			return "DownloadJob{" +
					"fileToStore=" + fileToStore +
					", urlToDownload=" + urlToDownload +
					", subsystem=" + subsystem +
					", modification='" + modification + '\'' +
					", ver='" + ver + '\'' +
					", fileName='" + fileName + '\'' +
					'}';
		}
	}
}
