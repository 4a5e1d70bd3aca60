/*
 * Defines the SQLite schema for stored in-app messages and creates it through SQLiteOpenHelper.
 * Each of the five nested table classes supplies a CREATE TABLE IF NOT EXISTS statement and a
 * matching DROP statement, and the helper holds one instance of each as a field. onCreate runs
 * every create statement on a fresh database at schema version 2. onUpgrade drops and recreates
 * only the InAppMessage table, so rows in the other four tables survive an upgrade; a failure
 * there is logged and not rethrown.
 */
package app.inappmessage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.component.AbxLog;

public class InAppMessageDatabase extends SQLiteOpenHelper {
    public InAppMessageDatabase(Context context) {
        // The file name and version 2 are what the framework compares against the stored database
        // version to decide whether onCreate, onUpgrade or onDowngrade runs when the database is
        // first opened.
        super(context, "InAppMessage.db", null, 2);
    }

    /**
     * Field initializers run as soon as the super constructor returns, and the framework calls
     * onCreate or onUpgrade only later, when the database is first opened, so these schema objects
     * are already set when those callbacks use them.
     */
    public final TableSchema inAppMessageTable = new InAppMessageTable();
    public final TableSchema triggersTable = new TriggersTable();
    public final TableSchema availableTimeTable = new AvailableTimeTable();
    public final TableSchema currentFrequencyTable = new CurrentFrequencyTable();
    public final TableSchema imageTable = new ImageTable();

    /**
     * Each table supplies its own create and drop SQL, so the lifecycle callbacks can build or
     * rebuild a table without repeating its column list.
     */
    public interface TableSchema {
        String createSql();

        String dropSql();
    }

    public static class InAppMessageTable implements TableSchema{
        @Override
        public String createSql() {
            // CampaignId is UNIQUE here, so this table holds at most one row per campaign, and a
            // second plain insert with the same id fails on the constraint.
            return "CREATE TABLE IF NOT EXISTS InAppMessage"
                    + " (CampaignId TEXT UNIQUE,"
                    + "PortraitAvailable INT,"
                    + "LandscapeAvailable INT,"
                    + "ExternalAttr TEXT,"
                    + "TimezoneOffset INT,"
                    + "TimezoneType TEXT,"
                    + "Type TEXT,"
                    + "Layout TEXT,"
                    + "html TEXT,"
                    + "BgStyleBgColor TEXT,"
                    + "BgStyleOverlayColor TEXT,"
                    + "ContentsText TEXT,"
                    + "ContentsButtons TEXT,"
                    + "DefaultCloseButtonColor TEXT,"
                    + "DefaultCloseButtonBgColor TEXT,"
                    + "StickyBannerOption TEXT,"
                    + "ScrollableImageOption TEXT,"
                    + "FrequencyCapPerSession INT,"
                    + "FrequencyCapPerUser INT,"
                    + "FrequencyCapForPeriodInMinutes INT,"
                    + "FrequencyCapForPeriodPerPeriod INT,"
                    + "StartDateTime INT,"
                    + "EndDateTime INT,"
                    + "LastUpdatedTime INT,"
                    + "UnavailableDay TEXT,"
                    + "UnavailableTime INT,"
                    + "ExtConfig TEXT)";
        }

        @Override
        public String dropSql() {
            return "DROP TABLE IF EXISTS InAppMessage";
        }
    }

    public static class TriggersTable implements TableSchema {
        @Override
        public String createSql() {
            // CampaignId carries no UNIQUE constraint, so one campaign can have several trigger
            // rows, each with its own Type, EventName and Priority.
            return "CREATE TABLE IF NOT EXISTS Triggers (CampaignId"
                    + " TEXT," + "Type TEXT,"
                    + "EventName TEXT, "
                    + "Priority INT" + ")";
        }

        @Override
        public String dropSql() {
            return "DROP TABLE IF EXISTS Triggers";
        }
    }
    public static class AvailableTimeTable implements TableSchema {
        @Override
        public String createSql() {
            // Several rows per campaign are allowed, one for each Day entry with its StartMin and
            // EndMin values.
            return "CREATE TABLE IF NOT EXISTS AvailableTime (CampaignId TEXT,"
                    + "Day TEXT,"
                    + "StartMin INT,"
                    + "EndMin INT" + ")";
        }

        @Override
        public String dropSql() {
            return "DROP TABLE IF EXISTS AvailableTime";
        }
    }
    public static class CurrentFrequencyTable implements TableSchema{
        @Override
        public String createSql() {
            // UNIQUE on CampaignId keeps one counter row per campaign, the same one-row rule as
            // the InAppMessage table.
            return "CREATE TABLE IF NOT EXISTS CurrentFrequency (CampaignId TEXT UNIQUE,"
                    + "CurrentFrequencyCapPerSession INT,"
                    + "CurrentFrequencyCapPerUser INT, "
                    + "FrequencyLastGroupStartTime INT, "
                    + "FrequencyLastGroupCount INT" + ")";
        }

        @Override
        public String dropSql() {
            return "DROP TABLE IF EXISTS CurrentFrequency";
        }
    }

    public static class ImageTable implements TableSchema {
        @Override
        public String createSql() {
            // Rows are not unique per campaign, so one campaign can store separate rows, for
            // example one per Orientation value.
            return "CREATE TABLE IF NOT EXISTS Image (CampaignId TEXT,"
                    + "Orientation TEXT,"
                    + "Url TEXT,"
                    //imageView로 변환될 이미지
                    + "ImagePathString TEXT,"
                    // InAppMessage 클릭 액션핸들러
                    + "ClickAction TEXT,"
                    // FirstShow
                    + "IsFirstShow INT" + ")";

        }

        @Override
        public String dropSql() {
            return "DROP TABLE IF EXISTS Image";
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No table references another, so the order of these statements does not matter, and IF
        // NOT EXISTS makes each of them a no-op for a table that already exists.
        db.execSQL(inAppMessageTable.createSql());
        db.execSQL(triggersTable.createSql());
        db.execSQL(availableTimeTable.createSql());
        db.execSQL(currentFrequencyTable.createSql());
        db.execSQL(imageTable.createSql());
        AbxLog.d("InAppMessage Database onCreate", true);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 테이블 버전을 변경할 때 쓴다.
        try {
            // Only the InAppMessage table is rebuilt, and all its rows are lost; because the
            // exception is caught here, the framework still records the new version after a
            // failure.
            db.execSQL(inAppMessageTable.dropSql());
            db.execSQL(inAppMessageTable.createSql());
            AbxLog.d("InAppMessage Database onUpgrade", true);
        } catch (Exception e) {
            AbxLog.e("InAppMessage Database onUpgrade failed!", true);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper's default onDowngrade throws SQLiteException, so opening this database
        // with a stored version above 2 fails.
        super.onDowngrade(db, oldVersion, newVersion);
    }
}
