/*
 * Stand-in for the Nokia UI API's Sound, the phone's tone player, which no registry serves and
 * no desktop has: it takes the tone data and keeps the play state, and nothing is heard.
 */
package com.nokia.mid.sound;

public class Sound {

	private int state = 3; // 0 playing, 1 stopped, 3 not initialised

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		state = 1;
	}

	public void play(int loop) {
		state = 0;
	}

	public void stop() {
		state = 1;
	}

	public int getState() {
		return state;
	}
}
