/*
 * Gathers device and client details once when the process starts and keeps them in fields read
 * through getters; the setters can overwrite them later. The device id is cached in preferences so
 * later starts reuse it. The network type is the one value not stored and is queried on every
 * call.
 */
package com.branovo.jiecaone.activity;

import android.app.Application;
import android.os.Build;

import com.branovo.jiecaone.utils.AccessTokenKeeper;
import com.branovo.jiecaone.utils.PreferencesManagerUtil;
import com.branovo.jiecaone.utils.Util;

public class JiecaoApplication extends Application {
	// app信息
	/** imei */
	private String imei;
	/** 手机型号 */
	private String machine;
	/** 操作系统版本 */
	private String osver;
	/** 客户端当前版本 */
	private String ver;
	/** 渠道名称 */
	private String channel;

	/** wuid */
	private String wuid;

	/** wm */
	private String wm;

	@Override
	public void onCreate() {
		super.onCreate();

		// 1. app信息
		// imei
		imei = PreferencesManagerUtil.getInstance(this).getDeviceId();
		// A stored id is reused; a null or empty one is fetched from Util and saved, so later
		// starts read the saved value.
		if (imei == null || "".equals(this.imei)) {
			imei = Util.getDeviceId(this);
			PreferencesManagerUtil.getInstance(this).saveDeviceId(imei);
		}

		// 手机型号
		machine = Build.MODEL;

		// 操作系统版本
		osver = Build.VERSION.RELEASE;

		// 客户端当前版本
		ver = Util.getVersionName(this, JiecaoApplication.class);

		// 渠道名称
		channel = Util.getChannel(this, JiecaoApplication.class);

		wm = Util.getWm(this, JiecaoApplication.class);

		// Taken from the stored user info when the application starts, so a later sign-in changes
		// it only through setWuid.
		wuid = AccessTokenKeeper.readUserInfo(this).getUid();
	}

	public String getImei() {
		return this.imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getMachine() {
		return this.machine;
	}

	public void setMachine(String machine) {
		this.machine = machine;
	}

	public String getOsver() {
		return this.osver;
	}

	public void setOsver(String osver) {
		this.osver = osver;
	}

	public String getVer() {
		return this.ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	/**
	 * Not cached: every call asks Util for the current network type.
	 */
	public int getNetwork() {
		return Util.getNetworkType(this);
	}

	public String getChannel() {
		return this.channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getWuid() {
		return this.wuid;
	}

	public void setWuid(String wuid) {
		this.wuid = wuid;
	}

	public String getWm() {
		return wm;
	}

	public void setWm(String wm) {
		this.wm = wm;
	}
	
}
