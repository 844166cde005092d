/*
 * Stand-in for the maker's debug tracing class (outside code): trace lines go to standard error
 * for the components named in the "java.security.debug" system property.
 */
package com.ibm.misc;

public class Debug {

	private final String component;

	private Debug(String component) {
		this.component = component;
	}

	public static Debug getInstance(String component) {
		String option = System.getProperty("java.security.debug");
		if (option == null || component == null || component.isEmpty() || !option.contains(component)) {
			return null;
		}
		return new Debug(component);
	}

	public void entry(long type, String tag, String method) {
		print(type, tag, "entry " + method);
	}

	public void exit(long type, String tag, String method) {
		print(type, tag, "exit " + method);
	}

	public void text(long type, String tag, String method, String text) {
		print(type, tag, method + ": " + text);
	}

	private void print(long type, String tag, String line) {
		System.err.println(component + " [" + Long.toHexString(type) + "] " + tag + " " + line);
	}
}
