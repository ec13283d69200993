// Stand-in for the support library's Preference, with the members the app calls: one
// row of a preferences screen, its title and summary.
package android.support.v7.preference;

import android.content.Context;

public class Preference {
    final Context context;
    final String key;
    final CharSequence title;
    CharSequence summary;
    PreferenceScreen parent;

    Preference(Context context, String key, CharSequence title, CharSequence summary) {
        this.context = context;
        this.key = key;
        this.title = title;
        this.summary = summary;
    }

    /** Sets the summary, and redraws the row. */
    public void setSummary(CharSequence summary) {
        this.summary = summary;
        if (parent != null && parent.adapter != null) {
            parent.adapter.notifyDataSetChanged();
        }
    }

    /** A tap on the row. */
    void onClick() {
    }
}
