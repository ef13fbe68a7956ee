// Replacement for libsuperuser's Shell (the library is not served): the calls the app makes, each
// feeding its commands to one `su` process.
package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class Shell {

    public static class SU {

        /**
         * True when su starts and runs as uid 0.
         */
        public static boolean available() {
            List<String> output = run("id");
            if (output == null) return false;
            for (String line : output) {
                if (line.contains("uid=0")) return true;
            }
            return false;
        }

        public static List<String> run(String command) {
            return run(new String[]{command});
        }

        /**
         * Runs the commands in one su shell and returns its output lines, or null when su cannot
         * start.
         */
        public static List<String> run(String[] commands) {
            try {
                // Standard error is mixed into the returned lines here, while libsuperuser's
                // SU.run returns standard output only.
                Process process = new ProcessBuilder("su").redirectErrorStream(true).start();
                Writer input = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
                for (String command : commands) {
                    input.write(command + "\n");
                }
                input.write("exit\n");
                input.close();
                List<String> output = new ArrayList<>();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    output.add(line);
                }
                reader.close();
                process.waitFor();
                return output;
            } catch (IOException | InterruptedException e) {
                return null;
            }
        }
    }
}
