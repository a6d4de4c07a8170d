package com.lanrera.murottal30juz;

/** Why a playlist is moved on to its next track. */
public enum AdvanceReason
{
	MANUAL
}
