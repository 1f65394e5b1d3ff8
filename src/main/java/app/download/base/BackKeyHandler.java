package app.download.base;

/** A screen that may handle the back key itself. */
public interface BackKeyHandler {
    /** True when the key was handled. */
    boolean onBackPressed();
}
