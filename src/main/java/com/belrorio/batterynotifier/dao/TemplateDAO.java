package com.belrorio.batterynotifier.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.belrorio.batterynotifier.model.Template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The templates store. Values are bound as parameters; columns, operators and orders come from
 * the callers' own constants.
 */
public class TemplateDAO {
    public static final String DATABASE_NAME = "templates.db";
    public static final String TABLE = "templates";
    /**
     * The schema: one row a template, created on first use.
     */
    static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "category TEXT NOT NULL, level INTEGER NOT NULL DEFAULT 0, fired INTEGER NOT NULL DEFAULT 0, "
            + "type TEXT, path TEXT, text TEXT)";
    static final String LEVEL_CATEGORIES = "category IN ('CHARGING_LEVEL', 'DISCHARGING_LEVEL')";

    private final SQLiteOpenHelper mHelper;

    public TemplateDAO(Context context) {
        mHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(CREATE_TABLE);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * The templates of a category by level, order "ASC" or "DESC".
     */
    public List<Template> getTemplates(String category, String order) {
        List<Template> templates = new ArrayList<>();
        Cursor cursor = mHelper.getReadableDatabase().rawQuery("SELECT id, level, fired, type, path, text FROM "
                + TABLE + " WHERE category = ? ORDER BY level " + order, new String[]{category});
        try {
            while (cursor.moveToNext()) {
                templates.add(new Template(cursor.getLong(0), cursor.getInt(1), cursor.getInt(2),
                        cursor.getString(3), cursor.getString(4), cursor.getString(5)));
            }
        } finally {
            cursor.close();
        }
        return templates;
    }

    /**
     * Sets the column on the level templates whose level compares with the operator (" <= " or
     * " >= ") to level; PLUGGED and UNPLUGGED templates are left alone.
     */
    public void updateAllTemplates(int value, String column, String operator, int level) {
        update(value, column, LEVEL_CATEGORIES + " AND level" + operator + "CAST(? AS INTEGER)", new String[]{String.valueOf(level)});
    }

    public void updateAllTemplates(int value, String column, String[] categories) {
        update(value, column, "category IN (" + TextUtils.join(", ", Collections.nCopies(categories.length, "?")) + ")", categories);
    }

    public void updateTemplate(int value, long id, String column) {
        update(value, column, "id = ?", new String[]{String.valueOf(id)});
    }

    public void close() {
        mHelper.close();
    }

    private void update(int value, String column, String where, String[] args) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        mHelper.getWritableDatabase().update(TABLE, values, where, args);
    }
}
