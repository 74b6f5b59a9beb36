/*
 * Runs Rx tasks on the calling thread instead of a pool: scheduleDirect runs a task at once, or
 * after sleeping the caller for the delay. Each worker keeps a priority queue ordered by due time
 * and then arrival order. The first call to enqueue drains the queue on its own thread, and tasks
 * added meanwhile, including nested schedules from a running task, are left for that drain and get
 * a handle that can cancel them. Delayed tasks are wrapped in SleepingRunnable, which sleeps until
 * its due time when reached, so it holds up everything queued behind it.
 */
package app.scheduler.trampoline;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.internal.disposables.EmptyDisposable;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class TrampolineScheduler extends Scheduler {
    private static final TrampolineScheduler INSTANCE = new TrampolineScheduler();

    public static TrampolineScheduler getInstance() {
        return INSTANCE;
    }

    TrampolineScheduler() {
    }

    @Override
    public Worker createWorker() {
        return new TrampolineWorker();
    }

    @Override
    public Disposable scheduleDirect(Runnable run) {
        RxJavaPlugins.onSchedule(run).run();
        return EmptyDisposable.INSTANCE;
    }

    @Override
    public Disposable scheduleDirect(Runnable run, long delay, TimeUnit unit) {
        try {
            unit.sleep(delay);
            RxJavaPlugins.onSchedule(run).run();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            RxJavaPlugins.onError(ex);
        }
        return EmptyDisposable.INSTANCE;
    }

    /**
     * Checks for disposal both before and after sleeping, so disposing the worker during the wait
     * keeps the task from running.
     */
    static final class SleepingRunnable implements Runnable {
        private final Runnable task;
        private final TrampolineWorker worker;
        private final long execTime;

        SleepingRunnable(Runnable task, TrampolineWorker worker, long execTime) {
            this.task = task;
            this.worker = worker;
            this.execTime = execTime;
        }

        @Override
        public void run() {
            if (!this.worker.disposed) {
                // Example: execTime 1500 with now at 1200 sleeps 300 ms, while a due time already
                // passed runs the task at once.
                long now = this.worker.now(TimeUnit.MILLISECONDS);
                if (this.execTime > now) {
                    try {
                        Thread.sleep(this.execTime - now);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        RxJavaPlugins.onError(ex);
                        return;
                    }
                }

                if (!this.worker.disposed) {
                    this.task.run();
                }
            }

        }
    }

    /**
     * Ordered by time and then by the worker's sequence counter, so tasks due in the same
     * millisecond run in the order they were enqueued.
     */
    static final class TimedTask implements Comparable<TimedTask> {
        final Runnable task;
        final long time;
        final int sequence;
        /**
         * Set by DisposeTask; a disposed task still in the queue is polled and skipped.
         */
        volatile boolean disposed;

        TimedTask(Runnable task, Long time, int sequence) {
            this.task = task;
            this.time = time.longValue();
            this.sequence = sequence;
        }

        @Override
        public int compareTo(TimedTask o) {
            int result = ObjectHelper.compare(this.time, o.time);
            return result == 0 ? ObjectHelper.compare(this.sequence, o.sequence) : result;
        }
    }

    static final class TrampolineWorker extends Worker implements Disposable {
        final PriorityBlockingQueue<TimedTask> queue = new PriorityBlockingQueue<>();
        /**
         * Counts enqueues the drain loop has not yet accounted for; only the call that raises it
         * from 0 drains.
         */
        private final AtomicInteger wip = new AtomicInteger();
        final AtomicInteger counter = new AtomicInteger();
        volatile boolean disposed;

        TrampolineWorker() {
        }

        @Override
        public Disposable schedule(Runnable action) {
            return this.enqueue(action, this.now(TimeUnit.MILLISECONDS));
        }

        Disposable enqueue(Runnable action, long execTime) {
            if (this.disposed) {
                return EmptyDisposable.INSTANCE;
            } else {
                TimedTask timedTask = new TimedTask(action, Long.valueOf(execTime), this.counter.incrementAndGet());
                this.queue.add(timedTask);
                if (this.wip.getAndIncrement() == 0) {
                    // the first caller drains the queue on its own thread
                    int missed = 1;

                    while (!this.disposed) {
                        TimedTask polled = this.queue.poll();
                        if (polled == null) {
                            // Subtracting the accounted count leaves 0 only if no other enqueue
                            // arrived; otherwise the loop polls again. Example: the drainer holds
                            // missed 1, another thread enqueues and wip becomes 2, and the
                            // subtraction leaves 1, so the drainer loops with missed 1 and runs
                            // the new task.
                            missed = this.wip.addAndGet(-missed);
                            if (missed == 0) {
                                return EmptyDisposable.INSTANCE;
                            }
                        } else if (!polled.disposed) {
                            polled.task.run();
                        }
                    }

                    // After disposal, the tasks still queued are dropped without running.
                    this.queue.clear();
                    return EmptyDisposable.INSTANCE;
                } else {
                    // Only a task queued while another call is draining gets a handle that cancels
                    // it; a task the caller drained itself has already run by now.
                    return Disposables.fromRunnable(new TrampolineWorker.DisposeTask(timedTask));
                }
            }
        }

        @Override
        public Disposable schedule(Runnable action, long delayTime, TimeUnit unit) {
            // The due time is in milliseconds from now(); for example, now at 1000 with a 2 second
            // delay gives 3000.
            long execTime = this.now(TimeUnit.MILLISECONDS) + unit.toMillis(delayTime);
            return this.enqueue(new TrampolineScheduler.SleepingRunnable(action, this, execTime), execTime);
        }

        @Override
        public void dispose() {
            // Disposing stops a running drain loop after its current task, and later schedules
            // return at once without queuing anything.
            this.disposed = true;
        }

        @Override
        public boolean isDisposed() {
            return this.disposed;
        }

        final class DisposeTask implements Runnable {
            final TimedTask timedTask;

            DisposeTask(TimedTask timedTask) {
                this.timedTask = timedTask;
            }

            @Override
            public void run() {
                this.timedTask.disposed = true;
                TrampolineWorker.this.queue.remove(this.timedTask);
            }
        }
    }
}
