/*
 * Converts java.util.Date to and from JSON strings for Gson. FACTORY creates an adapter only when
 * the requested raw type is exactly Date. On read, the adapter tries each entry of dateFormats in
 * order. If none matches, it parses the text as ISO 8601 inline and reports any failure as
 * JsonSyntaxException. On write, it always formats with the first entry. Both directions lock the
 * adapter instance, because the DateFormat objects in the list keep mutable parse state.
 */
package com.google.gson.internal.bind;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.JavaVersion;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import isodate.IsoDateParser;

import java.text.DateFormat;
import java.io.IOException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public final class DateTypeAdapter extends TypeAdapter {
   /**
    * Returning null for any other type tells Gson this factory does not handle it, so other
    * factories are tried.
    */
   public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
      @Override
      public final TypeAdapter create(Gson gson, TypeToken type) {
         TypeAdapter adapter;
         if (type.getRawType() == Date.class) {
            adapter = new DateTypeAdapter();
         } else {
            adapter = null;
         }

         return adapter;
      }
   };
   /**
    * Order matters: read tries entries front to back, and write uses only index 0, which is always
    * the US medium format.
    */
   public final ArrayList<DateFormat> dateFormats = new ArrayList<>();

   public DateTypeAdapter() {
      Locale locale = Locale.US;
      this.dateFormats.add(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale));
      // The default-locale format is added only when the default locale differs from US, which
      // avoids a duplicate entry.
      if (!Locale.getDefault().equals(locale)) {
         this.dateFormats.add(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM));
      }

      // This explicit US pattern accepts text such as "Jan 5, 2020 3:04:05 PM" on runtimes where
      // the built-in medium format uses a different pattern.
      if (JavaVersion.isJava9OrLater()) {
         this.dateFormats.add(new SimpleDateFormat("MMM d, yyyy h:mm:ss a", locale));
      }
   }

   @Override
   public final Object read(JsonReader reader) throws IOException {
      // A JSON null is consumed with nextNull and yields null. Any other token is read as a string.
      if (reader.peek() != JsonToken.NULL) {
         String text = reader.nextString();
         synchronized (this) {
            for (DateFormat format : this.dateFormats) {
               try {
                  // The first format that parses wins. A ParseException only moves the loop to the
                  // next format.
                  return format.parse(text);
               } catch (ParseException ignored) {
               }
            }

            // None of the formats matched; fall back to ISO 8601 parsing
            ParsePosition position = new ParsePosition(0);
            try {
               // The index is always 0 here. The fields are fixed-width: a 4-digit year, an
               // optional '-', a 2-digit month, an optional '-', then a 2-digit day. For
               // "2020-03-15", the dash at 4 moves the month start to 5, the day starts at 8, and
               // end becomes 10.
               int index = position.getIndex();
               int monthStart = index + 4;
               int year = IsoDateParser.parseDigits(index, monthStart, text);
               if (IsoDateParser.hasCharAt('-', monthStart, text)) {
                  monthStart = index + 5;
               }

               int dayStart = monthStart + 2;
               int month = IsoDateParser.parseDigits(monthStart, dayStart, text);
               if (IsoDateParser.hasCharAt('-', dayStart, text)) {
                  dayStart = monthStart + 3;
               }

               int end = dayStart + 2;
               int day = IsoDateParser.parseDigits(dayStart, end, text);
               boolean hasTime = IsoDateParser.hasCharAt('T', end, text);
               // With no 'T' and nothing after the day, the result is midnight in the default time
               // zone. The month is reduced by one because Calendar months start at 0.
               if (!hasTime && text.length() <= end) {
                  Calendar calendar = new GregorianCalendar(year, month - 1, day);
                  position.setIndex(end);
                  return calendar.getTime();
               }

               int hour = 0;
               int minutes = 0;
               int seconds = 0;
               int millis = 0;
               // The hour starts at dayStart+3, which skips the 'T'. For "2020-03-15T10:20:30.5Z",
               // the hour is read from 11 to 13, the ':' at 13 puts minutes at 14, and the ':' at
               // 16 puts seconds at 17.
               if (hasTime) {
                  int minuteStart = dayStart + 5;
                  hour = IsoDateParser.parseDigits(dayStart + 3, minuteStart, text);
                  if (IsoDateParser.hasCharAt(':', minuteStart, text)) {
                     minuteStart = dayStart + 6;
                  }

                  int secondStart = minuteStart + 2;
                  minutes = IsoDateParser.parseDigits(minuteStart, secondStart, text);
                  if (IsoDateParser.hasCharAt(':', secondStart, text)) {
                     secondStart = minuteStart + 3;
                  }

                  end = secondStart;
                  // Seconds are optional: if the next character is 'Z', '+' or '-', seconds stay 0
                  // and the zone is read from secondStart.
                  if (text.length() > secondStart) {
                     char next = text.charAt(secondStart);
                     if (next != 'Z' && next != '+' && next != '-') {
                        int secondEnd = secondStart + 2;
                        seconds = IsoDateParser.parseDigits(secondStart, secondEnd, text);
                        // Leap seconds are clamped to 59
                        if (seconds > 59 && seconds < 63) {
                           seconds = 59;
                        }

                        end = secondEnd;
                        if (IsoDateParser.hasCharAt('.', secondEnd, text)) {
                           // fractionStart skips the two second digits and the dot. The scan then
                           // runs past every following digit so that end lands after the whole
                           // fraction.
                           int fractionStart = secondStart + 3;
                           int fractionEnd = secondStart + 4;
                           while (fractionEnd < text.length()) {
                              char digit = text.charAt(fractionEnd);
                              if (digit < '0' || digit > '9') {
                                 break;
                              }

                              fractionEnd++;
                           }

                           // Only the first three fraction digits are used as milliseconds
                           int parseEnd = Math.min(fractionEnd, secondStart + 6);
                           // Capping parseEnd at secondStart+6 keeps at most three digits. So ".5"
                           // reads as 5 and is scaled to 500 ms, while ".123456" gives 123 ms and
                           // the remaining digits are skipped.
                           millis = IsoDateParser.parseDigits(fractionStart, parseEnd, text);
                           int digitCount = parseEnd - fractionStart;
                           if (digitCount == 1) {
                              millis *= 100;
                           } else if (digitCount == 2) {
                              millis *= 10;
                           }

                           end = fractionEnd;
                        }
                     }
                  }
               }

               // A time part must carry a zone; only the date-only form returned earlier may omit
               // it.
               if (text.length() <= end) {
                  throw new IllegalArgumentException("No time zone indicator");
               }

               char indicator = text.charAt(end);
               TimeZone timeZone = IsoDateParser.UTC;
               int parsedEnd;
               if (indicator == 'Z') {
                  parsedEnd = end + 1;
               } else if (indicator == '+' || indicator == '-') {
                  // The rest of the string is treated as the offset. A short offset such as "+05"
                  // (length 3) is padded to "+0500".
                  String offsetText = text.substring(end);
                  if (offsetText.length() < 5) {
                     offsetText = offsetText + "00";
                  }

                  parsedEnd = end + offsetText.length();
                  // A zero offset keeps the UTC zone without looking up a zone id.
                  if (!"+0000".equals(offsetText) && !"+00:00".equals(offsetText)) {
                     String timeZoneId = "GMT" + offsetText;
                     timeZone = TimeZone.getTimeZone(timeZoneId);
                     String actualId = timeZone.getID();
                     // TimeZone.getTimeZone falls back to GMT for ids it cannot parse, so the
                     // resolved id is compared with the requested one. Colons are removed so that
                     // "GMT+0530", which resolves to "GMT+05:30", still matches.
                     if (!actualId.equals(timeZoneId) && !actualId.replace(":", "").equals(timeZoneId)) {
                        throw new IndexOutOfBoundsException("Mismatching time zone indicator: "
                           + timeZoneId + " given, resolves to " + timeZone.getID());
                     }
                  }
               } else {
                  throw new IndexOutOfBoundsException("Invalid time zone indicator '" + indicator + "'");
               }

               Calendar calendar = new GregorianCalendar(timeZone);
               // Non-lenient mode makes out-of-range fields, such as month 13, fail with
               // IllegalArgumentException when getTime runs, and that failure is caught below.
               calendar.setLenient(false);
               calendar.set(Calendar.YEAR, year);
               calendar.set(Calendar.MONTH, month - 1);
               calendar.set(Calendar.DAY_OF_MONTH, day);
               calendar.set(Calendar.HOUR_OF_DAY, hour);
               calendar.set(Calendar.MINUTE, minutes);
               calendar.set(Calendar.SECOND, seconds);
               calendar.set(Calendar.MILLISECOND, millis);
               position.setIndex(parsedEnd);
               return calendar.getTime();
            } catch (IndexOutOfBoundsException | IllegalArgumentException cause) {
               String quoted;
               if (text == null) {
                  quoted = null;
               } else {
                  quoted = "\"" + text + "\"";
               }

               String message = cause.getMessage();
               String detail;
               if (message != null && !message.isEmpty()) {
                  detail = message;
               } else {
                  detail = "(" + cause.getClass().getName() + ")";
               }

               ParseException parseException = new ParseException(
                  "Failed to parse date [" + quoted + "]: " + detail, position.getIndex());
               parseException.initCause(cause);
               throw new JsonSyntaxException(text, parseException);
            }
         }
      }

      // A JSON null is consumed here so the reader advances, and it maps to a null Date.
      reader.nextNull();
      return null;
   }

   @Override
   public final void write(JsonWriter writer, Object value) throws IOException {
      // A non-Date value fails this cast with ClassCastException.
      Date date = (Date) value;
      synchronized (this) {
         if (date == null) {
            writer.nullValue();
         } else {
            // Using entry 0 always produces the US medium format, so the output does not depend on
            // the device locale and read can parse it with its first format.
            writer.value(this.dateFormats.get(0).format(date));
         }
      }
   }
}
