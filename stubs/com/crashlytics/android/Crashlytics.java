// Stand-in for Crashlytics' crash reporting kit, which no registry here serves. It reports nothing;
// it only has the member that LoadingActivity calls.
package com.crashlytics.android;

/**
 * Has no methods, unlike the real Crashlytics, which has logException and log.
 */
public class Crashlytics {
}
