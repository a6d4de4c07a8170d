package com.lanrera.murottal30juz;

/** The player's state as a playlist records it. */
public enum PlayerState
{
	Playing,
	Paused,
	Preparing,
	Stopped
}
