package de.gartevan.calvadrive.utils;

/**
 * A callback that receives one value, for code that runs once an answer from the server is there.
 */
public interface Consumer<T> {
    void accept(T t);
}
