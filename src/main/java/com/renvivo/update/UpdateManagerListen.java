package com.renvivo.update;

/**
 * Results of UpdateManager, delivered on the main thread.
 */
public interface UpdateManagerListen {
	void onCheckResult(Boolean newversion, Boolean force, String description);

	/** Download progress in percent. */
	void onDownloadProgress(int val);

	void onDownloadResult(boolean success);
}
