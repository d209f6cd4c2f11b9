/*
 * Stand-in for Espressif's ESPTouch (smartconfig) library: the outcome of one configuration task.
 */
package com.espressif.iot.esptouch;

public interface IEsptouchResult {

	/** Whether the device answered. */
	boolean isSuc();

	/** Whether the task was interrupted before it finished. */
	boolean isCancelled();
}
