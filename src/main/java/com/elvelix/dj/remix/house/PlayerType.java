/*
 * Names the two ways the app can play a remote track.
 */
package com.elvelix.dj.remix.house;

/**
 * How remote tracks are played: streamed as they play, or downloaded first. Intents carry it
 * by ordinal, so STREAM is 0.
 */
public enum PlayerType {
	STREAM, DOWNLOAD
}
