package com.Ralritec.djremixviral.populer2021;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of {@link AudioItem}s.
 */
final class Playlist {

    final String id;
    final String name;
    String type;
    String artwork;
    String description;
    int flags;
    int coverImageId;
    int trackImageId;
    boolean shuffled;
    boolean looped;
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A background job: {@link PlaylistStorage} and {@link PlaylistExpander}. The managers set
     * its state to CANCELLED from the main thread while it runs on their worker thread.
     */
    abstract static class Job {

        volatile PlaylistStorage.State state = PlaylistStorage.State.PENDING;

        final boolean isPending() {
            return state == PlaylistStorage.State.PENDING;
        }

        final boolean isRunning() {
            return state == PlaylistStorage.State.RUNNING;
        }

        final boolean isFailed() {
            return state == PlaylistStorage.State.FAILED;
        }

        final boolean isCancelled() {
            return state == PlaylistStorage.State.CANCELLED;
        }

        /** Ends a running job as FINISHED, unless it was cancelled meanwhile. */
        final void finish() {
            if (state == PlaylistStorage.State.RUNNING)
                state = PlaylistStorage.State.FINISHED;
        }
    }

    /**
     * Reads a playlist from an app file, or writes one to it, with the time it was written.
     */
    static final class PlaylistStorage extends Job {

        enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** The time the playlist was written, in milliseconds since the epoch. */
        long lastModified;
        private Playlist playlist;

        /** A storage that reads a playlist. */
        PlaylistStorage() {
        }

        /** A storage that writes this playlist. */
        PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist; a cancel stops the read between two tracks.
         *
         * @throws java.io.FileNotFoundException When there is no such file.
         */
        void read(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                    context.openFileInput(filename)))) {
                lastModified = in.readLong();
                Playlist result = new Playlist(in.readUTF(), in.readUTF());
                result.type = in.readUTF();
                result.artwork = in.readUTF();
                result.description = in.readUTF();
                result.flags = in.readInt();
                result.coverImageId = in.readInt();
                result.trackImageId = in.readInt();
                result.shuffled = in.readBoolean();
                result.looped = in.readBoolean();
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--)
                    result.tracks.add(new AudioItem(
                            in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                playlist = result;
                finish();
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        void write(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                lastModified = System.currentTimeMillis();
                out.writeLong(lastModified);
                writeText(out, playlist.id);
                writeText(out, playlist.name);
                writeText(out, playlist.type);
                writeText(out, playlist.artwork);
                writeText(out, playlist.description);
                out.writeInt(playlist.flags);
                out.writeInt(playlist.coverImageId);
                out.writeInt(playlist.trackImageId);
                out.writeBoolean(playlist.shuffled);
                out.writeBoolean(playlist.looped);
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    writeText(out, track.file);
                    writeText(out, track.title);
                    writeText(out, track.description);
                    writeText(out, track.type);
                }
                finish();
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /** A missing text is written, and read back, as "". */
        private static void writeText(DataOutputStream out, String text) throws IOException {
            out.writeUTF(text != null ? text : "");
        }

        /** @return The playlist that was read. */
        Playlist createPlaylist(Context context) {
            return playlist;
        }
    }

    /**
     * Builds a playlist with the given id and name, the fields set on it and the tracks added.
     */
    static final class PlaylistExpander extends Job {

        private final Playlist playlist;
        String type;
        String artwork;
        String description;
        int flags;
        int coverImageId;
        int trackImageId;
        boolean shuffled;
        boolean looped;

        PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /** Adds a track for each file; a cancel stops it between two tracks. */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                   String[] trackTypes) {
            state = PlaylistStorage.State.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++)
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            return this;
        }

        Playlist build() {
            finish();
            playlist.type = type;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.flags = flags;
            playlist.coverImageId = coverImageId;
            playlist.trackImageId = trackImageId;
            playlist.shuffled = shuffled;
            playlist.looped = looped;
            return playlist;
        }

        void cancel() {
            state = PlaylistStorage.State.CANCELLED;
        }
    }
}
