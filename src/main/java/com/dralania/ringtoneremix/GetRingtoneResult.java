/*
 * Callback told when a ringtone fetch ends, with whether it got values.
 */
package com.dralania.ringtoneremix;

public interface GetRingtoneResult {
    void ringtoneProcessFinished(boolean hasValue);
}
