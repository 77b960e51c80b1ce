/*
 * Maps PurchaseModel objects to rows of PURCHASE_MODEL for greenDAO. bindValues writes an entity
 * into an insert or update statement, and readEntity fills an entity from a cursor row. The key
 * methods tell new entities from stored ones and copy the assigned row id back after an insert.
 * The three text fields and the date follow one column order in Properties, createTable, the binds
 * and the reads. The date crosses into the database as a long of milliseconds.
 */
package com.renvator.vapeassistant.Databases;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO of the PURCHASE_MODEL table; the date is stored as milliseconds. */
public class PurchaseModelDao extends AbstractDao<PurchaseModel, Long> {

    public static final String TABLENAME = "PURCHASE_MODEL";

    /** Columns of the table; DaoConfig reads these fields in order. */
    public static class Properties {
        public static final Property Id = new Property(0, Long.class, "id", true, "_id");
        public static final Property PurchaseType = new Property(1, String.class, "purchaseType", false, "PURCHASE_TYPE");
        public static final Property PurchaseName = new Property(2, String.class, "purchaseName", false, "PURCHASE_NAME");
        public static final Property PurchasePrice = new Property(3, String.class, "purchasePrice", false, "PURCHASE_PRICE");
        /**
         * Declared as Date but held in an INTEGER column; bindValues and readEntity do the
         * conversion.
         */
        public static final Property PurchaseDate = new Property(4, Date.class, "purchaseDate", false, "PURCHASE_DATE");
    }

    public PurchaseModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false the statement fails if the table already exists, so OpenHelper
        // passes false only when it creates a new file.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"PURCHASE_MODEL\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"PURCHASE_TYPE\" TEXT," +
                "\"PURCHASE_NAME\" TEXT," +
                "\"PURCHASE_PRICE\" TEXT," +
                "\"PURCHASE_DATE\" INTEGER);");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, PurchaseModel entity) {
        // Statements are reused, so clearing them makes any field skipped below NULL rather than
        // the previous entity's value.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Type, name and price go to indexes 2, 3 and 4 (i + 2, after _id at index 1).
        String[] values = {entity.getPurchaseType(), entity.getPurchaseName(), entity.getPurchasePrice()};
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                stmt.bindString(i + 2, values[i]);
            }
        }
        Date purchaseDate = entity.getPurchaseDate();
        if (purchaseDate != null) {
            // Index 5 is bound on its own because it holds a long: a Date whose getTime() is 1500
            // is stored as 1500.
            stmt.bindLong(5, purchaseDate.getTime());
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, PurchaseModel entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected PurchaseModel readEntity(Cursor cursor, int offset) {
        PurchaseModel entity = new PurchaseModel();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, PurchaseModel entity, int offset) {
        entity.setId(readKey(cursor, offset));
        entity.setPurchaseType(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPurchaseName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPurchasePrice(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        // Rebuilds the Date from the stored milliseconds, so the 1500 above comes back as new
        // Date(1500); a NULL column gives a null date.
        entity.setPurchaseDate(cursor.isNull(offset + 4) ? null : new Date(cursor.getLong(offset + 4)));
    }

    @Override
    protected Long updateKeyAfterInsert(PurchaseModel entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(PurchaseModel entity) {
        // Null-safe, so a null entity yields no key instead of throwing.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean hasKey(PurchaseModel entity) {
        return entity.getId() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
