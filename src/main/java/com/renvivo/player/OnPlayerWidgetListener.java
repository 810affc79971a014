package com.renvivo.player;

/**
 * Callbacks from PlayerWidget: player states ("event", "wparam") and session command events.
 */
public interface OnPlayerWidgetListener {
	void onPlayerState(int state, int param);

	void onCommandState(int state, int param);
}
