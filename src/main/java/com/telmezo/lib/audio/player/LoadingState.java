/*
 * Player stages: nothing loaded, preparing a stream, or prepared and started.
 */
package com.telmezo.lib.audio.player;

public enum LoadingState { UNLOADED, LOADING, LOADED }
