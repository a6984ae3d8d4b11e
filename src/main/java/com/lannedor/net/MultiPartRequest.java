/*
 * Contract for a request that collects named string fields and files, and exposes each group as a
 * map.
 */
package com.lannedor.net;

import java.io.File;
import java.util.Map;

public interface MultiPartRequest {
	public Map<String, String> getStringUploads();

	public Map<String, File> getFileUploads();

	public void addFileUpload(String name, File file);

	public void addStringUpload(String key, String value);
}
