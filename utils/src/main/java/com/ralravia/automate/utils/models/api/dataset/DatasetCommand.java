/*
 * Carries one requested Command for a dataset; command stays null until setCommand is called.
 */
package com.ralravia.automate.utils.models.api.dataset;

public class DatasetCommand {
  private Command command;

  public enum Command {
    FINALIZE,
    HIDE,
    SHOW,
    ARCHIVE,
    UNARCHIVE,
    EXPIRE
  }

  public Command getCommand() {
    return command;
  }

  public void setCommand(Command command) {
    this.command = command;
  }
}
