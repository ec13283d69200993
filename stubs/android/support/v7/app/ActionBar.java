// Stand-in for the support library's ActionBar, under the setter names the app calls;
// hands on to the framework's android.app.ActionBar.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Shows the bar. */
    public void show() {
        actionBar.show();
    }

    /** Sets nothing of its own here. */
    public void b() {
    }

    /** Shows Home as an Up arrow. */
    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        actionBar.setDisplayHomeAsUpEnabled(enabled);
    }

    /** Shows the title. */
    public void setDisplayShowTitleEnabled(boolean enabled) {
        actionBar.setDisplayShowTitleEnabled(enabled);
    }

    /** Shows the home icon. */
    public void setDisplayShowHomeEnabled(boolean enabled) {
        actionBar.setDisplayShowHomeEnabled(enabled);
    }

    /** Sets the title from a string resource. */
    public void setTitle(int resId) {
        actionBar.setTitle(resId);
    }
}
