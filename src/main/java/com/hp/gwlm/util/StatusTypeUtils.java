/*
 * Maps each status type to an integer severity, its position in a fixed ascending array, and back.
 * Comparisons, host-wide maxima and label lookup all use that index.
 */
package com.hp.gwlm.util;

import com.hp.gwlm.ui.events.MxReportedEvents;
import com.hp.gwlm.ui.res.GuiMessageKey;
import com.hp.vse.ui.glib.StatusIconG;

import java.util.Collection;
import java.util.Iterator;

/**
 * Provides functions related to StatusType.
 */
public class StatusTypeUtils {

   // Status types in order of increasing severity
   private static final StatusIconG.StatusType[] SEVERITY_ORDER = {
        StatusIconG.StatusType.DISABLED,
        StatusIconG.StatusType.UNKNOWN,
        StatusIconG.StatusType.NORMAL,
        StatusIconG.StatusType.INFO,
        StatusIconG.StatusType.WARNING,
        StatusIconG.StatusType.MINOR,
        StatusIconG.StatusType.MAJOR,
        StatusIconG.StatusType.CRITICAL,
   };

   /**
    * Must stay index-aligned with SEVERITY_ORDER, since getStatusLabel indexes this array by
    * severity value.
    */
   private static final GuiMessageKey[] SEVERITY_LABELS = {
        GuiMessageKey.EVENTS_TYPE_DISABLED_LABEL,
        GuiMessageKey.EVENTS_TYPE_UNKNOWN_LABEL,
        GuiMessageKey.EVENTS_TYPE_NORMAL_LABEL,
        GuiMessageKey.EVENTS_TYPE_INFORMATIONAL_LABEL,
        GuiMessageKey.EVENTS_TYPE_WARNING_LABEL,
        GuiMessageKey.EVENTS_TYPE_MINOR_LABEL,
        GuiMessageKey.EVENTS_TYPE_MAJOR_LABEL,
        GuiMessageKey.EVENTS_TYPE_CRITICAL_LABEL,
   };

   /**
    * Linear search where the index is the severity, e.g. WARNING gives 4. An unlisted type or null
    * gives 0, the same as DISABLED.
    */
   public static int getSeverityVal(StatusIconG.StatusType type) {
       for (int i=0; i<SEVERITY_ORDER.length; i++) {
           if (SEVERITY_ORDER[i]==type) {
               return i;
           }
       }
       // unable to find status type
       // assume disabled;
       return 0;
   }

   /**
    * Out-of-range indices such as -1 or 8 yield CRITICAL instead of throwing.
    */
   public static StatusIconG.StatusType getStatusType(int idx) {
       if (0<=idx && idx<SEVERITY_ORDER.length) {
           return SEVERITY_ORDER[idx];
       }
       // unable to determine type
       // assume critical.
       return StatusIconG.StatusType.CRITICAL;
   }

   /**
    * Strict: equal severities give false.
    */
   public static boolean statusGreater(
                                    StatusIconG.StatusType s1,
                                    StatusIconG.StatusType s2) {
       return getSeverityVal(s1)>getSeverityVal(s2);
   }

   /**
    * Each element must be a MxReportedEvents.HostEventSummary or the cast throws. An empty
    * collection yields DISABLED.
    */
   public static StatusIconG.StatusType getMaxSeverity(Collection hosts) {
       int maxStatus=0;
       for (Iterator iter=hosts.iterator(); iter.hasNext(); ) {
           MxReportedEvents.HostEventSummary h =
               (MxReportedEvents.HostEventSummary)iter.next();
           int hostSeverity=getSeverityVal(h.getMaxSeverity());
           if (hostSeverity>maxStatus) {
               maxStatus=hostSeverity;
           }
       }
       return SEVERITY_ORDER[maxStatus];
   }

   /**
    * Unlisted types get the DISABLED label through the fallback to 0.
    */
   public static GuiMessageKey getStatusLabel(StatusIconG.StatusType s) {
       return SEVERITY_LABELS[getSeverityVal(s)];
   }

   /**
    * Hands out the internal array itself, so writes by callers change the ordering for every
    * method here.
    */
   public static StatusIconG.StatusType[] getSeverities() {
       return SEVERITY_ORDER;
   }
}
