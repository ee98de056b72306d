// Stand-in host: the stubs jar's main; runs the in-memory server with one plugin and plays action lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * {@code java -jar stubs-1.0.jar <plugin jar or classes dir> [input]}: server directory ./server, actions from the
 * input file (default standard input), every output line printed to standard output.
 */
public final class Runner {
    private Runner() { }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java -jar stubs-1.0.jar <plugin jar or classes dir> [input-file]");
            System.exit(2);
        }
        File plugin = new File(args[0]);
        if (!plugin.exists()) {
            System.err.println("no such plugin: " + plugin);
            System.exit(2);
        }
        File serverDir = new File("server");
        serverDir.mkdirs();
        StandinLog.echoTo(System.out);
        Host host;
        try {
            host = Host.start(plugin, serverDir);
        } catch (IllegalStateException e) {
            System.err.println(e.getMessage() + (e.getCause() != null ? ": " + e.getCause() : ""));
            System.exit(1);
            return;
        }
        InputStream in = args.length > 1 ? new FileInputStream(args[1]) : System.in;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) host.act(line);
        } finally {
            host.stop();
        }
        System.out.flush();
        System.exit(0);
    }
}
