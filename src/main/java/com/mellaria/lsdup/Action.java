/*
 * Turns one parsed list line into a file operation and carries it out. fromText maps the line's
 * code to a Type, falling back to the preferences default, and for moves it takes the target
 * folder from the preferences unless the extra text names one. act prints progress, deletes or
 * moves the file, and turns any IOException into a failed Result instead of throwing. A move
 * rebuilds the file's full path under the target folder and picks an unused name there.
 */
package com.mellaria.lsdup;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class Action {
  public enum Type {
    ORIGINAL("="),
    DELETE("r"),
    MOVE("m"),
    SKIP("s");

    private final String txt;

    private Type(String actionTxt) {
      txt = actionTxt;
    }

    /**
     * Returns null when no code matches, for instance "d", which the dup sets print for
     * duplicates, so such lines take the default action in Action.fromText.
     */
    public static Type fromText(String actionTxt) {
      Type result = null;

      /*
       * Returns the first match in order of definition.
       */
      for (Type t : Type.values()) {
        if (t.txt.equals(actionTxt)) {
          result = t;
          break;
        }
      }

      return result;
    }
  }

  public static class Result {
    private final boolean success;
    private final String msg;

    public Result(boolean successful, String message) {
      this.success = successful;
      this.msg = message;
    }

    public boolean successful() {
      return success;
    }

    public String message() {
      return msg;
    }
  }

  private static final Result SUCCESSFUL_RESULT = new Result(true, "Success");

  private final Type type;
  private final File file;
  private final File dest;
  /**
   * Not final because fromText sets it after choosing a constructor, so Actions built directly
   * through a constructor keep false.
   */
  private boolean overrideReadOnly;

  public Action(Type actionType, File actionFile) {
    this.type = actionType;
    this.file = actionFile;
    this.dest = null;
  }

  public Action(File actionFile, File moveToFolder) {
    this.type = Type.MOVE;
    this.file = actionFile;
    this.dest = moveToFolder;
  }

  public Result act() {
    Result result = SUCCESSFUL_RESULT;
    try {
      // With --override-read-only, a read-only file is made writable before it is deleted or
      // moved.
      if (overrideReadOnly && (type == Type.DELETE || type == Type.MOVE)) {
        file.setWritable(true);
      }
      switch (type) {
        case ORIGINAL:
          System.out.println("Original file "+file);
          break;
        case DELETE:
          System.out.print("Deleting file "+file+" ... ");
          System.out.flush();
          FileUtils.forceDelete(file);
          System.out.println("done.");

          result = new Result(true, "Deleted " + file.getPath());
          break;
        case MOVE:
          // With no folder from --perform-move or the line, the move fails and the list goes on.
          if (dest == null)
            throw new IOException("No folder to move " + file + " to");
          // Rebuilds the source's full path under dest, then uniqueize picks a free name so an
          // earlier move to the same place is not overwritten.
          File moveDest = concatPaths(dest, file);
          moveDest = uniqueize(moveDest);

          System.out.print("Moving file "+file+" to " + moveDest + " ... ");
          System.out.flush();
          moveFile(file, moveDest);
          System.out.println("done.");

          result = new Result(true, "Moved " + file.getPath());
          break;
        case SKIP:
          System.out.println("Skipping file "+file);
          break;
        default:
          System.err.println("No known action was specified for file "+file);
          break;
      }
    } catch (IOException e) {
      // The message names the constant, e.g. DELETE failed for "a.txt", so the caller can report
      // which step failed and carry on.
      result = new Result(false, type.name() + " failed for \"" + file.getPath() + "\"");
    }

    return result;
  }

  /**
   * Joins base and the full path of extended, turning a drive prefix into a plain folder name.
   * Example: base /backup and C:\data\a.txt give C:/data/a.txt, whose prefix C:/ becomes C, so the
   * result is /backup/C/data/a.txt; for /home/x/a.txt the prefix / strips to nothing, giving
   * /backup/home/x/a.txt.
   */
  private static File concatPaths(File base, File extended){
    String renameBase = FilenameUtils.normalizeNoEndSeparator(base.getPath(), true);

    String renameSuffix = FilenameUtils.normalizeNoEndSeparator(extended.getPath(), true);

    String prefix = FilenameUtils.getPrefix(renameSuffix);
    if (prefix == null) {
      prefix = "";
    }
    else if (!prefix.isEmpty()) {
      renameSuffix = renameSuffix.substring(prefix.length());
      prefix = prefix.replaceAll("\\W", "");
      renameSuffix = FilenameUtils.concat(prefix, renameSuffix);
    }

    return new File(FilenameUtils.concat(renameBase, renameSuffix));
  }

  /**
   * Returns file unchanged if nothing is there; otherwise, for a.txt, it tries a-1.txt, a-2.txt
   * and so on, keeping the extension after the counter, for up to 999998 tries.
   */
  private static File uniqueize(File file) {
    if (! file.exists())
      return file;

    String parent = file.getParent();
    String oldBaseName = FilenameUtils.getBaseName(file.getPath());
    String extension = FilenameUtils.getExtension(file.getPath());
    String suffix = extension.isEmpty() ? "" : "." + extension;
    String newBaseName;
    File newPath = new File(parent, oldBaseName + suffix);
    for (int i = 1; i < 999999 && newPath.exists(); i++) {
      newBaseName = oldBaseName + "-" + i;
      newPath = new File(parent, newBaseName + suffix);
    }

    return newPath;
  }

  private static void moveFile(File origin, File destination) throws IOException
  {
    // These checks only print; a bad origin or an existing destination still reaches
    // FileUtils.moveFile, whose IOException act turns into a failed Result.
    if (origin == null || !origin.isFile()) {
      System.err.println("Cannot move " + origin + " because it is not a real file.");
    }

    if (destination == null)
      System.err.println("Cannot move " + origin + " to a null destination.");

    else if (destination.exists())
      System.err.println("Cannot move " + origin + " to " + destination + " because destination already exists.");

    // Ensure the destination directory or container exists.
    File destParent = destination.getParentFile();
    if (!destParent.exists()) {
      destParent.mkdirs();
    }

    FileUtils.moveFile(origin, destination);
  }

  /**
   * Builds an Action from a list line's code, path and trailing text. Unknown codes fall back to
   * prefs.getDefaultAction(), and overrideReadOnly is copied from prefs for every type.
   */
  public static Action fromText(String actionTxt, String actionFile, String actionExtra, Prefs prefs) {
    Action action = null;

    Type type = Type.fromText(actionTxt);
    if (type == null)
      type = prefs.getDefaultAction();

    File file = new File(actionFile);

    if (type == Type.MOVE) {
      File moveToFolder = prefs.getMoveDir();

      actionExtra = StringUtils.trimToEmpty(actionExtra);
      // The whole trimmed text must match, so it has to start with >. Example: > "/tmp/keep" note
      // yields the folder /tmp/keep; text without a quoted folder keeps the preferences folder.
      Matcher m = Pattern.compile(">\\s*\"(.*?)\"\\s*.*$").matcher(actionExtra);

      if (m.matches()) {
        moveToFolder = new File(m.group(1));
      }

      action = new Action(file, moveToFolder);
    }
    else
      action = new Action(type, file);

    action.overrideReadOnly = prefs.getOverrideReadOnly();
    return action;
  }
}
