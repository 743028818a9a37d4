package com.valdaZa;

/**
 * How the audio player plays a track.
 */
public enum PlayerType
{
	STREAM
}
