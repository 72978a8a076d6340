package com.garlevel.qatami;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
