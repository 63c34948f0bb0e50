package app.net;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database: favourite contacts (backed up to the server) and favourite products.
 */
public class ContactDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "contacts.db";
    private static final int DATABASE_VERSION = 1;

    public ContactDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // uid is the server's id, 0 until backed up; backup stays 0 until the server has the
        // contact, so contacts added without it are sent on the next fetch.
        db.execSQL("CREATE TABLE favorite_contacts ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "uid INTEGER NOT NULL DEFAULT 0, "
                + "name TEXT, "
                + "number TEXT, "
                + "photo_uri TEXT, "
                + "date_added INTEGER NOT NULL DEFAULT 0, "
                + "backup INTEGER NOT NULL DEFAULT 0)");
        // voucher_id is the product's numeric id; last_order is when it was last bought.
        db.execSQL("CREATE TABLE favorites ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "product_id TEXT, "
                + "provider_id TEXT, "
                + "voucher_id INTEGER, "
                + "last_order INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS favorite_contacts");
        db.execSQL("DROP TABLE IF EXISTS favorites");
        onCreate(db);
    }
}
