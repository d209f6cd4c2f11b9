/*
 * Stand-in for Espressif's ESPTouch (smartconfig) library: the task that hands the Wi-Fi
 * credentials to a device. See EsptouchTask for what this replacement does.
 */
package com.espressif.iot.esptouch;

public interface IEsptouchTask {

	/** Sends the credentials and blocks until the device answers, the wait times out or interrupt() is called. */
	IEsptouchResult executeForResult();

	/** Ends a running executeForResult(); its result is then cancelled. */
	void interrupt();
}
