/*
 * Builds and caches the SDK's components on demand, each held in a LazyValue so that everything
 * asking for a component gets the same instance. Factories call the locator's own getters and
 * providers, so requesting one component first builds its dependencies, and most chains lead
 * through the data registry to the storage and the context. The context field must be set before
 * any such component is built; otherwise getContext throws NotInitializedException and the failed
 * LazyValue retries on the next request. Seven providers are assigned only by initProviders, which
 * must run before their getters.
 */
package io.selvedex.sdk.component;

import android.content.Context;

import app.sdk.session.SelvedexSdkApi;
import app.tracking.DeeplinkDeduplicator;
import app.tracking.EventBatcher;
import app.tracking.EventPackageQueue;
import app.tracking.EventSamplingFilter;
import app.tracking.EventSender;
import app.tracking.EventSender2;
import app.tracking.LogDelegate;
import app.tracking.StoreDbHelper;
import app.tracking.StringListener;
import app.tracking.UserPropertyStore;
import app.tracking.UserPropertyUpdater;
import app.event.CollectorTask;
import app.event.DeviceInfoCollector;
import app.event.ReservedEventNames;
import app.selvedex.repository.DataRegistry;
import app.selvedex.repository.RepositoryImpl;
import api.InAppApi;
import events.DailyFirstOpenGenerator;
import events.DeeplinkHandler;
import events.DeferredDeeplinkParams;
import events.SessionEventGenerator;
import storage.SharedPrefsStorage;
import storage.Storage;

public class ServiceLocator implements Services {

    public Context context;

    public LazyValue<StringListener> loggerProvider = LazyValue.of(LogDelegate::new);
    /**
     * Storage needs the context, so storage, the data registry and everything built on them fail
     * with NotInitializedException until context is set.
     */
    public LazyValue<Storage> storageProvider = LazyValue.of(() -> new SharedPrefsStorage(getContext()));
    public LazyValue<DataRegistry> dataRegistryProvider = LazyValue.of(this::createDataRegistry);
    /**
     * RepositoryImpl receives the locator itself rather than individual components.
     */
    public LazyValue<InAppApi> inAppApiProvider = LazyValue.of(() -> new RepositoryImpl(this));
    public LazyValue<DeviceInfoCollector> deviceInfoCollectorProvider = LazyValue.of(() -> new DeviceInfoCollector(getDataRegistry(), getContext()));
    public LazyValue<CollectorTask> collectorTaskProvider = LazyValue.of(() -> new CollectorTask(getDataRegistry(), getContext()));
    /**
     * Providers without an initializer stay null until initProviders runs. Calling
     * getUserPropertyStore, getSessionEventGenerator, getDeeplinkHandler or getEventBatcher before
     * that throws NullPointerException.
     */
    public LazyValue<UserPropertyStore> userPropertyStoreProvider;
    public LazyValue<SessionEventGenerator> sessionEventGeneratorProvider;
    public LazyValue<DeeplinkHandler> deeplinkHandlerProvider;
    public LazyValue<UserPropertyUpdater> userPropertyUpdaterProvider;
    /**
     * The field is typed EventSender2 but holds an EventSender, so EventSender must be assignable
     * to EventSender2.
     */
    public LazyValue<EventSender2> eventSenderProvider = LazyValue.of(() -> new EventSender(getDataRegistry(), getContext(), getDeviceInfoCollector()));
    public LazyValue<DeeplinkDeduplicator> deeplinkDeduplicatorProvider;
    public LazyValue<DeferredDeeplinkParams> deferredDeeplinkParamsProvider = LazyValue.of(() -> new DeferredDeeplinkParams(getDataRegistry(), getContext()));
    public LazyValue<DailyFirstOpenGenerator> dailyFirstOpenGeneratorProvider = LazyValue.of(() -> new DailyFirstOpenGenerator(getDataRegistry(), getInAppApi()));
    public LazyValue<EventBatcher> eventBatcherProvider;
    public LazyValue<EventPackageQueue> eventPackageQueueProvider;
    public LazyValue<StoreDbHelper> storeDbHelperProvider = LazyValue.of(this::createStoreDbHelper);
    public LazyValue<EventSamplingFilter> eventSamplingFilterProvider = LazyValue.of(() -> new EventSamplingFilter(getDataRegistry()));

    public SelvedexSdkApi abxContext;

    /**
     * Replaces the seven interdependent providers with fresh LazyValues. Calling it again discards
     * the instances they already built: later requests build new ones, and earlier holders keep
     * the old ones.
     */
    public void initProviders() {

        // The order of these assignments does not matter, because the factories read the provider
        // fields only when a getter calls create.
        userPropertyStoreProvider = new LazyValue<>(this::createUserPropertyStore);
        deeplinkDeduplicatorProvider = new LazyValue<>(() -> new DeeplinkDeduplicator(getDataRegistry()));
        sessionEventGeneratorProvider = new LazyValue<>(this::createSessionEventGenerator);
        deeplinkHandlerProvider = new LazyValue<>(this::createDeeplinkHandler);
        userPropertyUpdaterProvider = new LazyValue<>(this::createUserPropertyUpdater);
        eventPackageQueueProvider = new LazyValue<>(this::createEventPackageQueue);
        eventBatcherProvider = new LazyValue<>(this::createEventBatcher);

    }

    /**
     * Chain example: getEventBatcher builds the package queue, which builds the sender, which
     * needs the data registry, the context and the device info collector. Each step is cached, so
     * a later updater reuses the same queue.
     */
    private EventBatcher createEventBatcher() throws Services.NotInitializedException {
        return new EventBatcher(eventPackageQueueProvider.create(), new ReservedEventNames());
    }

    private EventPackageQueue createEventPackageQueue() throws Services.NotInitializedException {
        return new EventPackageQueue(eventSenderProvider.create(), getDataRegistry());
    }

    private UserPropertyUpdater createUserPropertyUpdater() throws Services.NotInitializedException {
        return new UserPropertyUpdater(getDataRegistry(), userPropertyStoreProvider.create(), storeDbHelperProvider.create(), eventPackageQueueProvider.create());
    }

    private DeeplinkHandler createDeeplinkHandler() throws Services.NotInitializedException {
        return new DeeplinkHandler(getDataRegistry(), deeplinkDeduplicatorProvider.create());
    }

    /**
     * Requesting the session event generator builds a large graph: deeplink params,
     * RepositoryImpl, the deduplicator, and the updater with its store, database helper and
     * package queue.
     */
    private SessionEventGenerator createSessionEventGenerator() throws Services.NotInitializedException {
        // A NotInitializedException from any dependency propagates out and leaves this generator
        // unbuilt so the next request tries again, while the dependencies that did succeed stay
        // cached.
        return new SessionEventGenerator(getDataRegistry(), deferredDeeplinkParamsProvider.create(), getInAppApi(), deeplinkDeduplicatorProvider.create(), userPropertyUpdaterProvider.create());
    }

    private UserPropertyStore createUserPropertyStore() throws Services.NotInitializedException {
        return new UserPropertyStore(
                storageProvider.create(),
                getLogger(),
                getDataRegistry()
        );
    }

    private StoreDbHelper createStoreDbHelper() throws Services.NotInitializedException {
        return new StoreDbHelper(getContext(), "abrix.v2.sql", null, 1);
    }

    /**
     * Most components take this data registry, so building almost anything here builds storage and
     * config first.
     */
    private DataRegistry createDataRegistry() throws Services.NotInitializedException {
        // Goes through getLogger, which catches NotInitializedException, so obtaining a logger
        // never fails the registry.
        return new DataRegistry(storageProvider.create(), getLogger());
    }

    @Override
    public Context getContext() throws NotInitializedException {
        // Copied to a local so the null check and the return see the same value.
        Context current = context;
        if(current != null) return current;

        // Every provider that reaches the context passes this exception on to its caller.
        throw new NotInitializedException("안드로이드 컨텍스트를 먼저 입력해야 합니다.");
    }

    @Override
    public UserPropertyStore getUserPropertyStore() throws NotInitializedException {
        return userPropertyStoreProvider.create();
    }

    @Override
    public SessionEventGenerator getSessionEventGenerator() throws NotInitializedException {
        return sessionEventGeneratorProvider.create();
    }

    @Override
    public DeeplinkHandler getDeeplinkHandler() throws NotInitializedException {
        return deeplinkHandlerProvider.create();
    }

    /**
     * On NotInitializedException a new LogDelegate is returned each time and is not cached;
     * otherwise the cached logger is used.
     */
    public StringListener getLogger() {
        try {
            return loggerProvider.create();
        } catch (NotInitializedException e) {
            return new LogDelegate();
        }
    }

    @Override
    public DataRegistry getDataRegistry() throws NotInitializedException {
        return dataRegistryProvider.create();
    }

    /**
     * The collector instance is shared with the event sender built on it.
     */
    public DeviceInfoCollector getDeviceInfoCollector() throws NotInitializedException {
        return deviceInfoCollectorProvider.create();
    }

    /**
     * Not declared in Services, so callers that hold only the interface cannot request it.
     */
    public CollectorTask getCollectorTask() throws NotInitializedException {
        return collectorTaskProvider.create();
    }

    public InAppApi getInAppApi() throws NotInitializedException {
        return inAppApiProvider.create();
    }

    @Override
    public EventBatcher getEventBatcher() throws NotInitializedException {
        // Building the batcher goes through the queue and the sender, so the context must be set
        // as well.
        return eventBatcherProvider.create();
    }

    @Override
    public DailyFirstOpenGenerator getDailyFirstOpenGenerator() throws NotInitializedException {
        // Needs the data registry and RepositoryImpl, so it fails until the context is set.
        return dailyFirstOpenGeneratorProvider.create();
    }

    @Override
    public EventSamplingFilter getEventSamplingFilter() throws NotInitializedException {
        // Only the data registry is needed, but that already requires the context.
        return eventSamplingFilterProvider.create();
    }

}
