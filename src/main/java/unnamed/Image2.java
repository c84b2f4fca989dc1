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
        int data_len = ActionProcessor.getLength(cx.input);
        short palette_count = Engine.readCount(cx);
        int palette_size = Engine.readCount(cx);
        char has_extra_data = Engine.getFlag(cx.input) != 0 ? '\001' : '\000';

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

        int buf_pos = ActionProcessor.writeString("", buffer, 0);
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

            buf_pos = ActionProcessor.writeString("", buffer, buf_pos);
            palette_size += 4;
            ActionProcessor.readBytes(buffer, buf_pos, palette_size, cx);
            buf_pos += palette_size;
        }

        ActionProcessor.readBytes(buffer, buf_pos, 4, cx);

        buf_pos = ActionProcessor.writeString("", buffer, buf_pos + 4);
        int rest_len = data_len - 21;
        ActionProcessor.readBytes(buffer, buf_pos, rest_len, cx);
        ActionProcessor.writeString("", buffer, buf_pos + rest_len);

        byte[] aux_palette = (byte[]) Engine.getCached((byte) 33, false, cx);

        if (aux_palette != null) {
            Engine.applyImageData(buffer, aux_palette, this);
        } else {
            Engine.applyImageData(buffer, null, this);
        }

        if (has_extra_data == 0) {
            buffer = null;
        }

        super.data = buffer;
    }
}
