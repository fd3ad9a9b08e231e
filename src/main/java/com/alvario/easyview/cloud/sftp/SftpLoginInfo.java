package com.alvario.easyview.cloud.sftp;

import com.jcraft.jsch.UserInfo;

/**
 * The login of one SFTP connection, handed to JSch as its UserInfo: it answers the password
 * prompt with the stored password and lets JSch create the known_hosts file.
 */
public class SftpLoginInfo implements UserInfo {
	private final String hostName;
	private final int port;
	private final String userName;
	private final String password;

	public SftpLoginInfo(String hostName, int port, String userName, String password) {
		this.hostName = hostName;
		this.port = port;
		this.userName = userName;
		this.password = password;
	}

	public String getHostName() {
		return hostName;
	}

	public int getPort() {
		return port;
	}

	public String getUserName() {
		return userName;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public String getPassphrase() {
		return null;
	}

	@Override
	public boolean promptPassword(String message) {
		return password != null;
	}

	@Override
	public boolean promptPassphrase(String message) {
		return false;
	}

	@Override
	public boolean promptYesNo(String message) {
		return true;
	}

	@Override
	public void showMessage(String message) {
	}
}
