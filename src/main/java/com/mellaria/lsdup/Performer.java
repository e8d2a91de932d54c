/*
 * Replays a list file as actions. LineToAction reads the file named in Prefs one action ahead and
 * turns each matching line into an Action through Action.fromText. performAll runs the actions in
 * file order and prints the message of each one that fails to stdout. iterator returns that same
 * reader-backed iterator every time, so a Performer can be walked only once, and the reader closes
 * itself at end of file.
 */
package com.mellaria.lsdup;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Performer implements Iterable<Action> {
    private Iterator<Action> parser;

    private Performer(Iterator<Action> actions) {
        parser = actions;
    }

    public static Performer fromList(Prefs prefs) throws FileNotFoundException {
        return new Performer(new LineToAction(prefs));
    }

    public void performAll() {
        for (Action action : this) {
            Action.Result result = action.act();
            // A failed action ends the line that act() began with the reason.
            if (!result.successful()) {
                System.out.println(result.message());
            }
        }
    }

    @Override
    public Iterator<Action> iterator() {
        return parser;
    }

    private static class LineToAction implements Iterator<Action> {
        private final BufferedReader reader;
        private final Prefs prefs;
        private Action futureAction;

        /**
         * Reading the first action here primes the lookahead, so hasNext is a plain null check and
         * next hands back the held action while fetching the following one.
         */
        public LineToAction(Prefs preferences) throws FileNotFoundException {
            this.prefs = preferences;
            this.reader = new BufferedReader(new FileReader(prefs.getPerformFile()));
            this.futureAction = readNextAction();
        }

        @Override
        public boolean hasNext() {
            return futureAction != null;
        }

        @Override
        public Action next() {
            Action currentAction = futureAction;
            futureAction = readNextAction();
            return currentAction;
        }

        @Override
        public void remove() {

        }

        /**
         * One of the letters =, d, r, m or s, optional spaces, a quoted path and any trailing
         * text; the path ends at its first closing quote, so d "a/b.txt" x gives the groups "d",
         * "a/b.txt" and "x".
         */
        private static final String ACTION_PATTERN_TEXT = "([=drms])\\s*\"(.*?)\"\\s*(.*)";
        private static final Pattern ACTION_PATTERN = Pattern.compile(ACTION_PATTERN_TEXT);

        private Action readNextAction() {
            Action result = null;
            // A line that does not parse is skipped, so only the end of the file ends the actions.
            while (result == null) {
                String line = "";
                // Lines are trimmed first, and blank lines and lines starting with # are skipped
                // before parsing.
                while (line.isEmpty() || line.startsWith("#")) {
                    try {
                        line = reader.readLine();
                        if (line == null) {
                            reader.close();
                            return null;
                        }
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    line = line.trim();
                }
                Matcher m = ACTION_PATTERN.matcher(line);
                if (m.matches()) {
                    String actionTxt = m.group(1);
                    String actionFile = m.group(2);
                    String actionExtra = m.group(3);
                    result = Action.fromText(actionTxt, actionFile, actionExtra, prefs);
                }else if (!line.endsWith(" duplicate sets") && !line.endsWith(" duplicate files") && !line.endsWith(" duplicate data")) {
                    System.err.println("Could not parse line: " + line);
                }
            }
            return result;
        }
    }
}
