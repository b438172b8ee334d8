/*
 * Runs shell commands through su. hasRootAccess checks whether su gives uid 0. Subclasses supply a
 * command string, and execute feeds it to a su shell and then ends the shell with exit.
 */
package com.ralvalor.anchortooldemo.screenrecorder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public abstract class RootAccess {

    /**
     * The returned text is written to the su shell, followed by a newline.
     */
    protected abstract String runCommandsWithRootAccess();

    public static boolean hasRootAccess() {
        try {
            Process su = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(su.getOutputStream());
            os.writeBytes("id\n");
            os.writeBytes("exit\n");
            os.flush();
            BufferedReader reader = new BufferedReader(new InputStreamReader(su.getInputStream()));
            // The first output line of id contains uid=0 for root. If su is denied, null or a
            // non-root line gives false.
            String line = reader.readLine();
            su.waitFor();
            return line != null && line.contains("uid=0");
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            return false;
        }
    }

    public boolean execute() {
        try {
            Process su = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(su.getOutputStream());
            os.writeBytes(runCommandsWithRootAccess() + "\n");
            os.writeBytes("exit\n");
            os.flush();
            // A bare exit makes the shell report the status of its last command, so true means the
            // last command succeeded.
            return su.waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            return false;
        }
    }
}
