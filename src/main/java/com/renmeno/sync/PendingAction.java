package com.renmeno.sync;

/**
 * An action with a name, a title and an enabled flag that is run through {@link #execute()}.
 */
public abstract class PendingAction {
    private String name;
    private String title;
    /**
     * False until setEnabled(true).
     */
    private boolean enabled;

    public final String getName() {
        return name;
    }

    public final void setName(String n) {
        name = n;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String t) {
        title = t;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean flag) {
        enabled = flag;
    }

    /**
     * Subclasses do the work here; this class never checks the enabled flag.
     */
    public abstract void execute();
}
