package com.telnovan.ssm.implementation;

import android.content.Context;
import android.support.multidex.MultiDex;

import m.client.android.library.core.common.MorpheusApplication;

/**
 *
 * @Class Name : ExtendApplication.java
 * @Description : MorpheusApplication을 확장한 Application Class
 */
public class ExtendApplication extends MorpheusApplication {

	/**
	 * 멀티덱스 대응
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs after super.attachBaseContext, so the base context is already attached when
		// MultiDex loads secondary dex files.
		MultiDex.install(this);
	}
}
