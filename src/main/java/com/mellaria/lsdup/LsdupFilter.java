/*
 * Rejects a file when any ignore pattern wildcard-matches either its bare name or its full path,
 * using the operating system's case rules; every other file is accepted, which is how ignored
 * entries are kept out of the directory walk.
 */
package com.mellaria.lsdup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.IOFileFilter;

public class LsdupFilter implements IOFileFilter {
    List<String> ignores = new ArrayList<String>();

    public LsdupFilter(List<String> ignorePatterns) {
        ignores = ignorePatterns;
    }

    @Override
    public boolean accept(File dir, String name) {
        return accept(new File(dir, name));
    }

    @Override
    public boolean accept(File file) {
        for (String ignore : ignores) {
            if (FilenameUtils.wildcardMatchOnSystem(file.getName(), ignore)) {
                return false;
            }
            if (FilenameUtils.wildcardMatchOnSystem(file.getPath(), ignore)) {
                return false;
            }
        }
        return true;
    }
}
