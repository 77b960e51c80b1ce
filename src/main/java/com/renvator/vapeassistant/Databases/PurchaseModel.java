/*
 * Holds one purchase row as PurchaseModelDao reads and writes it. The id stays null until the
 * entity is inserted, when the DAO stores the assigned row id through setId.
 */
package com.renvator.vapeassistant.Databases;

import java.util.Date;

/** A vape purchase: its category (type), name, price and date. */
public class PurchaseModel {
    private Long id;
    private String purchaseType;
    private String purchaseName;
    /**
     * Kept as a String and stored in a TEXT column, so no numeric parsing happens here.
     */
    private String purchasePrice;
    /**
     * Stored by the DAO as the milliseconds of getTime(). The getter returns this same Date
     * object, not a copy.
     */
    private Date purchaseDate;

    /**
     * Used by PurchaseModelDao.readEntity, which fills the fields from a cursor afterwards.
     */
    public PurchaseModel() {
    }

    /**
     * Leaves the id null, so inserting this entity lets SQLite pick the row id.
     */
    public PurchaseModel(String purchaseType, String purchaseName, String purchasePrice,
                         Date purchaseDate) {
        this(null, purchaseType, purchaseName, purchasePrice, purchaseDate);
    }

    public PurchaseModel(Long id, String purchaseType, String purchaseName, String purchasePrice,
                         Date purchaseDate) {
        this.id = id;
        this.purchaseType = purchaseType;
        this.purchaseName = purchaseName;
        this.purchasePrice = purchasePrice;
        this.purchaseDate = purchaseDate;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPurchaseType() {
        return purchaseType;
    }

    public void setPurchaseType(String purchaseType) {
        this.purchaseType = purchaseType;
    }

    public String getPurchaseName() {
        return purchaseName;
    }

    public void setPurchaseName(String purchaseName) {
        this.purchaseName = purchaseName;
    }

    public String getPurchasePrice() {
        return purchasePrice;
    }

    public void setPurchasePrice(String purchasePrice) {
        this.purchasePrice = purchasePrice;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(Date purchaseDate) {
        this.purchaseDate = purchaseDate;
    }
}
