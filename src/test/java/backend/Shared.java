package backend;

import java.net.URI;

/** The one backend stand-in of a test run, on the ports that the pom points the app at. */
public final class Shared {
    private static Backend backend;

    public static synchronized Backend backend() throws Exception {
        if (backend == null) {
            backend = Backend.start(URI.create(System.getProperty("genxpro.host_url")).getPort(),
                    URI.create(System.getProperty("genxpro.socket_url")).getPort());
        }
        return backend;
    }
}
