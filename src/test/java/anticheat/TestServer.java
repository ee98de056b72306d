package anticheat;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Path;

import standin.Host;

/** Starts the plugin on the stand-in server from the build's classes, as a server loads a plugin by its plugin.yml. */
final class TestServer {
    private TestServer() {
    }

    static Host start(Path serverDir) {
        try {
            File testClasses = new File(TestServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return Host.start(new File(testClasses.getParentFile(), "classes"), serverDir.toFile());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
