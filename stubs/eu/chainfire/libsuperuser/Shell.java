// Stand-in for libsuperuser's Shell (not served): runs commands through a real `su` process.
package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class Shell {

    public static class SU {

        /** True when `su` runs and answers as uid 0. */
        public static boolean available() {
            List<String> out = run("id");
            return out != null && !out.isEmpty() && out.get(0).contains("uid=0");
        }

        /** The command's output lines, or null when `su` cannot be started. */
        public static List<String> run(String command) {
            try {
                Process process = new ProcessBuilder("su").redirectErrorStream(true).start();
                try (Writer in = new OutputStreamWriter(process.getOutputStream())) {
                    in.write(command + "\nexit\n");
                }
                List<String> lines = new ArrayList<>();
                try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line; (line = out.readLine()) != null; ) lines.add(line);
                }
                process.waitFor();
                return lines;
            } catch (Exception e) {
                return null;
            }
        }
    }
}
