package com.lanrera.murottal30juz;

/** The order in which a playlist moves to its next track. */
public enum ShuffleMode
{
	SEQUENTIAL,
	SHUFFLE
}
