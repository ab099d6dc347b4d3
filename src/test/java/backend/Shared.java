package backend;

/** The one backend stand-in of a test run, on the ports that the pom points the app at. */
public final class Shared {
    private static Backend backend;

    public static synchronized Backend backend() throws Exception {
        if (backend == null) backend = Backend.start(18080, 13000);
        return backend;
    }
}
