/*
 * Stores analytics events, sessions and their variables in a local SQLite database and reads them
 * back as AnalyticsEvent objects. Four tables are involved: sessions, events, context variables,
 * and a link table that joins event rows to variable rows. saveSession and saveEvent write rows,
 * and getAllEvents rebuilds each event together with its linked and session-level variables.
 * deleteEvents and trimEvents remove events, then drop inactive sessions that no longer have
 * events. All queries share one writable database handle that is opened in the constructor. The
 * save, trim and count methods are synchronized on this instance.
 */
package com.dorvilor.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.analytics.VariableScope;
import com.dorvilor.analytics.VariableSource;
import com.dorvilor.analytics.VariableType;
import com.dorvilor.optional.Optional;
import com.dorvilor.trackevent.Session;
import com.dorvilor.utils.ArtisanDebug;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class AnalyticsDao extends SQLiteOpenHelper implements AnalyticsStore {
    /**
     * Single writable handle used by every query; deleteRows reassigns it from getWritableDatabase
     * before deleting.
     */
    private SQLiteDatabase database;
    private static final String TAG = AnalyticsDao.class.getCanonicalName();


    public AnalyticsDao(Context context) {
        // Schema version 2; opening a file created with an older version makes SQLiteOpenHelper
        // call onUpgrade.
        super(context, "Analytics.db", null, 2);
        // Opening the database here runs onCreate or onUpgrade during construction, before any
        // store method is called.
        database = getWritableDatabase();
        ArtisanDebug.d("AnalyticsDao Initialized");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {


        // Context variables hold name, value and text forms of scope, type and source;
        // saveContextVariables fills SessionID, while rows inserted by saveEvent leave it null and
        // are reached only through the link table.
        String ARAnalyticsContextVariable_Query = String.format("create table if not exists %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT)",

                ARAnalyticsContextVariableTable,
                ID,
                Name,
                Value,
                Scope,
                SessionID,
                Type,
                Source
        );
        ArtisanDebug.d("", "ContextVarQuery  = " + ARAnalyticsContextVariable_Query);
        db.execSQL(ARAnalyticsContextVariable_Query);

        ArtisanDebug.i("ARAnalyticsContextVariable table created...");

        String ARAppSession_Query = String.format("create table if not exists %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s Boolean, %s TEXT, %s TEXT, %s TEXT) ",
                ARAppSessionTable,
                ID,
                Session_ID,
                Active,
                CreatedDate,
                LatLocation,
                LonLocation
        );

        db.execSQL(ARAppSession_Query);

        ArtisanDebug.i("ARAppSession table created...");

        String ARAnalyticsEvent_Query = String.format("create table if not exists %s (%s INTEGER  PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT ) ",
                ARAnalyticsEventTable,
                ID,
                Session_ID,
                TimeStamp,
                Screen,
                Event,
                EventType,
                ViewType,
                Value,
                Location,
                Submitted,
                Type,
                VersionNumber
        );

        db.execSQL(ARAnalyticsEvent_Query);

        ArtisanDebug.i("ARAnalyticsEvent table created...");

        // Link table: each row pairs an event row _ID with a context variable row _ID, so one
        // event can have many variables.
        String ARAnalyticsVariable_Query = String.format("create table if not exists %s( %s INTEGER  PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT) ",
                ARAnalyticsVariableTable,
                ID,
                Event_ID,
                Variable_ID
        );

        db.execSQL(ARAnalyticsVariable_Query);

        ArtisanDebug.i("ARAnalyticsVariable table created...");


    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        ArtisanDebug.d("", "Upgrading database from " + oldVersion + " to " + newVersion);

        // Every table is dropped before being recreated, so any version change discards all stored
        // analytics data.
        db.execSQL("DROP TABLE IF EXISTS ARAppSession");
        db.execSQL("DROP TABLE IF EXISTS ARAnalyticsEvent");
        db.execSQL("DROP TABLE IF EXISTS ARAnalyticsVariable");
        db.execSQL("DROP TABLE IF EXISTS ARAnalyticsContextVariable");

        onCreate(db);
    }


    @Override
    public final synchronized boolean trimEvents() {
        // Trimming happens only above 1024 stored events; at exactly 1024 the method returns false
        // and deletes nothing.
        if (getEventCount() > 1024) {
            // collect the sessions of the events about to be removed
            Set<String> sessionIds = new TreeSet<String>();
            // Session ids are read before the delete, because afterwards the removed rows can no
            // longer tell which sessions they belonged to.
            Cursor cursor = database.rawQuery(String.format("select  %s  from %s LIMIT 10", Session_ID, ARAnalyticsEventTable), null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        sessionIds.add(cursor.getString(cursor.getColumnIndex(Session_ID)));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
            // Removes the 10 rows with the lowest _ID, so 1030 stored events become 1020.
            String query = String.format("delete from %s  where  %s  in (select %s from %s order by %s LIMIT 10)", ARAnalyticsEventTable, ID, ID, ARAnalyticsEventTable, ID);
            ArtisanDebug.d("", "query " + query);
            database.execSQL(query);
            ArtisanDebug.d("", "$#$ Deleted 10 events");
            deleteEmptySessions(sessionIds);
            return true;
        }
        return false;
    }


    private void deleteEmptySessions(Set<String> sessionIds) {
        // delete empty sessions...
        for (String sessionId : sessionIds) {
            // A session counts as empty when no event row still carries its Session_ID.
            Cursor cursor = database.rawQuery(String.format("select %s from %s where %s = ?", ID, ARAnalyticsEventTable, Session_ID), new String[]{sessionId});
            if (cursor != null) {
                if (cursor.getCount() == 0) {
                    // Only rows whose Active flag is 0 are removed; the session that saveSession
                    // marked active stays even with no events.
                    database.execSQL(String.format("delete from %s where %s = ? AND %s = ?", ARAppSessionTable, Session_ID, Active), new String[]{sessionId, "0"});
                    ArtisanDebug.i("Deleted session id: " + sessionId + " from the DB");
                }
                cursor.close();
            }
        }
    }

    @Override
    public final synchronized int getEventCount() {
        int count = 0;
        // Counts by fetching every row and reading the cursor size rather than using a COUNT
        // query.
        String query = String.format("select * from %s", ARAnalyticsEventTable);
        Cursor cursor = database.rawQuery(query, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    private AnalyticsEvent readEvent(Cursor eventCursor) {
        AnalyticsEvent event = new AnalyticsEvent();

        // The event's own row _ID is stored in its screen field; getVariablesForEvent later uses
        // getScreen() as the Event_ID key.
        String screenID = eventCursor.getString(eventCursor.getColumnIndex(ID));
        String sessionID = eventCursor.getString(eventCursor.getColumnIndex(Session_ID));
        String TS = eventCursor.getString(eventCursor.getColumnIndex(TimeStamp));
        String screen = eventCursor.getString(eventCursor.getColumnIndex(Screen));
        String _event = eventCursor.getString(eventCursor.getColumnIndex(Event));
        String eventType = eventCursor.getString(eventCursor.getColumnIndex(EventType));
        String viewType = eventCursor.getString(eventCursor.getColumnIndex(ViewType));
        String val = eventCursor.getString(eventCursor.getColumnIndex(Value));
        String type = eventCursor.getString(eventCursor.getColumnIndex(Type));
        String location = eventCursor.getString(eventCursor.getColumnIndex(Location));

        event.setScreen(screenID);

        // look up the stored session of this event
        Session session = null;
        // A null Session_ID yields an empty Session; an id with no stored session row leaves
        // session null, which getVariablesForSession logs and treats as having no variables.
        if (sessionID == null) {
            session = new Session();
        } else {
            Cursor sessionCursor = database.rawQuery(String.format("select * from %s where %s = ?", ARAppSessionTable, Session_ID), new String[]{sessionID});
            if (sessionCursor != null && sessionCursor.getCount() > 0) {
                sessionCursor.moveToFirst();
                // When several session rows share the id, the last one read wins.
                while (!sessionCursor.isAfterLast()) {
                    session = new Session();
                    String storedSessionId = sessionCursor.getString(sessionCursor.getColumnIndex(Session_ID));
                    String createdDate = sessionCursor.getString(sessionCursor.getColumnIndex(CreatedDate));
                    session.setSessionId(storedSessionId);
                    // Long.valueOf throws NumberFormatException if CreatedDate is null or not
                    // numeric.
                    session.setCreatedDate(Long.valueOf(createdDate));
                    sessionCursor.moveToNext();
                }
            }
            if (sessionCursor != null)
                sessionCursor.close();
        }
        event.setSession(session);
        // TimeStamp must also be stored as numeric text, or Long.valueOf throws.
        event.setTimestamp(Long.valueOf(TS));
        event.setCategory(screen);
        event.setAction(_event);
        event.setControlEvent(eventType);
        event.setControl(viewType);
        event.setLabel(val);
        event.setType(type);
        event.setLocation(location);

        return event;
    }

    @Override
    public final List<AnalyticsEvent> getAllEvents() {
        // get all records from event DB...
        String SELECT_EVENT_QUERY = String.format("select * from %s order by %s asc ", ARAnalyticsEventTable, TimeStamp);
        Cursor eventCursor = database.rawQuery(SELECT_EVENT_QUERY, null);
        List<AnalyticsEvent> events = new ArrayList<AnalyticsEvent>();

        // load the following fields from the event...
        /**
         * TimeStamp : long
         * Screen : string
         * Action : string
         * Control Event : string
         * Control : string
         * Label : string
         * VarIDs : strings (optional)
         *
         */

        if (eventCursor != null && eventCursor.getCount() > 0) {

            eventCursor.moveToFirst();

            while (!eventCursor.isAfterLast()) {
                AnalyticsEvent event = readEvent(eventCursor);

                // Variables are appended to the event's own list: linked event variables first,
                // then the session's context variables.
                final List<AnalyticsVariable> variables = event.getVariables();
                variables.addAll(getVariablesForEvent(event));
                variables.addAll(getVariablesForSession(event));

                events.add(event);

                eventCursor.moveToNext();
            }
        }

        if (eventCursor != null)
            eventCursor.close();

        return events;
    }

    private List<AnalyticsVariable> getVariablesForSession(AnalyticsEvent event) {
        final List<AnalyticsVariable> contextVariables = new ArrayList<AnalyticsVariable>();
        final Session session = event.getSession();
        if (session == null) {
            ArtisanDebug.w(
                    "Session was null for analytics event -- did you call setExperimentViewedForExperiment() before Artisan was initialized? Printing event at the DEBUG level:");
            ArtisanDebug.d(String.format("Null session for analytics event: %s", event));
            return contextVariables;
        }
        final String sessionId = session.getSessionId();
        // Context variables are keyed by the session's row _ID, so the Session_ID string is first
        // resolved to that row.
        final Optional<Integer> maybeSessionRowId = getSessionRowId(sessionId);
        if (!maybeSessionRowId.isPresent()) {
            return contextVariables;
        }
        final int sessionRowId = maybeSessionRowId.get();

        // Get the context variables from the database
        String queryContextVarForSession = String.format("select %s, %s, %s, %s, %s from %s where %s = ?",
                Name,
                Value,
                Scope,
                Type,
                Source,
                ARAnalyticsContextVariableTable,
                SessionID
        );

        // The row id is compared as text; for example, a session row with _ID 7 matches SessionID
        // "7".
        Cursor cursor = database.rawQuery(queryContextVarForSession, new String[]{Integer.toString(sessionRowId)});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                String name = cursor.getString(cursor.getColumnIndex(Name));
                String value = cursor.getString(cursor.getColumnIndex(Value));
                String string_scope = cursor.getString(cursor.getColumnIndex(Scope));
                String string_var_type = cursor.getString(cursor.getColumnIndex(Type));
                String string_var_source = cursor.getString(cursor.getColumnIndex(Source));

                // Each stored string is upper-cased with Locale.US and passed to valueOf, so it
                // must match a constant name apart from case, or valueOf throws
                // IllegalArgumentException.
                contextVariables.add(new AnalyticsVariable(name, value, VariableScope.valueOf(string_scope.toUpperCase(Locale.US)), VariableType.valueOf(string_var_type.toUpperCase(Locale.US)), VariableSource.valueOf(string_var_source.toUpperCase(Locale.US))));
                cursor.moveToNext();
            }
        }
        if (cursor != null)
            cursor.close();

        return contextVariables;
    }

    private List<AnalyticsVariable> getVariablesForEvent(AnalyticsEvent event) {


        // The event id is concatenated unquoted and comes from getScreen(), which readEvent set to
        // the event row's _ID.
        String queryForVarIDs = "select * from " + ARAnalyticsVariableTable + " where " + Event_ID + " = " + event.getScreen();


        final List<AnalyticsVariable> analyticsVariables = new ArrayList<AnalyticsVariable>();

        Cursor cursor = database.rawQuery(queryForVarIDs, null);

        // Stays null when the event has no link rows, which skips the second query.
        List<String> varIDs = null;

        if (cursor != null && cursor.getCount() > 0) {
            varIDs = new ArrayList<String>();

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String variableID = cursor.getString(cursor.getColumnIndex(Variable_ID));
                varIDs.add(variableID);
                cursor.moveToNext();
            }
        }

        if (cursor != null)
            cursor.close();

        // load the context variables with these ids
        if (varIDs != null) {
            if (varIDs.size() > 0) {
                String joinedVarIDs = joinIds(varIDs);
                // Loads every variable row whose _ID appears in the comma-joined link ids.
                String query = String.format("select * from %s where %s in (%s)", ARAnalyticsContextVariableTable, ID, joinedVarIDs);


                cursor = database.rawQuery(query, null);

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {

                        String name = cursor.getString(cursor.getColumnIndex(Name));
                        String value = cursor.getString(cursor.getColumnIndex(Value));
                        String scopeStr = cursor.getString(cursor.getColumnIndex(Scope)).toUpperCase(Locale.US);
                        String typeStr = cursor.getString(cursor.getColumnIndex(Type)).toUpperCase(Locale.US);
                        String sourceStr = cursor.getString(cursor.getColumnIndex(Source)).toUpperCase(Locale.US);

                        AnalyticsVariable var = new AnalyticsVariable(name, value, VariableScope.valueOf(scopeStr), VariableType.valueOf(typeStr), VariableSource.valueOf(sourceStr));
                        analyticsVariables.add(var);
                        cursor.moveToNext();
                    }
                }

                if (cursor != null)
                    cursor.close();
            }
        }

        return analyticsVariables;
    }

    /**
     * Joins ids with commas and no trailing comma, for example ["4","9","12"] gives "4,9,12"; an
     * empty list gives "".
     */
    private static String joinIds(List<String> ids) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i == ids.size() - 1) {
                sb.append(ids.get(i));
            } else {
                sb.append(ids.get(i) + ",");
            }
        }
        return sb.toString();
    }


    @Override
    public final synchronized void saveSession(Session session) {

        // update the session with "active" flag to false for all sessions..
        ContentValues values = new ContentValues();
        // Every existing session is marked inactive first, so after the insert only the new
        // session has Active true.
        values.put(Active, false);
        database.update(ARAppSessionTable, values, null, null);

        ContentValues sessionValues = new ContentValues();
        sessionValues.put(Session_ID, session.getSessionId());
        sessionValues.put(CreatedDate, session.getCreatedDate());
        sessionValues.put(Active, true);
        database.insert(ARAppSessionTable, null, sessionValues);
    }


    @Override
    public final synchronized void saveEvent(AnalyticsEvent event) {

        // Insert event...
        ContentValues initialValues = new ContentValues();
        // event.getSession() must be non-null here, or a NullPointerException is thrown before
        // anything is inserted.
        initialValues.put(Session_ID, event.getSession().getSessionId());
        initialValues.put(TimeStamp, event.getTimestamp());
        initialValues.put(Screen, event.getCategory());
        initialValues.put(Event, event.getAction());
        initialValues.put(EventType, event.getControlEvent());
        initialValues.put(ViewType, event.getControl());
        initialValues.put(Value, event.getLabel());

        initialValues.put(Type, event.getType());
        initialValues.put(Location, event.getLocation());

        database.insert(ARAnalyticsEventTable, null, initialValues);

        // get recent event_ID
        String queryForEventID = "select " + ID + " from " + ARAnalyticsEventTable;
        Cursor cursor = database.rawQuery(queryForEventID, null);

        String event_ID = "";

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToLast();
                event_ID = cursor.getString(cursor.getColumnIndex(ID));
            }
            cursor.close();
        }

        List<AnalyticsVariable> variables = event.getVariables();

        if (variables != null) {
            // insert the variables...
            for (AnalyticsVariable variable : variables) {
                ContentValues variableValues = new ContentValues();
                variableValues.put(Name, variable.getName());
                variableValues.put(Value, variable.getValue());
                // Scope is stored as its toString() text unchanged, while type and source are
                // lower-cased; readers upper-case all three before valueOf.
                variableValues.put(Scope, variable.getScope().toString());
                variableValues.put(Type, variable.getType().toString().toLowerCase(Locale.US));
                variableValues.put(Source, variable.getSource().toString().toLowerCase(Locale.US));

                database.insert(ARAnalyticsContextVariableTable, null, variableValues);
            }
        }


        String getVarIDs = "select " + ID + " from " + ARAnalyticsContextVariableTable;
        // LIMIT is the number of variable rows this call inserted, and it selects how many of the
        // newest ids to link.
        int LIMIT = 0;
        if (variables != null)
            LIMIT = variables.size();

        List<String> varIDs = new ArrayList<String>();


        cursor = database.rawQuery(getVarIDs, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // pick the last N results from the table.
                cursor.moveToPosition(cursor.getCount() - LIMIT);

                while (!cursor.isAfterLast()) {
                    varIDs.add(cursor.getString(cursor.getColumnIndex(ID)));
                    cursor.moveToNext();
                }
            }

            cursor.close();
        }


        // One ContentValues object is reused, and both keys are overwritten on each pass before
        // the insert.
        ContentValues keyValues = new ContentValues();

        for (String varID : varIDs) {

            keyValues.put(Event_ID, event_ID);
            keyValues.put(Variable_ID, varID);

            database.insert(ARAnalyticsVariableTable, null, keyValues);
        }
    }


    @Override
    public final synchronized void saveContextVariables(List<AnalyticsVariable> variables, String sessionId) {
        // add the context variable to the Table..
        for (AnalyticsVariable variable : variables) {
            ContentValues variableValues = new ContentValues();
            variableValues.put(Name, variable.getName());
            variableValues.put(Value, variable.getValue());
            variableValues.put(Scope, variable.getScope().toString());
            // SessionID is stored exactly as given, while getVariablesForSession looks it up by
            // the session's row _ID as text.
            variableValues.put(SessionID, sessionId);
            variableValues.put(Source, variable.getSource().toString().toLowerCase(Locale.US));
            variableValues.put(Type, variable.getType().toString().toLowerCase(Locale.US));
            database.insert(ARAnalyticsContextVariableTable, null, variableValues);
        }
    }


    /**
     * Absent for a null id or one with no session row. Otherwise the _ID of the first matching
     * session row is used.
     */
    @Override
    public final Optional<Integer> getSessionRowId(String sessionId) {
        if (sessionId == null) {
            return Optional.absent();
        }
        Integer sessionRowId = null;

        final String query = String.format("select %s from %s where %s = ?", ID, ARAppSessionTable, Session_ID);

        Cursor cursor = database.rawQuery(query, new String[]{sessionId});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (!cursor.isAfterLast())
                    sessionRowId = cursor.getInt(cursor.getColumnIndex(ID));
            }
            cursor.close();
        }
        return Optional.fromNullable(sessionRowId);
    }


    /**
     * Turns each event's timestamp into a string so deleteRows can match events by TimeStamp.
     */
    private static List<String> getTimestamps(List<AnalyticsEvent> events) {
        List<String> timestamps = new ArrayList<String>();
        for (AnalyticsEvent event : events) {
            long ts = event.getTimestamp();
            timestamps.add(String.valueOf(ts));
        }
        return timestamps;
    }

    private static List<String> getEventIds(List<EventRecord> events) {
        List<String> eventIds = new ArrayList<String>();
        for (EventRecord event : events) {
            eventIds.add(event.getEventId());
        }
        return eventIds;
    }

    /**
     * Same comma joining as joinIds, applied to the event ids of the records.
     */
    private static String joinEventIds(List<EventRecord> eventRecords) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < eventRecords.size(); i++) {
            final EventRecord eventRecord = eventRecords.get(i);
            String ID = eventRecord.getEventId();

            if (i == eventRecords.size() - 1) {
                sb.append(ID);
            } else {
                sb.append(ID + ",");
            }
        }
        return sb.toString();
    }


    /**
     * Copies the set into a list in the set's iteration order, for deleteRows.
     */
    private static List<String> setToList(Set<String> stringSet) {
        List<String> stringList = new ArrayList<String>();
        Iterator<String> itr;

        if ((itr = stringSet.iterator()) != null) {
            while (itr.hasNext())
                stringList.add(itr.next());
        }
        return stringList;
    }

    private void deleteRows(String table, String columnName, List<String> ids) {
        // remove the matching rows from DB
        database = getWritableDatabase();
        for (String id : ids) {
            // Builds the where clause by concatenating the unquoted id, and each call deletes
            // every row whose column equals that id.
            database.delete(table, columnName + " = " + id, null);
        }
    }

    private Set<String> queryVariableIds(String queryForVarIDs) {

        // A HashSet merges variable ids that are linked from more than one deleted event.
        Set<String> ids = new HashSet<String>();

        Cursor cursor = database.rawQuery(queryForVarIDs, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String variableID = cursor.getString(cursor.getColumnIndex(Variable_ID));
                ids.add(variableID);
                cursor.moveToNext();
            }
        }

        if (cursor != null)
            cursor.close();

        return ids;
    }

    @Override
    public final void deleteEvents(List<AnalyticsEvent> events) {


        List<EventRecord> eventRecords = null;

        // A null or empty list leaves the database unchanged.
        if (events != null && events.size() > 0) {

            // Get all ids and session Ids
            StringBuilder sb = new StringBuilder();
            // Joins timestamps with commas, for example 100 and 205 give "100,205".
            for (int i = 0; i < events.size(); i++) {
                long ts = events.get(i).getTimestamp();
                if (i == events.size() - 1) {
                    sb.append(String.valueOf(ts));
                } else {
                    sb.append(ts + ",");
                }
            }
            String joinedTimestamps = sb.toString();

            // get event_ids for all events
            String queryForEventIDs = "select " + ID + "," + Session_ID + " from " + ARAnalyticsEventTable + " where " + TimeStamp + " in (" + joinedTimestamps + ")";
            Cursor cursor = database.rawQuery(queryForEventIDs, null);


            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    eventRecords = new ArrayList<EventRecord>();

                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String eventID = cursor.getString(cursor.getColumnIndex(ID));
                        String sessionID = cursor.getString(cursor.getColumnIndex(Session_ID));
                        eventRecords.add(new EventRecord(eventID, sessionID));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }

            // remove the events from DB
            deleteRows(ARAnalyticsEventTable, TimeStamp, getTimestamps(events));


            if (eventRecords != null && eventRecords.size() > 0) {

                // delete any no longer needed sessions
                Set<String> sessionIds = new HashSet<String>();
                for (EventRecord eventRecord : eventRecords) {
                    String sessionId = eventRecord.getSessionId();
                    if (sessionId != null)
                        sessionIds.add(sessionId);
                }
                // Only sessions of the deleted events are checked, and only inactive empty ones
                // are removed.
                deleteEmptySessions(sessionIds);
            }

            String joinedEventIds = "";
            if (eventRecords != null) {
                joinedEventIds = joinEventIds(eventRecords);
            }

            // select the corresponding context variables and remove them from DB
            String queryForVarIDs = "select " + Variable_ID + " from " + ARAnalyticsVariableTable + " where " + Event_ID + " in (" + joinedEventIds + ")";
            Set<String> variableIDs = queryVariableIds(queryForVarIDs);

            // remove the event-varible cross-table
            if (eventRecords != null) {
                // Link rows are removed by Event_ID, one delete per event id.
                deleteRows(ARAnalyticsVariableTable, Event_ID, getEventIds(eventRecords));
            }

            // remove context variables from DB
            deleteRows(ARAnalyticsContextVariableTable, ID, setToList(variableIDs));
        }
    }

    private static final String ID = "_ID"; // primary key

    private static final String ARAnalyticsContextVariableTable = "ARAnalyticsContextVariable";

    private static final String Name = "Name";
    private static final String Value = "Value";
    private static final String Scope = "Scope";
    private static final String VersionNumber = "VersionNumber";

    private static final String LatLocation = "LatLocation";
    private static final String LonLocation = "LonLocation";
    /**
     * Column of the context variable table that holds a session's row _ID as text; it is distinct
     * from Session_ID in the session and event tables.
     */
    private static final String SessionID = "SessionID";
    private static final String Type = "Type";
    private static final String Source = "Source";

    private static final String ARAppSessionTable = "ARAppSession";
    /**
     * Session id string shared by the session and event tables; trimEvents and deleteEvents use it
     * to find sessions left empty.
     */
    private static final String Session_ID = "Session_ID";
    private static final String CreatedDate = "CreatedDate";
    private static final String Active = "Active";

    private static final String ARAnalyticsEventTable = "ARAnalyticsEvent";
    private static final String TimeStamp = "TimeStamp";
    private static final String Screen = "Screen";
    private static final String Event = "Event";
    private static final String EventType = "EventType";
    private static final String ViewType = "ViewType";
    private static final String Submitted = "Submitted";
    private static final String Location = "Location";

    private static final String ARAnalyticsVariableTable = "ARAnalyticsVariable";
    private static final String Event_ID = "Event_ID";
    private static final String Variable_ID = "Variable_ID";
}
