// Stand-in for the picture store of Studyii's backend (upload.cshtml, remake.php, rpic.cshtml, the images/ tree):
// files under a docroot, rotated, watermarked and resized with javax.imageio and java.awt (headless).
package studyii.backend;

import javax.imageio.ImageIO;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class Images {
    static final int DISPLAY = 800, SMALL = 200;
    private final Path root;
    private final Map<String, byte[]> placeholders = new HashMap<>();

    Images(Path docroot) {
        root = docroot.toAbsolutePath().normalize();
    }

    /** A path relative to the docroot; null when it leaves the docroot. */
    Path file(String rel) {
        Path p = root.resolve(rel.replaceFirst("^/+", "")).normalize();
        return p.startsWith(root) ? p : null;
    }

    byte[] read(String rel) throws IOException {
        Path p = file(rel);
        return p != null && Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
    }

    boolean exists(String rel) {
        Path p = file(rel);
        return p != null && Files.isRegularFile(p);
    }

    /** The picture for "no photo" or a YouTube post, made once. */
    byte[] placeholder(String name) {
        return placeholders.computeIfAbsent(name, n -> {
            BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0xE0E0E0));
            g.fillRect(0, 0, 320, 240);
            g.setColor(Color.GRAY);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
            String text = n.startsWith("movie") ? "movie" : "no photo";
            g.drawString(text, (320 - g.getFontMetrics().stringWidth(text)) / 2, 130);
            g.dispose();
            return jpeg(img);
        });
    }

    /** Stores an upload at dir+fname, rotated by rotate degrees, with a watermark when asked. */
    void upload(String dir, String fname, int rotate, boolean watermark, byte[] data) throws IOException {
        Path p = file(dir + fname);
        Files.createDirectories(p.getParent());
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
        if (img == null) {                                   // not a picture: keep the bytes
            Files.write(p, data);
            return;
        }
        img = rotate(img, rotate);
        if (watermark) watermark(img);
        Files.write(p, jpeg(img));
    }

    /** remake.php: the display copy dir+name and the small copy dir+small/name of each of the count pictures in dir+large/. */
    void remake(String dir, int count, String fname) throws IOException {
        for (int k = 0; k < Math.max(count, 1); k++) {
            String name = k == 0 ? fname : base(fname) + "_" + k + ".jpg";
            Path large = file(dir + "large/" + name);
            if (large == null || !Files.isRegularFile(large)) continue;
            BufferedImage img = ImageIO.read(large.toFile());
            if (img == null) continue;
            write(dir + name, fit(img, DISPLAY));
            write(dir + "small/" + name, fit(img, SMALL));
        }
    }

    /** rpic.cshtml: a post's pictures (display, small, large and the extra large ones) leave dir. */
    void delete(String dir, String fname) throws IOException {
        dir = dir.endsWith("/") ? dir : dir + "/";
        for (String name : names(dir, fname)) {
            for (String sub : new String[]{"", "small/", "large/"}) {
                Path p = file(dir + sub + name);
                if (p != null) Files.deleteIfExists(p);
            }
        }
    }

    /** The main picture and its extras base_1.jpg, base_2.jpg ... found in dir+large/. */
    private List<String> names(String dir, String fname) {
        List<String> l = new ArrayList<>(List.of(fname));
        for (int k = 1; exists(dir + "large/" + base(fname) + "_" + k + ".jpg"); k++) l.add(base(fname) + "_" + k + ".jpg");
        return l;
    }

    /**
     * exdse type=80: picture index (0 = main, k = _k) of a post with mp extras leaves; the others are renamed to the
     * base name + "1" (as ImagePage expects) and remade. Returns the post's new file name.
     */
    String deletePicture(String dir, String fname, int index, int mp) throws IOException {
        List<String> old = new ArrayList<>();
        for (int k = 0; k <= mp; k++) old.add(k == 0 ? fname : base(fname) + "_" + k + ".jpg");
        Map<String, byte[]> keep = new HashMap<>();
        List<String> order = new ArrayList<>();
        for (int k = 0; k < old.size(); k++) {
            byte[] b = read(dir + "large/" + old.get(k));
            if (k != index && b != null) { keep.put(old.get(k), b); order.add(old.get(k)); }
        }
        delete(dir, fname);
        if (order.isEmpty()) return "../../../nophoto.jpg";
        String nbase = base(fname) + "1";
        for (int k = 0; k < order.size(); k++) {
            Path p = file(dir + "large/" + (k == 0 ? nbase + ".jpg" : nbase + "_" + k + ".jpg"));
            Files.createDirectories(p.getParent());
            Files.write(p, keep.get(order.get(k)));
        }
        remake(dir, order.size(), nbase + ".jpg");
        return nbase + ".jpg";
    }

    void deleteTree(String rel) throws IOException {
        Path p = file(rel);
        if (p == null || !Files.exists(p) || p.equals(root)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }

    void mkdirs(String rel) throws IOException {
        Path p = file(rel);
        if (p != null) Files.createDirectories(p);
    }

    /** Files (relative paths) directly in a folder, by name. */
    List<String> list(String rel) throws IOException {
        Path p = file(rel);
        if (p == null || !Files.isDirectory(p)) return List.of();
        try (Stream<Path> s = Files.list(p)) {
            return s.filter(Files::isRegularFile).map(q -> root.relativize(q).toString().replace('\\', '/')).sorted().collect(Collectors.toList());
        }
    }

    static String base(String fname) {
        return fname.endsWith(".jpg") ? fname.substring(0, fname.length() - 4) : fname;
    }

    private void write(String rel, BufferedImage img) throws IOException {
        Path p = file(rel);
        Files.createDirectories(p.getParent());
        Files.write(p, jpeg(img));
    }

    private static BufferedImage rotate(BufferedImage img, int degrees) {
        if (degrees % 360 == 0) return rgb(img, img.getWidth(), img.getHeight());
        double r = Math.toRadians(degrees), sin = Math.abs(Math.sin(r)), cos = Math.abs(Math.cos(r));
        int w = img.getWidth(), h = img.getHeight();
        int nw = (int) Math.round(w * cos + h * sin), nh = (int) Math.round(h * cos + w * sin);
        BufferedImage out = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, nw, nh);
        AffineTransform t = new AffineTransform();
        t.translate(nw / 2.0, nh / 2.0);
        t.rotate(r);
        t.translate(-w / 2.0, -h / 2.0);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, t, null);
        g.dispose();
        return out;
    }

    private static void watermark(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, img.getWidth() / 30)));
        String text = "Studyii";
        int x = img.getWidth() - g.getFontMetrics().stringWidth(text) - 8, y = img.getHeight() - 8;
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
        g.setColor(Color.BLACK);
        g.drawString(text, x + 1, y + 1);
        g.setColor(Color.WHITE);
        g.drawString(text, x, y);
        g.dispose();
    }

    /** Scaled down (never up) to fit in max x max. */
    private static BufferedImage fit(BufferedImage img, int max) {
        double s = Math.min(1.0, Math.min((double) max / img.getWidth(), (double) max / img.getHeight()));
        return rgb(img, Math.max(1, (int) Math.round(img.getWidth() * s)), Math.max(1, (int) Math.round(img.getHeight() * s)));
    }

    private static BufferedImage rgb(BufferedImage img, int w, int h) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    private static byte[] jpeg(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
