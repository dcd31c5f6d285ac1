/*
 * Callback receiving the tone type that was set and the caller's item position.
 */
package com.dralania.ringtoneremix;

public interface SetAsResult {
    void setAsResult(String type, int position);
}
