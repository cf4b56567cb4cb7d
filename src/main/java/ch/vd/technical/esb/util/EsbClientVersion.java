/*
 * Reads the "version" property from the esb-client.version classpath resource on the first call
 * and keeps it in a static field, so later calls skip the read.
 */
package ch.vd.technical.esb.util;

import java.io.InputStream;
import java.util.Properties;

public class EsbClientVersion {
	private static String version = null;

	public static String getVersion() throws Exception{
		// If the resource has no "version" key, the field stays null and every later call reads
		// the resource again.
		if (version == null) {
			Properties p = new Properties();

			try (InputStream in = EsbClientVersion.class.getClassLoader().getResourceAsStream("esb-client.version")) {
				p.load(in);
			}
			version = p.getProperty("version");
		}
		return version;
	}
}
