/*
 * Reads device protocol rows from a CSV source, either a local path or a URL, into a list of
 * IceCubeDevice objects built one per line. The first line is treated as a header and dropped. The
 * demo fetches a set from a protocol server, wraps it in IceCubeDeviceList and prints one device's
 * CSV line.
 */
package se.dalmelor.litterbox.icetray;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

public class IceCubeDeviceProtocolReader {

	public static ArrayList<IceCubeDevice> readProtocolFile(String filePath) throws Exception {

		ArrayList<IceCubeDevice> iceCubeDeviceList = new ArrayList<IceCubeDevice>();
		
		BufferedReader br = new BufferedReader(new FileReader(filePath));
		
		//skip header
		br.readLine();
		
		String line;
        while ((line = br.readLine()) != null) {
        	// Every remaining line, blank ones included, is handed to the IceCubeDevice
        	// constructor.
        	iceCubeDeviceList.add(new IceCubeDevice(line));
        }
    	br.close();
		
		return iceCubeDeviceList;
	}
	
/**
 * Same steps as the path overload, but bytes come from the URL stream and are decoded with the
 * platform default charset.
 */
public static ArrayList<IceCubeDevice> readProtocolFile(URL filePathUrl) throws Exception {

		ArrayList<IceCubeDevice> iceCubeDeviceList = new ArrayList<IceCubeDevice>();
		
		BufferedReader br = new BufferedReader(new InputStreamReader(filePathUrl.openStream()));
		
		//skip header
		br.readLine();
		
		String line;
        while ((line = br.readLine()) != null) {
        	iceCubeDeviceList.add(new IceCubeDevice(line));
        }
    	br.close();
		
		return iceCubeDeviceList;
	}


	public static void main(String[] args) throws Exception {
		
		// Falls back to the default base address when the protocol.server system property is
		// unset.
		URL cernmodSettingUrl = new URL(System.getProperty("protocol.server", "http://protocol-server.example:8080") + "/IceCubeDeviceProtocols/protocols/CernModulatorProtocolSet.csv");
		
		IceCubeDeviceList iceCubeCernmodDeviceList = new IceCubeDeviceList(IceCubeDeviceProtocolReader.readProtocolFile(cernmodSettingUrl));

		System.out.println(iceCubeCernmodDeviceList.getDevice("cathode voltage").csvLine());
		
	}

}
