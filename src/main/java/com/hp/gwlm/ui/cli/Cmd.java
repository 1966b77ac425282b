package com.hp.gwlm.ui.cli;

/**
  * Common interface seen by all commands.
  */
interface Cmd {

    static final String NL = System.getProperty("line.separator", "\n");

    /**
     * Perform any interactions with user prior to execution.
     * e.g. confirmation input or parameter selection.
     * @return undo information
     */
    public String setup();

    /**
     * Execute the command
     */
    public void execute();
}
