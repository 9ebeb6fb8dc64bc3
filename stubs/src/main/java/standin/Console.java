// Stand-in host (BraleLor test host): the start command; reads console lines from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public final class Console {
    /** args[0] = the game directory (default "."); one console line per input line; at end of input the server stops. */
    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true, "UTF-8");
        Host host = new Host(new File(args.length > 0 ? args[0] : "."), out);
        try {
            host.start();
        } catch (RuntimeException failure) {
            out.println("[host] " + failure.getMessage());
            System.exit(1);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) host.run(line);
        host.stop();
        System.exit(0);
    }
}
