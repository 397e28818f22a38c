// Stand-in for the graph runtime's error handling config.
package oracle.pgx.config;

public class ErrorHandlingConfig {
    public enum OnTypeMismatch {
        LOG_WARN, LOG_WARN_ONCE, ERROR
    }

    private OnTypeMismatch onTypeMismatch = OnTypeMismatch.LOG_WARN;

    public OnTypeMismatch getOnTypeMismatch() {
        return onTypeMismatch;
    }
}
