package unnamed;

/**
 * A loaded font resource: its bytes are the resource file as read (data is null when the
 * resource is missing).
 */
public class FontData extends Font {
    public FontData(byte[] file) {
        // The '\0' only picks a constructor; assign then points the string at the file's bytes.
        super('\0');
        assign(file);
    }
}
