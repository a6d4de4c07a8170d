package com.lanrera.murottal30juz;

/** Where a PlaylistBuilder or PlaylistStorage job stands. */
public enum TaskState
{
	PENDING,
	RUNNING,
	FINISHED,
	FAILED,
	CANCELLED
}
