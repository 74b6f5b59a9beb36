package d.reactive;

import io.reactivex.disposables.Disposable;
import io.reactivex.internal.schedulers.NewThreadWorker;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.TimeUnit;

public abstract class Scheduler {

    static {
        // The drift tolerance is computed here but not kept.
        long tmp = Long.getLong("rx2.scheduler.drift-tolerance", 15);
        TimeUnit.MINUTES.toNanos(tmp);
    }

    /**
     * Returns a Worker representing a queue of actions to be executed.
     * @return a Worker representing a queue of actions to be executed
     */
    public abstract Worker createWorker();

    /**
     * Schedules the given task on a new Worker after the given delay.
     * The Worker is disposed once the task has run.
     *
     * @param run the runnable
     * @param delay the initial delay in time unit
     * @param unit the time unit to interpret the delay with
     * @return the Disposable that lets one cancel this particular task
     */
    public Disposable scheduleDirect(Runnable run, long delay, TimeUnit unit) {
        // Each call gets its own Worker, which ScheduledRunnable disposes once the task finishes.
        final Worker w = createWorker();

        // The plugin hook may wrap or replace the runnable before it is scheduled.
        final Runnable decoratedRun = RxJavaPlugins.onSchedule(run);

        ScheduledRunnable task = new ScheduledRunnable(decoratedRun, w);

        w.schedule(task, delay, unit);

        // Disposing the returned task disposes the whole Worker, cancelling anything still pending
        // on it.
        return task;
    }

    /**
     * Schedules a Runnable for immediate execution on a worker.
     *
     * @param run the runnable instance
     * @return the Disposable instance that lets the caller cancel this particular task
     */
    public Disposable scheduleDirect(Runnable run) {
        // A zero delay means run as soon as the worker allows.
        return scheduleDirect(run, 0L, TimeUnit.NANOSECONDS);
    }

    /**
     * Represents a worker of actions that can be disposed as a group.
     */
    public abstract static class Worker implements Disposable {
        /**
         * Returns the current wall-clock time in the given unit.
         * @param unit the time unit
         * @return the current time
         */
        public long now(TimeUnit unit) {
            // Conversion truncates, e.g. 1500 ms in SECONDS gives 1.
            return unit.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        /**
         * Schedules a Runnable for execution after the given delay.
         *
         * @param run
         *            Runnable to schedule
         * @param delay
         *            Time to delay before executing the action.
         * @param unit
         *            the time unit for the delay.
         * @return a Disposable to be able to cancel the action
         */
        public abstract Disposable schedule(Runnable run, long delay, TimeUnit unit);

        /**
         * Schedules a Runnable for immediate execution.
         * @param run the Runnable to execute
         * @return a Disposable to be able to cancel the action
         */
        public Disposable schedule(Runnable run) {
            // Zero delay asks for immediate execution through the delayed overload.
            return schedule(run, 0L, TimeUnit.NANOSECONDS);
        }

    }

    static final class ScheduledRunnable implements Disposable, Runnable {

        final Runnable task;

        final Disposable worker;

        Thread runner;

        ScheduledRunnable(Runnable task, Worker worker) {
            this.task = task;
            this.worker = worker;
        }

        @Override
        public void run() {
            // Recorded so dispose() can tell whether it is being called from the task's own
            // thread.
            runner = Thread.currentThread();
            try {
                task.run();
            } finally {
                // In finally so the worker is released even when the task throws; runner is
                // cleared afterwards.
                dispose();
                runner = null;
            }
        }

        // When disposed from its own running thread, a NewThreadWorker is shut down instead of disposed.
        @Override
        public void dispose() {
            if (runner == Thread.currentThread() && worker instanceof NewThreadWorker) {
                ((NewThreadWorker)worker).shutdown();
            } else {
                worker.dispose();
            }
        }

        @Override
        public boolean isDisposed() {
            return worker.isDisposed();
        }
    }
}
