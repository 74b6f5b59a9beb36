package app.scheduler.holder;

import io.reactivex.Scheduler;
import app.scheduler.trampoline.TrampolineScheduler;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.Callable;

public final class SchedulerHolder {
    static final Scheduler scheduler;

    public static Scheduler onMainThread() {
        return RxJavaPlugins.onIoScheduler(scheduler);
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
            return SchedulerHolder.TrampolineSchedulerHolder.scheduler;
        }
    }

    static final class IoSchedulerCallable implements Callable<Scheduler> {
        IoSchedulerCallable() {
        }

        @Override
        public Scheduler call() {
            return SchedulerHolder.IoSchedulerHolder.scheduler;
        }
    }

    static final class MainSchedulerCallable implements Callable<Scheduler> {
        MainSchedulerCallable() {
        }

        @Override
        public Scheduler call() {
            return SchedulerHolder.ComputationSchedulerHolder.scheduler;
        }
    }

    static {
        RxJavaPlugins.initSingleScheduler(new ComputationSchedulerCallable());
        RxJavaPlugins.initComputationScheduler(new IoSchedulerCallable());
        scheduler = RxJavaPlugins.initIoScheduler(new SingleSchedulerCallable());
        TrampolineScheduler.getInstance();
        RxJavaPlugins.initNewThreadScheduler(new MainSchedulerCallable());
    }


    static final class SingleSchedulerHolder {
        static final Scheduler scheduler = new io.reactivex.internal.schedulers.IoScheduler();

        SingleSchedulerHolder() {
        }
    }

    static final class ComputationSchedulerHolder {
        static final Scheduler scheduler = new io.reactivex.internal.schedulers.NewThreadScheduler();

        ComputationSchedulerHolder() {
        }
    }

    static final class IoSchedulerHolder {
        static final Scheduler scheduler = new io.reactivex.internal.schedulers.ComputationScheduler();

        IoSchedulerHolder() {
        }
    }

    static final class TrampolineSchedulerHolder {
        static final Scheduler scheduler = new io.reactivex.internal.schedulers.SingleScheduler();

        TrampolineSchedulerHolder() {
        }
    }
}
