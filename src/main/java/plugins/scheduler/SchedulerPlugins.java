package plugins.scheduler;

import reactive.Scheduler;
import reactive.internal.schedulers.ShutdownableScheduler;
import reactive.plugins.DefaultHooks;
import reactive.plugins.HookWrapper;
import reactive.plugins.PluginRegistry;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Lazily created singleton holding the computation, io and new-thread schedulers. A scheduler
 * supplied by the registry hook takes precedence over the default one.
 */
public final class SchedulerPlugins{
    private static final AtomicReference<SchedulerPlugins> INSTANCE = new AtomicReference<SchedulerPlugins>();

    private final Scheduler computationHook;

    private final Scheduler ioHook;

    private final Scheduler newThreadHook;

    private SchedulerPlugins() {
        DefaultHooks hooks = PluginRegistry.getInstance().getSchedulersHook();
        Scheduler computation = hooks.getComputationScheduler();
        // A null from the hook falls back to the default factory, so each scheduler is taken from
        // either the hook or the factory.
        computationHook = (computation != null ? computation : DefaultHooks.createComputationScheduler());
        Scheduler io = hooks.getIoScheduler();
        ioHook = (io != null ? io : DefaultHooks.createIoScheduler());

        Scheduler newThread = hooks.getNewThreadScheduler();
        newThreadHook = (newThread != null ? newThread : DefaultHooks.createNewThreadScheduler());
    }


    public static Scheduler getIoScheduler(){
        return HookWrapper.onIoScheduler(getInstance().ioHook);
    }

    private static SchedulerPlugins getInstance(){
        // Lock-free lazy init: several threads may each build an instance, but only the one whose
        // compareAndSet succeeds is published. The losers loop and read the winner.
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
     * Only schedulers implementing ShutdownableScheduler are stopped; any others are left as they
     * are.
     */
    synchronized void shutdown() {
        if (computationHook instanceof ShutdownableScheduler) {
            ((ShutdownableScheduler)computationHook).shutdown();
        }
        if (ioHook instanceof ShutdownableScheduler) {
            ((ShutdownableScheduler)ioHook).shutdown();
        }
        if (newThreadHook instanceof ShutdownableScheduler) {
            ((ShutdownableScheduler)newThreadHook).shutdown();
        }
    }
}
