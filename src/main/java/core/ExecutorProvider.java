/*
 * Eager singleton that holds one cached thread pool for the whole process, with no shutdown in
 * this class. A cached pool reuses idle threads and adds a new one whenever all are busy, so a
 * loop that runs forever keeps its thread without starving the others. getExecutor hands the pool
 * out only as an Executor.
 */
package core;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared unbounded pool: the read, write, process, heartbeat and reconnect loops each hold a
 * thread of it for as long as they run.
 */
public class ExecutorProvider {
    private static final ExecutorProvider INSTANCE = new ExecutorProvider();

    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static ExecutorProvider getInstance() {
        return INSTANCE;
    }

    public Executor getExecutor() {
        return executor;
    }
}
