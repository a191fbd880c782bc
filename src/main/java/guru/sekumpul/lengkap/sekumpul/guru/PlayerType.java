package guru.sekumpul.lengkap.sekumpul.guru;

/**
 * How the app plays audio. A PLAYER_TYPE extra carries the ordinal: 0 is STREAM, AudioService's
 * own MediaPlayer playing assets and URLs.
 */
public enum PlayerType {
    STREAM
}
