package com.galrimex.lagu.pop;

/**
 * How the player plays a track; the audio screens send it as the PLAYER_TYPE extra (its ordinal).
 */
public enum PlayerType {
    STREAM
}
