package com.lanrera.murottal30juz;

/**
 * Ends AudioCacheService.deleteItem on the main thread. A deleted file resets the item, as
 * deleteItem does for a file that is already gone, and DELETED is broadcast; a file that stays
 * gives an error broadcast for its path.
 */
class DeleteCallback {
	final AudioCacheService service;
	final String from;
	final String filePath;

	DeleteCallback(AudioCacheService service, String from, String filePath) {
		this.service = service;
		this.from = from;
		this.filePath = filePath;
	}

	void onDeleted(boolean deleted) {
		if(deleted) {
			service.setItemFlag(from, false);
			service.setItemStatus(from, CacheStatus.READY);
			service.broadcastDeleted(from, filePath);
		} else {
			service.broadcastFileError(filePath);
		}
	}
}
