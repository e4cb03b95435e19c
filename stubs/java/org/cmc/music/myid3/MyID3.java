package org.cmc.music.myid3;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the MyID3 tag library (org.cmc.music), which is not served: reading and writing
 * ID3 tags is handed on to mp3agic (com.mpatric:mp3agic).
 */
public class MyID3 {

    public MusicMetadataSet read(File file) throws Exception {
        return new MusicMetadataSet(new Mp3File(file));
    }

    /**
     * Writes the non-null values into the file's ID3v2 tag (a new v2.4 tag when it has none).
     * mp3agic can only save to another file, so the result is saved next to the original and
     * then moved over it.
     */
    public void update(File file, MusicMetadataSet set, MusicMetadata values) throws Exception {
        Mp3File mp3File = set.getMp3File();
        ID3v2 tag = mp3File.hasId3v2Tag() ? mp3File.getId3v2Tag() : new ID3v24Tag();
        if (values.getArtist() != null) {
            tag.setArtist(values.getArtist());
        }
        if (values.getSongTitle() != null) {
            tag.setTitle(values.getSongTitle());
        }
        if (values.getComment() != null) {
            tag.setComment(values.getComment());
        }
        mp3File.setId3v2Tag(tag);

        File tagged = new File(file.getPath() + ".tagged");
        try {
            mp3File.save(tagged.getPath());
            if (!tagged.renameTo(file)) {
                throw new IOException("Cannot replace " + file);
            }
        } finally {
            tagged.delete();
        }
    }
}
