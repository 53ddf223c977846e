package com.daltadex.wseclient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Diagnostics for camera trouble: logs the processes this process can see in /proc, after a camera
 * open fails (all of them) or a camera is released (those that name a camera or media service).
 */
public class WseEngine {
	private static final String TAG = "WseEngine";

	public static void printAllProcess() {
		printProcesses(false);
	}

	public static void printCareProcess() {
		printProcesses(true);
	}

	private static void printProcesses(boolean careOnly) {
		File[] entries = new File("/proc").listFiles();
		// listFiles gives null when /proc cannot be listed.
		if (entries == null) {
			WseLog.w(TAG, "process list not readable");
			return;
		}
		for (File entry : entries) {
			String pid = entry.getName();
			// Only numeric entries are processes; others, such as self, are skipped.
			if (!pid.matches("\\d+")) {
				continue;
			}
			String name = readCmdline(entry);
			// The match is on case-sensitive substrings of the whole command line.
			if (!careOnly || name.contains("camera") || name.contains("media")) {
				WseLog.i(TAG, "process " + pid + ": " + name);
			}
		}
	}

	/** The process's command line, its arguments joined by spaces; empty if it cannot be read. */
	private static String readCmdline(File procDir) {
		// At most 256 bytes are read in a single read, so a longer command line is cut short.
		byte[] buf = new byte[256];
		try (FileInputStream in = new FileInputStream(new File(procDir, "cmdline"))) {
			int n = in.read(buf);
			// cmdline separates arguments with NUL bytes; turning them into spaces and trimming
			// also drops the trailing one.
			return n <= 0 ? "" : new String(buf, 0, n, "UTF-8").replace('\0', ' ').trim();
		} catch (IOException e) {
			return "";
		}
	}
}
