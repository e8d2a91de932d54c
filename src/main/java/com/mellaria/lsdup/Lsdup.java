/*
 * Finds duplicate files and either lists them or, in perform mode, hands a saved list to
 * Performer. run dispatches on the mode. Single mode looks for duplicates among the subject
 * directories. Compare mode looks for subject files that duplicate files in the read-only
 * directories. Both walk the directories into one FileSets, then narrow it through a chain of
 * Partitioners (file name, approximate size, exact length, SHA1 of contents), each switched on by
 * a Prefs flag, and prune unmatched sets before each costlier step. The surviving groups become
 * DupSets, which are sorted and printed with totals, while progress messages go to stderr through
 * echo.
 */
package com.mellaria.lsdup;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;

public class Lsdup {
    public static void main(String[] args) {
        // Prefs is built straight from the command-line arguments, and a single run call then does
        // all the work on this instance.
        new Lsdup(new Prefs(args)).run();
    }

    /**
     * Configuration read by every step, including the instance partitioner groupApproxSize, which
     * needs the size range from it.
     */
    private final Prefs prefs;

    public Lsdup(Prefs dupPrefs) {
        prefs = dupPrefs;
    }

    /**
     * At most one branch runs, and a mode matching none of the three does nothing. In perform mode
     * a missing list file comes out as an unchecked exception wrapping the FileNotFoundException.
     */
    public void run() {
        if (prefs.getMode() == Prefs.ListMode.PERFORM) {
            try {
                Performer.fromList(prefs).performAll();
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        } else if (prefs.getMode() == Prefs.ListMode.SINGLE) {
            runSingle();
        } else if (prefs.getMode() == Prefs.ListMode.COMPARE) {
            runCompare();
        }
    }

    /**
     * Each enabled filter narrows the previous result, so the cheap checks (name, approximate
     * size, exact length) run before content hashing, and hashing is spent only on files that
     * already share a length. After every partition removeNonPlural prunes the sets, and the
     * method returns early once nothing is left. groupsDescription grows by prefixing, so with
     * every filter on the last message reads "equal-content equal-sized same-approximately-sized
     * same-named files exist."
     */
    private void runSingle() {
        IOFileFilter filter = new LsdupFilter(prefs.getIgnorePatterns());

        echo("Finding files in subject directories...");
        // All found files arrive as a single set, so the first partition step sees every subject
        // file together.
        FileSets sets = findMatchingFiles(prefs.getSubjectDirs(), filter);
        echo("\t..." + sets.numFiles() + " files found.");
        if (sets.numFiles() < 1) {
            echo("Aborting: No subject files found.");
            return;
        }

        String groupsDescription = "";
        if (prefs.getNamesMustMatch()) {
            echo("Looking for same-named files...");
            sets = partition(groupFilename, sets);
            sets.removeNonPlural();
            groupsDescription = "same-named " + groupsDescription;
            echo(sets.numSets() + " sets of " + groupsDescription + "files exist.");
        }

        if (prefs.getConsiderFilesize()) {
            echo("Looking for same-approximately-sized files...");
            sets = partition(groupApproxSize, sets);
            sets.removeNonPlural();
            groupsDescription = "same-approximately-sized " + groupsDescription;
            echo(sets.size() + " sets of " + groupsDescription + "files exist.");
        }

        if (sets.size() < 1) {
            echo("No duplicates exist in subject directories.");
            return;
        }

        if (prefs.getContentsMustMatch()) {
            sets = partition(groupEqualSize, sets);
            sets.removeNonPlural();
            if (sets.size() < 1) {
                echo("No duplicates exist in subject directories.");
                return;
            }
            groupsDescription = "equal-sized " + groupsDescription;
            echo(sets.size() + " sets of " + groupsDescription + "files exist.");

            echo("Inspecting file contents...");
            sets = partition(groupEqualContent, sets);
            sets.removeNonPlural();
            if (sets.size() < 1) {
                echo("No duplicates exist in subject directories.");
                return;
            }
            groupsDescription = "equal-content " + groupsDescription;
            echo("\t..." + sets.size() + " sets of " + groupsDescription + "files exist.");
        }

        // Each remaining group is handed to the identify strategy from Prefs, which picks the
        // original and the duplicates, while counts and byte totals are summed for the summary
        // lines.
        List<DupSet> dups = new ArrayList<DupSet>();
        int numDuplicateFiles = 0;
        long grandTotalDuplicateBytes = 0l;
        for (FileSet group : sets) {
            DupSet set = findOriginalAndDups(group);
            dups.add(set);
            numDuplicateFiles += set.numDuplicates();
            grandTotalDuplicateBytes += set.totalDuplicateBytes();
        }

        sortAndOutputDups(dups, numDuplicateFiles, grandTotalDuplicateBytes);
        echo("...Done.");
    }

    /**
     * The subject files and the read-only files go through the same partition steps. After each
     * step only the sets whose keys appear on both sides are kept, so a subject file survives only
     * while it still has a read-only counterpart.
     */
    private void runCompare() {
        IOFileFilter filter = new LsdupFilter(prefs.getIgnorePatterns());

        echo("Finding files in subject directories...");
        FileSets sub = findMatchingFiles(prefs.getSubjectDirs(), filter);
        echo("\t..." + sub.numFiles() + " files found.");
        if (sub.size() < 1) {
            echo("Aborting: No subject files were found to remove duplicates from.");
            return;
        }

        echo("Finding files in read-only directories...");
        FileSets ro = findMatchingFiles(prefs.getReadOnlyDirs(), filter);
        echo("\t..." + ro.numFiles() + " files found.");

        String groupsDescription = "";
        if (prefs.getNamesMustMatch()) {
            ro = partition(groupFilename, ro);
            sub = partition(groupFilename, sub);
            keepIntersection(ro, sub);
            groupsDescription = "same-named " + groupsDescription;
            echo(sub.size() + " sets of " + groupsDescription + "files exist.");
        }

        // Approximate-size grouping is done per key: the read-only and subject sets under the same
        // key are each split by groupApproxSize, then findSizeIntersections pairs them. The
        // matched pairs go into fresh roSets and subSets, which replace ro and sub.
        if (prefs.getConsiderFilesize()) {
            FileSets roSets = new FileSets();
            FileSets subSets = new FileSets();
            Map<String, FileSets> roMap = ro.toMap();
            Map<String, FileSets> subMap = sub.toMap();
            for (Map.Entry<String, FileSets> roEntry : roMap.entrySet()) {
                FileSets roValue = roEntry.getValue();
                roValue = partition(groupApproxSize, roValue);
                FileSets subValue = subMap.get(roEntry.getKey());
                subValue = partition(groupApproxSize, subValue);
                findSizeIntersections(roValue, subValue, roSets, subSets);
            }
            ro = roSets;
            sub = subSets;
        }

        if (prefs.getContentsMustMatch()) {
            ro = partition(groupEqualSize, ro);
            sub = partition(groupEqualSize, sub);
            keepIntersection(ro, sub);
            if (sub.size() < 1) {
                echo("No duplicates exist in subject directories comparing against the read-only group.");
                return;
            }
            groupsDescription = "equally-sized " + groupsDescription;
            echo(sub.size() + " sets of " + groupsDescription + "files exist.");

            echo("Inspecting read only file contents...");
            // Both sides are hashed before keepIntersection, and each resulting set is named by
            // its SHA1 hex, so the intersection keeps only subject content that also exists on the
            // read-only side.
            ro = partition(groupEqualContent, ro);

            echo("Inspecting subject file contents...");
            sub = partition(groupEqualContent, sub);

            keepIntersection(ro, sub);
            if (sub.size() < 1) {
                echo("No duplicates exist in subject directories comparing against the read-only group.");
                return;
            }
            groupsDescription = "equal-content " + groupsDescription;
            echo("\t..." + sub.size() + " sets of " + groupsDescription + "files exist.");
        }

        List<DupSet> dups = new ArrayList<DupSet>();
        int numDuplicateFiles = 0;
        long grandTotalDuplicateBytes = 0l;
        // The read-only side drives the pairing: each of its keys becomes one DupSet, with the
        // subject files under that key as the duplicates, and flatten turns a key missing from
        // subMap into an empty set. With content matching, the key is the content hash and goes
        // into a HashDupSet; otherwise an ApproxDupSet is built without a hash.
        Map<String, FileSets> roMap = ro.toMap();
        Map<String, FileSets> subMap = sub.toMap();
        for (Map.Entry<String, FileSets> roSetEntry : roMap.entrySet()) {
            String hash = roSetEntry.getKey();
            DupSet set;
            if (prefs.getContentsMustMatch()) {
                set = new HashDupSet(hash, flatten(roSetEntry.getValue()), flatten(subMap.get(hash)));
            } else {
                set = new ApproxDupSet(flatten(roSetEntry.getValue()), flatten(subMap.get(hash)));
            }
            dups.add(set);
            numDuplicateFiles += set.numDuplicates();
            grandTotalDuplicateBytes += set.totalDuplicateBytes();
        }

        sortAndOutputDups(dups, numDuplicateFiles, grandTotalDuplicateBytes);
        echo("...Done.");
    }

    /**
     * Pairs each approximate-size set of originals with the subject sets still in workingSubjects
     * whose size span comes within range of it, and merges those subjects into one set. Matched
     * subjects are removed after each original, so a subject set joins at most one original, the
     * first in iteration order that reaches it. Both outputs get a set with the same pairId, such
     * as "x matches 100 to 120", which gives the paired sets one shared id.
     */
    private void findSizeIntersections(FileSets originals, FileSets subjects, FileSets outOriginals,
            FileSets outSubjects) {
        long range = prefs.getSameApproximateSizeBytes();
        FileSets workingSubjects = new FileSets(subjects);
        for (FileSet original : originals) {
            String pairId = original.id() + " matches " + original.smallestSize() + " to " + original.biggestSize();
            FileSet subSet = new FileSet(pairId);
            FileSets subsToRemove = new FileSets();
            long origMax = original.biggestSize();
            long origMin = original.smallestSize();
            for (FileSet subject : workingSubjects) {
                long subMax = subject.biggestSize();
                long subMin = subject.smallestSize();
                // Accepts a subject whose span overlaps the original's span widened by range on
                // both sides. With range 10 and an original of 100 to 120 bytes, a subject of 125
                // to 140 matches (140 >= 90 and 125 <= 130), while one of 135 to 150 does not.
                if (  subMax >= origMin - range && subMin <= origMax + range
                   || subMin <= origMin + range && subMax >= origMin - range
                ) {
                    subSet.addAll(subject);
                    subsToRemove.add(subject);
                }
            }
            // An original with no matching subject is left out of both outputs.
            if (!subSet.isEmpty()) {
                outSubjects.add(subSet);
                outOriginals.add(new FileSet(pairId, original));
            }
            workingSubjects.removeAll(subsToRemove);
        }
    }

    /**
     * Which file in the group counts as the original is left entirely to the configured identify
     * strategy.
     */
    private DupSet findOriginalAndDups(FileSet group) {
        return prefs.getIdentify().identify(group);
    }

    /**
     * Sorts with the HashDupSet comparator whatever the DupSet subtype, then prints each set's
     * toString followed by a blank line. Output goes to the list file when one is set, otherwise
     * to stdout, apart from the stderr progress messages. The three tab-indented summary lines end
     * in " duplicate sets", " duplicate files" and " duplicate data", which Performer recognises
     * and skips when the list is read back.
     */
    private void sortAndOutputDups(List<DupSet> dups, int numDuplicateFiles, long grandTotalDuplicateBytes) {
        Collections.sort(dups, HashDupSet.COMPARE_DESCENDING_TOTAL_DUPLICATE_BYTES);
        PrintStream ps = System.out;
        OutputStream os = null;
        if (null != prefs.getListFile()) {
            try {
                // Ensure the directory exists, if there is a directory
                File parentDir = prefs.getListFile().getParentFile();
                if (null != parentDir) {
                    parentDir.mkdirs();
                }
                // Opening a FileOutputStream this way truncates any earlier list at that path.
                os = new FileOutputStream(prefs.getListFile());
                ps = new PrintStream(os);
            } catch (FileNotFoundException e) {
                throw new RuntimeException("Unable to write duplicates to output file " + prefs.getListFile().getPath());
            }
        }

        for (DupSet set : dups) {
            ps.println(set);
            ps.println();
        }

        ps.println("\t" + dups.size() + " duplicate sets");
        ps.println("\t" + numDuplicateFiles + " duplicate files");
        // byteCountToDisplaySize rounds down to whole units, so for example 1,600,000 bytes shows
        // as "1 MB".
        ps.println("\t" + FileUtils.byteCountToDisplaySize(grandTotalDuplicateBytes) + " duplicate data");

        try {
            // Only the file stream is closed; stdout stays open when no list file is set.
            if (null != os) {
                os.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Unable to write duplicates to output file " + prefs.getListFile().getPath());
        }
    }


    /**
     * A key with no counterpart in the other map yields a new FileSet with an empty id, so a
     * DupSet can still be built.
     */
    private FileSet flatten(FileSets toFlatten) {
        if (null != toFlatten) {
            return toFlatten.flatten();
        } else {
            return new FileSet("");
        }
    }

    /**
     * Walks each directory depth-first through the filter and gathers every accepted file into one
     * FileSet, with counter 0 tracking files and counter 1 bytes for the progress display. When
     * nothing is found the result holds no set at all rather than an empty one, which is why
     * callers check numFiles or size before going on.
     */
    private static FileSets findMatchingFiles(List<File> directories, IOFileFilter filter) {
        FileSet matching = new FileSet("");
        StatusUpdater su = new StatusUpdater(1000, "Files", "Bytes");
        for (File directory : directories) {
            DepthFirstTreeTraverser fileIter = new DepthFirstTreeTraverser(directory, filter);
            for (File file : fileIter) {
                matching.add(file);
                su.add(0, 1).add(1, file.length()).update();
            }
        }
        FileSets result = new FileSets();
        if (matching.size() > 0) {
            result.add(matching);
        }
        return result;
    }


    /**
     * Splits one set into finer sets by some property; partition applies it to every set in a
     * FileSets.
     */
    public interface Partitioner {
        FileSets part(FileSet partition);
    }

    /** Updates a StatusUpdater to explain how many files and sets are being partitioned. */
    public FileSets partition(Partitioner part, FileSets fileSets) {
        StatusUpdater su = new StatusUpdater(1000, "Analyzed", "Sets", "New Sets");
        FileSets parts = new FileSets();
        for (FileSet set : fileSets) {
            FileSets parted = part.part(set);
            if (null != parted) {
                parts.addAll(parted);
            }
            su   .add(0, set.size())
                 .add(1, 1)
                 .add(2, parted.size())
                 .update();
        }
        return parts;
    }

    /**
     * Groups by exact File.length and names each new set with the length in decimal, such as
     * "4096". Equal length is needed for equal content, which makes this a cheap step before
     * hashing.
     */
    private static final Partitioner groupEqualSize = new Partitioner(){
        @Override
        public FileSets part(FileSet partition) {
            Map<Long, FileSet> equalSizes = new HashMap<Long, FileSet>();
            StatusUpdater su = new StatusUpdater(1000, "Analyzed", "Bytes", "Sets");
            for (File file : partition) {
                Long size = file.length();
                FileSet filesOfSize = equalSizes.get(size);
                if (filesOfSize == null) {
                    filesOfSize = new FileSet("" + size);
                    equalSizes.put(size, filesOfSize);
                }
                filesOfSize.add(file);
                su.add(0, 1).add(1, file.length()).set(2, filesOfSize.size()).update();
            }
            return new FileSets(equalSizes.values());
        }
    };

    /**
     * Groups by the SHA1 hex of each file's contents, which also names the set. A file that cannot
     * be read is reported on stderr and left out of every result set, while the file counter still
     * advances.
     */
    private static final Partitioner groupEqualContent = new Partitioner(){
        @Override
        public FileSets part(FileSet partition) {
            Map<String, FileSet> equalContent = new HashMap<String, FileSet>();
            StatusUpdater su = new StatusUpdater(1000, "Analyzed", "Bytes", "Sets");
            for (File file : partition) {
                try {
                    String contentHash = calcFileHash(file);
                    FileSet filesOfContent = equalContent.get(contentHash);
                    if (filesOfContent == null) {
                        filesOfContent = new FileSet(contentHash);
                        equalContent.put(contentHash, filesOfContent);
                    }
                    filesOfContent.add(file);
                    su.add(1, file.length()).set(2, equalContent.size());
                } catch (IOException e) {
                    echo("Could not read from file \"" + file.getPath() + "\"");
                }
                su.add(0, 1).update();
            }
            return new FileSets(equalContent.values());
        }
    };

    /**
     * Groups by the bare file name and ignores the directory, so "a/x.txt" and "b/x.txt" share a
     * set named "x.txt".
     */
    private static final Partitioner groupFilename = new Partitioner(){
        @Override
        public FileSets part(FileSet partition) {
            Map<String, FileSet> equalNames = new HashMap<String, FileSet>();
            for (File file : partition) {
                String name = file.getName();
                FileSet filesOfName = equalNames.get(name);
                if (filesOfName == null) {
                    filesOfName = new FileSet(name);
                    equalNames.put(name, filesOfName);
                }
                filesOfName.add(file);
            }
            return new FileSets(equalNames.values());
        }
    };

    /**
     * Declared as an instance field, not static like the others, because it reads the range from
     * prefs. Files are sorted largest first and then chained: a file joins the current set when
     * its length is within range of the file just before it, so a whole set can span more than
     * range. With range 10, sizes 100, 95, 87 and 70 give the sets {100, 95, 87} and {70}.
     */
    private final Partitioner groupApproxSize = new Partitioner() {
        @Override
        public FileSets part(FileSet partition) {
            long range = prefs.getSameApproximateSizeBytes();
            List<File> files = new ArrayList<File>(partition);
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return Long.compare(o2.length(), o1.length());
                }
            });
            return findGroup(files, range);
        }

        // Each set is named after its first file, which is its largest, and an empty list gives no
        // sets.
        private FileSets findGroup(List<File> files, long range) {
            FileSets sets = new FileSets();
            if (files.size() == 0) {
                return sets;
            }
            File current = files.get(0);
            FileSet set = new FileSet(current.getName());
            set.add(current);
            File previous = current;
            for (int i = 1; i < files.size(); i++) {
                current = files.get(i);
                if (Math.abs(current.length() - previous.length()) <= range) {
                    set.add(current);
                } else {
                    sets.add(set);
                    set = new FileSet(current.getName());
                    set.add(current);
                }
                previous = current;
            }
            if (!set.isEmpty()) {
                sets.add(set);
            }
            return sets;
        }
    };

    /**
     * Mutates both arguments: a key present in only one side's map is dropped from that side, then
     * each side is rebuilt from what remains of its map. For example, left keys {a, b} and right
     * keys {b, c} leave only b on both sides.
     */
    private static void keepIntersection(FileSets left, FileSets right) {
        Map<String, FileSets> leftMap = left.toMap();
        Map<String, FileSets> rightMap = right.toMap();
        Set<String> keys = new HashSet<String>(leftMap.keySet());
        keys.addAll(rightMap.keySet());
        for (String key : keys) {
            if (!leftMap.containsKey(key)) {
                rightMap.remove(key);
            } else if (!rightMap.containsKey(key)) {
                leftMap.remove(key);
            }
        }
        left.clear();
        for (FileSets sets : leftMap.values()) {
            left.addAll(sets);
        }
        right.clear();
        for (FileSets sets : rightMap.values()) {
            right.addAll(sets);
        }
    }

    /**
     * Calculates a SHA1 hash for the contents of a given file.
     * @param file
     *      The File to get the hash of its contents.
     * @return
     *      The hex encoded version of the 20 byte SHA1 hash.
     * @throws IOException If unable to read in file's contents for calculating hash.
     */
    private static String calcFileHash(File file) throws IOException {
        // The FileUtils stream is wrapped so the digest sees every byte read. Closing dis also
        // closes is, and is is closed directly when SHA1 is unavailable so the file handle is
        // released.
        InputStream is = new BufferedInputStream(FileUtils.openInputStream(file));
        DigestInputStream dis = null;
        try {
            dis = new DigestInputStream(is, MessageDigest.getInstance("SHA1"));
        } catch (NoSuchAlgorithmException e) {
            is.close();
            throw new RuntimeException("Could not find a Message Digester for SHA1");
        }
        byte[] buffer = new byte[4096];
        try {
            // read returns -1 only at end of stream, so the loop consumes the whole file 4096
            // bytes at a time.
            while (0 <= dis.read(buffer)) {
                // nothing needs to be done to buffer, as reading it updates the digest.
            }
        } finally {
            dis.close();
        }

        // Hashing is now complete for the whole file
        return bytesToHex(dis.getMessageDigest().digest());
    }

    /**
     * Each byte is masked to 0..255 and written as two lowercase hex digits, high nibble first, so
     * -1 becomes "ff" and 10 becomes "0a", and the result is twice as long as the input.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexArray = new char[]{'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Writes each line to stderr, which keeps progress apart from a list printed on stdout; a null
     * array prints nothing.
     */
    private static PrintStream echo(String... text) {
        if (null != text) {
            for (String t : text) {
                System.err.println(t);
            }
        }
        return System.err;
    }
}
