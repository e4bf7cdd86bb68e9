// Stand-in for the framework library: the queue a module takes its input from.
package com.lanretro.lib.queue;

public interface Source<T> {
    /**
     * The next item, or null when the source has ended.
     */
    T take() throws Exception;
}
