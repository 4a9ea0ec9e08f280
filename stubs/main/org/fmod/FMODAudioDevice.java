// Stand-in for FMOD's FMODAudioDevice (the native audio engine is not here): start and stop do nothing.
package org.fmod;

public class FMODAudioDevice {
	public void start() {
	}

	public void stop() {
	}
}
