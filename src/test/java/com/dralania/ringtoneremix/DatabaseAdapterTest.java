/*
 * Checks on a Robolectric database that a purchase mark set by SKU survives a later upsert of the
 * same id. The other row must stay unpurchased, and both rows must stay listed.
 */
package com.dralania.ringtoneremix;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseAdapterTest {
    /**
     * Builds a ringtone that getRingtoneList includes (active "1", is_deleted "0"), with playid
     * set to "sku_" plus the id, for example "sku_2" for id "2".
     */
    static RingtoneInfoClass ringtone(String id, String title) {
        RingtoneInfoClass ringtone = new RingtoneInfoClass();
        ringtone.id = id;
        ringtone.ringtoneTitle = title;
        ringtone.playid = "sku_" + id;
        ringtone.active = "1";
        ringtone.is_deleted = "0";
        return ringtone;
    }

    @Test
    public void updateKeepsThePurchaseMarkThatPurchasesSet() {
        DatabaseAdapter db = new DatabaseAdapter(Host.app()).open();
        db.insertOrUpdateRingtone(ringtone("1", "One"));
        db.insertOrUpdateRingtone(ringtone("2", "Two"));
        db.open();
        db.updateRingtonePurchase("sku_2");
        // Re-saves id 2 after its purchase. The update path runs, so the title changes while the
        // mark must stay.
        db.insertOrUpdateRingtone(ringtone("2", "Two again"));

        Cursor notPurchased = db.getNotPurchasedRingtone();
        assertEquals(1, notPurchased.getCount());
        notPurchased.moveToFirst();
        assertEquals("1", notPurchased.getString(notPurchased.getColumnIndex("id")));
        // Row 1 was never marked, so it reads the schema default.
        assertEquals("false", notPurchased.getString(notPurchased.getColumnIndex("is_purchased")));
        Cursor two = db.getRingtone("2");
        two.moveToFirst();
        assertEquals("Two again", two.getString(two.getColumnIndex("ringtoneTitle")));
        assertEquals("true", two.getString(two.getColumnIndex("is_purchased")));
        // The purchase and re-save add no rows, so both ringtones are still listed.
        assertEquals(2, db.getRingtoneList().getCount());
        db.close();
    }
}
