package com.pribetec.scanner2018.Database;

import android.arch.persistence.room.TypeConverter;

import java.util.Date;

public class Converters {

    /**
     * Transforms a Long into a Date
     */
    @TypeConverter
    public static Date fromTimestamp(Long value) {
        // Null stays null in both directions, so nullable date columns remain null. Values are
        // milliseconds since the epoch; for example, 1500 becomes 1.5 seconds after it.
        return value == null ? null : new Date(value);
    }

    /**
     * Transforms a Date into a Long (timestamp)
     */
    @TypeConverter
    public static Long dateToTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }
}
