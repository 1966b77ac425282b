/*
 * Stand-in for HP VSE management's GUI library (com.hp.vse.ui.glib.StatusIconG),
 * which no package registry serves. Only the members gWLM calls: the
 * nested StatusType.
 */
package com.hp.vse.ui.glib;

/**
 * A status icon of the VSE pages.
 */
public class StatusIconG {

    /**
     * The kinds of status an icon shows, as a closed set of constants
     * compared with ==.
     */
    public static final class StatusType {

        /** Monitoring is off. */
        public static final StatusType DISABLED = new StatusType("DISABLED");
        /** Status not known. */
        public static final StatusType UNKNOWN  = new StatusType("UNKNOWN");
        /** All is well. */
        public static final StatusType NORMAL   = new StatusType("NORMAL");
        /** Information only. */
        public static final StatusType INFO     = new StatusType("INFO");
        /** A warning. */
        public static final StatusType WARNING  = new StatusType("WARNING");
        /** A minor problem. */
        public static final StatusType MINOR    = new StatusType("MINOR");
        /** A major problem. */
        public static final StatusType MAJOR    = new StatusType("MAJOR");
        /** A critical problem. */
        public static final StatusType CRITICAL = new StatusType("CRITICAL");

        private final String name;

        private StatusType(String name) {
            this.name = name;
        }

        /**
         * Returns the status name, e.g. CRITICAL.
         *
         * @return the name
         */
        public String toString() {
            return name;
        }
    }
}
