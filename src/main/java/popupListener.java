/**
 * Callbacks through which a popup reaches its owner; the settings dialog uses popupClosed,
 * doCalibration, showLog and clearCache, and the other methods cover scanning, PDF, profile and
 * path tasks.
 */
public interface popupListener {
	public void popupClosed();

	
	public void startScan(boolean forceShowEula);
	public void doCalibration();
	public void showLog();
	public void clearCache();
	
	void getPdf(String os_name);
	
	public boolean isProfileExist(String profileName);
	public boolean deleteProfile(String profileName, boolean current_profile);
	
	public boolean storeProfile(String profileName, boolean current_profile);
	public boolean checkPathWritable(String path);
	
}
