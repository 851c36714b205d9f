// Stand-in for the geocoding service behind android.location.Geocoder, which can't be had
// here: a Robolectric shadow answering from stubs/zips.csv (zip,latitude,longitude a line).
package stubs;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class GeocoderStub {
	@Implementation
	protected List<Address> getFromLocationName(String name, int maxResults) throws IOException {
		List<Address> addresses = new ArrayList<Address>();
		for(String line : Files.readAllLines(Paths.get("stubs/zips.csv"))) {
			String[] fields = line.split(",");
			if(fields[0].equals(name) && addresses.size() < maxResults) {
				Address address = new Address(Locale.US);
				address.setLatitude(Double.parseDouble(fields[1]));
				address.setLongitude(Double.parseDouble(fields[2]));
				addresses.add(address);
			}
		}
		return addresses;
	}
}
