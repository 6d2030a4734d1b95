/*
 * Realm model for the current show's name and a flag that, as the tests show, makes the main
 * screen's bar read radio on demand and open podcasts instead of the live section.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * The show on air now, kept as a single Realm row.
 */
public class OnAir extends RealmObject {

    private String name;
    private boolean goToOnDemand;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isGoToOnDemand() {
        return goToOnDemand;
    }

    public void setGoToOnDemand(boolean goToOnDemand) {
        this.goToOnDemand = goToOnDemand;
    }
}
