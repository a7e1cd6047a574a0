package com.dalnobex.baransongs.miido;

final class Audio521004$16 implements PlaylistItemLoader.Listener {
    final           Audio521004  audio;
    final           AudioItem    item;

    Audio521004$16(Audio521004 Audio521004, AudioItem AudioItem) {
        this.audio = Audio521004;
        this.item = AudioItem;
    }

    @Override
    public final void onPlaylistItem(PlaylistItem playlistItem) {
        Audio521004.access$3300(audio, item, playlistItem);
    }

    @Override
    public final void onPlaylistError(String message, int errorType) {
        // only error types -3 and -1 keep their message
        switch (errorType) {
            case -3:
            case -1: {
                audio.playlistItemError = message;
                break;
            }
        }
    }
}
