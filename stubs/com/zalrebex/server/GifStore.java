package com.zalrebex.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javax.imageio.ImageIO;

/**
 * Stand-in for the GIF search service (an outside service that can't be had here): GIF files kept in a
 * folder of this machine, named tag-n.gif, found by name. The code makes them on first use: for each tag,
 * three square pictures of their own colours (drawn, not fetched).
 */
final class GifStore {
    private static final String[] TAGS = {"hello", "love", "thanks", "happy", "sad", "bye", "cat", "dance"};
    private File dir;

    private synchronized File dir() throws IOException {
        if (dir == null) {
            dir = Files.createTempDirectory("gifs").toFile();
            for (int t = 0; t < TAGS.length; t++) {
                for (int n = 1; n <= 3; n++) {
                    BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = image.createGraphics();
                    g.setColor(Color.getHSBColor(t / (float) TAGS.length, 0.7f, 0.9f));
                    g.fillRect(0, 0, 64, 64);
                    g.setColor(Color.getHSBColor(t / (float) TAGS.length, 0.9f, 0.3f * n));
                    g.fillOval(16, 16, 32, 32);
                    g.dispose();
                    ImageIO.write(image, "gif", new File(dir, TAGS[t] + "-" + n + ".gif"));
                }
            }
        }
        return dir;
    }

    /** The ids (file names less .gif) of the GIFs whose name starts with the name searched for. */
    List<String> find(String name) throws IOException {
        List<String> ids = new ArrayList<>();
        String prefix = name.toLowerCase(Locale.ROOT).trim();
        File[] files = dir().listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (!prefix.isEmpty() && file.getName().startsWith(prefix)) ids.add(file.getName().replace(".gif", ""));
        }
        ids.sort(null);
        return ids;
    }

    /** The GIF's bytes, or null for an id it doesn't keep. */
    byte[] read(String id) throws IOException {
        File file = new File(dir(), id + ".gif");
        return id.contains("/") || !file.isFile() ? null : Files.readAllBytes(file.toPath());
    }
}
