package com.EvteVex;

/**
 * How the player plays the audio.
 */
public enum PlayerType {
    /**
     * The only constant, so every PlayerType value is STREAM.
     */
    STREAM
}
