/*
 * Splits one comma-separated line into fields, keeping trailing empty ones so csvLine rebuilds the
 * line unchanged; the first field is the name.
 */
package se.dalmelor.litterbox.icetray;

public class IceCubeDevice {

	private String[] columns;

	public IceCubeDevice(String line) {
		this.columns = line.split(",", -1);
	}

	public String getName() {
		return this.columns[0];
	}

	public String csvLine() {
		return String.join(",", this.columns);
	}

}
