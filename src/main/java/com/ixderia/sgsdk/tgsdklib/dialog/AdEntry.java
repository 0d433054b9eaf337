/*
 * Pairs an entry's fixed name and installed flag with a ready flag, the only mutable state, which
 * starts false; TestDialog reads all three to draw the entry's row.
 */
package com.ixderia.sgsdk.tgsdklib.dialog;

/**
 * One ad entry of a placement in TestDialog: its name, whether it is installed, and whether an ad
 * is ready to show.
 */
public final class AdEntry {
    private final String  name;
    private final boolean installed;
    private boolean       ready;

    public AdEntry(String name, boolean installed) {
        this.name = name;
        this.installed = installed;
    }

    public String getName() {
        return name;
    }

    public boolean isInstalled() {
        return installed;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
