/*
 * Converts between Date and epoch milliseconds for Room columns. For example, the value 1500
 * becomes a Date 1500 ms after the epoch and back again.
 */
package re.notifica.database.converter;

import androidx.room.TypeConverter;

import java.util.Date;

/**
 * Stores dates as milliseconds since the epoch; null stays null both ways.
 */
public class DateConverter {

    @TypeConverter
    public static Date toDate(Long timestamp) {
        return timestamp == null ? null : new Date(timestamp);
    }

    @TypeConverter
    public static Long toTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }
}
