/*
 * Holds a playlist's descriptive fields and its tracks, and offers two ways to fill one:
 * FileHandler reads or writes a fixed binary layout in the app's private files, and Expander adds
 * tracks from parallel arrays and then sets the descriptive fields in build. Both carry a volatile
 * state that another thread may set to CANCELLED, and each checks it between tracks, so a
 * cancelled run can stop with only some tracks added. The second constructor copies a loaded
 * handler's fields into a new playlist.
 */
package com.dalnobex.baransongs.miido;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. FileHandler writes it to and reads it from the app's private files;
 * Expander builds one from string arrays.
 */
public class Playlist {
    String id;
    String name;
    String title;
    String category;
    String summary;
    String artwork; // Name of a drawable
    final List<AudioItem> tracks = new ArrayList<>();

    private Playlist() {
    }

    /**
     * The playlist that the handler loaded.
     */
    Playlist(FileHandler loaded, Context context) {
        // The tracks list is new but holds the same AudioItem objects as the handler's playlist.
        Playlist playlist = loaded.playlist;
        id = playlist.id;
        name = playlist.name;
        title = playlist.title;
        category = playlist.category;
        summary = playlist.summary;
        artwork = playlist.artwork;
        tracks.addAll(playlist.tracks);
    }

    /**
     * Writes a playlist, or loads one. The manager writes state from other threads to cancel a
     * load, which then stops between tracks.
     */
    static class FileHandler {
        enum State {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        volatile State state = State.PENDING;
        long timestamp; // When the file was written
        private final Playlist playlist;

        FileHandler() {
            this(new Playlist());
        }

        FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; any other failure sets FAILED and throws.
         */
        void load(Context context, String fileName) throws IOException {
            // openFileInput runs before the try, so a missing file throws without touching state.
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
            try {
                // Only a PENDING handler moves to RUNNING; one already CANCELLED stays so, and the
                // track loop below then adds nothing.
                if (state == State.PENDING) {
                    state = State.RUNNING;
                }
                // Fields are read in exactly the order write puts them, so a change to one method
                // must go into the other.
                timestamp = in.readLong();
                playlist.id = in.readUTF();
                playlist.name = in.readUTF();
                playlist.title = in.readUTF();
                playlist.category = in.readUTF();
                playlist.summary = in.readUTF();
                playlist.artwork = in.readUTF();
                // A zero or negative count adds no tracks; each track is four strings: file,
                // title, subtitle and trackType.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    playlist.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // A cancel that arrived during the loop is not overwritten with FINISHED.
                if (state == State.RUNNING) {
                    state = State.FINISHED;
                }
            } catch (IOException e) {
                // A truncated file, for example, ends in EOFException and leaves FAILED; fields
                // read before the failure keep their values.
                state = State.FAILED;
                throw e;
            } finally {
                in.close();
            }
        }

        void write(DataOutputStream out) throws IOException {
            // The write time becomes the file's first value and is also kept in timestamp for the
            // caller.
            timestamp = System.currentTimeMillis();
            out.writeLong(timestamp);
            out.writeUTF(playlist.id);
            out.writeUTF(playlist.name);
            out.writeUTF(playlist.title);
            out.writeUTF(playlist.category);
            out.writeUTF(playlist.summary);
            // writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes.
            out.writeUTF(playlist.artwork);
            out.writeInt(playlist.tracks.size());
            for (AudioItem track : playlist.tracks) {
                out.writeUTF(track.file);
                out.writeUTF(track.title);
                out.writeUTF(track.subtitle);
                out.writeUTF(track.trackType);
            }
        }
    }

    /**
     * Builds a playlist from tracks given as parallel arrays. Once cancelled it builds nothing.
     */
    static class Expander {
        enum State {PENDING, RUNNING, FINISHED, CANCELLED}

        volatile State state = State.PENDING;
        String title;
        String category;
        String summary;
        String artwork;
        private final Playlist playlist = new Playlist();

        Expander(String id, String name) {
            playlist.id = id;
            playlist.name = name;
        }

        /**
         * Takes the same lock as build and the state step in addTracks, so a cancel never lands
         * between a check and the state change that follows it.
         */
        synchronized void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only the state change holds the lock; the track loop below runs unlocked and watches
            // the volatile state instead.
            synchronized (this) {
                if (state == State.PENDING) {
                    state = State.RUNNING;
                }
            }
            // The other three arrays must be at least as long as files.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * A playlist is returned only if no cancel came first; a build with no tracks added still
         * returns one and moves to FINISHED.
         */
        synchronized Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = State.FINISHED;
            playlist.title = title;
            playlist.category = category;
            playlist.summary = summary;
            playlist.artwork = artwork;
            return playlist;
        }
    }
}
