package ru.mitario.klanz;

import uncommon.app_multidex;

/**
 * The manifest's Application: Android creates it with no arguments, so it hands the module list
 * of this build to app_multidex.
 */
public class KlanzApplication extends app_multidex {
	public KlanzApplication() {
		super(BuildConfig.modules);
	}
}
