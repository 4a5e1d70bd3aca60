/*
 * Builds a paged ActionHistoryFetchRequest that combines the common device block from
 * DeviceInfoProvider with the caller's event types, offset, limit and timestamp. All fields are
 * final and set once, so an instance always asks for the same page and types. The device block and
 * user ID are still read afresh on each build.
 */
package payload;

import app.selvedex.repository.DataRegistry;
import app.event.DeviceInfoCollector;
import app.tracking.Attempt;
import app.tracking.UserPropertyStore;

import android.content.Context;

import io.selvedex.sdk.component.Services;
import io.selvedex.sdk.domain.model.ActionHistoryFetchRequest;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;

import java.util.List;

/**
 * Builds an ActionHistoryFetchRequest for the given event types. The current user ID is attached
 * only for the USER_ID type.
 */
public class UserListProvider {

    public final DataRegistry store;
    public final Context context;
    public final DeviceInfoCollector deviceInfoCollector;
    public final Services components;

    public final ActionHistoryIdType idType;
    public final List<String> eventTypes;
    /**
     * The request constructor takes offset before limit, the reverse of this class's constructor.
     */
    public final int limit;
    public final int offset;
    public final long timestamp;

    public UserListProvider(DataRegistry store,
                            Context context,
                            DeviceInfoCollector deviceInfoCollector,
                            Services components,
                            ActionHistoryIdType idType,
                            List<String> eventTypes,
                            int limit,
                            int offset,
                            long timestamp) {
        this.store = store;
        this.context = context;
        this.deviceInfoCollector = deviceInfoCollector;
        this.components = components;
        this.idType = idType;
        this.eventTypes = eventTypes;
        this.limit = limit;
        this.offset = offset;
        this.timestamp = timestamp;
    }

    public ActionHistoryFetchRequest build() {
        // 1. 액션 히스토리와 관련된 디폴트 값들 저장하기
        DeviceInfoProvider deviceInfoProvider =
                new DeviceInfoProvider(store, context, deviceInfoCollector);

        // 2. User ID 가져오기
        String userId = null;

        // For ADID or a null type, userId stays null and the event types alone select the
        // histories.
        if (idType == ActionHistoryIdType.USER_ID) {
            // The string: tag is stripped, e.g. string:u42 becomes u42; the chain ends in null
            // through orElse.
            userId = Attempt.of(components::getUserPropertyStore)
                    .map(UserListProvider::extractUserId)
                    .map(it -> it.replace("string:", ""))
                    .orElse(null);
        }

        // The device block is built here, so device info is collected once per build. The two
        // literal arguments, 0 and false, are the same for every request from this class.
        return new ActionHistoryFetchRequest(
                deviceInfoProvider.build(),
                eventTypes,
                offset,
                limit,
                timestamp,
                0,
                false,
                userId
        );
    }

    /**
     * Returns the raw user_id property with its type tag still attached; build strips the tag.
     */
    public static String extractUserId(UserPropertyStore userPropertyStore) {
        return (String) userPropertyStore.properties.get("user_id");
    }
}
