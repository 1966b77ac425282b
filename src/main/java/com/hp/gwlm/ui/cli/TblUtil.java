package com.hp.gwlm.ui.cli;

import java.text.DecimalFormat;

//helper class for displaying a simple table

class TblUtil {

    // pad/truncate and left-justify
    static String pad(String inStr, int len) {
        StringBuffer sbuf = new StringBuffer();
        if (inStr.length() > len) inStr = inStr.substring(0,len);
        sbuf.append(inStr);
        for (int i=0; i<len-inStr.length(); i++)
            sbuf.append(' ');
        return sbuf.toString();
    }

    // pad/truncate and right-justify
    static String justify(String inStr, int len) {
        StringBuffer sbuf = new StringBuffer();
        if (inStr.length() > len) inStr = inStr.substring(0,len);
        for (int i=0; i<len-inStr.length(); i++)
            sbuf.append(' ');
        sbuf.append(inStr);
        return sbuf.toString();
    }

    // convenience wrapper for formatting a number with a given pattern
    static String formatDecimal(String pattern, double num) {
        DecimalFormat format = new DecimalFormat(pattern);
        return format.format(num);
    }
}
