/*
 * Registers RxJava's standard single, computation, io and new-thread schedulers with RxJavaPlugins
 * when the class first loads, and exposes the io one through io(). Each scheduler lives in its own
 * nested holder class, so it is created only when its Callable is invoked by the matching
 * RxJavaPlugins init method. io() passes the stored scheduler through RxJavaPlugins.onIoScheduler
 * on every call, so any installed io hook can replace it.
 */
package app.scheduler.holder;

import io.reactivex.Scheduler;
import app.scheduler.trampoline.TrampolineScheduler;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.Callable;

public final class SchedulerHolder {
    /**
     * Set once in the static block to the result of initIoScheduler, which comes from
     * IoSchedulerCallable.
     */
    static final Scheduler scheduler;

    public static Scheduler io() {
        return RxJavaPlugins.onIoScheduler(scheduler);
    }

    static final class IoSchedulerCallable implements Callable<Scheduler> {
        IoSchedulerCallable() {
        }

        @Override
        public Scheduler call() {
            return SchedulerHolder.IoSchedulerHolder.scheduler;
        }
    }

    static final class SingleSchedulerCallable implements Callable<Scheduler> {
        SingleSchedulerCallable() {
        }

        @Override
        public Scheduler call() {
            return SchedulerHolder.SingleSchedulerHolder.scheduler;
        }
    }

    static final class ComputationSchedulerCallable implements Callable<Scheduler> {
        ComputationSchedulerCallable() {
        }

        @Override
        public Scheduler call() {
            return SchedulerHolder.ComputationSchedulerHolder.scheduler;
        }
    }

    static final class NewThreadSchedulerCallable implements Callable<Scheduler> {
        NewThreadSchedulerCallable() {
        }

        @Override
        public Scheduler call() {
            return SchedulerHolder.NewThreadSchedulerHolder.scheduler;
        }
    }

    static {
        // The init calls run in this order when the class loads, and only the io result is kept;
        // calling TrampolineScheduler.getInstance loads that class, so its shared instance exists.
        RxJavaPlugins.initSingleScheduler(new SingleSchedulerCallable());
        RxJavaPlugins.initComputationScheduler(new ComputationSchedulerCallable());
        scheduler = RxJavaPlugins.initIoScheduler(new IoSchedulerCallable());
        TrampolineScheduler.getInstance();
        RxJavaPlugins.initNewThreadScheduler(new NewThreadSchedulerCallable());
    }


    /**
     * The JVM initializes each holder class on first access, so each scheduler is created at most
     * once and only when its Callable runs.
     */
    static final class IoSchedulerHolder {
        static final Scheduler scheduler = new io.reactivex.internal.schedulers.IoScheduler();

        IoSchedulerHolder() {
        }
    }

    static final class NewThreadSchedulerHolder {
        static final Scheduler scheduler = new io.reactivex.internal.schedulers.NewThreadScheduler();

        NewThreadSchedulerHolder() {
        }
    }

    static final class ComputationSchedulerHolder {
        static final Scheduler scheduler = new io.reactivex.internal.schedulers.ComputationScheduler();

        ComputationSchedulerHolder() {
        }
    }

    static final class SingleSchedulerHolder {
        static final Scheduler scheduler = new io.reactivex.internal.schedulers.SingleScheduler();

        SingleSchedulerHolder() {
        }
    }
}
