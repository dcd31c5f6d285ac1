/*
 * Holds one category row; each column is a string, empty by default.
 */
package com.dralania.ringtoneremix;

public class CategoryClass
{
    String id = "";
    String catName = "";
    String active = "";
    String createdAt = "";
    String updatedAt = "";
    String is_deleted = "";
}
