package com.mm.rifle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the library's background work on a pool of daemon threads. The pool grows as needed, so a
 * task may wait for another one, as FastUploader does.
 */
public class TaskExecutor {

    /**
     * Decides whether a throwable that escaped a task is only logged (true) or rethrown (false).
     */
    public interface ExceptionFilter {
        boolean filter(Throwable e);
    }

    /**
     * Volatile, so a filter set on one thread is seen by tasks on the pool threads.
     */
    private static volatile ExceptionFilter exceptionFilter;

    /**
     * Idle threads are reused and new ones are made without a bound. The threads are daemons, so
     * they never keep the process alive.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "rifle-task-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void setExceptionFilter(ExceptionFilter filter) {
        exceptionFilter = filter;
    }

    public static void execute(final Runnable task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable e) {
                    // Read once into a local, so a concurrent setExceptionFilter cannot change it
                    // between the null check and the call.
                    ExceptionFilter filter = exceptionFilter;
                    if (filter == null || !filter.filter(e)) {
                        // Once rethrown, the throwable ends this pool thread and reaches that
                        // thread's uncaught-exception handler.
                        throw e;
                    }
                    RifleLogger.logThrowable(e);
                }
            }
        });
    }
}
