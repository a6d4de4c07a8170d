package com.lanrera.murottal30juz;

/**
 * Posted by the episode screen's cache receiver 4.5 s after a delete: replaces the "deleted" text
 * with the shown track's cache status.
 */
final class Podcast12520_StatusResetTask implements Runnable {
	private final Podcast12520_Episode.AudioCacheServiceReceiver receiver;

	Podcast12520_StatusResetTask(Podcast12520_Episode.AudioCacheServiceReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void run() {
		receiver.episode.refreshStatus(receiver.episode.getCurrentUri());
	}
}
