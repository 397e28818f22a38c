// Stand-in for the graph runtime's TaskContext: the task on whose behalf a loader runs.
package oracle.pgx.runtime;

public class TaskContext {
}
