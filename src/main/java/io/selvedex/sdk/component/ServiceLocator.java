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

/**
 * Holds one lazily built instance per component, so every getter on the same locator returns the
 * same object. Components built here therefore share one DataRegistry.
 */
public class ServiceLocator implements Services {

    /**
     * Must be assigned before any getter that builds a component using it; until then getContext
     * throws NotInitializedException.
     */
    public Context context;

    /**
     * Factories must not depend on each other in a cycle. The LazyValue lock is reentrant and the
     * value is still null, so the factory would be called again until the stack overflows.
     */
    public LazyValue<StringListener> configProvider = LazyValue.of(LogDelegate::new);
    public LazyValue<Storage> deviceInfoProvider = LazyValue.of(() -> new SharedPrefsStorage(getContext()));
    public LazyValue<DataRegistry> authStoreProvider = LazyValue.of(this::createAuthStore);
    public LazyValue<InAppApi> trackerProvider = LazyValue.of(() -> new RepositoryImpl(this));
    public LazyValue<DeviceInfoCollector> networkClientProvider = LazyValue.of(() -> new DeviceInfoCollector(getAuthStore(), getContext()));
    public LazyValue<CollectorTask> networkHelperProvider = LazyValue.of(() -> new CollectorTask(getAuthStore(), getContext()));
    /**
     * Providers without an initializer stay null until initProviders runs. Calling getDataStore,
     * getQueue, getCache or getPrefs before that throws NullPointerException.
     */
    public LazyValue<UserPropertyStore> dataStoreProvider;
    public LazyValue<SessionEventGenerator> queueProvider;
    public LazyValue<DeeplinkHandler> cacheProvider;
    public LazyValue<UserPropertyUpdater> syncerProvider;
    public LazyValue<EventSender2> requestSenderProvider = LazyValue.of(() -> new EventSender(getAuthStore(), getContext(), getNetworkClient()));
    public LazyValue<DeeplinkDeduplicator> sessionProvider;
    public LazyValue<DeferredDeeplinkParams> sdkClientProvider = LazyValue.of(() -> new DeferredDeeplinkParams(getAuthStore(), getContext()));
    public LazyValue<DailyFirstOpenGenerator> requestProvider = LazyValue.of(() -> new DailyFirstOpenGenerator(getAuthStore(), getSyncer()));
    public LazyValue<EventBatcher> prefsProvider;
    public LazyValue<EventPackageQueue> keyStoreProvider;
    public LazyValue<StoreDbHelper> sqlProvider = LazyValue.of(this::createSqlHelper);
    public LazyValue<EventSamplingFilter> migrationProvider = LazyValue.of(() -> new EventSamplingFilter(getAuthStore()));

    public SelvedexSdkApi abxContext;

    /**
     * Call after construction and before those getters. Calling it again replaces the providers
     * and drops instances they already built.
     */
    public void initProviders() {

        dataStoreProvider = new LazyValue<>(this::createDataStore);
        sessionProvider = new LazyValue<>(() -> new DeeplinkDeduplicator(getAuthStore()));
        queueProvider = new LazyValue<>(this::createQueue);
        cacheProvider = new LazyValue<>(this::createCache);
        syncerProvider = new LazyValue<>(this::createSyncer);
        keyStoreProvider = new LazyValue<>(this::createKeyStore);
        prefsProvider = new LazyValue<>(this::createPrefs);

    }

    private EventBatcher createPrefs() throws Services.NotInitializedException {
        return new EventBatcher(keyStoreProvider.create(), new ReservedEventNames());
    }

    private EventPackageQueue createKeyStore() throws Services.NotInitializedException {
        return new EventPackageQueue(requestSenderProvider.create(), getAuthStore());
    }

    private UserPropertyUpdater createSyncer() throws Services.NotInitializedException {
        return new UserPropertyUpdater(getAuthStore(), dataStoreProvider.create(), sqlProvider.create(), keyStoreProvider.create());
    }

    private DeeplinkHandler createCache() throws Services.NotInitializedException {
        return new DeeplinkHandler(getAuthStore(), sessionProvider.create());
    }

    /**
     * Requesting the queue builds a large graph: deeplink params, RepositoryImpl, the
     * deduplicator, and the updater with its store, database helper and package queue.
     */
    private SessionEventGenerator createQueue() throws Services.NotInitializedException {
        return new SessionEventGenerator(getAuthStore(), sdkClientProvider.create(), getSyncer(), sessionProvider.create(), syncerProvider.create());
    }

    private UserPropertyStore createDataStore() throws Services.NotInitializedException {
        return new UserPropertyStore(
                deviceInfoProvider.create(),
                getConfig(),
                getAuthStore()
        );
    }

    private StoreDbHelper createSqlHelper() throws Services.NotInitializedException {
        return new StoreDbHelper(getContext(), "abrix.v2.sql", null, 1);
    }

    /**
     * Most components take this auth store, so building almost anything here builds storage and
     * config first.
     */
    private DataRegistry createAuthStore() throws Services.NotInitializedException {
        return new DataRegistry(deviceInfoProvider.create(), getConfig());
    }

    @Override
    public Context getContext() throws NotInitializedException {
        Context current = context;
        if(current != null) return current;

        throw new NotInitializedException("안드로이드 컨텍스트를 먼저 입력해야 합니다.");
    }

    @Override
    public UserPropertyStore getDataStore() throws NotInitializedException {
        return dataStoreProvider.create();
    }

    @Override
    public SessionEventGenerator getQueue() throws NotInitializedException {
        return queueProvider.create();
    }

    @Override
    public DeeplinkHandler getCache() throws NotInitializedException {
        return cacheProvider.create();
    }

    /**
     * The only getter that never throws. A fallback LogDelegate is not cached, so each failure
     * returns a new one.
     */
    public StringListener getConfig() {
        try {
            return configProvider.create();
        } catch (NotInitializedException e) {
            return new LogDelegate();
        }
    }

    @Override
    public DataRegistry getAuthStore() throws NotInitializedException {
        return authStoreProvider.create();
    }

    public DeviceInfoCollector getNetworkClient() throws NotInitializedException {
        return networkClientProvider.create();
    }

    public CollectorTask getNetworkHelper() throws NotInitializedException {
        return networkHelperProvider.create();
    }

    public InAppApi getSyncer() throws NotInitializedException {
        return trackerProvider.create();
    }

    @Override
    public EventBatcher getPrefs() throws NotInitializedException {
        return prefsProvider.create();
    }

    @Override
    public DailyFirstOpenGenerator getRequests() throws NotInitializedException {
        return requestProvider.create();
    }

    @Override
    public EventSamplingFilter getMigration() throws NotInitializedException {
        return migrationProvider.create();
    }

}
