// Stand-in for the framework library: the queue a module puts its output to.
package com.lanretro.lib.queue;

public interface Sink<T> {
    void put(T item) throws Exception;
}
