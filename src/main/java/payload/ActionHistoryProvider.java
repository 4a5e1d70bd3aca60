/*
 * Assembles the ActionHistoryId that records one user action. It builds the common device block
 * through DeviceInfoProvider, reads the app key and ADID from the DataRegistry, and reads the user
 * ID from the user property store. When no ID type is given, build chooses USER_ID if a user ID
 * exists and ADID otherwise. Under the ADID type, the ADID value replaces the user ID. build
 * throws a RuntimeException when the app key or the chosen ID is null.
 */
package payload;

import app.selvedex.repository.DataRegistry;
import app.event.DeviceInfoCollector;
import app.tracking.Attempt;
import app.tracking.UserPropertyStore;

import android.content.Context;

import data.DataKey;

import io.selvedex.sdk.component.Services;
import io.selvedex.sdk.domain.model.ActionHistoryError;
import io.selvedex.sdk.domain.model.ActionHistoryId;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.RequestCommon;

import javax.annotation.Nullable;

public class ActionHistoryProvider {
    public final DataRegistry store;
    public final Context context;
    public final DeviceInfoCollector deviceInfoCollector;
    public final Services components;

    @Nullable
    public ActionHistoryIdType idType;
    @Nullable
    public final String historyId;
    public final long timestamp;

    public ActionHistoryProvider(DataRegistry store,
                                 Context context,
                                 DeviceInfoCollector deviceInfoCollector,
                                 Services components,
                                 @Nullable ActionHistoryIdType idType,
                                 @Nullable String historyId,
                                 long timestamp) {
        this.store = store;
        this.context = context;
        this.deviceInfoCollector = deviceInfoCollector;
        this.components = components;

        this.idType = idType;
        this.historyId = historyId;
        this.timestamp = timestamp;
    }

    public ActionHistoryId build() {
        // 1. 액션 히스토리와 관련된 디폴트 값들 저장하기
        DeviceInfoProvider deviceInfoProvider =
                new DeviceInfoProvider(store, context, deviceInfoCollector);
        // DeviceInfoProvider.build calls collectDeviceInfo first, so the common block reflects
        // freshly collected device values.
        RequestCommon requestCommon = deviceInfoProvider.build();

        // 2. 발급받은 AppKey 값 가져오기
        String appKey = store.getString(DataKey.STRING_APPKEY, null);
        // 3. ADID, User ID 가져오기
        String adid = store.getString(DataKey.STRING_ADID, null);
        // The stored user_id carries a string: type tag that is stripped here, e.g. string:u42
        // becomes u42; the chain ends in null through orElse.
        String userId = Attempt.of(components::getUserPropertyStore)
                .map(ActionHistoryProvider::extractUserId)
                .map(it -> it.replace("string:", ""))
                .orElse(null);

        // ID Type이 입력되지 않았을 경우,
        // User_ID가 연동되었다면 User_ID가 적용되도록,
        // 그렇지 않을 경우 ADID가 적용되도록 합니다.
        if (idType == null) {
            // Example: with idType null and user_id string:u42 stored, the type becomes USER_ID;
            // with no user ID it becomes ADID.
            idType = userId != null ? ActionHistoryIdType.USER_ID : ActionHistoryIdType.ADID;
        }
        if (idType == ActionHistoryIdType.ADID) {
            // The ADID goes into the user ID slot, so a null ADID under this type ends in
            // NULL_ID_ERROR even when a user ID is stored.
            userId = adid;
        }

        // 4. AppKey가 존재하지 않을 경우 Exception 처리하기
        if (appKey != null) {
            // 5. UserID가 존재하지 않을 경우 Exception 처리하기
            if (userId != null) {
                // 6. ActionHistoryId Model에 담아 return 하기
                return new ActionHistoryId(
                        idType,
                        appKey,
                        userId,
                        historyId,
                        timestamp,
                        requestCommon
                );
            } else {
                throw new RuntimeException(ActionHistoryError.NULL_ID_ERROR.getErrorMessage());
            }
        } else {
            throw new RuntimeException(ActionHistoryError.NO_APPKEY_ERROR.getErrorMessage());
        }
    }

    /**
     * Returns the raw user_id property with its type tag still attached; callers strip the tag.
     */
    public static String extractUserId(UserPropertyStore userPropertyStore) {
        return (String) userPropertyStore.properties.get("user_id");
    }
}
