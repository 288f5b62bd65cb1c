package m.client.library.plugin.prevention;

/**
 * One file of the package: its MD5 hash, its name and its path (the zip entry).
 */
public class PreventionData {

    private String hash;
    private String name;
    private String path;

    public PreventionData(String hash, String name, String path) {
        this.hash = hash;
        this.name = name;
        this.path = path;
    }

    public String getHash() {
        return hash;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
