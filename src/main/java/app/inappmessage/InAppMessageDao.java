/*
 * Keeps in-app message campaigns from a server JSON response in a local SQLite database and picks
 * one to show when an app event fires. insertApiResponse parses the response, clears and refills
 * the InAppMessage, Triggers and AvailableTime tables, and keeps CurrentFrequency counters for
 * campaigns that are still listed. It records checksum, expiry minutes and response time in the
 * registry, and queues image downloads on a single-thread executor. getInAppMessageByTriggerEvent
 * joins triggers to messages, orders them by priority and recency, filters by date range, weekday
 * and minute window and frequency caps, and builds the result through getInAppMessageByCampaignId
 * and getImageInfo. Images are PNG files in the app's private "imageDir" directory; the Image
 * table holds each file name, or "no_image" while a download is pending.
 */
package app.inappmessage;

import app.tracking.Attempt;
import app.selvedex.repository.DataRegistry;
import app.deeplink.DeeplinkUtils;
import data.DataItem;
import data.DataKey;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.DfnIAMTrigger;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.utils.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method opens its database handle through dbHelper at the time of the call, so no handle is
 * kept between calls; the image row writers are synchronized on this instance because queued
 * downloads update rows on the executor thread while display reads run on the caller's thread.
 */
public class InAppMessageDao {
    /**
     * Helper for the database that holds the InAppMessage, Triggers, AvailableTime,
     * CurrentFrequency and Image tables.
     */
    public InAppMessageDatabase dbHelper;
    /**
     * Used to resolve the private "imageDir" directory for saving, loading and deleting image
     * files.
     */
    public Context context;
    /**
     * Single worker thread, so queued image downloads run one at a time in the order
     * insertApiResponse submits them.
     */
    public ExecutorService executor;
    /**
     * Receives the checksum, minutes to expiry and last response time after each response is
     * handled.
     */
    public DataRegistry registry;

    /**
     * Builds its own database helper and executor, so two instances do not share a download queue
     * or a lock for the synchronized image methods.
     */
    public InAppMessageDao(Context context, DataRegistry registry) {
        this.dbHelper = new InAppMessageDatabase(context);
        this.registry = registry;
        this.context = context;
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Throws JSONException when the body is not JSON or has no "data" object, and also from the
     * strict getString and getInt calls inside the loop; because the three tables are cleared
     * before the loop, a throw partway leaves only the campaigns handled so far, and the registry
     * keeps its previous values.
     */
    public void insertApiResponse(String jsonBody) throws JSONException {
        // Collects the campaign_id of every entry in the response, including ones skipped later
        // for bad dates or an empty id, so their CurrentFrequency rows survive the cleanup after
        // the loop.
        ArrayList<String> currentCampaignIdList = new ArrayList<>();
        String unchangedStatus = "unchanged";
        String inactiveSign = "__no_active_campaign__";
        JSONObject responseJSON = new JSONObject(jsonBody);
        JSONObject data = responseJSON.getJSONObject("data");
        String status = data.optString("status");
        String checksum = data.optString("checksum");
        int minutesToExpiry = data.optInt("minutes_to_expiry");
        // On "unchanged" status or the inactive checksum, none of the tables are touched; the
        // stored campaigns stay as they were and only the three registry values are refreshed.
        if (unchangedStatus.equals(status) || inactiveSign.equals(checksum)) {
            if (unchangedStatus.equals(status)) {
                AbxLog.d("insertApiResponse2Table: inAppMessage Campaign unchanged", true);
            } else {
                AbxLog.d("insertApiResponse2Table: No Active Campaign", true);
            }
            // These three writes match the ones after the refresh loop, so both branches leave the
            // registry in the same form.
            registry.update(new DataItem(DataKey.STRING_IN_APP_MESSAGE_CHECKSUM, checksum, 5, InAppMessageDao.class.getName(), true));
            registry.update(new DataItem(DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, minutesToExpiry, 5, InAppMessageDao.class.getName(), true));
            registry.update(new DataItem(DataKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, System.currentTimeMillis(), 5, InAppMessageDao.class.getName(), true));
        } else {
            // A missing in_app_messages array falls back to an empty array; the refresh then
            // leaves the tables empty, and every campaign in CurrentFrequency is removed by the
            // cleanup below.
            final JSONArray data_in_app_messages = Attempt.orElseGet(() -> {
                return data.getJSONArray("in_app_messages");
            }, () -> {
                return new JSONArray();
            });
            // Image and CurrentFrequency are not cleared here, so downloaded files and show
            // counters carry over for campaigns that appear again in this response.
            deleteAllInAppMessages();
            deleteAllTriggers();
            deleteAllAvailableTimes();
            // Download tasks are collected here and submitted only after every row is written and
            // old campaigns are removed, so a task finds its Image row already in place.
            ConcurrentLinkedQueue<Runnable> needImageList = new ConcurrentLinkedQueue<>();

            for(int p = 0; p < data_in_app_messages.length(); ++p) {
                JSONObject inAppMessageJson = data_in_app_messages.optJSONObject(p);

                final JSONObject finalInAppMessageJson = inAppMessageJson;
                // Missing contents, frequency_cap, triggers or available_time fall back to an
                // empty object or array, so the lookups below read defaults instead of stopping
                // the loop.
                JSONObject contents = Attempt.orElseGet(() -> {
                    return finalInAppMessageJson.getJSONObject("contents");
                }, () -> {
                    return new JSONObject();
                });
                JSONObject frequencyCap = Attempt.orElseGet(() -> {
                    return finalInAppMessageJson.getJSONObject("frequency_cap");
                }, () -> {
                    return new JSONObject();
                });
                JSONArray triggers = Attempt.orElseGet(() -> {
                    return finalInAppMessageJson.getJSONArray("triggers");
                }, () -> {
                    return new JSONArray();
                });
                JSONArray availableTimeJson = Attempt.orElseGet(() -> {
                    return finalInAppMessageJson.getJSONArray("available_time");
                }, () -> {
                    return new JSONArray();
                });
                JSONObject extConfig = inAppMessageJson.optJSONObject("ext_config");
                // The check below treats a start of 0 or an end of -1 as a parse failure; an end
                // of 0 is kept and later read as a campaign with no end.
                long startTime = DeeplinkUtils.parseStartTime(inAppMessageJson.optString("start_datetime"));
                long endTime = DeeplinkUtils.parseEndTime(inAppMessageJson.optString("end_datetime"));

                String updatedTime = inAppMessageJson.optString("last_updated_datetime");
                // The parsed value serves as the tie-breaker when triggers share a priority; 0
                // marks a failed parse and causes the entry to be skipped.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'", Locale.US);
                long lastUpdatedTime;
                try {
                    Date updatedDate = dateFormat.parse(updatedTime);
                    if (updatedDate != null) {
                        lastUpdatedTime = updatedDate.getTime();
                    } else {
                        lastUpdatedTime = 0L;
                    }
                } catch (ParseException exception) {
                    AbxLog.w("getLastUpdatedDateTimeLong: parse Error", true);
                    lastUpdatedTime = 0L;
                }

                // Added before the validity checks, so a campaign skipped here for bad dates still
                // keeps its frequency counters and images.
                currentCampaignIdList.add(inAppMessageJson.optString("campaign_id"));
                if ((startTime == 0L) || (endTime == -1L) || (lastUpdatedTime == 0L)) {
                    AbxLog.d("insertApiResponse2Table: DateTime Parse Error", true);
                    continue;
                }
                // An entry with no campaign_id gets the empty string from optString and is
                // skipped, since every table is keyed by CampaignId.
                String campaignId = inAppMessageJson.optString("campaign_id");
                if (campaignId.equals("")) {
                    continue;
                }
                // Searches the JSON text of page_orientation for the word, so
                // ["portrait","landscape"] sets both flags, and a missing array leaves both false,
                // which makes getInAppMessageByCampaignId find no row for either orientation.
                boolean portraitAvailable = Attempt.of(() -> {
                    return inAppMessageJson.getJSONArray("page_orientation");
                }).map(JSONArray::toString).map((orientation) -> {
                    return orientation.contains("portrait");
                }).orElse(false);
                boolean landscapeAvailable = Attempt.of(() -> {
                    return inAppMessageJson.getJSONArray("page_orientation");
                }).map(JSONArray::toString).map((orientation) -> {
                    return orientation.contains("landscape");
                }).orElse(false);
                // Nested objects are stored as JSON text and returned as strings by
                // getInAppMessageByCampaignId; a missing object is stored as null.
                String extAttr = inAppMessageJson.optJSONObject("ext_attr") == null ? null : inAppMessageJson.getJSONObject("ext_attr").toString();
                // A missing offset becomes 0 and a missing type becomes the empty string;
                // selection skips any campaign whose type is neither "Global" nor "Local".
                Integer timezone_offset = inAppMessageJson.optInt("timezone_offset");
                String timezone_type = inAppMessageJson.optString("timezone_type");

                String type = inAppMessageJson.optString("type");
                String layout = inAppMessageJson.optString("layout");
                // bg_color and overlay_color are read with getString, so a bg_style object lacking
                // either key throws and stops the whole refresh.
                String bgColor = contents.optJSONObject("bg_style") == null ? null : contents.getJSONObject("bg_style").getString("bg_color");
                String overlayColor = contents.optJSONObject("bg_style") == null ? null : contents.getJSONObject("bg_style").getString("overlay_color");
                String contentsText = contents.optJSONObject("text") == null ? null : contents.getJSONObject("text").toString();
                String contentsButtons = contents.optJSONArray("buttons") == null ? null : contents.getJSONArray("buttons").toString();
                // optString turns a missing color into the empty string rather than null, unlike
                // the fields above when their parent object is absent.
                String defaultCloseButtonColor = contents.optJSONObject("default_close_button") == null ? null : contents.getJSONObject("default_close_button").optString("color");
                String defaultCloseButtonBgColor = contents.optJSONObject("default_close_button") == null ? null : contents.getJSONObject("default_close_button").optString("bg_color");
                String defaultStickyBannerOption = contents.optJSONObject("sticky_banner_option") == null ? null : contents.getJSONObject("sticky_banner_option").toString();
                String defaultScrollableImageOption = contents.optJSONObject("scrollable_image_option") == null ? null : contents.getJSONObject("scrollable_image_option").toString();
                // Missing caps become 0, which the selection query and checks read as no limit.
                int frequencyCapPerSession = frequencyCap.optInt("per_session");
                int frequencyCapPerUser = frequencyCap.optInt("per_user");

                // A per_period object must carry both period_in_minutes and per_period, or getInt
                // throws; with no per_period object both values are 0 and the period check is
                // skipped.
                int frequencyCapForPeriodInMinutes = frequencyCap.optJSONObject("per_period") == null ? 0 : frequencyCap.getJSONObject("per_period").getInt("period_in_minutes");
                int frequencyCapForPeriodPerPeriod = frequencyCap.optJSONObject("per_period") == null ? 0 : frequencyCap.getJSONObject("per_period").getInt("per_period");
                String extConfigJSONString = extConfig == null ? null : extConfig.toString();

                // Opened for each campaign; the insert uses CONFLICT_REPLACE, so a row that breaks
                // a table constraint is replaced instead of failing.
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("CampaignId", campaignId);
                contentValues.put("PortraitAvailable", portraitAvailable ? 1 : 0);
                contentValues.put("LandscapeAvailable", landscapeAvailable ? 1 : 0);
                contentValues.put("ExternalAttr", extAttr);
                contentValues.put("TimezoneOffset", timezone_offset);
                contentValues.put("TimezoneType", timezone_type);
                contentValues.put("Type", type);
                contentValues.put("Layout", layout);
                contentValues.put("BgStyleBgColor", bgColor);
                contentValues.put("BgStyleOverlayColor", overlayColor);
                contentValues.put("ContentsText", contentsText);
                contentValues.put("ContentsButtons", contentsButtons);
                contentValues.put("DefaultCloseButtonColor", defaultCloseButtonColor);
                contentValues.put("DefaultCloseButtonBgColor", defaultCloseButtonBgColor);
                contentValues.put("StickyBannerOption", defaultStickyBannerOption);
                contentValues.put("ScrollableImageOption", defaultScrollableImageOption);
                contentValues.put("FrequencyCapPerSession", frequencyCapPerSession);
                contentValues.put("FrequencyCapPerUser", frequencyCapPerUser);
                contentValues.put("FrequencyCapForPeriodInMinutes", frequencyCapForPeriodInMinutes);
                contentValues.put("FrequencyCapForPeriodPerPeriod", frequencyCapForPeriodPerPeriod);
                contentValues.put("StartDateTime", (long) startTime);
                contentValues.put("EndDateTime", (long) endTime);
                contentValues.put("LastUpdatedTime", (long) lastUpdatedTime);
                // A fresh row starts with an empty unavailable day and time 0, so the one-day
                // block in selection does not apply to it.
                contentValues.put("UnavailableDay", "");
                contentValues.put("UnavailableTime", 0);
                contentValues.put("ExtConfig", extConfigJSONString);
                long newRowId = db.insertWithOnConflict("InAppMessage", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);  // 1행에 삽입 성공을 알려주는 long형 값을 반환한다. insert fail인 경우 -1 return
                if (newRowId == -1L) {
                    AbxLog.d("Insert to InAppMessageTable fail", true);
                } else {
                    AbxLog.d("Insert Success, newRowId in InAppMessageTable : " + newRowId, true);
                }

                // 각각의 triggers를 TriggersTable에 삽입한다.
                for (int k = 0; k < triggers.length(); ++k) {
                    // getJSONObject throws if a trigger entry is not an object; priority defaults
                    // to 0, the lowest in the descending sort.
                    JSONObject currentTrigger = triggers.getJSONObject(k);
                    String triggerEvent = currentTrigger.optString("evt");
                    String triggerType = currentTrigger.optString("type");
                    int priority = currentTrigger.optInt("priority");

                    SQLiteDatabase db2 = dbHelper.getWritableDatabase();
                    ContentValues triggerContentValues = new ContentValues();
                    triggerContentValues.put("CampaignId", campaignId);
                    triggerContentValues.put("Type", triggerType);
                    triggerContentValues.put("EventName", triggerEvent);
                    triggerContentValues.put("Priority", priority);
                    long triggerNewRowId = db2.insertWithOnConflict("Triggers", null, triggerContentValues, SQLiteDatabase.CONFLICT_REPLACE);
                    if (triggerNewRowId == -1L) {
                        AbxLog.d("Insert to TriggersTable fail", true);
                    } else {
                        AbxLog.d("Insert Success, newRowId in TriggersTable : " + triggerNewRowId, true);
                    }
                }

                // 각각의 available_times를 AvailableTimesTable에 삽입한다.
                if (availableTimeJson.length() == 0) {
                    // With no available_time entries a single "all" row is written, and the
                    // selection query accepts an "all" row at any minute whatever its StartMin and
                    // EndMin.
                    insertAvailableTime(campaignId, "all", 0, 0);
                } else {
                    // Each entry becomes one row per listed day with the same window, e.g.
                    // {"days":["Mon","Tue"],"start_min":540,"end_min":1080} gives two rows
                    // covering 09:00 to 18:00; day strings must match the English short weekday
                    // names, with "Thur" for Thursday, to be found in selection.
                    for (int n = 0; n < availableTimeJson.length(); ++n) {
                        JSONObject availableTime = availableTimeJson.getJSONObject(n);
                        // getJSONArray and getInt throw when an entry lacks days, start_min or
                        // end_min.
                        JSONArray currentDays = availableTime.getJSONArray("days");

                        for (int m = 0; m < currentDays.length(); ++m) {
                            insertAvailableTime(campaignId, currentDays.getString(m), availableTime.getInt("start_min"), availableTime.getInt("end_min"));
                        }
                    }
                }

                // CurrentFrequencyTable에 해당 CampaignId가 없다면 삽입한다.
                String campaignIdForFrequencyCheck = inAppMessageJson.getString("campaign_id");  // 최신 api response에 존재하는 CampaignId
                // Existing counters are kept so a refresh does not reset how often a campaign was
                // shown; only campaigns with no CurrentFrequency row get zeroed counters.
                SQLiteDatabase db3 = dbHelper.getReadableDatabase();
                String CurrentFrequencyQuery = "SELECT * FROM CurrentFrequency WHERE CampaignId = ?";
                AbxLog.d("isCurrentFrequencyExistQuery: " + CurrentFrequencyQuery, true);
                Cursor currentFrequencyCursor = db3.rawQuery(CurrentFrequencyQuery, new String[]{campaignIdForFrequencyCheck});
                // moveToNext is true when at least one row exists, which is all this check needs
                // before the cursor is closed.
                boolean isCurrentFrequencyExist = currentFrequencyCursor.moveToNext();
                currentFrequencyCursor.close();
                if (isCurrentFrequencyExist == false) {
                    // 기존에 존재하지 않는 CampaignId인 경우 FrequencyCapTable에 삽입한다.
                    insertCurrentFrequency(campaignId, 0, 0, 0, 0);
                }

                // Image rows are handled only for orientations the campaign declares, so a
                // portrait-only campaign never gets a landscape image row.
                if (portraitAvailable) {
                    // orientation: portrait 에 대해 image 처리를 마친다
                    // 1. contents -> image -> url -> portrait link 가져오기
                    // 2. 현재 Image 테이블에 해당 Orientatio이 존재하지 않는경우, 해당 이미지의 link로 download 하여 내부 저장소에 저장하고, 경로를 String으로 Image 데이터베이스에 삽입
                    // 3. 현재 Image 테이블에 해당 Orientation이 존재할 경우, 저장된 link 가져와서 최신 response에 있는 링크 비교
                    // 4. 3에서 같은 경우 아무것도 안하고, 다른 경우 해당 내부 저장소 이미지 지우고 새로 link에서 download 해서 저장해둔다.
                    if (contents.optJSONObject("image") == null) {
                        // image 테이블에 삽입 없이 넘어간다.
                    } else {
                        // Requires contents.image.url.portrait; a missing url object or key throws
                        // and stops the refresh.
                        String newImagePortraitLink = contents.getJSONObject("image").getJSONObject("url").getString("portrait");
                        // getImageUrl returns the empty string when no row exists, so a campaign
                        // seen for the first time compares unequal and gets its image queued.
                        String currentImagePortraitLink = getImageUrl(inAppMessageJson.getString("campaign_id"), "portrait");
                        // When the link is unchanged the stored row and file are kept as they are,
                        // including the IsFirstShow flag.
                        if (!(currentImagePortraitLink.equals(newImagePortraitLink))) {  // 현재 Image 테이블의 portrait image link가 최근 api response store list에서 가져온 link와 같은 경우 아무것도 안함.
                            // 1. 현재 Campaign에 대해서는 Image 테이블 데이터 삭제 후 다시 삽입
                            // 2. 현재 Campaign에 대해서 새로 download 해서 내부 저장소에 저장
                            deleteImageWithOrientation(inAppMessageJson.getString("campaign_id"), "portrait");
                            // "no_image" is the pending marker that getImageInfoWithDownload looks
                            // for before it downloads; until then getImageInfo finds no file for
                            // this name.
                            String newImageFilePath = "no_image";
                            String newImageClickAction = contents.getJSONObject("image").optJSONObject("click_action") == null ? null : contents.getJSONObject("image").getJSONObject("click_action").toString();
                            // image 테이블에 삽입 우선 진행 후 image download 작업을 queue에 추가
                            insertImage(campaignId, "portrait", newImagePortraitLink, newImageFilePath, newImageClickAction, false);
                            // Runs later on the executor with countFrequency false, so a
                            // successful download stores the file name and sets IsFirstShow to 1.
                            needImageList.add(() -> getImageInfoWithDownload(campaignId, "portrait", false));
                        }
                    }
                }
                // Same steps as the portrait branch, reading contents.image.url.landscape and
                // writing the landscape Image row.
                if (landscapeAvailable) {
                    if (contents.optJSONObject("image") == null) {
                        // image 테이블에 삽입 없이 넘어간다.
                    } else {
                        String newImageLandscapeLink = contents.getJSONObject("image").getJSONObject("url").getString("landscape");
                        String currentImageLandscapeLink = getImageUrl(inAppMessageJson.getString("campaign_id"), "landscape");
                        if (!(currentImageLandscapeLink.equals(newImageLandscapeLink))) {  // 현재 Image 테이블의 landscape image link가 최근 api response store list에서 가져온 link와 같은 경우 아무것도 안함.
                            // 1. 현재 Campaign에 대해서는 Image 테이블 데이터 삭제 후 다시 삽입
                            // 2. 현재 Campaign에 대해서 새로 download 해서 내부 저장소에 저장
                            deleteImageWithOrientation(inAppMessageJson.getString("campaign_id"), "landscape");
                            String newImageFilePath = "no_image";
                            String newImageClickAction = contents.getJSONObject("image").optJSONObject("click_action") == null ? null : contents.getJSONObject("image").getJSONObject("click_action").toString();
                            // image 테이블에 삽입 우선 진행 후 image download 작업을 queue에 추가
                            insertImage(campaignId, "landscape", newImageLandscapeLink, newImageFilePath, newImageClickAction, false);
                            needImageList.add(() -> getImageInfoWithDownload(campaignId, "landscape", false));
                        }
                    }
                }
            }

            // CheckSum update dataRegistry
            registry.update(new DataItem(DataKey.STRING_IN_APP_MESSAGE_CHECKSUM, checksum, 5, InAppMessageDao.class.getName(), true));
            // Reached only after the loop finishes without throwing, so a failed refresh keeps the
            // previous checksum and expiry.
            registry.update(new DataItem(DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, minutesToExpiry, 5, InAppMessageDao.class.getName(), true));
            registry.update(new DataItem(DataKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, System.currentTimeMillis(), 5, InAppMessageDao.class.getName(), true));

            // 최신 api response store list에는 없지만 기존 CurrentFrequencyTable에 존재하는 Campaign인 경우 Campaign을 지워줘야 한다.
            SQLiteDatabase db4 = dbHelper.getReadableDatabase();
            // Campaigns absent from the response lose their frequency counters, messages, time
            // windows, triggers, image rows and files through deleteCampaign.
            Cursor allCampaignInCurrentFrequencyTable = db4.rawQuery("SELECT CampaignId FROM CurrentFrequency", null);
            while (allCampaignInCurrentFrequencyTable.moveToNext()) {
                String eachCampaignIdInFrequencyTable = allCampaignInCurrentFrequencyTable.getString(allCampaignInCurrentFrequencyTable.getColumnIndex("CampaignId"));
                if (!currentCampaignIdList.contains(eachCampaignIdInFrequencyTable)) {
                    deleteCampaign(eachCampaignIdInFrequencyTable); // campaign delete
                }
            }
            allCampaignInCurrentFrequencyTable.close();
            // Submitted in response order, portrait before landscape for a campaign, and the
            // single worker thread runs them in that order.
            while (!needImageList.isEmpty()) {
                Runnable command = (Runnable) needImageList.poll();
                executor.submit(command);
            }
        }
    }

    /**
     * Writes the unavailable day and time that selection compares with today; within this document
     * it is only called to clear the pair with "" and 0.
     */
    public void updateUnavailableTime(String campaignId, String day, long time) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("UnavailableDay", day);
        contentValues.put("UnavailableTime", time);

        String[] selectionArgs = new String[]{campaignId};
        db.update("InAppMessage", contentValues, "CampaignId" + "= ? ", selectionArgs);
    }

    /**
     * Called once per day entry, or once with "all" and 0 to 0 when the campaign lists no windows;
     * -1 from the insert is only logged.
     */
    public void insertAvailableTime(String campaignId, String day, int startMin, int endMin) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("CampaignId", campaignId);
        contentValues.put("Day", day);
        contentValues.put("StartMin", startMin);
        contentValues.put("EndMin", endMin);
        long newRowId = db.insertWithOnConflict("AvailableTime", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        if (newRowId == -1L) {
            AbxLog.d("insert to AvailableTimeTable fail", true);
        } else {
            AbxLog.d("Insert Success, newRowId in AvailableTimeTable : " + newRowId, true);
        }
    }

    /**
     * Callers pass every counter, since a replaced row takes all its columns from these values;
     * selection uses it to store incremented counts and a new or kept group start time.
     */
    public void insertCurrentFrequency(String campaignId, int session, int user, long groupStartTime, int groupCount) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("CampaignId", campaignId);
        contentValues.put("CurrentFrequencyCapPerSession", session);
        contentValues.put("CurrentFrequencyCapPerUser", user);
        contentValues.put("FrequencyLastGroupStartTime", groupStartTime);
        contentValues.put("FrequencyLastGroupCount", groupCount);
        long newRowId = db.insertWithOnConflict("CurrentFrequency", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        if (newRowId == -1L) {
            AbxLog.d("insert to CurrentFrequencyCapTable fail", true);
        } else {
            AbxLog.d("Insert Success, newRowId in CurrentFrequencyCapTable : " + newRowId, true);
        }
    }

    /**
     * Synchronized with updateImage and getImageInfoWithDownload, so the refresh thread and the
     * download thread do not write the same Image row at once; IsFirstShow is stored as 1 or 0.
     */
    public synchronized void insertImage(String campaignId, String orientation, String url, String path, String clickAction, boolean isFirstShow) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("CampaignId", campaignId);
        contentValues.put("Orientation", orientation);
        contentValues.put("Url", url);
        contentValues.put("ImagePathString", path);  // 내부 저장소에 있는 이미지 이름
        contentValues.put("ClickAction", clickAction);
        contentValues.put("IsFirstShow", isFirstShow ? 1 : 0);
        long newRowId = db.insertWithOnConflict("Image", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        if (newRowId == -1L) {
            AbxLog.d("insert to ImageTable fail", true);
        } else {
            AbxLog.d("Insert Success, newRowId in ImageTable : " + newRowId, true);
        }
    }

    /**
     * Updates the row matched by campaign and orientation; 0 changed rows is logged, e.g. when a
     * refresh removed the row while its download was running.
     */
    public synchronized void updateImage(String campaignId, String orientation, String url, String path, String clickAction, boolean isFirstShow) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("CampaignId", campaignId);
        contentValues.put("Orientation", orientation);
        contentValues.put("Url", url);
        contentValues.put("ImagePathString", path);  // 내부 저장소에 있는 이미지 이름
        contentValues.put("ClickAction", clickAction);
        contentValues.put("IsFirstShow", isFirstShow ? 1 : 0);
        String[] selectionArgs = new String[]{campaignId, orientation};
        long isUpdate = db.update("Image", contentValues, "CampaignId = ? AND Orientation = ?", selectionArgs);
        if (isUpdate == 0L) {
            AbxLog.d("updateImageTable Fail", true);
        }
    }

    /**
     * Removes the message row only; triggers, time windows, counters and images are left for the
     * other delete methods.
     */
    public void deleteInAppMessages(String campaignId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deletedRowInAppMessage = db.delete("InAppMessage", "CampaignId= ?", new String[]{campaignId});
        AbxLog.d("deleteInAppMessageTable: Deleted row count = " + deletedRowInAppMessage, true);
    }

    /**
     * Clears every message row; used at the start of a refresh, before the rows are written again.
     */
    public void deleteAllInAppMessages() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deletedRowInAppMessage = db.delete("InAppMessage", null, null);
        AbxLog.d("deleteAllInAppMessageTable: Deleted row count = " + deletedRowInAppMessage, true);
    }

    public void deleteAvailableTimes(String campaignId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deletedRowAvailableTime = db.delete("AvailableTime", "CampaignId= ?", new String[]{campaignId});
        AbxLog.d("deleteAvailableTimeTable: Deleted row count = " + deletedRowAvailableTime, true);
    }

    /**
     * Clears every time window row; used at the start of a refresh with the other table clears.
     */
    public void deleteAllAvailableTimes() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deletedRowAvailableTime = db.delete("AvailableTime", null, null);
        AbxLog.d("deleteAllAvailableTimeTable: Deleted row count = " + deletedRowAvailableTime, true);
    }

    public void deleteTriggers(String campaignId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deletedRowTriggers = db.delete("Triggers", "CampaignId= ?", new String[]{campaignId});
        AbxLog.d("deleteTriggersTable: Deleted row count = " + deletedRowTriggers, true);
    }

    /**
     * Clears every trigger row; used at the start of a refresh with the other table clears.
     */
    public void deleteAllTriggers() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deletedRowTriggers = db.delete("Triggers", null, null);
        AbxLog.d("deleteAllTriggersTable: Deleted row count = " + deletedRowTriggers, true);
    }

    /**
     * File names are read before the rows are deleted, since the files can only be found through
     * those names; a null name or "no_image" makes the file delete return false without stopping
     * the row delete.
     */
    public void deleteImages(String campaignId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String portraitBitmapId = getImagePath(campaignId, "portrait");
        String landscapeBitmapId = getImagePath(campaignId, "landscape");
        deleteBitmapFromInternalStorage(context, portraitBitmapId);
        deleteBitmapFromInternalStorage(context, landscapeBitmapId);
        int deletedRowImage = db.delete("Image", "CampaignId= ?", new String[]{campaignId});
        AbxLog.d("deleteImageTable: Deleted row count = " + deletedRowImage, true);
    }

    /**
     * Deletes the stored image files but leaves the Image rows in place; any failure while reading
     * the table is rethrown as a plain Exception with a fixed message.
     */
    public void deleteAllImageFiles() throws Exception {
        Queue<String> allImagePaths;
        try {
            allImagePaths = getAllImagePaths();
        } catch (Exception e) {
            throw new Exception("InAppMessage DB is already deleted");
        }
        String currentPath;
        // The cast holds because getAllImagePaths builds a ConcurrentLinkedQueue.
        while (!((ConcurrentLinkedQueue<String>) allImagePaths).isEmpty()) {
            currentPath = allImagePaths.poll();
            deleteBitmapFromInternalStorage(context, currentPath);
        }
    }

    /**
     * Returns the empty string when no row exists or the Url is null, so callers can compare with
     * equals without a null check.
     */
    public String getImageUrl(String campaignId, String orientation) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = new String[]{"Url"};
        String selection = "CampaignId = ? AND Orientation = ? ";
        String[] selectionArgs = new String[]{campaignId, orientation};
        Cursor cursor = db.query("Image", columns, selection, selectionArgs, null, null, null);

        String url;
        if (cursor.moveToNext()) {
            url = cursor.getString(cursor.getColumnIndex("Url"));
            if (url != null) {
                cursor.close();
                return url;
            }
        }
        cursor.close();
        return "";
    }


    /**
     * Returns null when the campaign has no row for that orientation, and the stored name, which
     * may be "no_image", when it does.
     */
    public String getImagePath(String campaignId, String orientation) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = new String[]{"ImagePathString"};
        String selection = "CampaignId = ? AND Orientation = ? ";
        String[] selectionArgs = new String[]{campaignId, orientation};

        Cursor cursor = db.query("Image", columns, selection, selectionArgs, null, null, null);
        if (cursor.moveToNext()) {
            String imagePath = cursor.getString(cursor.getColumnIndex("ImagePathString"));
            cursor.close();
            return imagePath;
        }
        cursor.close();
        return null;
    }

    /**
     * Collects the file name of every Image row, both orientations and all campaigns.
     */
    public Queue<String> getAllImagePaths() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = new String[1];
        columns[0] = "ImagePathString";
        Cursor cursor = db.query("Image", columns, null, null, null, null, null);
        ConcurrentLinkedQueue<String> imagePathQueue = new ConcurrentLinkedQueue<>();

        while (cursor.moveToNext()) {
            String imagePath = cursor.getString(cursor.getColumnIndex("ImagePathString"));
            imagePathQueue.add(imagePath);
        }
        cursor.close();
        return imagePathQueue;
    }

    /**
     * Deletes the file first, since the name comes from the row that is deleted right after; with
     * no row there is no file to delete and the row delete removes nothing.
     */
    public void deleteImageWithOrientation(String campaignId, String orientation) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean isInternalStorageDeleted;
        String internalStorageImageName = getImagePath(campaignId, orientation);
        if (internalStorageImageName != null) {
            isInternalStorageDeleted = deleteBitmapFromInternalStorage(context, internalStorageImageName);
            AbxLog.d("deleteImageTableWithOrientation: isInternalStorageDeleted" + isInternalStorageDeleted, true);
        }
        int deletedRowImage = db.delete("Image", "CampaignId= ?  AND Orientation= ? ", new String[]{campaignId, orientation});
        AbxLog.d("deleteImageTableWithOrientation: Deleted row count = " + deletedRowImage, true);
    }

    /**
     * Images are removed last because deleteImages reads the file names from the Image rows it
     * then deletes; the CurrentFrequency row is removed too, so a later return of the campaign
     * starts with zero counts.
     */
    public void deleteCampaign(String campaignId) {
        String deletedCampaignId = campaignId;
        deleteInAppMessages(deletedCampaignId);
        deleteAvailableTimes(deletedCampaignId);
        deleteTriggers(deletedCampaignId);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deletedRowCurrentFrequency = db.delete("CurrentFrequency", "CampaignId= ?", new String[]{deletedCampaignId});  //이후 해당 캠페인 id와 관련된 모든 정보 삭제하기
        AbxLog.d("deleteCurrentFrequencyCapTable: Deleted row count = " + deletedRowCurrentFrequency, true);
        deleteImages(deletedCampaignId);
    }

    /**
     * Besides reading, this call writes: it clears unavailable times, deletes campaigns past their
     * end, deletes message data when the per-user cap is reached, and increments counters for the
     * campaign it returns.
     */
    public DfnInAppMessage getInAppMessageByTriggerEvent(String eventName, boolean isPortrait) {  // eventName 파라미터를 받아서 triggerTable에서 해당 EventName이 있으면 CampaignId를 얻그, 해당 campaign의 disabled 여부를 파악해서 enabled campaign 중 적절한 campaignId를 선정해 그 campaignId를 가져온다.
        // Keyed by campaign, so when a campaign has several matching trigger rows the last one
        // read sets its priority.
        HashMap<String, Pair<Long, Long>> campaignIdWithPriority = new HashMap<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The join skips trigger rows whose campaign has no message row, and only triggers of type
        // 'inappevent' are considered.
        String query = "SELECT Triggers.CampaignId, Triggers.Priority, InAppMessage.LastUpdatedTime FROM Triggers JOIN InAppMessage ON Triggers.CampaignId = InAppMessage.CampaignId WHERE Triggers.EventName = ?"  // EventName이 해당 eventName과 같은 entry를 가져와라.
                + " AND Triggers.Type = 'inappevent'";
        AbxLog.d("getCampaignIdHashMapFromTriggerEvent query:" + query, true);
        Cursor cursor = db.rawQuery(query, new String[]{eventName});

        while (cursor.moveToNext()) {
            String getCampaignId = cursor.getString(cursor.getColumnIndex("CampaignId"));
            long priority = cursor.getLong(cursor.getColumnIndex("Priority"));
            long lastUpdatedTime = cursor.getLong(cursor.getColumnIndex("LastUpdatedTime"));
            campaignIdWithPriority.put(getCampaignId, new Pair<>(priority, lastUpdatedTime));
        }
        cursor.close();
        // Candidates are tried in this order, and the first that passes every check is returned.
        ArrayList<String> sortedCampaignIdList = sortCampaignIdsByPriority(campaignIdWithPriority);

        for (String currentCampaignId : sortedCampaignIdList) {  // 0번째 index 부터 해당 campaignId에 대해 isEnabled 모두 종합해서 true일 경우 개당 campaignId return, available campaign id가 없으면 null return

            SQLiteDatabase db2 = dbHelper.getReadableDatabase();
            // Reads the timing fields for this campaign; with no row the else branch below logs
            // and the campaign is skipped.
            Cursor cursor2 = db2.rawQuery("SELECT TimezoneOffset, TimezoneType, StartDateTime, EndDateTime, UnavailableDay, UnavailableTime FROM InAppMessage WHERE CampaignId = ?", new String[]{currentCampaignId});
            boolean isCampaignIdTimeAvailable = false;
            int currentTime;
            if (cursor2.moveToNext()) {  // campaignId에 해당하는 엔트리가 존재
                long startDateTime = cursor2.getLong(cursor2.getColumnIndex("StartDateTime"));  // 현재 campaignId의 start_datetime 값
                long endDateTime = cursor2.getLong(cursor2.getColumnIndex("EndDateTime"));  // 현재 campaignId의 end_datetime 값
                String timezone_type = cursor2.getString(cursor2.getColumnIndex("TimezoneType"));
                int timezone_offset = cursor2.getInt(cursor2.getColumnIndex("TimezoneOffset"));
                String unavailableDay = cursor2.getString(cursor2.getColumnIndex("UnavailableDay"));
                long unavailableTime = cursor2.getLong(cursor2.getColumnIndex("UnavailableTime"));
                cursor2.close();
                long currentTimeMillis;
                String currentDate;
                // "Global" campaigns use UTC shifted by timezone_offset hours, so the weekday and
                // minute follow the campaign's zone, not the device's.
                if (timezone_type.equals("Global")) {  // UTC 기준 시간에 timezone offset을 더해 현재 시간을 구한다.
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    // "EE" in the English locale gives short weekday names such as "Mon"; e.g.
                    // Sunday 20:30 UTC with offset 9 formats as "Mon".
                    SimpleDateFormat dateFmt = new SimpleDateFormat("EE", Locale.ENGLISH);
                    dateFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                    currentTimeMillis = System.currentTimeMillis();
                    currentDate = dateFmt.format(System.currentTimeMillis() + timezone_offset * 60 * 60 * 1000);  //시간대 offSet을 고려한 day
                    // This gives minutes since midnight shifted by the offset in hours. For
                    // example, UTC 20:30 with offset 9 gives (20 + 9) * 60 + 30 = 1770, and % 1440
                    // wraps it to 330 (05:30).
                    currentTime = (calendar.get(Calendar.HOUR_OF_DAY) + timezone_offset) * 60 + calendar.get(Calendar.MINUTE);
                    // The extra +1440 keeps negative offsets in range: UTC 02:00 with offset -5
                    // gives (2 - 5) * 60 = -180, and ((-180 % 1440) + 1440) % 1440 = 1260, which
                    // is 21:00.
                    currentTime = ((currentTime % 1440) + 1440) % 1440;
                } else {
                    // Any type other than "Global" or "Local", including the empty default, skips
                    // the campaign with no change to its rows.
                    if (!timezone_type.equals("Local")) {
                        AbxLog.d("isCampaignIdTimeAvailable: invalid timezoneOffset: " + timezone_offset, true);
                        continue;
                    }

                    // "Local" campaigns use the device time zone and ignore timezone_offset.
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat dateFmt = new SimpleDateFormat("EE", Locale.ENGLISH);
                    currentTimeMillis = System.currentTimeMillis();
                    currentDate = dateFmt.format(System.currentTimeMillis());  //사용자 시간대를 고려한 day
                    currentTime = calendar.get(Calendar.MINUTE) + calendar.get(Calendar.HOUR_OF_DAY) * 60;
                }

                // The block holds while today's short weekday equals the stored day and fewer than
                // 172,800,000 ms, that is 48 hours, have passed since the stored time; this
                // compare runs before "Thu" becomes "Thur".
                if (currentDate.equals(unavailableDay) && unavailableTime + 172800000L > currentTimeMillis) {
                    AbxLog.d("isCampaignIdTimeAvailable: one day close ", true);
                    continue;
                }

                // Cleared as soon as the block no longer holds, before the start and end checks,
                // so a stale day cannot block the campaign again.
                updateUnavailableTime(currentCampaignId, "", 0L);
                // A campaign that has not started yet is skipped but kept in the tables.
                if (currentTimeMillis < startDateTime) {  // 현재 시간 값이 start Time 이전인 경우
                    AbxLog.d("isCampaignIdTimeAvailable: currentTimeMillis is earlier than startDateTime", true);
                    continue;
                }
                // An end of 0 means no end date; a campaign past a real end is removed with all
                // its rows, counters and files.
                if (endDateTime < currentTimeMillis && endDateTime != 0L) {  // 현재 시간 값이 end Time 이후인 경우 campaign을 삭제한다.
                    AbxLog.d("isCampaignIdTimeAvailable: currentTimeMillis over endDateTime", true);
                    deleteCampaign(currentCampaignId);
                    continue;
                }

                // Stored day names use "Thur", so the formatted "Thu" is converted before the
                // window query.
                if (currentDate.equals("Thu")) {  // Thu를 Thur로 맞춘다.
                    currentDate = "Thur";
                }

                AbxLog.d("currentDay: " + currentDate + ", currentMin: " + currentTime, true);

                SQLiteDatabase db3 = dbHelper.getReadableDatabase();
                // Matches a row for today whose window holds the current minute, with both bounds
                // inclusive, or an "all" row at any time; e.g. a Mon row with 540 to 1080 matches
                // at 540 and at 1080, and a row with StartMin above EndMin matches no minute.
                String query3 = "SELECT * FROM AvailableTime WHERE AvailableTime.CampaignId = ?  AND (AvailableTime.Day = '" + currentDate + "' AND AvailableTime.StartMin <= " + currentTime + " AND AvailableTime.EndMin >= " + currentTime + " OR AvailableTime.Day = 'all')";
                Cursor cursor3 = db3.rawQuery(query3, new String[]{currentCampaignId});
                if (cursor3.moveToNext()) {  // query에 해당하는 entry값이 하나라도 있으면
                    isCampaignIdTimeAvailable = true;
                }
                cursor3.close();
            } else {
                cursor2.close();
                AbxLog.d("isCampaignIdTimeAvailable: campaignId dateTime inAvailable", true);
            }

            boolean isCampaignIdFrequencyAvailable;
            if (!isCampaignIdTimeAvailable) {
                continue;
            }

            // Built before the frequency check, so a campaign with no row for this orientation is
            // skipped without counting a show.
            DfnInAppMessage dfnInAppMessage = getInAppMessageByCampaignId(currentCampaignId, isPortrait);
            if (dfnInAppMessage == null) {
                AbxLog.d("getInAppMessageByCampaignId Fail, campaignId = " + currentCampaignId, true);
                continue;
            }

            long currentTimeMillis;

            SQLiteDatabase db4 = dbHelper.getReadableDatabase();
            // Returns a row only while the session count is below the session cap or that cap is
            // 0; a campaign at its cap, or with no CurrentFrequency row, yields no row.
            String query4 = "SELECT FrequencyLastGroupCount, FrequencyLastGroupStartTime, CurrentFrequencyCapPerSession, CurrentFrequencyCapPerUser, FrequencyCapForPeriodInMinutes, FrequencyCapForPeriodPerPeriod, FrequencyCapPerUser, CurrentFrequencyCapPerUser" +
                    " FROM CurrentFrequency JOIN InAppMessage ON CurrentFrequency.CampaignId = InAppMessage.CampaignId" +
                    " WHERE CurrentFrequency.CampaignId = ? " +
                    " AND (CurrentFrequency.CurrentFrequencyCapPerSession  < InAppMessage.FrequencyCapPerSession OR InAppMessage.FrequencyCapPerSession = 0 )";
            AbxLog.d("isCampaignIdFrequencyAvailableQuery: " + query4, true);
            Cursor cursor4 = db4.rawQuery(query4, new String[]{currentCampaignId});

            if (cursor4.moveToNext()) {  // campaignId frequency per session 조건을 통과한 경우
                long lastFrequencyGroupStartTime = cursor4.getLong(cursor4.getColumnIndex("FrequencyLastGroupStartTime"));  //현재 프로세스를 통과한 campaign의 last frequency group start time값
                int lastFrequencyGroupCount = cursor4.getInt(cursor4.getColumnIndex("FrequencyLastGroupCount"));  // 현재 프로세스를 통과한 campaign의 last frequency group count값
                int currentFrequencyCapPerSessionTemp = cursor4.getInt(cursor4.getColumnIndex("CurrentFrequencyCapPerSession"));
                int currentFrequencyCapPerUserTemp = cursor4.getInt(cursor4.getColumnIndex("CurrentFrequencyCapPerUser"));
                int CurrentFrequencyCapPerUser = cursor4.getInt(cursor4.getColumnIndex("CurrentFrequencyCapPerUser"));
                int frequencyCapForPeriodInMinutes = cursor4.getInt(cursor4.getColumnIndex("FrequencyCapForPeriodInMinutes"));
                int frequencyCapForPeriodPerPeriod = cursor4.getInt(cursor4.getColumnIndex("FrequencyCapForPeriodPerPeriod"));
                int frequencyCapPerUser = cursor4.getInt(cursor4.getColumnIndex("FrequencyCapPerUser"));
                currentTimeMillis = System.currentTimeMillis();
                cursor4.close();
                // Checks run in order: per-user cap, no period cap, expired period window, room in
                // the current window; e.g. with per_user 2, shows raise the user count 0 to 1 to
                // 2, and the third attempt finds 2 >= 2 and deletes the message data while keeping
                // the CurrentFrequency row, so a later refresh does not reset the count.
                if (frequencyCapPerUser != 0 && CurrentFrequencyCapPerUser >= frequencyCapPerUser) {
                    AbxLog.d("isCampaignIdFrequencyAvailable: frequency perUser is invalid", true);
                    deleteInAppMessages(currentCampaignId);
                    deleteAvailableTimes(currentCampaignId);
                    deleteTriggers(currentCampaignId);
                    deleteImages(currentCampaignId);
                    isCampaignIdFrequencyAvailable = false;
                } else if (frequencyCapForPeriodPerPeriod == 0) {  // period_in_minute과 per_period가 아무 값도 전달되지 않은 경우 per session에 대한 조건을 만족한다면 campaignId를 return한다.
                    insertCurrentFrequency(currentCampaignId, currentFrequencyCapPerSessionTemp + 1, currentFrequencyCapPerUserTemp + 1, currentTimeMillis, lastFrequencyGroupCount + 1);
                    AbxLog.d("isCampaignIdFrequencyAvailable: frequency is valid", true);
                    isCampaignIdFrequencyAvailable = true;
                } else if (lastFrequencyGroupStartTime + (long) frequencyCapForPeriodInMinutes * 60 * 1000 < currentTimeMillis) {
                    // currentFrequencyCap에 해당 campaignId에 대해 새로운 frequency group lastStart time값, group count 1을 update한다.
                    insertCurrentFrequency(currentCampaignId, currentFrequencyCapPerSessionTemp + 1, currentFrequencyCapPerUserTemp + 1, currentTimeMillis, 1);
                    // The previous window has ended: e.g. period 60 minutes, group start 10:00,
                    // now 11:05, so a new group starts now with count 1.
                    AbxLog.d("isCampaignIdFrequencyAvailable: frequency is valid", true);
                    isCampaignIdFrequencyAvailable = true;
                } else if (lastFrequencyGroupCount < frequencyCapForPeriodPerPeriod) {  // 현재 시간값이 '현재시간 - 당시 period'보다 작고, 카운팅된 frequency의 값이 per_period 값보다 작으므로 조건을 만족한다.
                    // Still inside the window with room left: e.g. per_period 2 and count 1 gives
                    // count 2 with the start kept, and the next attempt in that window fails
                    // because 2 is not below 2.
                    insertCurrentFrequency(currentCampaignId, currentFrequencyCapPerSessionTemp + 1, currentFrequencyCapPerUserTemp + 1, lastFrequencyGroupStartTime, lastFrequencyGroupCount + 1);
                    AbxLog.d("isCampaignIdFrequencyAvailable: frequency is valid", true);
                    isCampaignIdFrequencyAvailable = true;
                } else {
                    // The window is full, so counts are left unchanged and the next candidate is
                    // tried.
                    AbxLog.d("isCampaignIdFrequencyAvailable: frequency period is invalid", true);
                    isCampaignIdFrequencyAvailable = false;
                }
            } else {
                // The session cap is reached or the campaign has no counter row, so it is skipped
                // with no writes.
                cursor4.close();
                AbxLog.d("isCampaignIdFrequencyAvailable: frequency perSession is invalid", true);
                isCampaignIdFrequencyAvailable = false;
            }

            if (!isCampaignIdFrequencyAvailable) {
                continue;
            }

            AbxLog.d("getInAppMessageByCampaignId Success, campaignId = " + currentCampaignId, true);
            // Later candidates are not examined, so their counters and unavailable times stay as
            // they were.
            return dfnInAppMessage;
        }
        AbxLog.d("getInAppMessageByCampaignId Fail, No Valid InAppMessage", true);
        return null;
    }

    /**
     * Returns null when the campaign has no row or its flag for the requested orientation is not
     * 1; only that orientation's image is loaded, and the other orientation's fields stay null.
     */
    public DfnInAppMessage getInAppMessageByCampaignId(String campaignId, boolean isPortrait) {
        DfnInAppMessage dfnInAppMessage = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = new String[]{"Type", "Layout", "BgStyleBgColor", "BgStyleOverlayColor", "ContentsText", "ContentsButtons", "DefaultCloseButtonColor", "DefaultCloseButtonBgColor", "StickyBannerOption", "ScrollableImageOption", "StartDateTime", "EndDateTime", "ExternalAttr", "ExtConfig"};
        String selection = "CampaignId = ?";
        String orientationColumn;
        String[] avaliableOrientationSelectionArgs;
        if (isPortrait) {
            orientationColumn = "PortraitAvailable";
            selection += " AND " + orientationColumn + " = ? ";
            avaliableOrientationSelectionArgs = new String[]{campaignId, Integer.toString(1)};
        } else {
            orientationColumn = "LandscapeAvailable";
            selection += " AND " + orientationColumn + " = ? ";
            avaliableOrientationSelectionArgs = new String[]{campaignId, Integer.toString(1)};
        }
        Cursor cursor = db.query("InAppMessage", columns, selection, avaliableOrientationSelectionArgs, null, null, null);

        if (cursor.moveToNext()) {
            String imageOnClickAction = null;
            HashMap<String, Object> portraitImageInfo = null;
            HashMap<String, Object> landscapeImageInfo = null;

            if (isPortrait) {
                // portrait orientation 이미지 관련 값 class 인스턴스 초기화
                portraitImageInfo = getImageInfo(campaignId, "portrait", true);
                // With no Image row for the orientation, getImageInfo returns null and the click
                // action stays null.
                imageOnClickAction = portraitImageInfo != null ? (String) portraitImageInfo.get("clickAction") : null;
            } else {
                // landscape orientation 이미지 관련 값 class 인스턴스 초기화
                landscapeImageInfo = getImageInfo(campaignId, "landscape", true);
                imageOnClickAction = landscapeImageInfo != null ? (String) landscapeImageInfo.get("clickAction") : null;
            }

            String type = cursor.getString(cursor.getColumnIndex("Type"));
            String layout = cursor.getString(cursor.getColumnIndex("Layout"));
            // imageBitmap takes the portrait bitmap only, so for landscape it is null and the
            // bitmap comes through landscapeImageBitmap.
            Bitmap imageBitmap = portraitImageInfo == null ? null : (Bitmap) portraitImageInfo.get("imageBitmap");
            String portraitImageUrl = portraitImageInfo == null ? null : (String) portraitImageInfo.get("imageURL");
            Boolean portraitIsDownLoaded = portraitImageInfo == null ? null : (Boolean) portraitImageInfo.get("isDownLoaded");
            Bitmap landscapeImageBitmap = landscapeImageInfo == null ? null : (Bitmap) landscapeImageInfo.get("imageBitmap");
            String landscapeImageUrl = landscapeImageInfo == null ? null : (String) landscapeImageInfo.get("imageURL");
            Boolean landscapeIsDownLoaded = landscapeImageInfo == null ? null : (Boolean) landscapeImageInfo.get("isDownLoaded");
            String backgroundColor = cursor.getString(cursor.getColumnIndex("BgStyleBgColor"));
            String overlayColor = cursor.getString(cursor.getColumnIndex("BgStyleOverlayColor"));
            String contentsText = cursor.getString(cursor.getColumnIndex("ContentsText"));
            String contentsButtons = cursor.getString(cursor.getColumnIndex("ContentsButtons"));
            String defaultCloseButtonColor = cursor.getString(cursor.getColumnIndex("DefaultCloseButtonColor"));
            String defaultCloseButtonBgColor = cursor.getString(cursor.getColumnIndex("DefaultCloseButtonBgColor"));
            String bannerOption = cursor.getString(cursor.getColumnIndex("StickyBannerOption"));
            String scrollableImageOption = cursor.getString(cursor.getColumnIndex("ScrollableImageOption"));
            long startDateTime = cursor.getLong(cursor.getColumnIndex("StartDateTime"));
            long endDateTime = cursor.getLong(cursor.getColumnIndex("EndDateTime"));
            String external_attr = cursor.getString(cursor.getColumnIndex("ExternalAttr"));
            String extconfig = cursor.getString(cursor.getColumnIndex("ExtConfig"));
            // Passed empty; getTriggers reads a campaign's trigger rows separately.
            List<DfnIAMTrigger> triggers = new ArrayList<>();

            dfnInAppMessage = new DfnInAppMessage(campaignId, type, layout, imageBitmap, portraitImageUrl, portraitIsDownLoaded, landscapeImageBitmap, landscapeImageUrl, landscapeIsDownLoaded, imageOnClickAction, backgroundColor, overlayColor, contentsText, contentsButtons, defaultCloseButtonColor, defaultCloseButtonBgColor, bannerOption, scrollableImageOption, startDateTime, endDateTime, external_attr, extconfig, triggers);
        }
        cursor.close();
        return dfnInAppMessage;
    }

    /**
     * Run from the download queue with countFrequency false; a "no_image" row is fetched over
     * HTTP, saved and updated, and any other row is loaded from storage; it returns null on any
     * failure, leaving a "no_image" row in place.
     */
    public synchronized HashMap<String, Object> getImageInfoWithDownload(String campaignId, String orientation, boolean countFrequency) {
        SQLiteDatabase db5 = dbHelper.getWritableDatabase();
        String query5 = "SELECT ImagePathString, ClickAction, Url, IsFirstShow FROM Image WHERE CampaignId = ? AND Orientation = ?";
        HashMap<String, Object> imageInfo = new HashMap<>();
        Cursor cursor5 = db5.rawQuery(query5, new String[]{campaignId, orientation});

        if (cursor5.moveToNext()) {
            String internalStorageImageId = cursor5.getString(cursor5.getColumnIndex("ImagePathString"));
            String imageClickAction = cursor5.getString(cursor5.getColumnIndex("ClickAction"));
            String imageUrl = cursor5.getString(cursor5.getColumnIndex("Url"));
            // IsFirstShow is read as the downloaded flag; a fresh download sets it to 1, and a
            // counted display clears it to 0.
            boolean isDownloaded = cursor5.getInt(cursor5.getColumnIndex("IsFirstShow")) == 1;
            cursor5.close();
            Bitmap bitmap;
            if (internalStorageImageId.equals("no_image")) {  // imageFilePath가 no_image인 경우에는 db에 삽입해 둔 url 정보를 가지고 download하여 내부 저장소에 저장하고 해당 값을 Image 테이블에 update해둔다.
                URL url = null;
                HttpURLConnection connection = null;

                try {
                    url = new URL(imageUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream inputStream = connection.getInputStream();
                    // decodeStream returns null for data it cannot decode, in which case nothing
                    // is saved and the null check below returns.
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    if (bitmap != null) {
                        internalStorageImageId = saveBitmapToInternalStorage(bitmap, context);
                    }
                } catch (IOException exception) {
                    if (connection != null) {
                        try {
                            // getResponseCode can throw as well, so the nested catch logs the
                            // original exception instead.
                            AbxLog.d("InAppMessageDAO getAndSaveImageInfo: httpconnection error, responsecode: " + connection.getResponseCode() + ", responseMessage: " + connection.getResponseMessage() + ", errorMessage: " + exception.toString(), true);
                        } catch (IOException exception2) {
                            AbxLog.d("InAppMessageDAO getAndSaveImageInfo IOException: " + exception.getMessage(), true);
                        }
                    } else {
                        AbxLog.d("InAppMessageDAO getAndSaveImageInfo: url.openConnection error", true);
                    }
                    // The finally block still disconnects before this null is returned.
                    return null;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                if (bitmap == null) {
                    AbxLog.d("InAppMessageDAO getAndSaveImageInfo: bitmapImage is null", true);
                    return null;
                }
                // saveBitmapToInternalStorage returns null when the file cannot be written, and
                // the row then keeps "no_image".
                if (internalStorageImageId == null) {
                    AbxLog.d("InAppMessageDAO getAndSaveImageInfo: bitmapImage is null", true);
                    return null;
                }
                isDownloaded = true;
                // Stores the new file name and sets IsFirstShow to the opposite of countFrequency,
                // so a queued download marks the image as newly downloaded.
                updateImage(campaignId, orientation, imageUrl, internalStorageImageId, imageClickAction, !countFrequency);
            } else {  // 해당 이미지가 내부 저장소에 이미 만들어져 있거나 또는 download fail로 인해 내부 저장소에 저장이 되지 않은 상태
                // A stored image still flagged as new is cleared only when this call counts a
                // display.
                if (isDownloaded && countFrequency) {
                    updateImage(campaignId, orientation, imageUrl, internalStorageImageId, imageClickAction, false);
                }
                bitmap = loadBitmapFromInternalStorage(context, internalStorageImageId);
            }

            if (bitmap == null) {
                return null;
            }
            imageInfo.put("imageBitmap", bitmap);
            imageInfo.put("imageURL", imageUrl);
            imageInfo.put("isDownLoaded", isDownloaded);
            imageInfo.put("clickAction", imageClickAction);
            return imageInfo;
        }
        AbxLog.d("InAppMessage No image with campaignId = " + campaignId + ", orientation = " + orientation, true);
        cursor5.close();
        return null;
    }

    /**
     * Reads only what is stored and does not download; unlike getImageInfoWithDownload it returns
     * the map even when the bitmap is null, and null only when no Image row exists.
     */
    public HashMap<String, Object> getImageInfo(String campaignId, String orientation, boolean countFrequency) {
        SQLiteDatabase db5 = dbHelper.getWritableDatabase();
        String query5 = "SELECT ImagePathString, ClickAction, Url, IsFirstShow FROM Image WHERE CampaignId = ? AND Orientation = ?";
        HashMap<String, Object> imageInfo = new HashMap<>();
        Cursor cursor5 = db5.rawQuery(query5, new String[]{campaignId, orientation});

        if (cursor5.moveToNext()) {
            String internalStorageImageId = cursor5.getString(cursor5.getColumnIndex("ImagePathString"));
            String imageClickAction = cursor5.getString(cursor5.getColumnIndex("ClickAction"));
            String imageUrl = cursor5.getString(cursor5.getColumnIndex("Url"));
            boolean isDownloaded = cursor5.getInt(cursor5.getColumnIndex("IsFirstShow")) == 1;
            cursor5.close();
            // The returned flag is the value read before clearing, so after a download the first
            // counted display reports true and later ones report false.
            if (isDownloaded && countFrequency) {
                updateImage(campaignId, orientation, imageUrl, internalStorageImageId, imageClickAction, false);
            }
            // A "no_image" name or a missing file leads to a null bitmap, which is logged and
            // returned in the map.
            Bitmap bitmap = loadBitmapFromInternalStorage(this.context, internalStorageImageId);
            if (bitmap == null) {
                AbxLog.d("InAppMessage getImageInfo : can not get image from internal storage", true);
            }
            imageInfo.put("imageBitmap", bitmap);
            imageInfo.put("imageURL", imageUrl);
            imageInfo.put("isDownLoaded", isDownloaded);
            imageInfo.put("clickAction", imageClickAction);
            return imageInfo;
        }
        AbxLog.d("InAppMessage No image with campaignId = " + campaignId + ", orientation = " + orientation, true);
        cursor5.close();
        return null;
    }

    /**
     * Orders by priority descending, then by LastUpdatedTime descending; e.g. A (2, 100), B (5,
     * 50) and C (5, 80) sort as C, B, A.
     */
    public ArrayList<String> sortCampaignIdsByPriority(HashMap<String, Pair<Long, Long>> campaignIdWithPriority) {  // campaign Id list를 priority 순서로 sort 해준다. -> 1차적으로 높은 priority로 정렬을 하고 priority가 동일해야 할 경우 lastUpdatedTime timestamp 값이 높은 순서대로 한다.
        ArrayList<String> sortedCampaignIdList = new ArrayList(campaignIdWithPriority.keySet());
        Collections.sort(sortedCampaignIdList, (o1, o2) -> {
            Pair<Long, Long> pair1 = (Pair) campaignIdWithPriority.get(o1);
            Pair<Long, Long> pair2 = (Pair) campaignIdWithPriority.get(o2);
            if (pair1 != null && pair2 != null) {
                if (((Long) pair1.first).equals(pair2.first)) {  // priority가 같은 경우
                    return Long.compare((Long) pair2.second, (Long) pair1.second);  // 큰 값이 앞으로 -> 우선순위
                } else {
                    // Different priorities put the higher one first.
                    return (Long) pair1.first < (Long) pair2.first ? 1 : -1;
                }
            } else {
                AbxLog.e("sorMapByValue null value error", true);
                // Keys come from the map's own keySet and the caller stores a Pair for each, so
                // both lookups find a value for the caller shown.
                return 1;
            }
        });
        return sortedCampaignIdList;
    }

    /**
     * Names the file with a random UUID plus ".png" and returns only the name, which load and
     * delete resolve against the same private "imageDir" directory; the quality argument does not
     * change PNG output, which is lossless.
     */
    public String saveBitmapToInternalStorage(Bitmap bitmapImage, Context context) {
        String imageName = UUID.randomUUID() + ".png";
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir", 0);
        File mypath = new File(directory, imageName);
        try (FileOutputStream fos = new FileOutputStream(mypath)) {
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            AbxLog.d("saveToInternalStorage error : " + e.toString(), true);
            return null;
        }
        return imageName;
    }

    /**
     * Returns null on any exception, including a missing file or a null name, and decodeStream may
     * also return null for a file it cannot decode.
     */
    public Bitmap loadBitmapFromInternalStorage(Context context, String imageName) {
        ContextWrapper cw = new ContextWrapper(context);
        try {
            File directory = cw.getDir("imageDir", 0);
            File mypath = new File(directory, imageName);
            try (InputStream inputStream = new FileInputStream(mypath)) {
                return BitmapFactory.decodeStream(inputStream);
            }
        } catch (Exception e) {
            AbxLog.d("getImageBitmapFromInternalStorage exception: " + e.toString(), true);
            return null;
        }
    }

    /**
     * Returns false when the file does not exist, and also for a null name, which makes the File
     * constructor throw the caught NullPointerException.
     */
    public boolean deleteBitmapFromInternalStorage(Context context, String imageName) {
        ContextWrapper cw = new ContextWrapper(context);
        try {
            File directory = cw.getDir("imageDir", 0);
            File myPath = new File(directory, imageName);
            return myPath.delete();
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Reads every trigger row for the campaign; the try-with-resources closes the cursor,
     * including when a read error ends the loop early.
     */
    public List<DfnIAMTrigger> getTriggers(String campaignId) {
        List<DfnIAMTrigger> triggers = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = "SELECT Triggers.Type, Triggers.EventName, Triggers.Priority FROM Triggers WHERE Triggers.CampaignId = ?";
        AbxLog.d( "getTriggersQuery query:" + query, true);
        try (Cursor cursor = db.rawQuery(query, new String[]{campaignId})) {
            while (cursor.moveToNext()) {
                DfnIAMTrigger trigger = new DfnIAMTrigger(cursor.getString(cursor.getColumnIndex("Type")), CommonUtils.convertNullStringToNull(cursor.getString(cursor.getColumnIndex("EventName"))), cursor.getInt(cursor.getColumnIndex("Priority")));
                triggers.add(trigger);
            }
        } catch (Exception e) {
            // 조회 중 오류가 나면 그때까지 읽은 trigger만 반환한다.
        }
        return triggers;
    }
}
