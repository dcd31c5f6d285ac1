/*
 * Plain record for one ringtone row. Server fields are kept as strings, and four local flags start
 * false.
 */
package com.dralania.ringtoneremix;

public class RingtoneInfoClass
{
    boolean isSelected = false;
    boolean is_favorite = false;
    boolean is_purchased = false;
    boolean is_downloaded = false;

    /**
     * Empty-string defaults mean a field no caller fills reads as "" rather than null.
     */
    String id = "";
    String ringtoneTitle = "";
    String subTitle = "";
    String catId = "";
    String isFree = "";
    String playid = "";
    String price = "";
    String duration = "";
    String audioImageFile = "";
    String audioFileName = "";
    String noOfDownload = "";
    String active = "";
    String createdAt = "";
    String updatedAt = "";
    String set_as_alarm = "";
    String set_as_ringtone = "";
    String set_as_message = "";
    String ringtoneCode = "";
    String is_deleted = "";
    String ringtoneor = "";
}
