/*
 * A plain mutable holder for a donation state: an int paid and two flags, basic and advanced. Each
 * has a getter and setter, and nothing links their values.
 */
package com.peldavik.center.model;

public class DonationInfo {
    private int paid;
    private boolean basic;
    private boolean advanced;

    public int getPaid() {
        return paid;
    }

    public void setPaid(int paid) {
        this.paid = paid;
    }

    public boolean isBasic() {
        return basic;
    }

    public void setBasic(boolean basic) {
        this.basic = basic;
    }

    public boolean isAdvanced() {
        return advanced;
    }

    public void setAdvanced(boolean advanced) {
        this.advanced = advanced;
    }
}
