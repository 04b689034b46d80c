/*
 * Lazily creates one shared holder for RxJava computation, IO and new-thread schedulers,
 * preferring those registered with the RxJavaPlugins schedulers hook and otherwise building
 * defaults. getIoScheduler gets the holder through getInstance and passes its IO scheduler through
 * RxJavaHooks.onIOScheduler, so an installed hook can still replace it. The computation and
 * new-thread schedulers are used only by shutdown.
 */
package plugins.scheduler;

import rx.Scheduler;
import rx.internal.schedulers.SchedulerLifecycle;
import rx.plugins.RxJavaHooks;
import rx.plugins.RxJavaPlugins;
import rx.plugins.RxJavaSchedulersHook;

import java.util.concurrent.atomic.AtomicReference;

public final class SchedulerPlugins{
    private static final AtomicReference<SchedulerPlugins> INSTANCE = new AtomicReference<SchedulerPlugins>();

    private final Scheduler computationHook;

    private final Scheduler ioHook;

    private final Scheduler newThreadHook;

    /**
     * Each hook scheduler that is null is replaced by a newly created default, so all three fields
     * are non-null after construction.
     */
    private SchedulerPlugins() {
        RxJavaSchedulersHook hooks = RxJavaPlugins.getInstance().getSchedulersHook();
        Scheduler computation = hooks.getComputationScheduler();
        computationHook = (computation != null ? computation : RxJavaSchedulersHook.createComputationScheduler());
        Scheduler io = hooks.getIOScheduler();
        ioHook = (io != null ? io : RxJavaSchedulersHook.createIoScheduler());

        Scheduler newThread = hooks.getNewThreadScheduler();
        newThreadHook = (newThread != null ? newThread : RxJavaSchedulersHook.createNewThreadScheduler());
    }


    public static Scheduler getIoScheduler(){
        return RxJavaHooks.onIOScheduler(getInstance().ioHook);
    }

    private static SchedulerPlugins getInstance(){
        // Threads racing here may each build an instance, but compareAndSet stores only the first
        // one, and every later call returns that stored instance.
        for(;;){

            SchedulerPlugins plugins = INSTANCE.get();
            if(plugins != null){
                return plugins;
            }
            plugins = new SchedulerPlugins();
            if(INSTANCE.compareAndSet(null,plugins)){
                return plugins;
            }else {
                // another thread installed its instance first; release the schedulers created here
                plugins.shutdown();
            }
        }
    }

    /**
     * Only schedulers implementing SchedulerLifecycle are stopped; any others are left as they
     * are.
     */
    synchronized void shutdown() {
        if (computationHook instanceof SchedulerLifecycle) {
            ((SchedulerLifecycle)computationHook).shutdown();
        }
        if (ioHook instanceof SchedulerLifecycle) {
            ((SchedulerLifecycle)ioHook).shutdown();
        }
        if (newThreadHook instanceof SchedulerLifecycle) {
            ((SchedulerLifecycle)newThreadHook).shutdown();
        }
    }
}
