package app.scheduler.holder;

import d.reactive.Scheduler;
import app.scheduler.trampoline.TrampolineScheduler;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.Callable;

public final class SchedulerHolder {
    static final Scheduler scheduler;

    public static Scheduler onMainThread() {
        return RxJavaPlugins.a(scheduler);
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
        RxJavaPlugins.e(new ComputationSchedulerCallable());
        RxJavaPlugins.b(new IoSchedulerCallable());
        scheduler = RxJavaPlugins.c(new SingleSchedulerCallable());
        TrampolineScheduler.getInstance();
        RxJavaPlugins.d(new MainSchedulerCallable());
    }


    static final class SingleSchedulerHolder {
        static final Scheduler scheduler = new d.a.j.g.c_2();

        SingleSchedulerHolder() {
        }
    }

    static final class ComputationSchedulerHolder {
        static final Scheduler scheduler = new d.a.j.g.d_2();

        ComputationSchedulerHolder() {
        }
    }

    static final class IoSchedulerHolder {
        static final Scheduler scheduler = new d.a.j.g.b_2();

        IoSchedulerHolder() {
        }
    }

    static final class TrampolineSchedulerHolder {
        static final Scheduler scheduler = new d.a.j.g.j();

        TrampolineSchedulerHolder() {
        }
    }
}
