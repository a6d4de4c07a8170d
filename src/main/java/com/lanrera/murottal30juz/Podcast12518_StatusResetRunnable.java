package com.lanrera.murottal30juz;

/**
 * Posted by the episode screen's cache receiver 4.5 s after a delete: replaces the "deleted"
 * message with the shown track's cache status.
 */
final class Podcast12518_StatusResetRunnable implements Runnable {
  private final Podcast12518_Episode$AudioCacheServiceReceiver receiver;

  Podcast12518_StatusResetRunnable(Podcast12518_Episode$AudioCacheServiceReceiver receiver) {
    this.receiver = receiver;
  }

  @Override
  public void run() {
    receiver.episode.updateCacheStatus(receiver.episode.getCurrentUrl());
  }
}
