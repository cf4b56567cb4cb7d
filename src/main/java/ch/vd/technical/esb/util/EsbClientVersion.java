package ch.vd.technical.esb.util;

import java.util.Properties;

public class EsbClientVersion {
	private static String version = null;

	public static String getVersion() throws Exception{
		if (version == null) {
			Properties p = new Properties();

			p.load(EsbClientVersion.class.getClassLoader().getResourceAsStream("esb-client.version"));
			version = p.getProperty("version");
		}
		return version;
	}
}
