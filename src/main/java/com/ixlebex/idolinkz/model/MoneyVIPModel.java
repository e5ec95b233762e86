/*
 * A VIP purchase option whose id, amount and duration text come from the constructor; period and
 * period unit are set afterwards and default to zero.
 */
package com.ixlebex.idolinkz.model;

public class MoneyVIPModel {
    private String id;
    /**
     * An int amount, so fractional sums cannot be represented.
     */
    private int sum;
    private String duration;
    private int period;
    private int periodUnit;

    public MoneyVIPModel(String id, int sum, String duration) {
        this.id = id;
        this.sum = sum;
        this.duration = duration;
    }

    public String getId() {
        return id;
    }

    public int getSum() {
        return sum;
    }

    public String getDuration() {
        return duration;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public void setPeriodUnit(int periodUnit) {
        this.periodUnit = periodUnit;
    }
}
