// Stand-in for org.apache.tools.tar.n2.TarOutputStream (a repackaged fork of Ant's tar classes, not on any registry):
// hands on to Ant's org.apache.tools.tar.TarOutputStream (org.apache.ant:ant), which has the same members
// (putNextEntry, write, closeEntry, close, setLongFileMode with LONGFILE_GNU = 2).
package org.apache.tools.tar.n2;

import java.io.OutputStream;

public class TarOutputStream extends org.apache.tools.tar.TarOutputStream {

    public TarOutputStream(OutputStream os) {
        super(os);
    }
}
