/*
 * Lazily created singleton that loads images from the application's resources. Each of the five
 * listed paths keeps one shared Image after its first load, while any other path is loaded anew on
 * every call. Both loaders first request garbage collection and yield the thread, and a failed
 * load becomes an Error naming the path.
 */
import javax.microedition.lcdui.Image;

public final class ImageCache {

    public static ImageCache getInstance() {
        if (instance == null)
            instance = new ImageCache();
        return instance;
    }

    private ImageCache() {
        paths = new String[] {
            "/blocks.png", "/chars.png", "/hud.png", "/icon.png", "/lock.png"
        };
        images = new Image[paths.length];
    }

    public final Image loadImage(String s) {
        System.gc();
        try {
            synchronized(this) {
                Thread.yield();
            }
        } catch(Exception exception) {}
        try {
            for(int i = 0; i < paths.length; i++)
                if(paths[i].compareTo(s.toLowerCase()) == 0) {
                    if(images[i] == null)
                        images[i] = Image.createImage(s);
                    return images[i];
                }

            return Image.createImage(s);
        }
        catch(Exception exception1) { }
        throw new Error((new StringBuffer()).append("Unable to load graphics (").append(s).append(")").toString());
    }

    public final Image createBlankImage() {
        System.gc();
        try {
            synchronized(this) {
                Thread.yield();
            }
        }
        catch(Exception exception) { }
        return Image.createImage(72, 72);
    }

    public String paths[];
    private Image images[];
    public static ImageCache instance;
}
