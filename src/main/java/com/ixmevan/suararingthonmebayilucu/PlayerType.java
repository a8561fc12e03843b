/*
 * An enum whose one and only value is STREAM.
 */
package com.ixmevan.suararingthonmebayilucu;

/** The kind of player the podcast preferences ask for; the screens use STREAM. */
public enum PlayerType {
    STREAM
}
