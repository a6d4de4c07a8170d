package com.lanrera.murottal30juz;

import android.os.Binder;

/** What AudioCacheService's onBind returns: the screens take the service from it. */
public class ServiceBinder extends Binder {
	private final AudioCacheService service;

	public ServiceBinder(AudioCacheService service) {
		this.service = service;
	}

	public AudioCacheService getService() {
		return service;
	}
}
