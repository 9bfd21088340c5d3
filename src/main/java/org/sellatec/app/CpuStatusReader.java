package org.sellatec.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * Reads each CPU core's current clock from /sys/devices/system/cpu/cpuN/cpufreq.
 */
public class CpuStatusReader {
    private static final String CPU_DIR = "/sys/devices/system/cpu";

    /**
     * One line per core, cpu0 first: its clock as "1200 MHz", or "" for a core that is offline
     * or does not tell its clock.
     */
    public static ArrayList<String> readCurrentFrequencies(Context context) {
        ArrayList<String> lines = new ArrayList<>();
        for (int i = 0; new File(CPU_DIR, "cpu" + i).isDirectory(); i++) {
            String value = readLine(new File(CPU_DIR, "cpu" + i + "/cpufreq/scaling_cur_freq"));
            if (value == null) {
                value = readLine(new File(CPU_DIR, "cpu" + i + "/cpufreq/cpuinfo_cur_freq"));
            }
            String text = "";
            if (value != null) {
                try {
                    text = (Long.parseLong(value.trim()) / 1000) + " MHz";
                } catch (NumberFormatException e) {
                    text = "";
                }
            }
            lines.add(text);
        }
        return lines;
    }

    private static String readLine(File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            return reader.readLine();
        } catch (Exception e) {
            return null;
        }
    }
}
