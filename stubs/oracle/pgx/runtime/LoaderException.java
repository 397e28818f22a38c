// Stand-in for the graph runtime's LoaderException: loading a graph failed.
package oracle.pgx.runtime;

public class LoaderException extends Exception {
    public LoaderException(String message) {
        super(message);
    }

    public LoaderException(Throwable cause) {
        super(cause);
    }

    public LoaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
