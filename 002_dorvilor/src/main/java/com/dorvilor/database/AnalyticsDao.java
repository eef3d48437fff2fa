/*
 * Stores analytics events, app sessions, variables and campaign records in one SQLite database,
 * and reads them back for upload. Each event goes into the event table, and each of its variables
 * is written as a row of the context variable table and linked to the event through the
 * ARAnalyticsVariable table. Session-wide variables sit in the same variable table, keyed by the
 * session's row id. getPendingEvents rebuilds each event with its session and merges both kinds of
 * variables. removeEvents and trimIfFull delete events and then clear session rows and variables
 * that are no longer referenced. Each data method other than the bridges at the end takes the
 * static dbLock, and each one that opens the database closes it before returning, so the private
 * helpers get an open database and never close it.
 */
package com.dorvilor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.analytics.CampaignInfo;
import com.dorvilor.analytics.EventType;
import com.dorvilor.analytics.VariableScope;
import com.dorvilor.analytics.VariableSource;
import com.dorvilor.analytics.VariableType;
import com.dorvilor.optional.Optional;
import com.dorvilor.storage.AnalyticsStore;
import com.dorvilor.trackevent.Session;
import com.dorvilor.utils.ArtisanDebug;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * The live analytics DAO. It serves both EventStore and, through the one-line bridges below,
 * storage.AnalyticsStore (the names the analytics manager, recorder and uploader call).
 */
public class AnalyticsDao extends SQLiteOpenHelper implements EventStore, AnalyticsStore {

    private static final String TAG = AnalyticsDao.class.getCanonicalName();

    /**
     * Opening is lazy: the helper creates or upgrades the schema on the first getReadableDatabase
     * or getWritableDatabase call, using DATABASE_NAME and DATABASE_VERSION.
     */
    public AnalyticsDao(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        ArtisanDebug.d("AnalyticsDao Initialized");
    }

    /**
     * Creates all six tables with create-if-not-exists, so onUpgrade can rerun it over tables it
     * did not drop without error. Every column except the autoincrement _ID is declared TEXT
     * (Active is declared Boolean), so numbers written through ContentValues are stored as text
     * and parsed again on read.
     */
    @Override public void onCreate(SQLiteDatabase db) {

        // Holds both session-wide variables, keyed by the session's row id in SessionID, and
        // per-event variables, whose SessionID is left NULL and which are reached only through the
        // link table.
        String query  =
        String.format("create table if not exists %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT)", CONTEXT_VARIABLE_TABLE_NAME, TABLE_COL_ID, COL_NAME,COl_VALUE,COL_SCOPE,COL_CONTEXT_SESSION_ID,COl_TYPE,COL_SOURCE,COL_TAG);
        ArtisanDebug.d("", "ContextVarQuery  = " + query);
        db.execSQL(query);
        ArtisanDebug.i(TAG, CONTEXT_VARIABLE_TABLE_NAME + " table created...");

        // Active marks the current session, and SessionCount and LastSessionDate are filled in by
        // insertSession from the history table.
        query  =
        String.format("create table if not exists %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s Boolean, %s TEXT, %s TEXT, %s TEXT) ", APP_SESSION_TABLE_NAME, TABLE_COL_ID,COL_SESSION_ID , COl_ACTIVE ,COl_CREATED_DATE ,COl_SESSIONCOUNT,COl_LASTSESSION_DATE);
        db.execSQL(query);
        ArtisanDebug.i(TAG, APP_SESSION_TABLE_NAME + " table created...");

        // One row per session ever started. insertSession counts these rows to number new
        // sessions, and no method here deletes from this table.
        query = String.format("create table if not exists %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT) ", APP_SESSION_HISTORY_TABLE_NAME, TABLE_COL_ID,COL_SESSION_ID , COl_CREATED_DATE );
        db.execSQL(query);
        ArtisanDebug.i(TAG, APP_SESSION_HISTORY_TABLE_NAME + " table created...");

        // The Screen column holds the event's category. The row's _ID is what readEvent later puts
        // into the event's screen field.
        query  = String.format("create table if not exists %s (%s INTEGER  PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT ) ",EVENT_TABLE_NAME,TABLE_COL_ID,COL_SESSION_ID,COl_TIMESTAMP,COl_SCREEN,COl_EVENT,COl_EVENT_TYPE,COl_VIEW_TYPE,COl_VALUE,COl_LOCATION,COl_SUBMITTED,COl_TYPE,APPVERSION);
        db.execSQL(query);
        ArtisanDebug.i("ARAnalyticsEvent table created...");

        // Links an event's _ID (Event_ID) to the _ID of one of its variable rows in the context
        // variable table (Variable_ID), with one row per pair.
        query = String.format("create table if not exists %s( %s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT) ", ANALYTICS_VARIABLE_TABLE_NAME , TABLE_COL_ID ,EVENT_ID, VARIABLE_ID );
        db.execSQL(query);
        ArtisanDebug.i(TAG, ANALYTICS_VARIABLE_TABLE_NAME + " table created...");

        // LastSeenDate holds epoch milliseconds from the campaign's Calendar, and SecondsToReport
        // holds its ttl.
        query = String.format("create table if not exists %s( %s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT, %s TEXT, %s TEXT) ", ARTISAN_CAMPAIGN_TABLE , TABLE_COL_ID, CAMPAIGN_ID , COl_VARIATION_ID, COl_LAST_SEEN_DATE , COl_SECONDSTOREPORT);
        db.execSQL(query);
        ArtisanDebug.i(TAG, ARTISAN_CAMPAIGN_TABLE + " table created...");
    }

    /**
     * Drops the session, event, link and context variable tables, losing any queued events, and
     * then recreates them. The history and campaign tables are not dropped, and onCreate leaves
     * them as they are because it creates only missing tables.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ArtisanDebug.d("","Upgrading database from "+ oldVersion +" to "+ newVersion);
        // Drop tables if they exist
        db.execSQL("DROP TABLE IF EXISTS " + APP_SESSION_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + EVENT_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ANALYTICS_VARIABLE_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + CONTEXT_VARIABLE_TABLE_NAME);
        onCreate(db);
    }

    // EventStore Implementation:

    /**
     * Trims the database if it is starting to get full. Returns true if the oldest events were
     * removed.
     */
    @Override
    public final boolean trimIfFull() {
        // The count, the collection of session ids and the delete all run under one lock hold, so
        // no insert from this class can land between counting and trimming.
        synchronized (dbLock) {
            SQLiteDatabase database = getWritableDatabase();
            boolean status = false;
            // Trims only when the count is strictly above DATABASE_EVENT_LIMIT: at 1024 rows
            // nothing happens, while at 1025 ten rows are removed, leaving 1015.
            if (countEvents(database) > DATABASE_EVENT_LIMIT) {

                // Session ids are collected before the delete because the rows that carry them are
                // about to go. The set holds each id once, so each session is checked only once.
                Set<String> sessionIds = new TreeSet<>();
                Cursor cursor = database.rawQuery("select  "+ COL_SESSION_ID +"  from " + EVENT_TABLE_NAME +" LIMIT "+ DATABASE_EVENT_LIMIT_TRIM , null);

                if (cursor != null) {

                    if (cursor.getCount() > 0) {
                        for (cursor.moveToFirst(); !cursor.isAfterLast();
                             cursor.moveToNext()) {
                            String sessionId = cursor.getString(cursor.getColumnIndex(COL_SESSION_ID));
                            sessionIds.add(sessionId);
                        }
                    }

                    cursor.close();
                }


                // Deletes the DATABASE_EVENT_LIMIT_TRIM rows with the smallest _ID. Because _ID is
                // AUTOINCREMENT, these are the earliest inserted rows.
                String query = "delete from " + EVENT_TABLE_NAME + "  where  " + TABLE_COL_ID + "  in (select _ID from " + EVENT_TABLE_NAME + " order by "+ TABLE_COL_ID +" LIMIT "+ DATABASE_EVENT_LIMIT_TRIM +")";
                ArtisanDebug.d("", "query " + query);
                database.execSQL(query);

                ArtisanDebug.d("", "$#$ Deleted " + DATABASE_EVENT_LIMIT_TRIM + " events");

                // Runs after the delete so that a session whose last events were just removed
                // shows zero remaining events and is cleared.
                deleteSessionData(sessionIds, database);

                status = true;
            }

            // Closing here means the next call reopens the database through the helper.
            database.close();
            return status;
        }
    }

    /**
     * For each session id, checks whether any event still references it; sessions that still have
     * events are left untouched. For a session with none, it removes the session-wide variables
     * stored under the session's row id, even for the active session. It removes the session row
     * itself only when that row is inactive. The caller owns the open database and closes it.
     */
    private static void deleteSessionData(Set<String> sessionIds, SQLiteDatabase database) {

        for (String id : sessionIds) {
            Cursor cursor;
            if ((cursor = database.rawQuery("select _ID from ARAnalyticsEvent where "+ COL_SESSION_ID + " = ?", new String[]{id})) != null) {
                if (cursor.getCount() == 0) {

                    // Variables are keyed by the session's row id, not by its Session_ID string,
                    // so the row id must be looked up before the session row is deleted on the
                    // next step.
                    Optional<Integer> session_row_id = findSessionRowId(id, database);
                    if(session_row_id.isPresent()){
                        StringBuilder builder = new StringBuilder();
                        builder.append("delete from ");
                        builder.append(CONTEXT_VARIABLE_TABLE_NAME);
                        builder.append(" where ");
                        builder.append(COL_CONTEXT_SESSION_ID);
                        builder.append(" = ?");

                        String clause = builder.toString();
                        database.execSQL(clause, new String[]{String.valueOf(session_row_id.get())});
                    }
                    // Active was written from a boolean, which is stored as 0 or 1. Matching "0"
                    // therefore removes only the rows that insertSession has since marked
                    // inactive, and the current session row is kept.
                    database.execSQL("delete from ARAppSession where "+ COL_SESSION_ID+" = ? AND "+COl_ACTIVE +" = ?", new String[]{id,"0"});
                    ArtisanDebug.i("Deleted session id: "+ id +" from the DB");
                }
                cursor.close();
            }
        }
    }

    /**
     * Returns the number of queued events.
     */
    @Override
    public final int getEventCount() {
        synchronized (dbLock) {
            SQLiteDatabase database = getReadableDatabase();
            int count = countEvents(database);
            database.close();
            return count;
        }
    }

    /**
     * Counts by loading every event row into a cursor and taking its size. It returns 0 if
     * rawQuery gives null.
     */
    private static int countEvents(SQLiteDatabase database) {
        int count = 0;
        Cursor cursor;
        if ((cursor = database.rawQuery("select * from ARAnalyticsEvent", null)) != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /** Parses database Cursors into AnalyticsEvent objects, and loads attached Session objects. */
    private static AnalyticsEvent readEvent(Cursor c, SQLiteDatabase database) {

        // The row's _ID is read first because readEvent stores it in the event's screen field.
        // readEventVariables and removeEvents use that field to find this exact row again.
        String event_id = c.getString(c.getColumnIndex(TABLE_COL_ID));
        String session_id = c.getString(c.getColumnIndex(COL_SESSION_ID));
        String timestamp = c.getString(c.getColumnIndex(COl_TIMESTAMP));
        String category = c.getString(c.getColumnIndex(COl_SCREEN));
        String action = c.getString(c.getColumnIndex(COl_EVENT));
        String control_event = c.getString(c.getColumnIndex(COl_EVENT_TYPE));
        String control = c.getString(c.getColumnIndex(COl_VIEW_TYPE));
        String label = c.getString(c.getColumnIndex(COl_VALUE));
        String type = c.getString(c.getColumnIndex(COl_TYPE));
        String location = c.getString(c.getColumnIndex(COl_LOCATION));


        // type holds the string insertEvent wrote from getType().toString(). An unknown name
        // makes valueOf throw.
        AnalyticsEvent newEvent = new AnalyticsEvent(EventType.valueOf(type)) ;
        // The screen field carries the row id here, not a screen name. The Screen column's value
        // goes to the category field further down instead.
        newEvent.setScreen(event_id);
        Session session =  null;
        // A NULL Session_ID gives an empty Session. A non-null id with no matching session row
        // leaves session null, and getPendingEvents then logs the warning for it.
        if(session_id == null){
           session = new Session();
        }else {

            Cursor cursor = database.rawQuery("select * from ARAppSession where "+ COL_SESSION_ID + " = ?", new String[]{session_id});
            if (cursor != null && cursor.getCount() > 0) {
                // If more than one session row has the same id, each pass builds a new Session and
                // the last row read wins.
                for (cursor.moveToFirst(); !cursor.isAfterLast();
                     cursor.moveToNext()) {
                    session = new Session();

                    String session_id_tab = cursor.getString(cursor.getColumnIndex(COL_SESSION_ID));
                    String createdDate = cursor.getString(cursor.getColumnIndex(COl_CREATED_DATE));
                    String lastSessionDate = cursor.getString(cursor.getColumnIndex(COl_LASTSESSION_DATE));
                    String sessionCount = cursor.getString(cursor.getColumnIndex(COl_SESSIONCOUNT));
                    int rowId = cursor.getInt(cursor.getColumnIndex(TABLE_COL_ID));

                    session.setRowId(rowId);
                    session.setSessionId(session_id_tab);
                    // CreatedDate and SessionCount come back as strings, and a missing or
                    // non-numeric value makes valueOf throw NumberFormatException. LastSessionDate
                    // is optional and is set only when it is non-empty.
                    session.setCreatedDate(Long.valueOf(createdDate));
                    session.setSessionCount(Integer.valueOf(sessionCount));
                    if (!TextUtils.isEmpty(lastSessionDate)) {
                        session.setLastSessionDate(Long.valueOf(lastSessionDate));
                    }
                }
            }


            if (cursor != null) {
                cursor.close();
            }
        }
        newEvent.setSession(session);
        // The timestamp string is parsed back to a long. removeEvents later uses this value to
        // find the row again.
        newEvent.setTimestamp(Long.valueOf(timestamp));
        newEvent.setCategory(category);
        newEvent.setAction(action);
        newEvent.setControlEvent(control_event);
        newEvent.setControl(control);
        newEvent.setLabel(label);
        newEvent.setLocation(location);

        return newEvent;
    }

    /**
     * Returns a list of the queued AnalyticsEvent objects.
     */
    @Override
    public final List<AnalyticsEvent> getPendingEvents() {
        // Holding dbLock for the whole read means no other method of this class can change the
        // event, session or variable tables partway through.
        synchronized (dbLock) {
            SQLiteDatabase database = getReadableDatabase();

            // Events come back in TimeStamp order. Each row's session and variables are loaded by
            // further queries on the same open database while this cursor is still open.
            Cursor c = database.rawQuery("select * from ARAnalyticsEvent order by " + COl_TIMESTAMP +
                    " asc ", null);

            List<AnalyticsEvent> events = new ArrayList<>();
            if (c != null) {

                if (c.getCount() > 0) {
                    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                        AnalyticsEvent event = readEvent(c,database);
                        // The merged list built below is appended to the list that getVariables
                        // returns. So the returned event carries its stored per-event variables,
                        // plus session-wide ones when it has a session.
                        List<AnalyticsVariable> variables = event.getVariables();
                        List<AnalyticsVariable> eventVars = readEventVariables(event, database);
                        if (event.getSession() == null) {
                            final String unsetSession =
                                    "Session was null for analytics event -- did you call setExperimentViewedForExperiment() before Artisan was initialized? Printing event at the DEBUG level:";
                            ArtisanDebug.w(unsetSession);
                            ArtisanDebug.d(String.format("Null session for analytics event: %s", event));
                        } else {
                            List<AnalyticsVariable> contextVars =
                                    readContextVariables(event.getSession().getRowId(), database);
                            // Only variables that outlast one event are shared, and only under a
                            // name the event does not carry itself.
                            Set<String> names = new HashSet<>();
                            // Example: the event stores page=home, and the session holds page=cart
                            // and user=42, both session-scoped. Only user=42 is appended, because
                            // page is already taken. names.add also rejects a second session
                            // variable with the same name, so the first one read wins.
                            for (AnalyticsVariable var : eventVars) {
                                names.add(var.getName());
                            }
                            for (AnalyticsVariable var : contextVars) {
                                if (var.getScope() != VariableScope.EVENT && names.add(var.getName())) {
                                    eventVars.add(var);
                                }
                            }
                        }
                        // When the session is null, only the event's own variables reach this
                        // point.
                        variables.addAll(eventVars);
                        events.add(event);

                    }
                }
            }
            if (c != null) {
                c.close();
            }
            database.close();

            return events;
        }
    }

    /**
     * Loads the variables whose SessionID equals the given session row id, passed as a string
     * parameter. An id with no rows gives an empty list. Per-event variables live in the same
     * table with SessionID NULL, so they never match.
     */
    private static List<AnalyticsVariable> readContextVariables(int rowId, SQLiteDatabase database) {

        List<AnalyticsVariable> variables = new ArrayList<>();

        StringBuilder builder = new StringBuilder();
        builder.append("select ");
        builder.append(COL_NAME);
        builder.append(", ");
        builder.append(COl_VALUE);
        builder.append(", ");
        builder.append(COL_SCOPE);
        builder.append(", ");
        builder.append(COl_TYPE);
        builder.append(", ");
        builder.append(COL_SOURCE);
        builder.append(", ");
        builder.append(COL_TAG);
        builder.append(" from ");
        builder.append(CONTEXT_VARIABLE_TABLE_NAME);
        builder.append(" where ");
        builder.append(COL_CONTEXT_SESSION_ID);
        builder.append(" = ?");

        String query = builder.toString();
        Cursor c;
        if((c = database.rawQuery(query, new String[]{
                String.valueOf(rowId)
        }))!=null) {

            if (c.getCount() > 0) {
                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {

                    String name = c.getString(c.getColumnIndex(COL_NAME));
                    String value = c.getString(c.getColumnIndex(COl_VALUE));
                    // Scope is stored in its toString form, while type and source are stored
                    // lower-cased. Upper-casing with Locale.US undoes that lower-casing before
                    // valueOf, without any locale-specific case rules. A value that matches no
                    // constant throws IllegalArgumentException.
                    VariableScope scope = VariableScope.valueOf(c.getString(c.getColumnIndex(COL_SCOPE)).toUpperCase(Locale.US));
                    VariableType type = VariableType.valueOf(c.getString(c.getColumnIndex(COl_TYPE)).toUpperCase(Locale.US));
                    VariableSource source = VariableSource.valueOf(c.getString(c.getColumnIndex(COL_SOURCE)).toUpperCase(Locale.US));
                    // Tag was written as the text "true" or "false". parseBoolean turns any other
                    // value, NULL included, into false.
                    boolean tag = Boolean.parseBoolean(c.getString(c.getColumnIndex(COL_TAG)));

                    AnalyticsVariable var = new AnalyticsVariable(name, value, scope, type, source, tag);
                    variables.add(var);
                }
            }
        }

        if(c!=null){
            c.close();
        }



        return variables;
    }

    private static List<AnalyticsVariable> readEventVariables(AnalyticsEvent event,
                                                SQLiteDatabase database) {
        // event.getScreen() holds the event's row id, as set by readEvent. It is placed directly
        // into the SQL, so it must be that numeric id.
        String query = "select * from ARAnalyticsVariable where "+EVENT_ID+" = " + event.getScreen();
        List<AnalyticsVariable> variables = new ArrayList<>();
        List<String> ids = null;

        Cursor c = database.rawQuery(query, null);
        // ids stays null when the event has no link rows. That skips the second query, and the
        // method returns an empty list.
        if (c != null && c.getCount() > 0) {
            ids = new ArrayList<>();
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                String id = c.getString(c.getColumnIndex(VARIABLE_ID));
                ids.add(id);
            }
        }

        if (c != null) {
            c.close();
        }


        if (ids != null && ids.size() > 0) {
            // Example: the linked ids 4, 7 and 9 produce a query ending in "_ID in (4,7,9)", which
            // fetches those variable rows in one query.
            String clause = "select * from "+CONTEXT_VARIABLE_TABLE_NAME+" where "+TABLE_COL_ID+" in (" + joinIds(ids) + ")";
            c = database.rawQuery(clause, null);
            if (c != null && c.getCount() > 0) {
                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {

                    String name = c.getString(c.getColumnIndex(COL_NAME));
                    String value = c.getString(c.getColumnIndex(COl_VALUE));
                    VariableScope scope = VariableScope.valueOf(c.getString(c.getColumnIndex(COL_SCOPE)).toUpperCase(Locale.US));
                    VariableType type = VariableType.valueOf(c.getString(c.getColumnIndex(COl_TYPE)).toUpperCase(Locale.US));
                    VariableSource source = VariableSource.valueOf(c.getString(c.getColumnIndex(COL_SOURCE)).toUpperCase(Locale.US));
                    boolean tag = Boolean.parseBoolean(c.getString(c.getColumnIndex(COL_TAG)));


                    AnalyticsVariable var = new AnalyticsVariable(name, value, scope, type, source,tag);
                    variables.add(var);
                }
            }
            if (c != null) {
                c.close();
            }
        }

        return variables;
    }

    /**
     * Joins the ids with commas and no trailing comma. ["4","7"] gives "4,7", a single id gives
     * just that id, and an empty list gives "".
     */
    private static String joinIds(List<String> ids) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i == ids.size() - 1) {
                builder.append(ids.get(i));
            } else {
                builder.append(ids.get(i) +",");
            }
        }

        return builder.toString();
    }

    /**
     * Starts a new session. It marks earlier sessions inactive, numbers the new one from the
     * history count and sets its LastSessionDate from history. It writes both a session row and a
     * history row. It also sets the count and last date on the passed Session, and returns the new
     * session row id, which SQLiteDatabase.insert makes -1 if the insert fails.
     */
    @Override public final Long insertSession(Session session) {
        synchronized (dbLock) {
            SQLiteDatabase database = getWritableDatabase();
            int count = 0;

            Cursor cursor;
            // The number of history rows is the number of sessions started before this one. For
            // example, with 3 history rows the new session gets count 4.
            if ((cursor = database.rawQuery("select * from AppSessionHistoryTable", null)) != null) {
                count = cursor.getCount();
                cursor.close();
            }

             // Sets every existing session row to inactive, so the row inserted below is the only
             // active one.
             if (count > 0) {

                ContentValues values = new ContentValues();
                values.put(COl_ACTIVE, false);
                database.update(APP_SESSION_TABLE_NAME, values, null, null);
            }
             count = count + 1;
            session.setSessionCount(count);  // starting a new session


            // The last session date is the creation date of the latest history entry
            cursor = database.rawQuery("select "+ COl_CREATED_DATE +" from "+APP_SESSION_HISTORY_TABLE_NAME , null);
            long lastSessionDate = 0;

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToLast();
                    lastSessionDate = cursor.getLong(cursor.getColumnIndex(COl_CREATED_DATE));
                }

                cursor.close();
            }
            session.setLastSessionDate(lastSessionDate);


            // The session row and the history row are written together so that the next
            // insertSession counts this session.
            ContentValues values = new ContentValues();
            values.put(COL_SESSION_ID, session.getSessionId());
            values.put(COl_CREATED_DATE,session.getCreatedDate());
            values.put(COl_LASTSESSION_DATE,lastSessionDate);
            values.put(COl_SESSIONCOUNT,session.getSessionCount());
            values.put(COl_ACTIVE,true);

            // insert returns the new row's _ID, or -1 on failure. saveSession stores this value on
            // the session as the key for its variables.
            Long session_row_id = database.insert(APP_SESSION_TABLE_NAME, null, values);

            values = new ContentValues();
            values.put(COL_SESSION_ID,session.getSessionId());
            values.put(COl_CREATED_DATE,session.getCreatedDate());
            database.insert(APP_SESSION_HISTORY_TABLE_NAME,null,values );


            database.close();

            return session_row_id;

        }
    }

    /**
     * Writes the event row, then each of its variables as a context variable row, then one link
     * row per variable. The event id and the variable ids are found by reading the last rows of
     * their tables, which relies on nothing else inserting in between; holding dbLock keeps other
     * callers of this class out.
     */
    @Override public final void insertEvent(AnalyticsEvent event) {
        synchronized (dbLock) {
            SQLiteDatabase database = getWritableDatabase();


            ContentValues values = new ContentValues();


            Session session = event.getSession();
            // An event without a session is stored with an empty Session_ID, not NULL.
            String sessionId = "";
            if (session != null) {
                sessionId = session.getSessionId();
            }
            values.put(COL_SESSION_ID, sessionId);

            values.put(COl_TIMESTAMP, event.getTimestamp());
            values.put(COl_SCREEN, event.getCategory());
            values.put(COl_EVENT, event.getAction());
            values.put(COl_EVENT_TYPE, event.getControlEvent());
            values.put(COl_VIEW_TYPE, event.getControl());
            values.put(COl_VALUE, event.getLabel());
            // The type is written with toString so that readEvent can rebuild it with
            // EventType.valueOf.
            values.put(COl_TYPE, event.getType().toString());
            values.put(COl_LOCATION, event.getLocation());

            database.insert(EVENT_TABLE_NAME, null, values);

            // The new event's _ID is taken from the last row of a scan of all event ids. last_row
            // stays "" if the scan finds no rows.
            String clause = "select _ID from "+EVENT_TABLE_NAME;
            Cursor cursor;
            String last_row = "";
            if ((cursor = database.rawQuery(clause, null)) != null) {

                if (cursor.getCount() > 0) {
                    cursor.moveToLast();
                    last_row = cursor.getString(cursor.getColumnIndex(TABLE_COL_ID));
                }

                cursor.close();
            }

            // insertContextVariables returns the list it wrote, one row per variable. Its size
            // tells queryRecentContextIds how many trailing ids to collect.
            List<AnalyticsVariable> new_variables = AnalyticsDao.insertContextVariables(event, database);
            List<String> variable_ids = AnalyticsDao.queryRecentContextIds(new_variables, database);

            insertEventVariables(last_row, variable_ids, database);
            database.close();

        }


    }

    /**
     * Writes one link row per variable id, each pointing at event_id. The single ContentValues can
     * be reused because both of its keys are overwritten on every pass. An empty id list writes
     * nothing.
     */
    private static void insertEventVariables(String event_id, List<String> variable_ids,
                                             SQLiteDatabase database) {
        ContentValues values = new ContentValues();
        for (String v_id : variable_ids) {
            values.put(EVENT_ID, event_id);
            values.put(VARIABLE_ID, v_id);
            database.insert(ANALYTICS_VARIABLE_TABLE_NAME, null, values);
        }
    }

    /** Returns the ids of the last context variable rows, one per given variable. */
    private static List<String> queryRecentContextIds(List<AnalyticsVariable> new_variables,
                                                      SQLiteDatabase database) {

        // Reads every context variable id and moves to position count minus total_var. For
        // example, 20 rows and 3 new variables start at position 17, and the ids at positions 17,
        // 18 and 19 are collected.
        String clause = "select _ID from "+CONTEXT_VARIABLE_TABLE_NAME ;


        int total_var = 0;
        // A null list counts as zero variables. With zero, moveToPosition(count) lands after the
        // last row, so nothing is collected.
        if(new_variables != null){
            total_var = new_variables.size();
        }
        List<String> cont_ids = new ArrayList<>();
        Cursor cursor;
        if ((cursor = database.rawQuery(clause, null)) != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToPosition(cursor.getCount() - total_var);
                for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                    String cont = cursor.getString(cursor.getColumnIndex(TABLE_COL_ID));
                    cont_ids.add(cont);
                }
            }

            cursor.close();
        }


        return cont_ids;
    }

    /**
     * Writes each of the event's variables as a context variable row with no SessionID. As a
     * result readContextVariables never returns these rows, and they are reachable only through
     * the link table. It returns the same list it read, possibly null.
     */
    private static List<AnalyticsVariable> insertContextVariables(AnalyticsEvent event,
                                                                 SQLiteDatabase database) {
        List<AnalyticsVariable> variables = event.getVariables();
        if (variables != null) {
            for (AnalyticsVariable var : variables) {


                ContentValues values = new ContentValues();
                values.put(COL_NAME, var.getName());
                values.put(COl_VALUE, var.getValue());
                // Scope keeps its toString form, while type and source are lower-cased. Both
                // readers upper-case all three before valueOf.
                values.put(COL_SCOPE, var.getScope().toString());
                values.put(COl_TYPE, var.getType().toString().toLowerCase(Locale.US));
                values.put(COL_SOURCE, var.getSource().toString().toLowerCase(Locale.US));
                // Tag is stored as the text "true" or "false".
                values.put(COL_TAG, var.isTag()+"");

                database.insert(CONTEXT_VARIABLE_TABLE_NAME, null, values);

            }
        }

        return variables;
    }

    /**
     * Attaches variables to a session row rather than to an event, replacing the ones it had.
     * getPendingEvents adds them to every event of that session.
     */
    @Override public final void storeVariables(Set<AnalyticsVariable> variables, String rowId) {
        // rowId is written to the SessionID column, and getPendingEvents reads that column using
        // the session's row id, so callers pass the row id as a string. Existing variables under
        // that key are deleted first, so each call replaces the whole set; an empty set just
        // clears them.
        synchronized (dbLock) {
            SQLiteDatabase database = getWritableDatabase();
            database.delete(CONTEXT_VARIABLE_TABLE_NAME, COL_CONTEXT_SESSION_ID + " = ?", new String[]{rowId});


            for (AnalyticsVariable var : variables) {
                ContentValues values = new ContentValues();
                values.put(COL_NAME, var.getName());
                values.put(COl_VALUE, var.getValue());
                values.put(COL_SCOPE, var.getScope().toString());
                values.put(COL_CONTEXT_SESSION_ID, rowId);
                values.put(COL_SOURCE, var.getSource().toString().toLowerCase(Locale.US));
                values.put(COl_TYPE, var.getType().toString().toLowerCase(Locale.US));
                values.put(COL_TAG, var.isTag()+"");

                database.insert(CONTEXT_VARIABLE_TABLE_NAME, null, values);

            }

            database.close();

        }
    }

    /**
     * Wraps findSessionRowId with its own lock and its own open and close of the database.
     */
    @Override public final Optional<Integer> loadSessionRowId(String sessionId) {
        synchronized (dbLock) {
            SQLiteDatabase database = getReadableDatabase();
            Optional<Integer> optionalInt = findSessionRowId(sessionId,database);

            database.close();

            return optionalInt;
        }
    }

    /**
     * Returns the _ID of the first session row whose Session_ID matches. The result is absent for
     * a null id, a null cursor or no match. The caller's database is left open.
     */
    private static Optional<Integer> findSessionRowId(String sessionId,
                                                      SQLiteDatabase database) {

        if (sessionId == null) {
            return Optional.absent();
        }
        String clause = "select _ID from ARAppSession where "+COL_SESSION_ID+" = ?";

        Cursor cursor;
        if ((cursor = database.rawQuery(clause, new String[]{ sessionId })) == null) {
            return Optional.absent();
        }

        Integer id = null;

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                id = cursor.getInt(cursor.getColumnIndex(TABLE_COL_ID));
            }
        }

        cursor.close();

        return Optional.fromNullable(id);
    }

    /**
     * In each StringPair that removeEvents builds, the key is the event row id and the value is
     * its session id. This method keeps the keys, in list order.
     */
    private static List<String> eventRowIds(List<StringPair> rowIds) {
        List<String> ids = new ArrayList<>();
        for (StringPair ep : rowIds) {
            ids.add(ep.getKey());
        }
        return ids;
    }

    /**
     * Comma-joins the event row ids for an SQL IN list. For example, keys 12 and 15 give "12,15",
     * and an empty list gives "".
     */
    private static String joinEventRowIds(List<StringPair> eventRows) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < eventRows.size(); i++) {
            String id = eventRows.get(i).getKey();
            if (i == eventRows.size() - 1) {
                builder.append(id);
            } else {
                builder.append(id + ",");
            }
        }

        return builder.toString();
    }

    /**
     * Copies the set into a list, in the set's iteration order, so it can be passed to
     * deleteWhereIn.
     */
    private static List<String> toList(Set<String> strings) {
        List<String> items = new ArrayList<>();
        Iterator<String> iterator;
        if ((iterator = strings.iterator()) != null) {
            while (iterator.hasNext()) {
                items.add(iterator.next());
            }
        }

        return items;
    }

    /**
     * Issues one delete statement per id, with the id pasted into the where clause. The ids are
     * therefore used as the numeric row ids that removeEvents supplies.
     */
    private static void deleteWhereIn(String table, String column, List<String> ids,
                                      SQLiteDatabase database) {
        for (String id : ids) {
            database.delete(table, column + " = " + id, null);
        }
    }

    /**
     * Runs the given query and collects its Variable_ID column into a set, so a variable linked
     * more than once is deleted only once. It returns an empty set when the cursor is null or has
     * no rows.
     */
    private static Set<String> queryVariableIds(String clause, SQLiteDatabase database){
        Set<String> ids  = new HashSet<>();

        Cursor cursor;
        if ((cursor = database.rawQuery(clause, null)) == null) {
            return ids;
        }

        if (cursor.getCount() > 0) {
            for (cursor.moveToFirst(); !cursor.isAfterLast();
                 cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(VARIABLE_ID));
                ids.add(id);
            }
        }

        cursor.close();

        return ids;
    }

    /**
     * Deletes events that getPendingEvents returned. It also removes their link rows and per-event
     * variable rows, plus the session data of sessions left with no events. Rows are found by
     * timestamp and then narrowed to the row ids that readEvent stored in each event's screen
     * field. Null or empty input returns before the database is opened.
     */
    @Override public final void removeEvents(List<AnalyticsEvent> events) {
        synchronized (dbLock) {
            if (events == null || events.size() <= 0) {
                return;
            }

            SQLiteDatabase database = getWritableDatabase();
            String eventValue ="";
            StringBuilder builder = new StringBuilder();
            // Builds the timestamp list for the IN clause. For example, timestamps 1000 and 1005
            // give "1000,1005".
            for (int i = 0; i < events.size(); i++) {
                long timestamp =  events.get(i).getTimestamp();
                if (i == events.size() - 1) {
                    builder.append(timestamp);
                } else {
                    builder.append(timestamp + ",");
                }
            }
            eventValue = builder.toString();
            // readEvent keeps each event's row id in its screen field
            Set<String> readRowIds = new HashSet<>();
            for (AnalyticsEvent e : events) {
                readRowIds.add(e.getScreen());
            }
            String clause = "select _ID,"+COL_SESSION_ID+" from "+EVENT_TABLE_NAME+" where "+ COl_TIMESTAMP+" in ("+ eventValue+")";
            Cursor cursor;
            List<StringPair> eventRowId = null;
            if ((cursor = database.rawQuery(clause, null)) != null) {

                if (cursor.getCount() > 0) {
                    eventRowId = new ArrayList<>();
                    for (cursor.moveToFirst(); !cursor.isAfterLast();
                         cursor.moveToNext()) {
                        String event_id = cursor.getString(cursor.getColumnIndex(TABLE_COL_ID));
                        String session_id = cursor.getString(cursor.getColumnIndex(COL_SESSION_ID));
                        // Example: the events were read from rows 12 and 15, with timestamps 1000
                        // and 1005, and row 13 also has timestamp 1000. The query returns rows 12,
                        // 13 and 15, and only 12 and 15 are kept.
                        if (readRowIds.contains(event_id)) {
                            eventRowId.add(new StringPair(event_id, session_id));
                        }
                    }
                }

                cursor.close();
            }

            // Of the rows sharing a timestamp with a saved event, only the saved events' own rows
            // are removed. Row and session ids were read above because they cannot be read after
            // this delete.
            if (eventRowId != null) {
                deleteWhereIn(EVENT_TABLE_NAME, TABLE_COL_ID, AnalyticsDao.eventRowIds(eventRowId), database);
            }

            // Runs after the event rows are gone, so deleteSessionData sees only the events that
            // remain for each session. Null session ids are skipped.
            if (eventRowId != null && eventRowId.size() > 0) {
                Set<String> sessionIds = new HashSet<>();
                for (StringPair ep : eventRowId) {
                    String sessionId = ep.getValue();
                    if (sessionId != null) {
                        sessionIds.add(sessionId);
                    }
                }
                deleteSessionData(sessionIds, database);
            }

            String eventRows = "";

            if (eventRowId != null) {
                eventRows = joinEventRowIds(eventRowId);
            }
            // Variable ids must be read before the link rows are deleted below, because the link
            // table is the only place that maps an event to its variable rows.
            clause = "select Variable_ID from "+ANALYTICS_VARIABLE_TABLE_NAME+" where "+EVENT_ID+" in ("+ eventRows +")";
            Set<String> variableIds = queryVariableIds(clause, database);
            if (eventRowId != null) {
                deleteWhereIn(ANALYTICS_VARIABLE_TABLE_NAME, EVENT_ID,
                        AnalyticsDao.eventRowIds(eventRowId), database
                );
            }
            // The per-event variable rows are removed last, using the ids gathered before the
            // links were deleted.
            deleteWhereIn(CONTEXT_VARIABLE_TABLE_NAME, TABLE_COL_ID, AnalyticsDao.toList(variableIds), database);

            database.close();

        }
    }

    /**
     * Rebuilds each stored campaign. LastSeenDate milliseconds become a Calendar in the default
     * time zone, and SecondsToReport becomes an int. A missing or non-numeric value in either
     * column throws NumberFormatException.
     */
    @Override public final List<CampaignInfo> loadCampaigns() {
        synchronized (dbLock) {
            SQLiteDatabase database = getReadableDatabase();

            List<CampaignInfo> campaignInfoList = new ArrayList<>();
            String query = "select * from "+ARTISAN_CAMPAIGN_TABLE;
            Cursor c;
            if ((c = database.rawQuery(query, null)) != null) {
                if (c.getCount() > 0) {
                    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                        String campaignID = c.getString(c.getColumnIndex(CAMPAIGN_ID));
                        String variationID = c.getString(c.getColumnIndex(COl_VARIATION_ID));
                        long lastSeenDate = Long.parseLong(c.getString(c.getColumnIndex(COl_LAST_SEEN_DATE)));
                        Calendar timestamp = Calendar.getInstance();
                        timestamp.setTimeInMillis(lastSeenDate);
                        int secondsToReport = Integer.parseInt(c.getString(c.getColumnIndex(COl_SECONDSTOREPORT)));
                        CampaignInfo campaignInfo = new CampaignInfo(campaignID, variationID, timestamp, secondsToReport);
                        campaignInfoList.add(campaignInfo);
                    }
                }
            }

            if (c != null) {
                c.close();
            }

            database.close();

            return campaignInfoList;
        }
    }

    /**
     * Clears the campaign table and then inserts each given campaign, so the table ends up holding
     * exactly the given list. An empty list leaves the table empty.
     */
    @Override
    public final void replaceCampaigns(List<CampaignInfo> campaigns) {
        synchronized (dbLock) {
            SQLiteDatabase database = getWritableDatabase();
            database.delete(ARTISAN_CAMPAIGN_TABLE, null, null);

            for (CampaignInfo campaignInfo : campaigns) {
                AnalyticsDao.insertCampaign(database, campaignInfo);
            }

            database.close();
        }
    }

    private static void insertCampaign(SQLiteDatabase database, CampaignInfo campaignInfo) {
        database.insert(ARTISAN_CAMPAIGN_TABLE, null, campaignValues(campaignInfo));
    }

    /**
     * Maps a CampaignInfo to the campaign columns: the Calendar is stored as epoch milliseconds
     * and the ttl as SecondsToReport, which loadCampaigns reverses.
     */
    private static ContentValues campaignValues(CampaignInfo campaignInfo) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(CAMPAIGN_ID, campaignInfo.getCampaignId());
        contentValues.put(COl_VARIATION_ID, campaignInfo.getVariationId());
        contentValues.put(COl_LAST_SEEN_DATE, campaignInfo.getTimestamp().getTimeInMillis());
        contentValues.put(COl_SECONDSTOREPORT, campaignInfo.getTtl());
        return contentValues;
    }

    /**
     * Upserts by campaignId: an existing row with the same id is overwritten in place, and
     * otherwise a new row is inserted. The existence check and the write both run under dbLock, so
     * no other method here can insert the same id in between.
     */
    @Override
    public final void saveCampaign(CampaignInfo campaignInfo) {
        synchronized (dbLock) {
            SQLiteDatabase database = getWritableDatabase();

            boolean exists = false;
            Cursor cursor;
            if ((cursor = database.rawQuery("select _ID from ArtisanCampaign where " + CAMPAIGN_ID + " = ?", new String[]{campaignInfo.getCampaignId()})) != null) {
                exists = cursor.getCount() > 0;
                cursor.close();
            }

            if (exists) {
                database.update(ARTISAN_CAMPAIGN_TABLE, campaignValues(campaignInfo), CAMPAIGN_ID + " = ?", new String[]{campaignInfo.getCampaignId()});

            } else {
                AnalyticsDao.insertCampaign(database, campaignInfo);
            }

            database.close();

        }
    }


    // AnalyticsStore names: each is the EventStore method that does the same work.

    @Override public final boolean trimEvents() {
        return trimIfFull();
    }

    @Override public final List<AnalyticsEvent> getAllEvents() {
        return getPendingEvents();
    }

    @Override public final Optional<Integer> getSessionRowId(String sessionId) {
        return loadSessionRowId(sessionId);
    }

    @Override public final void deleteEvents(List<AnalyticsEvent> events) {
        removeEvents(events);
    }

    @Override public final void saveEvent(AnalyticsEvent event) {
        insertEvent(event);
    }

    /**
     * Stores the new row id on the session. A failed insert gives -1.
     */
    @Override public final void saveSession(Session session) {
        // the new row id is the key the session's variables are stored and read back under
        session.setRowId(insertSession(session).intValue());
    }

    @Override public final void saveContextVariables(List<AnalyticsVariable> variables, String sessionId) {
        // Copying into a HashSet drops variables that are equal under AnalyticsVariable's equals
        // and hashCode. The second argument is passed on unchanged as the key written to
        // SessionID.
        storeVariables(new HashSet<>(variables), sessionId);
    }

    // Database access object for creating, updating and querying the events, sessions and variables
    private final static String DATABASE_NAME = "Analytics.db";
    /**
     * Raising this number makes the helper call onUpgrade on existing databases, which drops the
     * queued events.
     */
    private final static int DATABASE_VERSION = 6;


    // Context variables table
    private final static String CONTEXT_VARIABLE_TABLE_NAME = "ARAnalyticsContextVariable";
    /**
     * _ID is the autoincrement primary key of every table, and it is the value that the link table
     * and SessionID refer to.
     */
    private final static String TABLE_COL_ID = "_ID";
    private final static String COl_VALUE = "Value";
    private final static String COL_NAME = "Name";
    private final static String COl_TYPE = "Type";
    private final static String COL_SOURCE = "Source";
    private final static String COL_SCOPE = "Scope";
    private final static String COL_TAG = "Tag";
    private final static String COL_CONTEXT_SESSION_ID ="SessionID";



    // Analytics variable table
    private final static String ANALYTICS_VARIABLE_TABLE_NAME = "ARAnalyticsVariable";
    private final static String EVENT_ID = "Event_ID";
    private final static String VARIABLE_ID = "Variable_ID";



    // Session table
    private final static String APP_SESSION_HISTORY_TABLE_NAME = "AppSessionHistoryTable";

    private final static String APP_SESSION_TABLE_NAME = "ARAppSession";
    /**
     * Session_ID is also a column of the event table, where it ties each event to its session row.
     */
    private final static String COL_SESSION_ID = "Session_ID";
    private final static String COl_CREATED_DATE = "CreatedDate";
    private final static String COl_LASTSESSION_DATE = "LastSessionDate";
    private final static String COl_SESSIONCOUNT = "SessionCount";
    private final static String COl_ACTIVE = "Active";

    // Event table
    private final static String EVENT_TABLE_NAME = "ARAnalyticsEvent";
    private final static String COl_TIMESTAMP = "TimeStamp";
    private final static String COl_LOCATION = "Location";
    private final static String APPVERSION = "VersionNumber";
    private final static String COl_EVENT = "Event";
    private final static String COl_SCREEN = "Screen";
    private final static String COl_EVENT_TYPE = "EventType";
    private final static String COl_VIEW_TYPE = "ViewType";
    private final static String COl_SUBMITTED = "Submitted";
    // Artisan campaign table

    private final static String ARTISAN_CAMPAIGN_TABLE = "ArtisanCampaign";
    private final static String COl_VARIATION_ID = "variationId";
    private final static String COl_LAST_SEEN_DATE = "LastSeenDate";
    private final static String COl_SECONDSTOREPORT = "SecondsToReport";
    private final static String CAMPAIGN_ID = "campaignId";


    /**
     * The lock is static, so every AnalyticsDao instance in the process shares it, and the
     * read-then-write sequences above do not interleave between instances.
     */
    private final static Object dbLock = new Object();

    /**
     * trimIfFull acts only above 1024 stored events and removes DATABASE_EVENT_LIMIT_TRIM (10)
     * rows per call. One call therefore brings 1025 events down to 1015, and a larger backlog
     * needs repeated calls.
     */
    private final static int DATABASE_EVENT_LIMIT = 1024;
    private final static int DATABASE_EVENT_LIMIT_TRIM = 10;
}
