/*
 * Stand-in for the com.evmenia player's description of one stream in a loaded source (see
 * VPlayerView); the app reads nothing from it.
 */
package com.evmenia;

public class MediaStreamInfo {
}
