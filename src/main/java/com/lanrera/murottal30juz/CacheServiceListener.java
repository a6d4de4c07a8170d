package com.lanrera.murottal30juz;

/**
 * Set on AudioCacheService's map: each status or path change goes out as the service's
 * STATUS_CHANGE broadcast for the track's URI.
 */
class CacheServiceListener implements CacheListener {
	final AudioCacheService service;

	CacheServiceListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onFilePathChanged(String from, String to, String filePath) {
		service.broadcastStatusChange(filePath, service.getStatus(filePath));
	}

	@Override
	public void onStatusChanged(String file, CacheStatus status) {
		service.broadcastStatusChange(file, status);
	}
}
