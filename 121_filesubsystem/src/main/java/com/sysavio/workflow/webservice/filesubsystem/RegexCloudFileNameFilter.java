/*
 * Accepts a cloud file only when its whole file name matches the given regular expression; a null
 * regex fails at construction.
 */
package com.sysavio.workflow.webservice.filesubsystem;

import com.mediakind.neptune.cloudstorage.client.ICloudFile;
import com.mediakind.neptune.cloudstorage.client.ICloudFileFilter;

import java.util.Objects;
import java.util.regex.Pattern;

public class RegexCloudFileNameFilter implements ICloudFileFilter {

    private final Pattern pattern;

    public RegexCloudFileNameFilter(String regex) {
        Objects.requireNonNull(regex);
        this.pattern = Pattern.compile(regex);
    }

    @Override
    public boolean accept(ICloudFile cloudFile) {
        // matches() requires the entire name to match, so the regex "abc" rejects "xabc".
        return pattern.matcher(cloudFile.getFileName()).matches();
    }
}
