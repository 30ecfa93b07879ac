/*
 * Provides one SQLite database file for the app, seeded from the asset with the same name. The
 * constructor tries to open the file; if that fails it lets SQLiteOpenHelper create the file,
 * closes it, and overwrites it with the asset. It then keeps a writable handle in database, which
 * queryFirstRow, execute and executeSafely use. When that handle opens, SQLiteOpenHelper runs
 * onCreate or onUpgrade by comparing the file's version with databaseVersion. Both callbacks use
 * CREATE TABLE IF NOT EXISTS, so they do not clash with tables already in the copied file.
 */
package ir.valsanor.fiza.Helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the app database, copying the bundled one from assets on first run.
 */

public class DatabaseHelper extends SQLiteOpenHelper {

    public static String databaseName = "database.db";
    /**
     * Passed to SQLiteOpenHelper. A copied file whose stored version is lower makes onUpgrade run
     * when the database is opened.
     */
    public static int databaseVersion = 8;
    public static boolean databaseCopied = false;
    String databasePath = null;
    private final Context context;
    private SQLiteDatabase database;

    /**
     * Creates the helper, copies the database if it does not exist yet and
     * opens it.
     *
     * @param context
     */


    public DatabaseHelper(Context context) {
        super(context, DatabaseHelper.databaseName, null, DatabaseHelper.databaseVersion);
        this.context = context;
        // The existence check and the copy both use the folder of the file SQLiteOpenHelper
        // opens, as getDatabasePath reports it.
        this.databasePath = context.getDatabasePath(databaseName).getParent()
                + "/";
        // The checked IOException is turned into an unchecked Error, so the constructor declares
        // no exceptions.
        try {
            createDatabase(databaseName);
        } catch (IOException e) {
            throw new Error("Unable to create database");
        }

        try {

            openDatabase(databaseName);

        } catch (SQLException sqle) {

            throw sqle;

        }
    }

    /**
     * databaseExists() This method verifies whether the database exists
     *
     * @return boolean - exists = true, doesn't exist = false
     */

    private boolean databaseExists(String databaseName) {
        // Existence is tested by opening the file read-only. Any SQLiteException, whether the file
        // is missing or cannot be opened, counts as absent and leads to the asset being copied
        // over it.
        SQLiteDatabase tempDatabase = null;
        boolean databaseExist;

        try {
            String path = databasePath + databaseName;
            tempDatabase = SQLiteDatabase.openDatabase(path,
                    null,
                    SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            Log.d("DBHErrors", "dows not exist");
        }

        if (tempDatabase != null) {
            tempDatabase.close();
        }

        databaseExist = tempDatabase != null;

        return databaseExist;
    }

    private void copyDatabase(String databaseName) throws IOException {

        byte[] buffer = new byte[1024];
        OutputStream osDB = null;
        InputStream isDB = null;


        try {
            isDB = context.getAssets().open(databaseName);
            osDB = new FileOutputStream(databasePath+databaseName);

            int readByte;

            // Bytes are copied through a 1 KB buffer until read returns -1 at the end of the
            // asset.
            while ((readByte = isDB.read(buffer)) > 0) {
                osDB.write(buffer, 0, readByte);
            }
            osDB.close();
            osDB.flush();
            isDB.close();
            Log.i("Database",
                    "New database has been copied to device!");

        } catch (IOException e) {
            // The IOException is logged and rethrown for createDatabase's catch to
            // receive it.
            e.printStackTrace();
            throw e;
        } finally {
            // Both streams are closed on the error path too.
            if (osDB != null)
                osDB.close();
            if (isDB != null)
                isDB.close();
        }
    }

    public void createDatabase(String databaseName) throws IOException {

        Log.d("DBHErrors", "CreatingDBFunction");

        boolean dbExistOnSystem = databaseExists(databaseName);

        if (dbExistOnSystem) {
            Log.d("DBHErrors", "AlreadyExists");
        } else {

            // Opening through the helper creates the database file and its folder before the copy
            // writes there.
            this.getReadableDatabase();
            // That connection is closed before the copy replaces the file, so openDatabase opens
            // the copied file afresh.
            this.close();

            try {

                copyDatabase(databaseName);

            } catch (IOException e) {
                throw new Error("Error copying database");
            }
        }

    }

    public void openDatabase(String dbName) throws SQLException
    {
        // Opening writable is where onCreate or onUpgrade runs, measured against databaseVersion.
        database = this.getWritableDatabase();

        Log.d("DBHErrors", "opened" + database.getVersion());
    }

    /**
     * On success the cursor is returned already on its first row, and the caller must close it.
     * When there are no rows the cursor is closed here and null is returned.
     */
    public Cursor queryFirstRow(String sql) {
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.moveToNext()) {
            return cursor;
        } else {
            cursor.close();
            return null;
        }
    }

    @Override
    public synchronized void close() {

        // The kept handle is closed first, then the helper's own connection.
        if (database != null)
            database.close();
        super.close();
    }

    public void executeSafely(String sql){
        try{
            // Any exception is printed and swallowed. execute below lets it reach the caller.
            database.execSQL(sql);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void execute(String sql) throws Exception {
        database.execSQL(sql);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("DBHErrors", "OnCreate");
        String brandTable = "CREATE TABLE IF NOT EXISTS `Brands` (\n" +
                "\t`id`\tINTEGER,\n" +
                "\t`name`\tTEXT,\n" +
                "\t`slug`\tTEXT,\n" +
                "\tPRIMARY KEY(`id`)\n" +
                ");";
        db.execSQL(brandTable);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("DBHErrors", "OnUpgrade");
        // The steps run in sequence: a file at version 6 gets both tables, while a file at version
        // 7 gets only Indexes.
        if (oldVersion < 7) {
            String brandTable = "CREATE TABLE IF NOT EXISTS `Brands` (\n" +
                    "\t`id`\tINTEGER,\n" +
                    "\t`name`\tTEXT,\n" +
                    "\t`slug`\tTEXT,\n" +
                    "\tPRIMARY KEY(`id`)\n" +
                    ");";
            db.execSQL(brandTable);
        }
        if (oldVersion < 8) {
            String indexTable = "CREATE TABLE IF NOT EXISTS `Indexes` (\n" +
                    "\t`id`\tINTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                    "\t`type`\tTEXT,\n" +
                    "\t`name`\tTEXT,\n" +
                    "\t`description`\tTEXT,\n" +
                    "\t`link`\tTEXT);";
            db.execSQL(indexTable);
        }
        database = null;
    }
}
