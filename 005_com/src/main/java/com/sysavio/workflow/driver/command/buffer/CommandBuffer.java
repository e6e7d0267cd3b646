/*
 * Holds commands waiting for a later trigger, kept in a TreeSet of soft references that is ordered
 * by the commands' own compareTo. addCommand inserts under a ReentrantLock. removeCommand walks
 * the set in sort order under the same lock and drops cleared references as it passes them. It
 * hands back the first command whose message key equals the key generated from the token, or whose
 * message matches the given parameters. flush empties the set.
 */
package com.sysavio.workflow.driver.command.buffer;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.message.IMessageKey;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.command.ICommand;
import com.sysavio.workflow.message.util.DefaultMessageKeyGenerator;

import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A set a commands that are stored for delayed execution. The internal data-structure is a
 * sorted collection of <code>SoftReference</code>s to commands. Commands will be removed
 * (and executed) if they match a given <code>CustomToken</code> or <code>Map</code>.
 *
 */
public class CommandBuffer implements ICommandBuffer {

    private Collection<SoftReference<ICommand>> commands;

    private String uid;

    private Lock lock;

    /**
     * Orders references by their referents: a cleared reference sorts before any live one, and two
     * cleared ones compare equal. Live commands must implement Comparable, or the cast throws
     * ClassCastException.
     */
    class CommandComparator<T> implements Comparator<SoftReference<ICommand>> {

        public int compare(SoftReference<ICommand> o1, SoftReference<ICommand> o2) {

            ICommand c1 = o1.get();
            ICommand c2 = o2.get();

            if (c1 == null && c2 == null) {
                return 0;
            } else if (c1 == null) {
                return -1;
            } else if (c2 == null) {
                return 1;
            } else {
                return ((Comparable)Comparable.class.cast(c1)).compareTo(c2);
            }
        }
    }

    /**
     * Constructs a <code>CommandBuffer</code> for the given uid
     * @param uid
     */
    public CommandBuffer(String uid) {

        this.uid = uid;
        commands = new TreeSet<SoftReference<ICommand>>(new CommandComparator<ICommand>());
        lock = new ReentrantLock();
    }

    public String getUid() {
        return uid;
    }

    public int getSize() {
        return commands.size();
    }

    public void addCommand(ICommand command) {
        lock.lock();
        try {
            // A TreeSet keeps one element per comparator-equal key, so adding a command whose
            // compareTo returns 0 against a held command leaves the set unchanged.
            commands.add(new SoftReference<ICommand>(command));
        } finally {
            lock.unlock();
        }
    }

    public ICommand removeCommand(CustomToken token, Map<String, Object> parameters) {

        // The key is built before the lock is taken; only the iteration and the removals run under
        // it.
        IMessageKey key = new DefaultMessageKeyGenerator().generate(token);
        ICommand ret = null;
        lock.lock();

        try {

            Iterator<SoftReference<ICommand>> i = commands.iterator();

            while(i.hasNext()) {

                SoftReference<ICommand> ref = i.next();
                ICommand command = ref.get();

                // The command was garbage-collected; pruning its reference here keeps getSize from
                // counting it.
                if (command == null) {
                    i.remove();
                    continue;
                }

                WorkflowMessage message = command.getMessage();

                // Either test is enough. Only the first hit in sort order is removed, so one call
                // takes out at most one command.
                if (key.equals(message.getKey()) || message.match(parameters)) {
                    i.remove();
                    ret = command;
                    break;
                }
            }

        } finally {
            lock.unlock();
        }

        return (ret);
    }

    /**
     * Discards the content of the buffer
     */
    public void flush() {
        lock.lock();
        try {
            commands.clear();
        } finally {
            lock.unlock();
        }
    }
}
