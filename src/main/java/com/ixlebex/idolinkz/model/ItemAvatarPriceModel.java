/*
 * One purchase option for an avatar: an id, a label, a gold price and a period with its unit, all
 * fixed at construction.
 */
package com.ixlebex.idolinkz.model;

public class ItemAvatarPriceModel {
    private String id;
    private String text;
    /**
     * A plain int, so any value, including zero or a negative one, is accepted as given.
     */
    private int priceGold;
    private int period;
    private int periodUnit;

    public ItemAvatarPriceModel(String id, String text, int priceGold, int period, int periodUnit) {
        this.id = id;
        this.text = text;
        this.priceGold = priceGold;
        this.period = period;
        this.periodUnit = periodUnit;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public int getPriceGold() {
        return priceGold;
    }
}
