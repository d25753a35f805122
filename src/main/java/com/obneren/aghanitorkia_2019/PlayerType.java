/*
 * Lists the ways a track can be played; STREAM is the only one, so every stored ordinal is 0.
 */
package com.obneren.aghanitorkia_2019;

/**
 * How AudioService plays a track. Intents carry it as its ordinal in the PLAYER_TYPE extra, so
 * STREAM, the only type, stays first (0): tracks are played straight from their asset or URL.
 */
public enum PlayerType {
	STREAM
}
