package app.version;

/**
 * Utility to determine the JAVA major version.
 */
public class JavaVersion {
	/**
	 * Parsed once when the class loads, so every later call returns the same cached value.
	 */
	private static final int javaVersion = parseJavaVersion();

	/**
	 * Handles both schemes: "1.8.0_292" splits to [1, 8, 0, 292] and gives 8, while "11.0.2" gives
	 * 11.
	 */
	private static int parseJavaVersion() {
		final String[] javaVersionComponents = System.getProperty(
				"java.version").split("[._]");
		final int javaVersion = Integer.parseInt(javaVersionComponents[0]);
		if (javaVersion == 1 && javaVersionComponents.length > 1) {
			return Integer.parseInt(javaVersionComponents[1]);
		}
		return javaVersion;
	}

	/**
	 * Returns the major version of the current JAVA.
	 * 
	 * @return The JAVA major version
	 */
	public static int getJavaVersion() {
		return javaVersion;
	}

	/**
	 * Returns true if the current JAVA version is 9 (9.x) or later.
	 * 
	 * @return true if the current JAVA version is 9 (9.x) or later
	 */
	public static boolean isJava9OrLater() {
		return javaVersion >= 9;
	}
}
