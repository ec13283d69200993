/*
 * Preference fragment whose single overridden method has an empty body, so it adds no behaviour.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
  @Override
  public final void a() {

  }
}
