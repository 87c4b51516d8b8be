package com.jalvalia.android.impl;

/**
 * The Class Policy.
 * 
 */
public class Policy {

	/** Whether users must authenticate before accessing the app. */
	private boolean passcodeRequired = false;

	/** Whether the app may run on a rooted device. */
	private boolean allowRootedAccess = false;

	/** Whether the user's credentials may be saved on the device. */
	private boolean allowSaveCredential = false;

	/** The registration mode. */
	private String registrationMode;

	/** Whether the application has been locked remotely. */
	private boolean locked = false;

	/** Whether the application has been remotely wiped. */
	private boolean remoteWipe = false;

	/**
	 * Only the lock and wipe state is set here; every other flag stays false and registrationMode
	 * stays null.
	 */
	public Policy(boolean locked, boolean remoteWipe) {
		super();
		this.locked = locked;
		this.remoteWipe = remoteWipe;
	}

	/**
	 * Lock and wipe stay false here. isCredentialsStoringRequired sets allowSaveCredential.
	 */
	public Policy(boolean isPassCodeRequired, boolean isRootedAccessAllowed, boolean isCredentialsStoringRequired,
	        String appRegistrationMode) {
		super();
		this.passcodeRequired = isPassCodeRequired;
		this.allowRootedAccess = isRootedAccessAllowed;
		this.registrationMode = appRegistrationMode;
		// This is the only place allowSaveCredential is set to anything but false.
		this.allowSaveCredential = isCredentialsStoringRequired;
	}

	/**
	 * Gets the registration mode.
	 * 
	 * @return the registration mode
	 */
	public String getRegistrationMode() {
		return registrationMode;
	}

	/**
	 * Checks if is allow rooted access.
	 * 
	 * @return true, if is allow rooted access
	 */
	public boolean isAllowRootedAccess() {
		return allowRootedAccess;
	}

	/**
	 * Checks if is allow save credential.
	 * 
	 * @return true, if is allow save credential
	 */
	public boolean isAllowSaveCredential() {
		return allowSaveCredential;
	}

	/**
	 * Checks if is app lock state is locked.
	 * 
	 * @return true, if is locked
	 */
	public boolean isLocked() {
		return locked;
	}

	/**
	 * Checks if is passcodeRequired.
	 * 
	 * @return true, if is passcodeRequired
	 */
	public boolean isPasscodeRequired() {
		return passcodeRequired;
	}

	/**
	 * Checks if is remote wipe.
	 * 
	 * @return true, if is remote wipe
	 */
	public boolean isRemoteWipe() {
		return remoteWipe;
	}

}
