package com.renrolio.post;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MultipartPostTest {

    @TempDir
    File dir;

    /** The way HttpClient joins it: file opening and progress hooks overridden. */
    private static MultipartPost newForm() {
        return new MultipartPost() {
            @Override
            protected FileInputStream openFile(File file) throws IOException {
                return new FileInputStream(file);
            }

            @Override
            protected void onProgress(int done, int total) {
            }
        };
    }

    @Test
    void bodyWithFieldAndFileMatchesItsBoundaryAndLength() throws Exception {
        File photo = new File(dir, "Summer.JPG");
        byte[] pixels = new byte[] {(byte) 0xFF, (byte) 0xD8, 0, 13, 10, (byte) 0xFF, (byte) 0xD9};
        Files.write(photo.toPath(), pixels);
        MultipartPost form = newForm();
        form.addPart("title", "Grüße");
        form.addPart("upload", photo);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        form.writeTo(out);
        byte[] body = out.toByteArray();
        String boundary = form.getBoundary();
        assertEquals(form.getContentLength(), body.length);

        String text = new String(body, StandardCharsets.ISO_8859_1);
        String expectedStart = "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"title\"\r\n"
                + "Content-Type: text/plain; charset=\"UTF-8\"\r\n\r\n"
                + new String("Grüße".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1) + "\r\n"
                + "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"upload\"; filename=\"Summer.JPG\"; modification-date=\"";
        assertTrue(text.startsWith(expectedStart), text);
        String fileHead = "; size=7\r\nContent-Type: image/jpeg\r\nContent-Transfer-Encoding: binary\r\n\r\n";
        int data = text.indexOf(fileHead) + fileHead.length();
        assertTrue(data > fileHead.length(), text);
        assertEquals(new String(pixels, StandardCharsets.ISO_8859_1) + "\r\n--" + boundary + "--\r\n",
                text.substring(data));
    }
}
