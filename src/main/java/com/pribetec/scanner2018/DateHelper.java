/*
 * Picks the locale for dates: the device's configured locale when its language is English, Dutch
 * or German, and otherwise a plain English locale.
 */
package com.pribetec.scanner2018;

import android.content.Context;

import java.util.Arrays;
import java.util.Locale;

public class DateHelper {
    static String[] availableLocales = {"en","nl","de"};
    static Locale defaultLocale = new Locale("en");

    public static Locale getLocale(Context context){
        Locale loc = context.getResources().getConfiguration().locale;
        if(Arrays.asList(availableLocales).contains(loc.getLanguage())){
            return loc;
        } else {
            return defaultLocale;
        }
    }
}
