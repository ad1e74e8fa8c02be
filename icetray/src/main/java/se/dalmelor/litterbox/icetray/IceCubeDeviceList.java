/*
 * Finds devices by exact name in the list handed to the constructor, which is kept by reference
 * rather than copied.
 */
package se.dalmelor.litterbox.icetray;

import java.util.ArrayList;

public class IceCubeDeviceList {

	private ArrayList<IceCubeDevice> iceCubeDeviceList;

	public IceCubeDeviceList(ArrayList<IceCubeDevice> iceCubeDeviceList) {
		this.iceCubeDeviceList = iceCubeDeviceList;
	}

	/**
	 * A linear scan returns the first match, so with duplicate names the earliest wins; if nothing
	 * matches it throws with the name in the message.
	 */
	public IceCubeDevice getDevice(String name) throws Exception {
		for (IceCubeDevice iceCubeDevice : this.iceCubeDeviceList) {
			if (iceCubeDevice.getName().equals(name)) {
				return iceCubeDevice;
			}
		}
		throw new Exception("No device named " + name);
	}

}
