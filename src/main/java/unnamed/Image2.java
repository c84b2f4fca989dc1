package unnamed;

import javax.microedition.lcdui.Image;

// Image loaded from a resource path, plus raw image data assembled from a
// script context.
public class Image2 extends BaseImage {

    public Image image;

    public Image2() {
        image = null;
    }

    public Image2(Font font) {
        image = null;

        byte[] nameBytes = ActionProcessor.toBytes(font);
        String path = new String(nameBytes);
        String resourcePath = path;
        if (path.charAt(0) != '/') {
            resourcePath = new StringBuffer().append('/').append(path).toString();
        }

        try {
            image = Image.createImage(resourcePath);
        } catch (Exception e) {
            image = null;
        }

        if (image != null) {
            super.width = (short) image.getWidth();
            super.height = (short) image.getHeight();
        }
    }

    // Copies the image data from the context's input into one buffer, with
    // fixed markers written between the parts, and hands it on. The buffer
    // is kept on this object only when the input's flag is set.
    public void load(ScriptContext cx) {
        int data_len = ActionProcessor.getLength(cx.stream);
        short palette_count = Engine.readCount(cx);
        int palette_size = Engine.readCount(cx);
        char has_extra_data = Engine.getFlag(cx.stream) != 0 ? '\001' : '\000';

        int buffer_size = 33;
        int lengthy_data = palette_count * 3;

        if (palette_count > 0) {
            lengthy_data = lengthy_data + 12;
            buffer_size = lengthy_data + 33;
        }

        if (palette_size > 0) {
            buffer_size = buffer_size + palette_size + 12;
            data_len = data_len - (palette_size + 4);
        }

        byte[] buffer = new byte[buffer_size + (data_len + 4 - 21 + 10 + 4)];

        // The stored image lacks the PNG format's fixed pieces, written here as UTF-16 pairs (two
        // bytes per char): the signature with the IHDR chunk's length and type, the tRNS and
        // IDAT chunk types, and the IEND chunk's length and type.
        int buf_pos = ActionProcessor.writeUtf16("\u8950\u4e47\u0d0a\u1a0a\0\r\u4948\u4452", buffer, 0);
        ActionProcessor.readBytes(buffer, buf_pos, 17, cx);
        buf_pos = buf_pos + 17 + lengthy_data;

        if (palette_size > 0) {
            buffer[buf_pos] = 0;
            buf_pos++;

            buffer[buf_pos] = 0;
            buf_pos++;

            buffer[buf_pos] = (byte) (palette_size >>> 8);
            buf_pos++;

            buffer[buf_pos] = (byte) palette_size;
            buf_pos++;

            buf_pos = ActionProcessor.writeUtf16("\u7452\u4e53", buffer, buf_pos);
            palette_size += 4;
            ActionProcessor.readBytes(buffer, buf_pos, palette_size, cx);
            buf_pos += palette_size;
        }

        ActionProcessor.readBytes(buffer, buf_pos, 4, cx);

        buf_pos = ActionProcessor.writeUtf16("\u4944\u4154", buffer, buf_pos + 4);
        int rest_len = data_len - 21;
        ActionProcessor.readBytes(buffer, buf_pos, rest_len, cx);
        ActionProcessor.writeUtf16("\0\0\u4945\u4e44", buffer, buf_pos + rest_len);

        byte[] aux_palette = (byte[]) Engine.getCached((byte) 33, false, cx);

        if (aux_palette != null) {
            Engine.decodeImage(buffer, aux_palette, this);
        } else {
            Engine.decodeImage(buffer, null, this);
        }

        if (has_extra_data == 0) {
            buffer = null;
        }

        super.data = buffer;
    }
}
