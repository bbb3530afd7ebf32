/*
 * Stand-in for the VPlayer player's description of one stream in a loaded source (see
 * VPlayerView); the app reads nothing from it.
 */
package com.vplayer;

public class MediaStreamInfo {
}
