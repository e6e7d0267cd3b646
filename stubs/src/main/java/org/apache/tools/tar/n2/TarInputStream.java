// Stand-in for org.apache.tools.tar.n2.TarInputStream (a repackaged fork of Ant's tar classes, not on any registry):
// hands on to Ant's org.apache.tools.tar.TarInputStream (org.apache.ant:ant). The fork's one extra member,
// setFastScan, chooses how unread entry data is passed over on the way to the next entry: skipped (fast, the
// default, as Ant does) or read through.
package org.apache.tools.tar.n2;

import java.io.IOException;
import java.io.InputStream;

public class TarInputStream extends org.apache.tools.tar.TarInputStream {

    private boolean fastScan = true;

    public TarInputStream(InputStream in) {
        super(in);
    }

    /** true: skip unread entry data (default); false: read it through before the next entry. */
    public void setFastScan(boolean fastScan) {
        this.fastScan = fastScan;
    }

    @Override
    public TarEntry getNextEntry() throws IOException {
        if (!fastScan && currEntry != null) {
            byte[] drain = new byte[8192];
            while (read(drain, 0, drain.length) > 0) {
                // reading through the rest of the current entry
            }
        }
        org.apache.tools.tar.TarEntry e = super.getNextEntry();
        return e == null ? null : TarEntry.of(e);
    }
}
