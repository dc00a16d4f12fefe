/*
 * Keeps the app's local SQLite store. It creates and migrates the schema, loads reference tables
 * from a sync XML document, buffers outgoing questions, sent questions and signals, and answers
 * lookups for posts, employees, templates and incidents. During a sync, parseSyncXml walks TABLE
 * and SETTINGS elements and sends each table row through prInsertXmlNode to add_xml_db, where
 * fnApplyField decides which child elements become columns. Many lookups return open Cursors that
 * the caller must close, while the single-value helpers close their own. The static
 * incydenty_statusy_id counter and Global user data, such as the template id list, are shared
 * across methods.
 */
package pl.norvevia.koios.koiosInspectionsPl.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.norvevia.Common.CommonFunctions;
import pl.norvevia.Common.Global;
import pl.norvevia.Common.Scheme;
import pl.norvevia.Common.SchemeComparator;
import pl.norvevia.Common.SchemeList;
import pl.norvevia.Common.SyncResult;
import pl.norvevia.Common.TimeFunctions;
import pl.norvevia.Common.UserActivity;
import pl.norvevia.Common.XmlDomParser;
import pl.norvevia.Communication.QuestionBuffer.KronosSignal;
import pl.norvevia.Communication.QuestionBuffer.Question;
import pl.norvevia.Communication.QuestionBuffer.QuestionSent;
import pl.norvevia.Data.Settings;

/**
 * The framework calls onCreate when no database file exists and onUpgrade when the stored schema
 * version is below DB_VERSION. Every table lives in the single file named by DB_NAME.
 */
public class DBHelper extends SQLiteOpenHelper
{
    private static final String DB_NAME = "KoiosMobile.db";
    /**
     * Raising this number makes the framework call onUpgrade on existing installs. It has to match
     * the highest threshold in DatabaseUpdateVersion, and onCreate has to produce the same schema
     * that the upgrade steps reach.
     */
    private static final int DB_VERSION = 20;
    /**
     * Kept so updateDatabaseClearDatabase can reach the default SharedPreferences while it
     * rebuilds the database.
     */
    Context mContext;

    /**
     * Thresholds read by onUpgrade: a database whose stored version is below vN gets updateToVN.
     * For example, v15 means any install older than 15 gets the KronosSignals table created.
     */
    private static class DatabaseUpdateVersion
    {
        public static int v10 = 10;
        public static int v11 = 11;
        public static int v12 = 12;
        public static int v13 = 13;
        public static int v14 = 14;
        public static int v15 = 15;
        public static int v16 = 16;
        public static int v17 = 17;
        public static int v18 = 18;
        public static int v19 = 19;
        public static int v20 = 20;
    }

    /**
     * Next local id handed to an incydenty_statusy row that arrives without an id element. It is
     * static, so all DBHelper instances share it, and it lives only in memory; clear_db and
     * updateDatabaseClearDatabase set it back to 0. Example: three such rows in one sync get ids
     * 0, 1 and 2, and the next one would get 3.
     */
    private static int incydenty_statusy_id = 0;

    public DBHelper(Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    public String data_zones[] = {"ustawienia", "pracownicy", "posterunki", "kontrola_szablon", "kontrola_szablon_pola", "posterunki_szablony", "obiekty_inspektorzy", "incydenty_rodzaje", "incydenty_status"};

    /**
     * Builds all fourteen tables from scratch. An exception from any CREATE statement is printed
     * and swallowed, so the tables after it are not created and the framework still records the
     * new version. A new column has to be added both here and in a matching updateToVN step, or
     * fresh and upgraded installs end up with different schemas.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        try
        {
            String SQL;

            // ----------------------------------------
            // Tabela ustawien 
            // ----------------------------------------
            SQL = "CREATE TABLE ustawienia(";
            SQL = SQL+ "   id integer primary key,";
            SQL = SQL+ "   nazwa text,";
            SQL = SQL+ "   wartosc text";
            SQL = SQL+ " ); ";
            db.execSQL(SQL);

            // ----------------------------------------
            // Tabela tempdata
            // ----------------------------------------
            SQL = "CREATE TABLE tempdata(";
            SQL = SQL+ "   id integer primary key,";
            SQL = SQL+ "   id_pracownika integer,";
            SQL = SQL+ "   rodzaj integer,";
            SQL = SQL+ "   data int,";
            SQL = SQL+ "   opis text,";
            SQL = SQL+ "   dane text";
            SQL = SQL+ " ); ";
            db.execSQL(SQL);

            // ----------------------------------------
            // Tabela systemlog
            // ----------------------------------------
            SQL = "CREATE TABLE systemlog(";
            SQL = SQL+ "   id integer primary key,";
            SQL = SQL+ "   id_pracownika integer,";
            SQL = SQL+ "   kod integer,";
            SQL = SQL+ "   data text,";
            SQL = SQL+ "   szczegoly text";
            SQL = SQL+ " ); ";
            db.execSQL(SQL);

            // ----------------------------------------
            // Tabela Questions
            // ----------------------------------------
            SQL = "CREATE TABLE Questions(";
            SQL = SQL+ "   id integer primary key,";
            SQL = SQL+ "   bufferId varchar(255),";
            SQL = SQL+ "   questionType integer,";
            SQL = SQL+ "   question text ,";
            // The default of 0 mirrors updateToV12, so rows written before that column existed
            // read back a questionTime of 0.
            SQL = SQL+ "  questionTime integer default 0";
            SQL = SQL+ " ); ";
            db.execSQL(SQL);

            // ----------------------------------------
            // Tabela pracownicy
            // ----------------------------------------
            SQL = "CREATE TABLE pracownicy(";
            SQL = SQL+ "   id integer primary key,";
            SQL = SQL+ "   imie text,";
            SQL = SQL+ "   nazwisko text,";
            SQL = SQL+ "   login text,";
            SQL = SQL+ "   haslo text,";
            SQL = SQL+ "   qrcode text,";
            SQL = SQL+ "   nfc text,";
            SQL = SQL+ "   szablony_inspekcji text,";
            SQL = SQL+ "   access text,";
            SQL = SQL+ "   positionName text,";
            // The default of -1 mirrors updateToV19. Sync fills the column through the
            // idPosterunku entry in fnApplyField.
            SQL = SQL+ "   idPosterunku integer default -1";
            SQL = SQL+ "); ";
            db.execSQL(SQL);

            // ----------------------------------------
            // Tabela posterunki
            // ----------------------------------------
            SQL = "CREATE TABLE posterunki(";
            SQL = SQL+ "   id integer primary key,";
            SQL = SQL+ "   id_obiektu integer,";
            SQL = SQL+ "   obiekt text,";
            SQL = SQL+ "   kod text,";
            SQL = SQL+ "   klient text,";
            SQL = SQL+ "   adres text,";
            SQL = SQL+ "   nazwa text,";
            SQL = SQL+ "   opis text,";
            SQL = SQL+ "   qrcode text,";
            SQL = SQL+ "   nfc text,";
            SQL = SQL+ "   beacon_ident text,";
            SQL = SQL+ "   uwagi\t text,";
            SQL = SQL+ "   latitude text,";
            SQL = SQL+ "   longitude text,";
            // The three count columns are not in the fnApplyField list for posterunki. A sync
            // therefore leaves them at 0, and only prUpdateLocations fills them.
            SQL = SQL+ "   insp_schemes_count integer default 0,";
            SQL = SQL+ "   inc_schemes_count integer default 0,";
            SQL = SQL+ "   insp_count integer default 0";
            SQL = SQL+ " ); ";
            db.execSQL(SQL);

            // ----------------------------------------
            // Tabela szablony
            // ----------------------------------------
            SQL = "CREATE TABLE kontrola_szablon(";
            SQL = SQL+ "   id integer primary key,";
            SQL = SQL+ "   nazwa text,";
            SQL = SQL+ "   kolor text,";
            // get_scheme_identification_number also returns -1 when no template row matches, so -1
            // covers both a missing row and an unset number.
            SQL = SQL+ "   identification_number integer default -1";
            SQL = SQL+ "); ";
            db.execSQL(SQL);

            // ----------------------------------------
            // Tabela pola szablonu
            // ----------------------------------------
            SQL = "CREATE TABLE kontrola_szablon_pola(";
            SQL = SQL+ "   id integer primary key,";
            SQL = SQL+ "   id_szablonu integer,";
            SQL = SQL+ "   pytanie text,";
            SQL = SQL+ "   typ_pytania integer,";
            SQL = SQL+ "   parametry_pytania text,";
            SQL = SQL+ "   config text,";
            SQL = SQL+ "   minimum integer,";
            SQL = SQL+ "   seq integer ,";
            // add_xml_db stores these two flags as 1 or 0 whenever the element is present. The -1
            // default remains only on rows whose XML lacks the element.
            SQL = SQL+ "  required integer default -1,";
            SQL = SQL+ "  not_applicable integer default -1";
            SQL = SQL+ "); ";
            db.execSQL(SQL);

            // ----------------------------------------
            // Tabela szablony dla posterunku
            // ----------------------------------------
            SQL = "CREATE TABLE posterunki_szablony(";
            SQL = SQL+ "   id integer primary key,";
            SQL = SQL+ "   id_posterunku integer,";
            SQL = SQL+ "   id_szablonu integer";
            SQL = SQL+ " ); ";
            db.execSQL(SQL);

            // ----------------------------------------
            // Tabela inspektorzy dla posterunku
            // ----------------------------------------
            SQL = "CREATE TABLE obiekty_inspektorzy(";
            SQL = SQL+ "   id integer primary key,";
            SQL = SQL+ "   id_posterunku integer,";
            SQL = SQL+ "   id_obiektu integer,";
            SQL = SQL+ "   id_pracownika integer";
            SQL = SQL+ " ); ";
            db.execSQL(SQL);

            // ----------------------------------------
            // Tabela statusy dla incydentow
            // ----------------------------------------
            SQL = "CREATE TABLE incydenty_statusy(";
            // Here id is a plain integer primary key, so an insert without an id usually receives
            // one more than the current largest rowid. add_xml_db relies on this for status rows
            // that carry an id element, because that id itself is not stored.
            SQL = SQL+ "   id integer primary key,";
            SQL = SQL+ "   idStatusu integer,";
            SQL = SQL+ "   nazwa\ttext,";
            SQL = SQL+ "   opis\ttext,";
            SQL = SQL+ "   isdefault integer,";
            SQL = SQL+ "   procent integer,";
            // get_incydenty_statusy selects rows by this column. A status synced without
            // incident_kind_id keeps -1 and only matches a query for kind -1.
            SQL = SQL+ "   incident_kind_id integer default -1";
            SQL = SQL+ " ); ";
            db.execSQL(SQL);

            // ----------------------------------------
            // Tabela rodzaje incydentow dla posterunku
            // ----------------------------------------
            SQL = "CREATE TABLE incydenty_rodzaje(";
            SQL = SQL+ "   id integer primary key,";
            // id_rodzaju holds the kind id from sync. get_incydenty_rodzaj and
            // get_incydent_rodzaj_name search by it rather than by the local id.
            SQL = SQL+ "   id_rodzaju integer,";
            SQL = SQL+ "   id_obiektu integer,";
            SQL = SQL+ "   id_posterunku integer,";
            SQL = SQL+ "   id_szablonu integer,";
            SQL = SQL+ "   nazwa\ttext,";
            SQL = SQL+ "   kolor\ttext";
            SQL = SQL+ " ); ";
            db.execSQL(SQL);

            // ----------------------------------------
            // Tabela QuestionsSent
            // ----------------------------------------
            SQL = "CREATE TABLE QuestionsSent(";
            SQL = SQL+ "   id integer primary key,";
            SQL = SQL+ "   bufferId varchar(255),";
            SQL = SQL+ "   time integer,";
            SQL = SQL+ "   text text,";
            SQL = SQL+ "   type text";
            SQL = SQL+ " ); ";
            db.execSQL(SQL);

            // ----------------------------------------
            // Tabela KronosSignals
            // ----------------------------------------
            SQL = "CREATE TABLE KronosSignals(";
            SQL = SQL+ "   id integer primary key,";
            SQL = SQL+ "   signalId varchar(255),";
            SQL = SQL+ "   signal text";
            SQL = SQL+ "); ";
            db.execSQL(SQL);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    } // function onCreate

    /**
     * Refreshes the cached counts on every post row: the inspector count from obiekty_inspektorzy
     * goes into insp_count, linked inspection templates into insp_schemes_count, and incident
     * kinds into inc_schemes_count. It issues three count queries and one UPDATE per post, outside
     * any transaction. Newly synced post rows keep all three at 0 until this runs.
     */
    public void prUpdateLocations()
    {
        // The post list comes from Global.dataSource, while the writes go through this helper's
        // own writable database.
        Cursor c = Global.dataSource.get_posterunki();
        SQLiteDatabase db = getWritableDatabase();

        if (c.moveToFirst())
        {
            while (!c.isAfterLast())
            {
                int posterunekId = c.getInt(c.getColumnIndex("id"));
                int inspektorzyCount = getAll_inspektorzy_count(posterunekId);
                int inspektionCount = getAll_InspectionSchemes_count(posterunekId);
                int incydentCount = getAll_IncidentSchemes_count(posterunekId);

                ContentValues values = new ContentValues();

                values.put("insp_count", inspektorzyCount);
                values.put("insp_schemes_count", inspektionCount);
                values.put("inc_schemes_count", incydentCount);

                // The id comes from the integer id column, so the concatenated clause is always a
                // plain numeric comparison.
                db.update("posterunki", values, "id=" + posterunekId, null);
                c.moveToNext();
            }
        }

        if (!c.isClosed()) {
            c.close();
        }
    }

    /**
     * Adds QuestionsSent for databases older than version 11. The column list matches the one in
     * onCreate.
     */
    private void updateToV11(SQLiteDatabase db){
        // ----------------------------------------
        // Tabela QuestionsSent
        // ----------------------------------------
        String SQL = "CREATE TABLE QuestionsSent(";
        SQL = SQL+ "   id integer primary key,";
        SQL = SQL+ "   bufferId varchar(255),";
        SQL = SQL+ "   time integer,";
        SQL = SQL+ "   text text,";
        SQL = SQL+ "   type text";
        SQL = SQL+ " ); ";
        db.execSQL(SQL);
    }
    /**
     * ALTER TABLE ADD with a default fills the new column with 0 for every existing question row.
     */
    private void updateToV12(SQLiteDatabase db){
        db.execSQL("ALTER TABLE Questions  ADD questionTime integer default 0;");
    }

    /**
     * Existing status rows receive incident_kind_id -1 and so belong to no incident kind.
     */
    private void updateToV13(SQLiteDatabase db){
        db.execSQL("ALTER TABLE incydenty_statusy  ADD incident_kind_id integer default -1;");
    }

    /**
     * Existing template fields get required -1, the same marker used for rows whose XML lacks the
     * element.
     */
    private void updateToV14(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE kontrola_szablon_pola  ADD required integer default -1;");
    }

    /**
     * Creates KronosSignals for databases older than version 15, matching the onCreate definition.
     */
    private void updateToV15(SQLiteDatabase db) {
        // ----------------------------------------
        // Tabela KronosSignals
        // ----------------------------------------
        String SQL = "CREATE TABLE KronosSignals(";
        SQL = SQL+ "   id integer primary key,";
        SQL = SQL+ "   signalId varchar(255),";
        SQL = SQL+ "   signal text";
        SQL = SQL+ "); ";
        db.execSQL(SQL);
    }

    /**
     * Adds not_applicable with the same -1 default as required.
     */
    private void updateToV16(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE kontrola_szablon_pola  ADD not_applicable integer default -1;");
    }

    /**
     * Recreates incydenty_statusy with AUTOINCREMENT and then calls updateDatabaseClearDatabase.
     * That call drops every table, resets the sync date and rebuilds the schema through onCreate.
     * Any install below version 17 therefore loses all local data on this step, including buffered
     * questions and signals.
     */
    private void updateToV17(SQLiteDatabase db) {
        db.execSQL("DROP TABLE incydenty_statusy");
        String SQL = "CREATE TABLE incydenty_statusy(";
        SQL = SQL+ "   id integer primary key AUTOINCREMENT,";
        SQL = SQL+ "   idStatusu integer,";
        SQL = SQL+ "   nazwa\ttext,";
        SQL = SQL+ "   opis\ttext,";
        SQL = SQL+ "   isdefault integer,";
        SQL = SQL+ "   procent integer,";
        SQL = SQL+ "   incident_kind_id integer default -1";
        SQL = SQL+ " ); ";
        db.execSQL(SQL);
        updateDatabaseClearDatabase(db);
    }

    /**
     * Adds positionName as nullable text, so existing employee rows hold null in it.
     */
    private void updateToV18(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE pracownicy  ADD positionName text;");
    }

    /**
     * Existing employee rows get idPosterunku -1, matching the onCreate default.
     */
    private void updateToV19(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE pracownicy  ADD idPosterunku integer default -1;");
    }

    /**
     * Existing templates get identification_number -1, the same value
     * get_scheme_identification_number returns when no row matches.
     */
    private void updateToV20(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE kontrola_szablon  ADD identification_number integer default -1;");
    }

    /**
     * Returns the database to a freshly created state. The sync date is zeroed in both
     * Global.AppSettings and the SyncDate preference, the status id counter is reset, every table
     * is dropped, and onCreate builds the current schema. The preference write uses apply, which
     * updates memory at once and writes to disk in the background. onUpgrade calls this for very
     * old or failing migrations, and updateToV17 calls it too.
     */
    private void updateDatabaseClearDatabase(SQLiteDatabase db){
        Global.AppSettings.SyncDate = 0L;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("SyncDate",0);
        editor.apply();

        incydenty_statusy_id = 0;

        // IF EXISTS lets the drops run on databases where an older version never created some
        // tables, such as QuestionsSent before version 11 or KronosSignals before version 15.
        db.execSQL("DROP TABLE IF EXISTS ustawienia");
        db.execSQL("DROP TABLE IF EXISTS tempdata");
        db.execSQL("DROP TABLE IF EXISTS systemlog");
        db.execSQL("DROP TABLE IF EXISTS Questions");
        db.execSQL("DROP TABLE IF EXISTS posterunki");
        db.execSQL("DROP TABLE IF EXISTS posterunki_szablony");
        db.execSQL("DROP TABLE IF EXISTS pracownicy");
        db.execSQL("DROP TABLE IF EXISTS kontrola_szablon");
        db.execSQL("DROP TABLE IF EXISTS kontrola_szablon_pola");
        db.execSQL("DROP TABLE IF EXISTS obiekty_inspektorzy");
        db.execSQL("DROP TABLE IF EXISTS incydenty_statusy");
        db.execSQL("DROP TABLE IF EXISTS incydenty_rodzaje");
        db.execSQL("DROP TABLE IF EXISTS KronosSignals");
        db.execSQL("DROP TABLE IF EXISTS QuestionsSent");

        // onCreate uses plain CREATE TABLE, so it only succeeds because every table it creates was
        // just dropped above. A table added to onCreate also needs a drop line here.
        onCreate(db);
    }

    /**
     * Applies, in ascending order, each step whose threshold exceeds oldVersion; an install at
     * version 15 runs updateToV16 through updateToV20. Versions below 10 are not migrated at all:
     * the database is rebuilt empty. The outer catch only prints, so the framework still records
     * the new version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        try
        {
            if (oldVersion < DatabaseUpdateVersion.v10) {
                updateDatabaseClearDatabase(db);
            } else {
                try {

                    if (oldVersion < DatabaseUpdateVersion.v11) {
                        updateToV11(db);
                    }

                    if (oldVersion < DatabaseUpdateVersion.v12) {
                        updateToV12(db);
                    }

                    if (oldVersion < DatabaseUpdateVersion.v13) {
                        updateToV13(db);
                    }

                    if (oldVersion < DatabaseUpdateVersion.v14) {
                        updateToV14(db);
                    }

                    if (oldVersion < DatabaseUpdateVersion.v15) {
                        updateToV15(db);
                    }

                    if (oldVersion < DatabaseUpdateVersion.v16) {
                        updateToV16(db);
                    }

                    // Because updateToV17 rebuilds the full current schema, any install below 17
                    // reaches the later ALTER steps with columns that already exist. SQLite
                    // rejects such an ALTER, and the catch below rebuilds the database once more,
                    // ending in the same current schema.
                    if (oldVersion < DatabaseUpdateVersion.v17) {
                        updateToV17(db);
                    }

                    if (oldVersion < DatabaseUpdateVersion.v18) {
                        updateToV18(db);
                    }
                    if (oldVersion < DatabaseUpdateVersion.v19) {
                        updateToV19(db);
                    }
                    if (oldVersion < DatabaseUpdateVersion.v20) {
                        updateToV20(db);
                    }

                } catch (Exception e){
                    // Any failed step triggers a full rebuild, so a half-applied migration never
                    // stays in place, at the price of discarding all local data.
                    e.printStackTrace();
                    updateDatabaseClearDatabase(db);
                }

            }

        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Buffers one outgoing question. bufferId holds question.getId().toString(), and
     * QuestionsDelete matches on that exact text, so callers must delete with the same string
     * form. The local id column is left out, so SQLite assigns it.
     */
    public void QuestionsInsert(Question question)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values;

        values = new ContentValues();
        values.put("bufferId", question.getId().toString());
        values.put("questionType", question.getQuestionType());
        values.put("question", question.getQuestion());
        values.put("questionTime", question.getQuestionTime());
        db.insert("Questions",null,values);
    }

    public void QuestionsDelete(String questionId)
    {
        SQLiteDatabase db = getWritableDatabase();
        // Removes every row with that bufferId, so duplicates of one question disappear together.
        // An unknown id deletes nothing.
        db.delete("Questions","bufferId = ? ", new String[]{questionId});
    }

    /**
     * Reads every buffered question into DBQuestion objects, in whatever order SQLite returns the
     * rows, since no ORDER BY is given. A SQLException is swallowed: the caller gets the rows read
     * up to that point, or an empty list if the query itself failed. The cursor is closed in
     * finally either way.
     */
    public ArrayList<DBQuestion> QuestionsGetAll(){
        ArrayList<DBQuestion> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try{
            // The projection order fixes the column positions 0 to 4 read in the loop below;
            // changing one means changing the other.
            c = db.query("Questions", new String[]{"id","bufferId","questionType","question", "questionTime"},null, null, null, null, null);

            int count = c.getCount();
            // On an empty table count is 0, so the loop never reads from the cursor even though
            // moveToFirst returned false.
            c.moveToFirst();

            for (int i = 0; i < count; i++){
                DBQuestion question = new DBQuestion();
                question.setId(c.getInt(0));
                question.setBufferId(c.getString(1));
                question.setQuestionType(c.getInt(2));
                question.setQuestion(c.getString(3));
                question.setQuestionTime(c.getLong(4));
                list.add(question);
                c.moveToNext();
            }

        } catch (SQLException ex){
        }
        finally {
            if (c!=null && !c.isClosed()) c.close();
        }
        return list;
    }

    /**
     * Mirrors QuestionsInsert for QuestionsSent. bufferId again comes from getId().toString(), so
     * QuestionSentDelete can find the row by the same text.
     */
    public void QuestionSentInsert(QuestionSent questionSent){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values;

        values = new ContentValues();
        values.put("bufferId", questionSent.getId().toString());
        values.put("time", questionSent.getTime());
        values.put("text", questionSent.getText());
        values.put("type", questionSent.getType());
        db.insert("QuestionsSent",null,values);
    }

    public void QuestionSentDelete(String questionId)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("QuestionsSent","bufferId = ? ", new String[]{questionId});
    }

    /**
     * Same pattern as QuestionsGetAll, but this projection puts type at position 2 and text at 3,
     * unlike the table's own column order. The loop reads them in that projected order.
     */
    public ArrayList<DBQuestionSent> QuestionSentGetAll(){
        ArrayList<DBQuestionSent> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try{
            c = db.query("QuestionsSent", new String[]{"id","bufferId","type","text", "time"},null, null, null, null, null);

            int count = c.getCount();
            c.moveToFirst();

            for (int i = 0; i < count; i++){
                DBQuestionSent question = new DBQuestionSent();
                question.setId(c.getInt(0));
                question.setBufferId(c.getString(1));
                question.setType(c.getString(2));
                question.setText(c.getString(3));
                question.setTime(c.getLong(4));
                list.add(question);
                c.moveToNext();
            }

        } catch (SQLException ex){
            ex.printStackTrace();
        }
        finally {
            if (c!=null && !c.isClosed()) c.close();
        }
        return list;
    }

    /**
     * Stores the signal as the XML text produced by toXML, keyed by the string form of its id so
     * KronosSignalDelete can remove it.
     */
    public void KronosSignalInsert(KronosSignal signal){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("signalId", signal.getId().toString());
        values.put("signal", signal.toXML());
        db.insert("KronosSignals", null, values);
    }

    public void KronosSignalDelete(String signalId){
        SQLiteDatabase db = getWritableDatabase();
        db.delete("KronosSignals", "signalId = ? ", new String[]{signalId});
    }

    /**
     * Returns every stored signal with its raw XML. A SQLException leaves a partial or empty list,
     * and the cursor is closed in finally either way.
     */
    public ArrayList<DBKronosSignal> KronosSignalsGetAll(){
        ArrayList<DBKronosSignal> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try{
            c = db.query("KronosSignals", new String[]{"id", "signalId", "signal"},null, null, null, null, null);
            int count = c.getCount();
            c.moveToFirst();

            for(int i = 0; i < count; i++){
                DBKronosSignal signal = new DBKronosSignal();
                signal.setId(c.getInt(0));
                signal.setSignalId(c.getString(1));
                signal.setSignal(c.getString(2));
                list.add(signal);
                c.moveToNext();
            }

        }catch (SQLException ex){

        } finally {
            if(c != null && !c.isClosed()) c.close();
        }
        return list;
    }

    /**
     * Whitelist deciding which XML child elements add_xml_db copies into each table. Names compare
     * case-insensitively, and a table not listed here gets no columns at all. Example: for
     * posterunki, an element named LATITUDE returns true, while insp_count returns false.
     */
    private boolean fnApplyField(String tableName, String FieldName)
    {
        boolean result;
        result = false;

        if (tableName.equalsIgnoreCase("pracownicy")) {

            if (FieldName.equalsIgnoreCase("id"))
                result = true;

            else if (FieldName.equalsIgnoreCase("imie"))
                result = true;

            else if (FieldName.equalsIgnoreCase("nazwisko"))
                result = true;

            else if (FieldName.equalsIgnoreCase("login"))
                result = true;

            else if (FieldName.equalsIgnoreCase("haslo"))
                result = true;

            else if (FieldName.equalsIgnoreCase("qrcode"))
                result = true;

            else if (FieldName.equalsIgnoreCase("nfc"))
                result = true;

            else if (FieldName.equalsIgnoreCase("access"))
                result = true;

            else if (FieldName.equalsIgnoreCase("szablony_inspekcji"))
                result = true;

            else if (FieldName.equalsIgnoreCase("positionName"))
                result = true;

            else if (FieldName.equalsIgnoreCase("idPosterunku"))
                result = true;
        }
        else if (tableName.equalsIgnoreCase("posterunki")) {

            if (FieldName.equalsIgnoreCase("id"))
                result = true;

            else if (FieldName.equalsIgnoreCase("id_obiektu"))
                result = true;

            else if (FieldName.equalsIgnoreCase("obiekt"))
                result = true;

            else if (FieldName.equalsIgnoreCase("klient"))
                result = true;

            else if (FieldName.equalsIgnoreCase("adres"))
                result = true;

            else if (FieldName.equalsIgnoreCase("nazwa"))
                result = true;

            else if (FieldName.equalsIgnoreCase("kod"))
                result = true;

            else if (FieldName.equalsIgnoreCase("uwagi"))
                result = true;

            else if (FieldName.equalsIgnoreCase("opis"))
                result = true;

            else if (FieldName.equalsIgnoreCase("qrcode"))
                result = true;

            else if (FieldName.equalsIgnoreCase("nfc"))
                result = true;

            else if (FieldName.equalsIgnoreCase("beacon_ident"))
                result = true;

            else if (FieldName.equalsIgnoreCase("latitude"))
                result = true;

            else if (FieldName.equalsIgnoreCase("longitude"))
                result = true;

        }
        else if (tableName.equalsIgnoreCase("kontrola_szablon")) {

            if (FieldName.equalsIgnoreCase("id"))
                result = true;

            else if (FieldName.equalsIgnoreCase("nazwa"))
                result = true;

            else if (FieldName.equalsIgnoreCase("kolor"))
                result = true;
            else if (FieldName.equalsIgnoreCase("identification_number"))
                result = true;
        }
        else if (tableName.equalsIgnoreCase("kontrola_szablon_pola")) {

            if (FieldName.equalsIgnoreCase("id"))
                result = true;

            else if (FieldName.equalsIgnoreCase("id_szablonu"))
                result = true;

            else if (FieldName.equalsIgnoreCase("pytanie"))
                result = true;

            else if (FieldName.equalsIgnoreCase("typ_pytania"))
                result = true;

            else if (FieldName.equalsIgnoreCase("parametry_pytania"))
                result = true;

            else if (FieldName.equalsIgnoreCase("config"))
                result = true;

            else if (FieldName.equalsIgnoreCase("minimum"))
                result = true;

            else if (FieldName.equalsIgnoreCase("seq"))
                result = true;

            else if (FieldName.equalsIgnoreCase("required"))
                result = true;

            else if (FieldName.equalsIgnoreCase("not_applicable"))
                result = true;

        }
        else if (tableName.equalsIgnoreCase("posterunki_szablony")) {

            if (FieldName.equalsIgnoreCase("id"))
                result = true;

            else if (FieldName.equalsIgnoreCase("id_posterunku"))
                result = true;

            else if (FieldName.equalsIgnoreCase("id_szablonu"))
                result = true;

        }
        else if (tableName.equalsIgnoreCase("obiekty_inspektorzy")) {

            if (FieldName.equalsIgnoreCase("id"))
                result = true;

            else if (FieldName.equalsIgnoreCase("id_posterunku"))
                result = true;

            else if (FieldName.equalsIgnoreCase("id_obiektu"))
                result = true;

            else if (FieldName.equalsIgnoreCase("id_pracownika"))
                result = true;

        }
        else if (tableName.equalsIgnoreCase("incydenty_statusy")) {

            // id is absent from the incydenty_statusy list, so a server id never reaches that
            // table; add_xml_db leaves status ids to SQLite or to the local counter.
            if (FieldName.equalsIgnoreCase("idStatusu"))
                result = true;

            else if (FieldName.equalsIgnoreCase("nazwa"))
                result = true;

            else if (FieldName.equalsIgnoreCase("opis"))
                result = true;

            else if (FieldName.equalsIgnoreCase("isdefault"))
                result = true;

            else if (FieldName.equalsIgnoreCase("procent"))
                result = true;
            else if (FieldName.equalsIgnoreCase("incident_kind_id"))
                result = true;

        }
        else if (tableName.equalsIgnoreCase("incydenty_rodzaje")) {

            if (FieldName.equalsIgnoreCase("id"))
                result = true;

            else if (FieldName.equalsIgnoreCase("id_rodzaju"))
                result = true;

            else if (FieldName.equalsIgnoreCase("id_obiektu"))
                result = true;

            else if (FieldName.equalsIgnoreCase("id_posterunku"))
                result = true;

            else if (FieldName.equalsIgnoreCase("id_szablonu"))
                result = true;

            else if (FieldName.equalsIgnoreCase("nazwa"))
                result = true;

            else if (FieldName.equalsIgnoreCase("kolor"))
                result = true;

        }

        return result;
  } // function fnApplyField

    /**
     * Inserts one XML row into tableName. Only whitelisted child elements are stored, and every
     * value is stored as text. The rowNumber argument is not read.
     */
    private void add_xml_db(Node xmlNode, String tableName, SQLiteDatabase db, int rowNumber)
    {

        // Values go in as strings. SQLite's column affinity turns numeric text in integer columns
        // into integers, so "12" in id_szablonu is stored as 12.
        ContentValues values = new ContentValues();
        boolean nodeID = false;

        // DOM child lists also contain text nodes, such as whitespace between elements, whose name
        // is "#text". fnApplyField rejects them, so only element children are stored.
        NodeList xmlChild = xmlNode.getChildNodes();
        for (int childCount = 0; childCount < xmlChild.getLength(); childCount++)
        {
            Node node = xmlChild.item(childCount);
            String fieldName = node.getNodeName();
            
            if (fnApplyField(tableName, fieldName))
            {
                String nodeString = node.getTextContent();
                // Only the text "True", in any letter case, becomes 1. "false", "yes", "1" and an
                // empty element all become 0.
                if ((fieldName.equalsIgnoreCase("required")) || (fieldName.equalsIgnoreCase("not_applicable")))
                {
                    if (nodeString.equalsIgnoreCase("True")) nodeString = "1"; else nodeString = "0";
                }

                values.put(fieldName, nodeString);
            }
            // This check runs whether or not the field passed the whitelist, so a status row with
            // an id element sets nodeID even though that id is not stored. Example: a status with
            // an id element of 5 is inserted with no id and SQLite picks the rowid, while a status
            // without one takes incydenty_statusy_id.
            if (fieldName.equalsIgnoreCase("id"))
                nodeID = true;
        }

        // Statusy bez id dostaja kolejny lokalny numer
        if (tableName.equalsIgnoreCase("incydenty_statusy") && !nodeID){
            values.put("id", String.valueOf(incydenty_statusy_id));
            incydenty_statusy_id++;
        }

        // Wstawienie danych do tabelki
        SQLiteDatabase mDb;
        // parseSyncXml passes its own database. A null db falls back to this helper's writable
        // database.
        if (db == null)
            mDb = getWritableDatabase();
        else
            mDb = db;

        try
        {
            // insertOrThrow raises on a constraint failure, for example a second row with an
            // existing primary key id. The catches print it and drop just that row, so the sync
            // carries on with the next one.
            mDb.insertOrThrow(tableName, null, values);

        }
        catch (android.database.SQLException e2)
        {
            e2.printStackTrace();
        }
        catch (Exception e3)
        {
            e3.printStackTrace();
        }
    } // add_xml_db

    /**
     * Empties the synced tables and the message buffers but keeps tempdata.
     */
    public void clearDB(){
        clear_db(false);
    }

    /**
     * Same as clearDB, and also empties tempdata.
     */
    public void clearDBAndTempData(){
        clear_db(true);
    }

    /**
     * Deletes rows only and leaves the schema in place; neither variant empties systemlog. Each
     * delete runs on its own, outside a transaction. The status id counter is reset at the end, so
     * the next sync numbers id-less statuses from 0 again.
     */
    private void clear_db(boolean withTempData)
    {
        SQLiteDatabase db = getWritableDatabase();

        db.delete("ustawienia", null, null);
        if(withTempData) db.delete("tempdata", null, null);
        db.delete("kontrola_szablon", null, null);
        db.delete("kontrola_szablon_pola", null, null);
        db.delete("posterunki", null, null);
        db.delete("posterunki_szablony", null, null);
        db.delete("pracownicy", null, null);
        db.delete("obiekty_inspektorzy", null, null);
        db.delete("incydenty_rodzaje", null, null);
        db.delete("incydenty_statusy", null, null);
        db.delete("Questions", null, null);
        db.delete("QuestionsSent", null, null);
        db.delete("KronosSignals", null, null);

        incydenty_statusy_id = 0;

    } // public void clear_db

    /**
     * Loads one sync document. Direct children of the root named TABLE carry a name attribute and
     * one child per row, and each row is handed to prInsertXmlNode. Children named SETTINGS hold
     * one element per setting, each stored with prInsertSetting. Rows are appended, since nothing
     * here empties the tables first. Any exception stops processing and returns the counts reached
     * so far.
     */
    public SyncResult parseSyncXml(String xmlBuffer)
    {
        XmlDomParser locDomParser;
        SyncResult locSyncResult;
        Node locDomNode;
        NamedNodeMap locDomNamedMap;
        Node locDomNamedNode;

        locSyncResult = new SyncResult();
        SQLiteDatabase db = getWritableDatabase();

        // xmlBuffer is dereferenced outside the try block, so a null argument throws
        // NullPointerException to the caller. An empty buffer returns an empty SyncResult.
        if (xmlBuffer.length() > 0)
        {
            locDomParser = new XmlDomParser("");
            try
            {
                if (locDomParser.ReadFromString(xmlBuffer))
                {
                    NodeList xmlChild = locDomParser.getXmlDoc().getDocumentElement().getChildNodes();
                    if (xmlChild != null)
                    {
                        for (int childCount = 0; childCount < xmlChild.getLength(); childCount++)
                        {
                            locDomNode = xmlChild.item(childCount);
                            String nodeName = locDomNode.getNodeName();

                            if (nodeName.equalsIgnoreCase("TABLE"))
                            {
                                locDomNamedMap = locDomNode.getAttributes();

                                // Each TABLE with a count attribute overwrites RowCount, so it
                                // ends up holding the last table's count. Example: TABLE elements
                                // with counts 3 and 5 leave RowCount at 5.
                                locDomNamedNode = locDomNamedMap.getNamedItem("count");
                                if (locDomNamedNode != null)
                                {
                                    locSyncResult.RowCount = Integer.parseInt(locDomNamedNode.getNodeValue());
                                }

                                // A TABLE without a name attribute gives null here, and the next
                                // call throws; the outer catch turns that into the end of the
                                // whole parse.
                                locDomNamedNode = locDomNamedMap.getNamedItem("name");
                                nodeName = locDomNamedNode.getNodeValue();
                                // An empty name attribute skips that table's rows without counting
                                // them.
                                if (!nodeName.isEmpty())
                                {
                                    NodeList xmlChild2 = locDomNode.getChildNodes();
                                    if (xmlChild2 != null)
                                    {
                                        for (int childCount2 = 0; childCount2 < xmlChild2.getLength(); childCount2++)
                                        {
                                            prInsertXmlNode(xmlChild2.item(childCount2), nodeName, db, childCount2);

                                            // SyncedRowCount rises for every child node handed to
                                            // prInsertXmlNode, whether or not its insert
                                            // succeeded, and also for whitespace text nodes if the
                                            // parser keeps them. Example: two tables with 3 and 5
                                            // row elements and no text nodes give SyncedRowCount
                                            // 8.
                                            locSyncResult.SyncedRowCount = locSyncResult.SyncedRowCount+1;

                                        }
                                    }
                                }
                            }
                            else if (nodeName.equalsIgnoreCase("SETTINGS"))
                            {
                                NodeList xmlChild2 = locDomNode.getChildNodes();
                                if (xmlChild2 != null)
                                {
                                    for (int childCount2 = 0; childCount2 < xmlChild2.getLength(); childCount2++)
                                    {
                                        locDomNamedNode = xmlChild2.item(childCount2);
                                        nodeName = locDomNamedNode.getNodeName();

                                        String nodeValue = locDomNamedNode.getTextContent();
                                        // Every setting becomes a new ustawienia row, and an
                                        // earlier row with the same name stays. getSetting returns
                                        // whichever matching row SQLite yields first.
                                        prInsertSetting(nodeName, nodeValue);

                                        if (nodeName.equalsIgnoreCase("START_DNIA"))
                                        {

                                            // A value that Global.timeFormat cannot parse is
                                            // ignored and leaves Global.StartDnia unchanged. The
                                            // same holds for START_NOCY below.
                                            try {

                                            Date date = Global.timeFormat.parse(nodeValue);
                                            if (date != null) {
                                                Global.StartDnia.setTime(date);
                                            }

                                            } catch (Exception exception) {
                                            }

                                        }
                                        else if (nodeName.equalsIgnoreCase("START_NOCY"))
                                        {
                                            try {

                                            Date date = Global.timeFormat.parse(nodeValue);
                                            if (date != null) {
                                            Global.StartNocy.setTime(date);
                                            }

                                            } catch (Exception exception) {
                                            }
                                        }
                                        else if (nodeName.equalsIgnoreCase("SYNC_DATE"))
                                        {
                                            // Long.parseLong has no try of its own, so a
                                            // non-numeric SYNC_DATE throws NumberFormatException
                                            // into the outer catch. That ends the parse and skips
                                            // all later settings and tables.
                                            Global.AppSettings.SyncDate = Long.parseLong(nodeValue);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception exception)
            {

            }
        }

        return locSyncResult;
    } // public SyncResult parseSyncXml

    /**
     * Appends a name and value pair to ustawienia. nazwa is not unique, so replacing a setting
     * means calling prSettingDelete first. Insert errors are printed and otherwise ignored.
     */
    public void prInsertSetting(String Name, String Value)
    {
        SQLiteDatabase db;
        ContentValues values;

        // Przygotowanie danych do umieszczenia w tabelce
        values = new ContentValues();
        values.put("nazwa", Name);
        values.put("wartosc", Value);

        db = getWritableDatabase();
        try
        {
            db.insertOrThrow("ustawienia", null, values);

        }
        catch (android.database.SQLException e2)
        {
            e2.printStackTrace();
        }
        catch (Exception e3)
        {
            e3.printStackTrace();
        }

    } // prInsertSetting

    /**
     * Removes every row with that name, including duplicates left by repeated inserts.
     */
    public void prSettingDelete(String settingName){
        SQLiteDatabase db = getWritableDatabase();
        db.delete("ustawienia", "nazwa = ? ", new String[]{settingName});
    }

    private void prInsertXmlNode(Node locNode, String TableName, SQLiteDatabase db, int RowNumber)
    {
        add_xml_db(locNode, TableName, db, RowNumber);

    } // private void prInsertXmlNode()

    /**
     * Deleting through getReadableDatabase works because SQLiteOpenHelper normally returns the
     * same writable database from both getters. It falls back to read-only only when the database
     * cannot be opened for writing.
     */
    public void del_temp_data(String id)
    {
        SQLiteDatabase db = getReadableDatabase();
        db.delete("tempdata", "id=?", new String[]{id});
    }

    /**
     * id is the primary key, so the returned cursor holds at most one row; the caller must close
     * it.
     */
    public Cursor get_temp_data(String id)
    {
        SQLiteDatabase db = getReadableDatabase();

        String query = "select * from tempdata where (id = ?) order by data ";
        return db.rawQuery(query, new String[]{String.valueOf(id)});
    }

    /**
     * Stores one pending record for the current user, stamped with TimeFunctions.GetUnixNowTime so
     * the one-day window in get_temp_data and get_temp_data_count can see it. It then broadcasts
     * an Intent with action TEMP_DATA on the given context.
     */
    public void saveTempData(int kind, String rekord, String sendText, Context context)
    {
        ContentValues values;

        values = new ContentValues();
        values.put("id_pracownika", Global.User.IdEmployee);
        values.put("rodzaj", kind);
        values.put("data", TimeFunctions.GetUnixNowTime());
        values.put("opis", rekord);
        values.put("dane", sendText);
        SQLiteDatabase db = getWritableDatabase();
        db.insert("tempdata", null, values);

        context.sendBroadcast(new Intent("TEMP_DATA"));
    }

    public int get_temp_data_count()
    {
        // 86400 is one day when GetUnixNowTime counts seconds. Only records newer than that cutoff
        // and belonging to Global.User.IdEmployee are counted.
        long nDate = TimeFunctions.GetUnixNowTime() - 86400;

        SQLiteDatabase db = getReadableDatabase();

        String query = "select count(*) as ilosc from tempdata where (data > "+nDate+") and (id_pracownika = "+Global.User.IdEmployee+") order by data ";

        Cursor c = db.rawQuery(query, null);

        int result = 0;

        if (c.moveToFirst())
        {
            // count(*) always yields one row here, so moveToFirst succeeds and a result of 0 means
            // no matching records.
            result = c.getInt(c.getColumnIndex("ilosc"));
        }
        if (!c.isClosed()) {
            c.close();
        }
        return result;
    }

    /**
     * Returns the value of the first row SQLite yields for that name, or an empty string when the
     * setting is absent. A stored SQL NULL comes back as null.
     */
    public String getSetting(String Name)
    {
        SQLiteDatabase db = getReadableDatabase();

        String query = "select wartosc from ustawienia where (nazwa = ?) ";

        Cursor c = db.rawQuery(query, new String[]{String.valueOf(Name)});
        String result = "";

        if (c.moveToFirst())
        {
            result = c.getString(0);
        }

        if (!c.isClosed()) {
            c.close();
        }

        return result;

    }

    /**
     * Uses the same one-day window and user filter as get_temp_data_count, ordered oldest first;
     * the caller must close the cursor.
     */
    public Cursor get_temp_data()
    {
        long nDate = TimeFunctions.GetUnixNowTime() - 86400;

        SQLiteDatabase db = getReadableDatabase();

        String query = "select * from tempdata where (data > "+nDate+") and (id_pracownika = "+Global.User.IdEmployee+") order by data ";
        return db.rawQuery(query, null);
    }

    /**
     * Like the other Cursor-returning lookups, this one leaves closing the cursor to the caller.
     */
    public Cursor get_posterunek_nfc(String nfcId)
    {
        SQLiteDatabase db = getReadableDatabase();
        String query = "select * from posterunki  where (nfc = ?) ";
        return db.rawQuery(query, new String[]{String.valueOf(nfcId)});
    }

    public Cursor get_posterunek_qrcode(String qrCode){
        SQLiteDatabase db = getReadableDatabase();
        String query = "select * from posterunki  where (qrcode = ?) ";
        return db.rawQuery(query, new String[]{String.valueOf(qrCode)});
    }

    public Cursor get_posterunek_beacon(String ident)
    {
        SQLiteDatabase db = getReadableDatabase();
        String query = "select * from posterunki  where (beacon_ident = ?) ";

        return db.rawQuery(query, new String[]{String.valueOf(ident)});
    }
    /**
     * Checks one identifier against the QR code, NFC and beacon columns at once, so a post matches
     * however it was scanned.
     */
    public Cursor get_posterunek_digitalId(String digitalId)
    {
        SQLiteDatabase db = getReadableDatabase();
        String query = "select * from posterunki where (qrcode = ?) or (nfc = ?) or (beacon_ident = ?) ";
        String arg = String.valueOf(digitalId);
        return db.rawQuery(query, new String[]{arg, arg, arg});
    }

    /**
     * Same idea for employees, who carry only QR and NFC identifiers.
     */
    public Cursor get_pracownicy_digitalId(String digitalId)
    {
        SQLiteDatabase db = getReadableDatabase();
        String query = "select * from pracownicy where (qrcode = ?) or (nfc = ?) ";
        String arg = String.valueOf(digitalId);
        return db.rawQuery(query, new String[]{arg, arg});

    }

    /**
     * The password goes through CommonFunctions.fnGetSha256 before comparison, so the haslo column
     * has to hold values in that function's output form. A match also needs the exact login text.
     */
    public Cursor get_pracownicy_login(String login, String password)
    {
        SQLiteDatabase db = getReadableDatabase();
        String query = "select * from pracownicy  where (login = ?)    and (haslo = ?) ";
        return db.rawQuery(query, new String[]{String.valueOf(login), String.valueOf(CommonFunctions.fnGetSha256(password))});
    }

    /**
     * Returns the id of the first post with that beacon, or 0 when none matches.
     */
    public int get_id_posterunku_beacon(String ident)
    {
        SQLiteDatabase db = getReadableDatabase();
        int result = 0;
        String query = " select id from posterunki where (beacon_ident = ?) ";
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(ident)});
        if (c.moveToFirst())
        {
            result = c.getInt(c.getColumnIndex("id"));
        }
        if (!c.isClosed()) {
            c.close();
        }
        return result;
    }

    /**
     * Same match as get_posterunek_digitalId, with the conditions in another order.
     */
    public Cursor get_posterunki_digitalId(String digitalId)
    {
        SQLiteDatabase db = getReadableDatabase();
        String query = " select * from posterunki  where (qrcode = ?) " +
            "    or (beacon_ident = ?) " +
            "    or (nfc = ?) ";
        String arg = String.valueOf(digitalId);
        return db.rawQuery(query, new String[]{arg, arg, arg});
    }

    /**
     * Goes through Global.dataSource instead of this instance. Returns the first matching post id,
     * or 0 when no post carries that identifier.
     */
    public int get_posterunek_id_by_digitalid(String digitalid)
    {
        int result;
        Cursor c;

        result = 0;

        c = Global.dataSource.get_posterunki_digitalId(digitalid);
        if (c.moveToFirst()) result = c.getInt(c.getColumnIndex("id"));
        if (!c.isClosed()) c.close();

        return result;
    }

    /**
     * Sorted by object name, then post name. SQLite column names are case-insensitive, so Obiekt
     * and Nazwa refer to obiekt and nazwa.
     */
    public Cursor get_posterunki()
    {
        SQLiteDatabase db = getReadableDatabase();
        String query = " select * from posterunki Order By Obiekt, Nazwa";
        return db.rawQuery(query, null);
    }

    /**
     * Refills Global.GPSPointList with the ids of posts closer than Settings.getGpsDistance() to
     * the given point, then hands the list to CommonFunctions.filterGPSPoint. Location.distanceTo
     * measures in meters. A post whose latitude or longitude text is missing or not a number
     * throws in parseDouble and is skipped. Note the longitude-first parameter order; the method
     * returns true in every case.
     */
    public boolean get_posterunki_nearby(double myLongitude, double myLatitude)
    {
        Global.GPSPointList.clear();
        SQLiteDatabase db = getReadableDatabase();
        String query = " select * from posterunki ";

        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst())
        {
            while (!c.isAfterLast())
            {
                int posterunek_id =  c.getInt(c.getColumnIndex("id"));

                // Zliczenie odleglosci

                //- Pobranie danych o obecnym polozeniu
                try {

                Location locationB = new Location("");
                locationB.setLatitude(myLatitude);
                locationB.setLongitude(myLongitude);

                Location locationA = new Location("");
                locationA.setLatitude(Double.parseDouble(c.getString(c.getColumnIndex("latitude"))));
                locationA.setLongitude(Double.parseDouble(c.getString(c.getColumnIndex("longitude"))));

                double distance = locationA.distanceTo(locationB);

                // Example: with a limit of 100, a post 80 meters away is added and one 120 meters
                // away is not.
                if (distance < Settings.getGpsDistance()) Global.GPSPointList.add(posterunek_id);

                } catch (Exception exception) {
                exception.printStackTrace();
                }

                c.moveToNext();
            }
        }
        if (!c.isClosed()) {
            c.close();
        }
        // Odfiltrowanie tych ktore juz byly
        CommonFunctions.filterGPSPoint();

        return true;
    }

    /**
     * Returns every post in the given object, one row each; get_obiekt_name reads the object name
     * from the first.
     */
    public Cursor get_obiekt(int obiekt_id)
    {
        SQLiteDatabase db = getReadableDatabase();
        String query = " select * from posterunki where (id_obiektu = "+obiekt_id+") ";
        return db.rawQuery(query, null);
    }

    /**
     * Looks up a post by its local id; the caller must close the cursor.
     */
    public Cursor get_posterunek(int posterunek_id)
    {
        SQLiteDatabase db = getReadableDatabase();
        String query = " select * from posterunki where (id = "+posterunek_id+") ";
        return db.rawQuery(query, null);
    }

    public String get_posterunek_name(int posterunek_id)
    {
        Cursor c = get_posterunek(posterunek_id);
        String result = "";
        if (c.moveToFirst())
        {
            result = c.getString(c.getColumnIndex("nazwa"));
        }
        if (!c.isClosed()) {
            c.close();
        }
        return result;
    }

    public String get_obiekt_name(int obiekt_id)
    {
        Cursor c = get_obiekt(obiekt_id);
        String result = "";
        if (c.moveToFirst())
        {
            result = c.getString(c.getColumnIndex("obiekt"));
        }
        if (!c.isClosed()) {
            c.close();
        }
        return result;
    }

    /**
     * Returns null when no post has that id. getDouble converts the stored text, so a post with
     * empty or non-numeric coordinates yields 0.0 rather than an error.
     */
    public LatLng get_posterunek_position(int posterunek_id)
    {
        LatLng result = null;
        Cursor c = get_posterunek(posterunek_id);
        double latitude,longitude;
        if (c.moveToFirst())
        {
            longitude = c.getDouble(c.getColumnIndex("longitude"));
            latitude = c.getDouble(c.getColumnIndex("latitude"));
            result = new LatLng(latitude,longitude);
        }
        if (!c.isClosed()) {
            c.close();
        }
        return result;
    }

    /**
     * -1 is both the fallback when no template matches and the column default, so either case
     * gives callers -1.
     */
    public int get_scheme_identification_number(int schemeId){

        Cursor c = get_kontrola_szablon(schemeId);
        int result = -1;
        if (c.moveToFirst())
        {
            result = c.getInt(c.getColumnIndex("identification_number"));
        }
        if (!c.isClosed()) {
            c.close();
        }
        return result;

    }

    /**
     * Returns an empty string when no template has that id.
     */
    public String get_scheme_name(int schemeId)
    {
        Cursor c = get_kontrola_szablon(schemeId);
        String result = "";
        if (c.moveToFirst())
        {
            result = c.getString(c.getColumnIndex("nazwa"));
        }
        if (!c.isClosed()) {
            c.close();
        }
        return result;
    }

    /**
     * Returns the post's object id, read through Global.dataSource, or 0 when the post does not
     * exist.
     */
    public int getIdObiektu(int posterunek_id)
    {
        Cursor c;
        int result = 0;

        c = Global.dataSource.get_posterunek(posterunek_id);
        if (c.moveToFirst())
        {
            result = c.getInt(c.getColumnIndex("id_obiektu"));
        }
        if (!c.isClosed()) {
            c.close();
        }
        return result;
    }

    /**
     * Counts the links between the post and the user's templates. EmployeeTemplates is pasted into
     * the IN list as it is, so it must be a comma-separated list of ids such as "3,7". An empty
     * list returns 0 without a query. Duplicate link rows for one template are each counted.
     */
    public int getInspectionsCountForInspector(int posterunek_id)
    {
        SQLiteDatabase db;
        Cursor c;

        int result = 0;
        if (Global.User.EmployeeTemplates.equals("")) return result;

        db = getReadableDatabase();
        String query = " select * from posterunki_szablony"+
                " where (id_posterunku = " + posterunek_id + ")" +
                "    and (id_szablonu in (" + Global.User.EmployeeTemplates + ")) ";
        c = db.rawQuery(query, null);
        c.moveToFirst();
        // Zwraca liczbe znalezionych wierszy
        if (!c.isAfterLast()) result = c.getCount();

        if (!c.isClosed()) {
            c.close();
        }

        return result;
    }

    /**
     * Lists the templates linked to a post, sorted with SchemeComparator. With
     * checkEmployeeTemplates set, only the user's templates are considered and canAddScheme filters
     * them further; without it, all linked templates are returned. A link to a template id missing
     * from kontrola_szablon is skipped.
     */
    public SchemeList getAll_posterunki_szablony(int posterunek_id, boolean checkEmployeeTemplates)
    {
        SQLiteDatabase db;
        Cursor c;
        ArrayList<String> szablonyIds = new ArrayList<>();
        SchemeList schemeList = new SchemeList();

        // With filtering requested and no templates assigned, the result is empty. Without
        // filtering, the user's template list is not consulted.
        if (Global.User.EmployeeTemplates.equals("") && checkEmployeeTemplates) return schemeList;
        db = getReadableDatabase();

        String query = checkEmployeeTemplates ?
        " select * from posterunki_szablony"+
                " where (id_posterunku = " + posterunek_id + ")"+
                "    and (id_szablonu in (" + Global.User.EmployeeTemplates + ")) " :
        "select * from posterunki_szablony where (id_posterunku = "+posterunek_id+") ";

        c = db.rawQuery(query, null);
        c.moveToFirst();

        int fieldIndex = c.getColumnIndex("id_szablonu");
        while (!c.isAfterLast())
        {
            szablonyIds.add(c.getString(fieldIndex));
            c.moveToNext();
        }
        if (!c.isClosed()) {
            c.close();
        }

        // Pobranie pelnych danych z szablonow
        schemeList.clear();
        Cursor cursor;
        for(String szablonId : szablonyIds) {
            // Each linked id costs one more query. The cursor from get_kontrola_szablon is closed
            // in this loop.
            cursor = get_kontrola_szablon(Integer.parseInt(szablonId));
            if (cursor.moveToFirst()) {
                Scheme scheme = new Scheme(cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("nazwa")),
                        cursor.getString(cursor.getColumnIndex("kolor")),
                        cursor.getInt(cursor.getColumnIndex("identification_number")));
                if (checkEmployeeTemplates){
                    if(canAddScheme(scheme)) schemeList.add(scheme);
                } else {
                    schemeList.add(scheme);
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        // Sorting happens after filtering, so SchemeComparator alone decides the final order,
        // whatever the link order was.
        Collections.sort(schemeList, new SchemeComparator());
        return schemeList;
    }

    /**
     * With activity checking enabled and the user bound to a post (idPosterunku not 0), a scheme
     * is hidden when it matches any entry of checking_user_activity_inspections_name_generate or
     * matches the logout entry; otherwise it is shown. When checking is off or idPosterunku is 0,
     * every scheme is shown. Example: checking on, user at post 5, and the list matches scheme A.
     * Then A is hidden, a scheme matching the logout entry is hidden, and an unrelated scheme B is
     * shown.
     */
    private boolean canAddScheme(Scheme scheme){
        boolean result = false;

        // An empty name list leaves result false, so only the logout test below decides.
        for (String schemes : UserActivity.checking_user_activity_inspections_name_generate){
            result = scheme.nameOrIdIsOk(schemes);
            if(result) break;
        }

        if (UserActivity.enable_checking_user_activity && Global.User.idPosterunku != 0){
            if(result) result = false;
            else result = !scheme.nameOrIdIsOk(UserActivity.checking_user_activity_inspection_name_generate_logout);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Returns the user's templates after the canAddScheme filter. The list is empty when the user has
     * no templates, because get_kontrola_szablon then returns null.
     */
    public SchemeList getAll_szablony(){
        SchemeList schemeList = new SchemeList();
        schemeList.clear();
        Cursor c = Global.dataSource.get_kontrola_szablon();

        if(c != null){
            if(c.moveToFirst()){
                while (!c.isAfterLast()){
                    Scheme scheme = new Scheme(c.getInt(c.getColumnIndex("id")),
                            c.getString(c.getColumnIndex("nazwa")),
                            c.getString(c.getColumnIndex("kolor")),
                            c.getInt(c.getColumnIndex("identification_number")));
                    if(canAddScheme(scheme)) schemeList.add(scheme);
                    c.moveToNext();
                }
            }
            if(!c.isClosed()) c.close();
        }
        Collections.sort(schemeList, new SchemeComparator());
        return schemeList;
    }

    /**
     * Looks up a template by its local id; there is at most one row, since id is the primary key.
     */
    public Cursor get_kontrola_szablon(int szablon_id){
        SQLiteDatabase db = getReadableDatabase();
        String query = "select * from kontrola_szablon where (id = "+szablon_id+") ";
        return db.rawQuery(query, null);
    }

    /**
     * Looks up templates by identification_number; several templates may share a number, and all
     * of them come back.
     */
    public Cursor get_kontrola_szablon_identification_number(int identificationNumber){
        SQLiteDatabase db = getReadableDatabase();
        String query = "select * from kontrola_szablon where (identification_number = "+identificationNumber+") ";
        return db.rawQuery(query, null);
    }

    /**
     * Returns null, not an empty cursor, when the user has no templates, so every caller must
     * check for null first.
     */
    public Cursor get_kontrola_szablon(){
        if (Global.User.EmployeeTemplates.equals("")) return null;
        SQLiteDatabase db = getReadableDatabase();
        String query = " select * from kontrola_szablon where id in ("+Global.User.EmployeeTemplates+")";
        return db.rawQuery(query, null);
    }

    /**
     * Returns true when at least one link row ties this employee to this post.
     */
    public boolean getAll_inspektorzy_allowed(int posterunek_id, int employeeId){
        // Sprawdza czy pracownik jest przypisany do posterunku
        SQLiteDatabase db;
        Cursor c;
        int result = 0;

        db = getReadableDatabase();
        String query = "select count(*) as ilosc from obiekty_inspektorzy  where (id_posterunku = "+posterunek_id+")"+
            "    and (id_pracownika = "+employeeId+") ";
        c = db.rawQuery(query, null);
        c.moveToFirst();
        if (!c.isAfterLast()) result = c.getInt(0);
        if (!c.isClosed()) {
            c.close();
        }

        return (result > 0);
    }

    /**
     * Counts link rows, so a template linked twice to the same post counts twice. The result feeds
     * insp_schemes_count in prUpdateLocations.
     */
    public Integer getAll_InspectionSchemes_count(int posterunek_id){
        // zlicza szablony inspekcji dla posterunku
        SQLiteDatabase db;
        Cursor c;
        int result = 0;

        db = getReadableDatabase();
        String query = "select count(*) as ilosc from posterunki_szablony where (id_posterunku = "+posterunek_id+") ";

        c = db.rawQuery(query, null);
        c.moveToFirst();
        if (!c.isAfterLast()) result = c.getInt(0);
        if (!c.isClosed()) {
            c.close();
        }

        return result;
    }

    /**
     * The result feeds inc_schemes_count in prUpdateLocations.
     */
    public Integer getAll_IncidentSchemes_count(int posterunek_id){
        // zlicza rodzaje incydentow dla posterunku
        SQLiteDatabase db;
        Cursor c;
        int result = 0;

        db = getReadableDatabase();
        String query = "select count(*) as ilosc from incydenty_rodzaje where (id_posterunku = "+posterunek_id+") ";

        c = db.rawQuery(query, null);
        c.moveToFirst();
        if (!c.isAfterLast()) result = c.getInt(0);
        if (!c.isClosed()) {
            c.close();
        }


        return result;
    }

    /**
     * Counts link rows for the post; the result feeds insp_count in prUpdateLocations.
     */
    public Integer getAll_inspektorzy_count(int posterunek_id)
    {
        // Zlicza inspektorow przypisanych do posterunku
        SQLiteDatabase db;
        Cursor c;
        int result = 0;

        db = getReadableDatabase();
        String query = "select count(*) as ilosc from obiekty_inspektorzy where (id_posterunku = "+posterunek_id+") ";

        c = db.rawQuery(query, null);
        c.moveToFirst();
        if (!c.isAfterLast()) result = c.getInt(0);

        if (!c.isClosed()) {
            c.close();
        }

        return result;
    }

    /**
     * A post id of 0 or less returns every incident kind across all posts instead of none.
     */
    public Cursor get_incydenty_rodzaje(int posterunek_id)
    {
        SQLiteDatabase db = getReadableDatabase();
        String query;

        if (posterunek_id > 0)
        {
            query = " select * from incydenty_rodzaje where (id_posterunku = "+posterunek_id+")";
            return db.rawQuery(query, null);
        }
        else
        {
            query = " select * from incydenty_rodzaje ";
            return db.rawQuery(query, null);
        }
    }

    /**
     * Matches id_rodzaju, the kind id from sync, not the local id. Several rows can share one kind
     * id across posts, and get_incydent_rodzaj_name uses the first.
     */
    public Cursor get_incydenty_rodzaj(int rodzaj_id)
    {
        SQLiteDatabase db = getReadableDatabase();
        String query = " select * from incydenty_rodzaje where (id_rodzaju = "+rodzaj_id+") ";
        return db.rawQuery(query, null);
    }

    public String get_incydent_rodzaj_name(int rodzaj_id)
    {
        Cursor c = get_incydenty_rodzaj(rodzaj_id);
        String result = "";
        if (c.moveToFirst())
        {
            result = c.getString(c.getColumnIndex("nazwa"));
        }
        if (!c.isClosed()) {
            c.close();
        }
        return result;
    }

    /**
     * Rows synced without an incident_kind_id element carry -1, so they appear only for kind -1.
     */
    public Cursor get_incydenty_statusy(int incydent_type)
    {
        SQLiteDatabase db = getReadableDatabase();
        String query = " select * from incydenty_statusy  where (incident_kind_id = " + incydent_type + ")";

        return db.rawQuery(query, null);
    }

    /**
     * Appends one log entry for the current user, with the time written as text through
     * Global.dateTimeFormat. The row survives clearDB and clearDBAndTempData and is lost only when
     * the database is rebuilt.
     */
    public void systemLogInsert(int kod, String szczegoly)
    {
        SQLiteDatabase db;
        ContentValues values;
        Date locNow;

        locNow = Calendar.getInstance().getTime();

        values = new ContentValues();
        values.put("id_pracownika", Global.User.IdEmployee);
        values.put("kod", kod);
        values.put("data", Global.dateTimeFormat.format(locNow));
        values.put("szczegoly", szczegoly);

        db = getWritableDatabase();
        db.insert("systemlog", null, values);
    }
}
