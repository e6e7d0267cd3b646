// Stand-in for org.apache.tools.tar.n2.TarEntry (a repackaged fork of Ant's tar classes, not on any registry): hands
// on to Ant's org.apache.tools.tar.TarEntry (org.apache.ant:ant), which has the same members.
package org.apache.tools.tar.n2;

public class TarEntry extends org.apache.tools.tar.TarEntry {

    public TarEntry(String name) {
        super(name);
    }

    TarEntry(String name, byte linkFlag) {
        super(name, linkFlag);
    }

    /** A copy of an entry read by Ant's TarInputStream. */
    static TarEntry of(org.apache.tools.tar.TarEntry e) {
        TarEntry n = new TarEntry(e.getName(), e.getLinkFlag());
        n.setMode(e.getMode());
        n.setUserId(e.getLongUserId());
        n.setGroupId(e.getLongGroupId());
        n.setNames(e.getUserName(), e.getGroupName());
        n.setModTime(e.getModTime());
        n.setSize(e.getSize());
        n.setLinkName(e.getLinkName());
        n.setDevMajor(e.getDevMajor());
        n.setDevMinor(e.getDevMinor());
        return n;
    }
}
