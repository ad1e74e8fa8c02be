/*
 * Tests the protocol reader two ways: main against a stub protocol-server directory, comparing its
 * printed output with a line of that stub's CSV, and readProtocolFile against a temporary CSV,
 * checking the result through IceCubeDeviceList.
 */
package se.dalmelor.litterbox.icetray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;

public class IceCubeDeviceProtocolReaderTest {

	@Test
	public void mainPrintsCathodeVoltageFromProtocolServer() throws Exception {
		File server = new File("../stubs/protocol-server");
		// The expected output is the first stub line starting with "cathode voltage,"; get() fails
		// the test if there is none.
		String expected = Files.readAllLines(new File(server, "IceCubeDeviceProtocols/protocols/CernModulatorProtocolSet.csv").toPath())
				.stream().filter(line -> line.startsWith("cathode voltage,")).findFirst().get();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream systemOut = System.out;
		// The server location is given as a file URI, and standard output is swapped for a buffer
		// so the printed line can be compared.
		System.setProperty("protocol.server", server.toURI().toString());
		System.setOut(new PrintStream(out, true));
		try {
			IceCubeDeviceProtocolReader.main(new String[0]);
		} finally {
			System.setOut(systemOut);
			System.clearProperty("protocol.server");
		}
		assertEquals(expected, out.toString().trim());
	}

	@Test
	public void readsFileSkippingHeaderAndFindsDevicesByName() throws Exception {
		File file = File.createTempFile("protocol", ".csv");
		file.deleteOnExit();
		// One header row plus two data rows, so exactly two devices are expected.
		Files.write(file.toPath(), "label,unit,setpoint\nheater voltage,V,10.5\npulse width,us,3.5\n".getBytes());

		ArrayList<IceCubeDevice> devices = IceCubeDeviceProtocolReader.readProtocolFile(file.getPath());

		assertEquals(2, devices.size());
		IceCubeDeviceList deviceList = new IceCubeDeviceList(devices);
		assertEquals("pulse width,us,3.5", deviceList.getDevice("pulse width").csvLine());
		try {
			// The header's first field is "label", so a successful lookup would mean the header
			// was read as a device.
			deviceList.getDevice("label");
			fail("the header must not be a device");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("label"));
		}
	}

}
