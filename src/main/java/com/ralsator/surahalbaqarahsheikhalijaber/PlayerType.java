/*
 * Renaming a constant would no longer match preference values stored under the old name.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

/**
 * The play modes that the DEFAULT_PLAY_MODE preference stores by name: stream a remote track, or
 * download it first and play the cached file.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
