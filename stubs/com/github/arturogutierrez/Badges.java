// Stand-in for the launcher badge library (outside code that no registry serves): tells the device's launcher the
// app's badge count by the broadcast android.intent.action.BADGE_COUNT_UPDATE.
package com.github.arturogutierrez;

import android.content.Context;
import android.content.Intent;

public class Badges {
    public static void setBadge(Context context, int count) throws BadgesNotSupportedException {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        if (context.getPackageManager().resolveActivity(home, 0) == null) {
            throw new BadgesNotSupportedException("No launcher on this device to show a badge");
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badge.putExtra("badge_count", count);
        badge.putExtra("badge_count_package_name", context.getPackageName());
        badge.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        context.sendBroadcast(badge);
    }
}
