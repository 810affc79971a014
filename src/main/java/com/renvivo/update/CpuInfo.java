package com.renvivo.update;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The processor as /proc/cpuinfo reports it: the ARM architecture ("armv7", ...) and the feature
 * list, "" where the machine reports none.
 */
public class CpuInfo {
	private String mType = "";
	private String mFeatures = "";

	public CpuInfo() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				int pos = line.indexOf(':');
				if (pos < 0) {
					continue;
				}
				String name = line.substring(0, pos).trim();
				String value = line.substring(pos + 1).trim();
				if (mType.length() == 0) {
					// "CPU architecture: 7", or on older kernels "Processor : ARMv7 Processor rev 0 (v7l)"
					Matcher m = null;
					if (name.equals("CPU architecture")) {
						m = Pattern.compile("^(\\d+)").matcher(value);
					} else if (name.equals("Processor")) {
						m = Pattern.compile("ARMv(\\d+)", Pattern.CASE_INSENSITIVE).matcher(value);
					}
					if (m != null && m.find()) {
						mType = "armv" + m.group(1);
					}
				}
				if (mFeatures.length() == 0 && (name.equals("Features") || name.equals("flags"))) {
					mFeatures = value;
				}
			}
		} catch (IOException e) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public String CpuType() {
		return mType;
	}

	public String CpuFeatures() {
		return mFeatures;
	}
}
