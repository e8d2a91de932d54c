/*
 * Turns the command-line arguments into the program's settings, read back through getters, and
 * supplies the Keep strategies that choose the original in a group of matching files. The
 * constructor registers every option with Apache Commons CLI and parses. On -h it prints help and
 * exits. It then derives, in a fixed order, the list mode, the output or perform file with its
 * default action, the directories, the ignore patterns and the match rules. Keep sorts a group's
 * files with its comparator and takes the first as the single original.
 */
package com.mellaria.lsdup;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.Parser;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class Prefs {
	
	private static final long DEFAULT_MINIMUM = 1;

	/**
	 * COMPARE is chosen when --read-only is given, PERFORM when --perform is given without
	 * --read-only, and SINGLE otherwise.
	 */
	public static enum ListMode {
		PERFORM, COMPARE, SINGLE
	}
	
	private final ListMode mode;
	private final Action.Type defaultAction;
	private final Keep identify;
	private final File listFile;
	private final File performFile;
	private final long minimumBytes;
	private final long maximumBytes;
	private final File moveDir;
	private final List<String> ignorePatterns;
	private final boolean overrideReadOnly;
	private final List<File> readonlyDirs;
	private final List<File> subjectDirs;
	private final boolean namesMustMatch;
	private final boolean contentsMustMatch;
	private final boolean considerFilesize;
	/**
	 * Stays 0 unless considerFilesize is true.
	 */
	private final long sameApproximateSizeBytes;

	public Prefs(String[] args) {
		Options opts = new Options();
		
		// Actions to perform.
		OptionGroup actionGroup = new OptionGroup();
		// Options in one OptionGroup exclude each other; giving two makes parse throw a
		// ParseException, which the constructor rethrows as a RuntimeException.
		Option deleteOpt = new Option(null, "perform-delete", false, "The default action to perform in the --perform file will be to delete all duplicates.");
		actionGroup.addOption(deleteOpt);
		// Unlike the other two actions, this option takes the destination directory as its
		// argument.
		Option moveOpt = new Option(null, "perform-move", true, "The default action to perform in the --perform file will be to move all duplicates to the given directory.");
		actionGroup.addOption(moveOpt);
		Option skipOpt = new Option(null, "perform-nothing", false, "(Default) The default action to perform in the --perform file will be to not do anything to the duplicates.");
		actionGroup.addOption(skipOpt);
		opts.addOptionGroup(actionGroup);
		
		// Comparison methods.
		OptionGroup matchGroup = new OptionGroup();
		Option byContentOnlyOpt = new Option(null, "match-content-only", false, "(Default) Files are equal only if their data match.");
		matchGroup.addOption(byContentOnlyOpt);
		Option byNameOnlyOpt = new Option(null, "match-name-only", false, "Files are equal only if their names match. --approx-size-range may be used as well.");
		matchGroup.addOption(byNameOnlyOpt);
		Option byContentAndNameOpt = new Option(null, "match-content-and-name", false, "Files are equal if their data and names match.");
		matchGroup.addOption(byContentAndNameOpt);
		opts.addOptionGroup(matchGroup);
		
		// Original/Duplicate identification
		Keep.addOpts(opts);
		
		Option helpOpt = new Option("h","help", false, "Print the help contents of the program.");
		opts.addOption(helpOpt);
		
		// Ignore directories matching this pattern.
		OptionBuilder.hasOptionalArgs();
		OptionBuilder.withLongOpt("ignore");
		OptionBuilder.withDescription("Ignore any file or directory matching any of the patterns. * and ? wildcards may be used.");
		// create() builds the option from the static OptionBuilder state set by the calls just
		// above and then resets it, so those calls must stay together and in this order.
		Option ignoreOpt = OptionBuilder.create();
		opts.addOption(ignoreOpt);
		
		Option listOpt = new Option(null, "output", true, "Write the list of duplicates to this file. If not specified, the list will be written to standard output. This list can then be edited and/or used in --perform to perform the actions in the list.");
		opts.addOption(listOpt);
		
		Option performFileOpt = new Option(null, "perform", true, "Perform the directions in the list file.");
		opts.addOption(performFileOpt);
		Option overrideReadOnlyOpt = new Option(null, "override-read-only", false, "when moving or deleting duplicate files, ignore any read-only permissions.");
		opts.addOption(overrideReadOnlyOpt);
		
		
		// Directories containing files we must not make changes to.
		OptionBuilder.hasOptionalArgs();
		OptionBuilder.withLongOpt("read-only");
		OptionBuilder.withDescription("DIR... - All files in these directories are only used for comparison. " +
				"All files will be considered originals, therefore will not be moved or deleted.");
		Option readOnlyOpt = OptionBuilder.create();
		opts.addOption(readOnlyOpt);
		
		// Directories containing files we need to find duplicates of, and which duplicates to take action on.
		OptionBuilder.hasOptionalArgs();
		OptionBuilder.withLongOpt("subjects");
		OptionBuilder.withDescription("DIR... - All files in these directories are compared against the files found in the directories of --read-only." +
				" Any files in this list that are found to match against files from --read-only will marked as duplicates.");
		Option subjectsOpt = OptionBuilder.create();
		opts.addOption(subjectsOpt);
		
		Option sameApproximateSizeBytesOpt = new Option(null, "approx-size-range", true, "[0 or greater] If --match-by-name-only is used in conjunction with this option then same-name files must also be within this many bytes of each other.");
		opts.addOption(sameApproximateSizeBytesOpt);
		
		CommandLine commandLine = null;
		Parser parser = new PosixParser();
		try {
			// With stopAtNonOption set to true, the first token that is not an option and every
			// token after it are kept as plain arguments, which later become extra subject
			// directories.
			commandLine = parser.parse(opts, args, true);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
		
		// Checked right after parsing, so the JVM exits with status 0 before any directory or mode
		// validation runs.
		if (commandLine.hasOption(helpOpt.getLongOpt())) {
			HelpFormatter helpFormatter = new HelpFormatter();
			helpFormatter.printHelp("lsdup [options] [DIRS]", opts);
			System.exit(0);
		}
		
		
		// --read-only outranks --perform when the mode is chosen, and it requires --subjects. With
		// no values given, getOptionValues yields null and getDirs returns an empty list.
		if (commandLine.hasOption(readOnlyOpt.getLongOpt())) {
			if (!commandLine.hasOption(subjectsOpt.getLongOpt()))
				throw new RuntimeException("Must have a \"subjects\" argument if using \"read-only\" argument.");
			mode = ListMode.COMPARE;
			readonlyDirs = getDirs(commandLine.getOptionValues(readOnlyOpt.getLongOpt()));
		} else if (commandLine.hasOption(performFileOpt.getLongOpt())) {
			mode = ListMode.PERFORM;
			readonlyDirs = Collections.emptyList();
		} else {
			mode = ListMode.SINGLE;
			readonlyDirs = Collections.emptyList();
		}
		
		{
			File myListFile = null;
			File myPerformFile = null;
			File myMoveDir = null;
			Action.Type myDefaultAction = null;
			
			// --output wins over --perform. In that case the perform file, the move directory and
			// the default action all stay null. When --perform is given without any perform-*
			// option, the default action is SKIP, as with --perform-nothing.
			if (commandLine.hasOption(listOpt.getLongOpt())) {
				myListFile = new File(commandLine.getOptionValue(listOpt.getLongOpt()));
			} else if (commandLine.hasOption(performFileOpt.getLongOpt())) {
				myPerformFile = new File(commandLine.getOptionValue(performFileOpt.getLongOpt()));
				if (commandLine.hasOption(moveOpt.getLongOpt())) {
					myDefaultAction = Action.Type.MOVE;
					String moveDirPath = commandLine.getOptionValue(moveOpt.getLongOpt());
					if (moveDirPath == null)
						throw new RuntimeException("Must specify where to move the duplicates when \"move\" argument is supplied: --move DIR");
					myMoveDir = new File(moveDirPath);
					// A path that does not exist yet is accepted; only an existing path that is
					// not a directory is rejected.
					if (myMoveDir.exists() && !myMoveDir.isDirectory())
						throw new RuntimeException("The location to move duplicate to is \"" + moveDirPath + "\" which is not a directory.");
				} else if (commandLine.hasOption(deleteOpt.getLongOpt())) {
					myDefaultAction = Action.Type.DELETE;
				} else {
					myDefaultAction = Action.Type.SKIP;
				}
			}			
			
			listFile = myListFile;
			performFile = myPerformFile;
			moveDir = myMoveDir;
			defaultAction = myDefaultAction;
		}
		
		// No option sets these bounds, so every run gets a minimum of 1 byte and a maximum of
		// Long.MAX_VALUE.
		maximumBytes = Long.MAX_VALUE;
		minimumBytes = DEFAULT_MINIMUM;

		// getDirs returns a new ArrayList, so addAll can append to it. For example, "lsdup a b"
		// without --subjects gives null option values, then an empty list, then [a, b]. With no
		// directories at all, the current directory is used.
		subjectDirs = getDirs(commandLine.getOptionValues(subjectsOpt.getLongOpt()));	
		subjectDirs.addAll(getDirs(commandLine.getArgs()));
		if (subjectDirs.isEmpty())
			subjectDirs.add(new File("./"));
		
		identify = Keep.fromCommandLine(commandLine);
		
		if (commandLine.hasOption(ignoreOpt.getLongOpt()))
			ignorePatterns = Arrays.asList(commandLine.getOptionValues(ignoreOpt.getLongOpt()));
		else 
			ignorePatterns = Collections.emptyList();
		
		overrideReadOnly = commandLine.hasOption(overrideReadOnlyOpt.getLongOpt());

		{
			// content-only gives contents=true and names=false, name-only gives the reverse, and
			// content-and-name sets both. With none of them, contents=true, which matches the
			// default marked in the help text.
			boolean myContentsMustMatch = commandLine.hasOption(byContentOnlyOpt.getLongOpt()) || commandLine.hasOption(byContentAndNameOpt.getLongOpt());
			boolean myNamesMustMatch = commandLine.hasOption(byNameOnlyOpt.getLongOpt()) || commandLine.hasOption(byContentAndNameOpt.getLongOpt());
			if (!myContentsMustMatch && !myNamesMustMatch)
				myContentsMustMatch = true;
			
			this.contentsMustMatch = myContentsMustMatch;
			this.namesMustMatch = myNamesMustMatch;
		}
		
		// Only --match-name-only leaves contentsMustMatch false, so the range takes effect only
		// there. For example, "--match-name-only --approx-size-range 100" gives true and 100
		// bytes, while the same range with the default content match is ignored and stays 0. A
		// value that is not a number makes Long.parseLong throw NumberFormatException.
		considerFilesize = commandLine.hasOption(sameApproximateSizeBytesOpt.getLongOpt()) && !contentsMustMatch;
		long mySameApproximateSizeBytes = 0;
		if (considerFilesize) {
			mySameApproximateSizeBytes = Long.parseLong(commandLine.getOptionValue(sameApproximateSizeBytesOpt.getLongOpt()));
		}
		sameApproximateSizeBytes = mySameApproximateSizeBytes;
	}
	
	public ListMode getMode() {
		return this.mode;
	}
	
	public Action.Type getDefaultAction() {
		return this.defaultAction;
	}
	
	public File getListFile() {
		return this.listFile;
	}
	
	public long getMinimumBytes() {
		return this.minimumBytes;
	}
	
	public long getMaximumBytes() {
		return this.maximumBytes;
	}
	
	public File getMoveDir() {
		return this.moveDir;
	}
	
	public List<File> getReadOnlyDirs() {
		return this.readonlyDirs;
	}
	
	public List<File> getSubjectDirs() {
		return this.subjectDirs;
	}
	
	public Keep getIdentify() {
		return this.identify;
	}
	
	public List<String> getIgnorePatterns() {
		return this.ignorePatterns;
	}
	
	public boolean getOverrideReadOnly() {
		return this.overrideReadOnly;
	}
	
	public File getPerformFile() {
		return this.performFile;
	}
	
	public boolean getNamesMustMatch() {
		return this.namesMustMatch;
	}
	
	public boolean getContentsMustMatch() {
		return this.contentsMustMatch;
	}
	
	public boolean getConsiderFilesize() {
		return this.considerFilesize;
	}
	
	public long getSameApproximateSizeBytes() {
		return this.sameApproximateSizeBytes;
	}

	
	/**
	 * A null array, meaning the option is absent, gives an empty list that can still be changed.
	 * Every path must name an existing directory or a RuntimeException is thrown, and the input
	 * order is kept.
	 */
	private static List<File> getDirs(String ... paths) {
		List<File> dirs = new ArrayList<File>();
		if (paths == null)
			return dirs;
		for (String path : paths) {
			File dir = new File(path);
			if (!dir.isDirectory())
				throw new RuntimeException("Not a directory: " + path);
			dirs.add(dir);
		}
		return dirs;
	}
	
	/**
	 * Counts separators after normalizing to '/' and dropping one leading '/', so absolute and
	 * relative forms agree. For example, "/a/b/c.txt" becomes "a/b/c.txt", which gives 2. A path
	 * such as "../a/c.txt" cannot be normalized and is counted with only its separators changed.
	 */
	private static int getNumParents(String path) {
		String normPath = FilenameUtils.normalize(path, true);
		if (normPath == null)
			normPath = FilenameUtils.separatorsToUnix(path);
		if (normPath.startsWith("/"))
			normPath = normPath.substring(1);
		return StringUtils.countMatches(normPath, "/");
	}
	
	/**
	 * Each constant pairs an option name and help text with a comparator that sorts the preferred
	 * original first.
	 */
	public static enum Keep {
		EARLIEST_MODIFIED("keep-modified-oldest", "The duplicate that is earliest modified will be considered original.", new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				// Math.signum reduces the long difference to -1, 0 or 1 before the cast, so a
				// large gap cannot be cut down to a wrong int. Equal times fall back to
				// File.compareTo, which gives a fixed order for ties.
				int comp = (int) Math.signum(o1.lastModified() - o2.lastModified());
				if (comp == 0)
					comp = o1.compareTo(o2);
				return comp;
			}
		}),
		LATEST_MODIFIED("keep-modified-latest", "The duplicate that is latest modified will be considered original.", new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				// The operands and the tie-break are both swapped, so this order is the exact
				// reverse of EARLIEST_MODIFIED.
				int comp = (int) Math.signum(o2.lastModified() - o1.lastModified());
				if (comp == 0)
					comp = o2.compareTo(o1);
				return comp;
			}
		}),
		LEAST_PARENTS("keep-parents-fewest", "The duplicate that has the least parents will be considered original.", new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				// For example, "a/b/c.txt" counts 2 and "c.txt" counts 0, so diff is 2 and "c.txt"
				// sorts first.
				int o1Parents = getNumParents(o1.getPath());
				int o2Parents = getNumParents(o2.getPath());
				int diff = o1Parents - o2Parents;
				if (diff == 0)
					diff = o1.compareTo(o2);
				return diff;
			}
		}),
		MOST_PARENTS("keep-parents-greatest", "The duplicate that has the most parents will be considered original.", new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				int o1Parents = getNumParents(o1.getPath());
				int o2Parents = getNumParents(o2.getPath());
				int diff = o2Parents - o1Parents;
				if (diff == 0)
					diff = o2.compareTo(o1);
				return diff;
			}
		}),
		SHORTEST_PATH("keep-path-shortest","The duplicate that has the shortest relative path will be considered original.", new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				// Uses the length of the path exactly as held by the File, not a resolved one. For
				// example, "x/ab" (4) sorts before "x/abc" (5).
				int diff = o1.getPath().length() - o2.getPath().length();
				if (diff == 0)
					diff = o1.compareTo(o2);
				return diff;
			}
		}),
		LONGEST_PATH("keep-path-longest","The duplicate that has the longest relative path will be considered original.", new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				int diff = o2.getPath().length() - o1.getPath().length();
				if (diff == 0)
					diff = o2.compareTo(o1);
				return diff;
			}
		});

		/**
		 * Used by description() to mark the help line and by fromCommandLine when no keep option
		 * is given.
		 */
		private static final Keep DEFAULT = EARLIEST_MODIFIED;
		
		private final String longOpt;
		private final String desc;
		private final Comparator<File> comp;

		private Keep(String longOption, String description, Comparator<File> sort) {
			this.longOpt = longOption;
			this.desc = description;
			this.comp = sort;
		}

		/**
		 * The group must hold at least one file, since subList(0, 1) on an empty list throws
		 * IndexOutOfBoundsException. Both sublists are views of the sorted copy, so exactly one
		 * file is the original and all the others are duplicates.
		 */
		public DupSet identify(FileSet group) {
			String hashcode = group.id();
			List<File> files = new ArrayList<File>(group); // Make copy, because we're going to sort them.
			Collections.sort(files, comp);
			List<File> originals = files.subList(0, 1);
			List<File> duplicates = files.subList(1, files.size());
			// A group id of exactly 40 characters gives a HashDupSet that carries the id; any
			// other length gives an ApproxDupSet without it.
			if (hashcode.length() == 40)
				return new HashDupSet(hashcode, originals, duplicates);
			return new ApproxDupSet(originals, duplicates);
		}
		
		public static void addOpts(Options opts) {
			OptionGroup keepGroup = new OptionGroup();
			// Each constant becomes a flag without an argument, and all of them share one group,
			// so at most one can appear on a parsed command line.
			for (Keep id : Keep.values())
				keepGroup.addOption(new Option(null, id.longOpt, false, id.description()));
			opts.addOptionGroup(keepGroup);
		}

		public String description() {
			return (this == DEFAULT ? "(Default) " : "") + desc;
		}

		/**
		 * Scans every constant for its flag and throws if more than one is set. When none is set,
		 * it returns DEFAULT (EARLIEST_MODIFIED).
		 */
		public static Keep fromCommandLine(CommandLine commandLine) {
			Keep choice = null;
			for (Keep id : Keep.values()) {
				if (commandLine.hasOption(id.longOpt)) {
					if (choice != null)
						throw new RuntimeException("More than one identify was found. Only one identify may be specified.");
					choice = id;
				}
			}
			if (choice == null)
				choice = DEFAULT;
			return choice;
		}
		
	}
}
