package cn.tallarel.appplus.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

/**
 * Runs shell commands in one sh, or in su for root, and gives their exit code.
 */
public class ShellUtils {
    private static boolean debug = false;

    public static void setDebug(boolean debug) {
        ShellUtils.debug = debug;
    }

    public static int execWithRoot(String command) {
        return exec(command, true);
    }

    public static int exec(String command, boolean root) {
        return exec(Collections.singletonList(command), null, root);
    }

    /**
     * Feeds the commands, one a line, to the shell's standard input and waits for it to end. The
     * output is read until the end so the shell can't block on a full pipe. Returns the shell's
     * exit code, or -1 when it can't be run. No caller uses the middle parameter.
     */
    public static int exec(List<String> commands, Object unused, boolean root) {
        try {
            Process process = new ProcessBuilder(root ? "su" : "sh").redirectErrorStream(true).start();
            OutputStream input = process.getOutputStream();
            for (String command : commands) {
                if (debug) {
                    Logger.d("exec: ", command);
                }
                input.write((command + "\n").getBytes());
            }
            input.close();
            BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = output.readLine()) != null) {
                if (debug) {
                    Logger.d(line);
                }
            }
            return process.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return -1;
        }
    }
}
