package com.hp.gwlm.ui.advrep;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formats of the configuration reports.
 */
public final class AdvRepFormats {

    private AdvRepFormats() {
    }

    /**
     * @return the date as year-month-day hour:minute:second and time zone,
     *         separated by white space, e.g. "2007-03-14 15:09:26 PDT"
     */
    public static String date2ymdhmszWWS(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(date);
    }
}
