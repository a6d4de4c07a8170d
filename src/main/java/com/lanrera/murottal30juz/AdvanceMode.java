package com.lanrera.murottal30juz;

/** How a playlist moves on to its next track. */
public enum AdvanceMode
{
	MANUAL
}
