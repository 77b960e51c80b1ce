/*
 * Maps FlavourModel objects to rows of FLAVOUR_MODEL for greenDAO. bindValues writes an entity's
 * fields into an insert or update statement, and readEntity fills an entity from a cursor row. The
 * key methods let the base DAO tell new entities from stored ones and copy the assigned row id
 * back after an insert. Column order is fixed in three places that must agree: the Properties
 * ordinals, the createTable column list, and the bind indexes and cursor offsets.
 */
package com.renvator.vapeassistant.Databases;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO of the FLAVOUR_MODEL table. */
public class FlavourModelDao extends AbstractDao<FlavourModel, Long> {

    public static final String TABLENAME = "FLAVOUR_MODEL";

    /** Columns of the table; DaoConfig reads these fields in order. */
    public static class Properties {
        /**
         * Ordinal plus one is the bind index and the ordinal is the cursor offset: FlavourDensity,
         * ordinal 3, is bound at index 4 and read at offset + 3.
         */
        public static final Property Id = new Property(0, Long.class, "id", true, "_id");
        public static final Property FlavourManufacturer = new Property(1, String.class, "flavourManufacturer", false, "FLAVOUR_MANUFACTURER");
        public static final Property FlavourName = new Property(2, String.class, "flavourName", false, "FLAVOUR_NAME");
        public static final Property FlavourDensity = new Property(3, String.class, "flavourDensity", false, "FLAVOUR_DENSITY");
        public static final Property FlavourDropsPerMl = new Property(4, String.class, "flavourDropsPerMl", false, "FLAVOUR_DROPS_PER_ML");
    }

    public FlavourModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // Density and drops per ml are kept as TEXT, so they come back as the strings that were
        // stored. With ifNotExists false the statement fails if the table already exists.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"FLAVOUR_MODEL\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"FLAVOUR_MANUFACTURER\" TEXT," +
                "\"FLAVOUR_NAME\" TEXT," +
                "\"FLAVOUR_DENSITY\" TEXT," +
                "\"FLAVOUR_DROPS_PER_ML\" TEXT);");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, FlavourModel entity) {
        // greenDAO reuses statements, so without this a field skipped below would keep the
        // previous entity's bound value instead of becoming NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id leaves column 1 NULL so SQLite assigns the next row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Array order is column order. Index i + 2 skips _id, so the manufacturer goes to index 2
        // and drops per ml to index 5.
        String[] values = {entity.getFlavourManufacturer(), entity.getFlavourName(),
                entity.getFlavourDensity(), entity.getFlavourDropsPerMl()};
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                stmt.bindString(i + 2, values[i]);
            }
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, FlavourModel entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected FlavourModel readEntity(Cursor cursor, int offset) {
        FlavourModel entity = new FlavourModel();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, FlavourModel entity, int offset) {
        entity.setId(readKey(cursor, offset));
        entity.setFlavourManufacturer(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFlavourName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFlavourDensity(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setFlavourDropsPerMl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected Long updateKeyAfterInsert(FlavourModel entity, long rowId) {
        // Writes the new row id into the entity so later updates and deletes address this row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(FlavourModel entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean hasKey(FlavourModel entity) {
        return entity.getId() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
