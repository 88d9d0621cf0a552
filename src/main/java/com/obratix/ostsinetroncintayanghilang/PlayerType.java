/*
 * A one-value enum for the playback kind; only STREAM exists.
 */
package com.obratix.ostsinetroncintayanghilang;

/**
 * How the audio is played.
 */
enum PlayerType {
    STREAM
}
